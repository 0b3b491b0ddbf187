package oracle.classloader;

/**
 * Something that several loaders can share, such as a code source; it keeps the set of loaders
 * subscribed to it, each with the origins it was added through.
 */
public interface Sharable
{
  /**
   * Returns the set of subscribed loaders.
   */
  SubscriberSet getSubscribers();

  /**
   * Returns the name to show for this object in messages.
   */
  String getDisplayName();

  /**
   * Subscribes a loader, or adds the origin if the loader is already subscribed.
   *
   * @return the shared object.
   */
  Sharable addSubscriber(PolicyClassLoader subscriber, ConfigurationOrigin origin);

  /**
   * Unsubscribes a loader.
   *
   * @return the number of subscribers left.
   */
  int removeSubscriber(PolicyClassLoader subscriber);

  /**
   * Returns true if this object serves only native libraries.
   */
  boolean nativeOnly();
}
