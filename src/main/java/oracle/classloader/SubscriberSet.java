/*
 * Records which PolicyClassLoaders subscribe to one shared object, holding each loader weakly
 * along with the configuration origins it subscribed through. Entries sit in an array that grows
 * through ArrayUtils.append, with subscribersCount counting the slots in use. getVisibleFrom makes
 * this set the visitor of a loader's search walk. visit then records the first subscriber reached
 * whose origin matches the requested native flag, passing it back through the isNative and
 * searchReachesExistingSubscriber fields. destroy drops the shared object and all entries.
 */
package oracle.classloader;

import java.lang.ref.WeakReference;

import oracle.classloader.util.ArrayUtils;

public class SubscriberSet implements ClassLoaderVisitor {
  private Sharable shared;
  private int subscribersCount;
  /**
   * Starts with room for 4; only the first subscribersCount slots hold entries.
   */
  private SubscriberEntry[] subscribers = new SubscriberEntry[4];
  private boolean searchNonSharedParents;
  /**
   * Set by visit during getVisibleFrom and cleared before that method returns.
   */
  private PolicyClassLoader searchReachesExistingSubscriber;
  private boolean isNative;

  /**
   * The weak reference means the set does not keep a loader alive. A collected entry stays in the
   * array, so getSubscribers can return null elements and other loops skip such entries.
   */
  private static class SubscriberEntry extends WeakReference {
    private int originsCount;
    /**
     * Holds the origins without duplicates; the first origin stays at index 0.
     */
    private ConfigurationOrigin[] origins = new ConfigurationOrigin[8];

    private SubscriberEntry(PolicyClassLoader subscriber, ConfigurationOrigin origin) {
      super(subscriber);
      origins[originsCount++] = origin;
    }

    private PolicyClassLoader getSubscriber() {
      return (PolicyClassLoader) get();
    }

    private ConfigurationOrigin getFirstOrigin() {
      return origins[0];
    }

    private ConfigurationOrigin[] copyOrigins() {
      return (ConfigurationOrigin[]) ArrayUtils.copy(origins, originsCount);
    }

    private void addOrigin(ConfigurationOrigin origin) {
      if (!ArrayUtils.contains(origins, originsCount, origin)) {
        // append may return a larger array, hence the reassignment; originsCount++ supplies the
        // insert index and then counts the new origin.
        origins = (ConfigurationOrigin[]) ArrayUtils.append(ConfigurationOrigin.class,
            origins, originsCount++, origin);
      }
    }
  }

  public SubscriberSet(Sharable shared, boolean searchNonSharedParents) {
    this.shared = shared;
    this.searchNonSharedParents = searchNonSharedParents;
  }

  synchronized void destroy() {
    shared = null;
    subscribers = null;
    subscribersCount = 0;
  }

  public Sharable getShared() {
    return shared;
  }

  public synchronized int getCount() {
    return subscribersCount;
  }

  /**
   * Removes collected entries from the front only, stopping at the first live loader.
   */
  public synchronized PolicyClassLoader getFirstSubscriber() {
    while (subscribersCount > 0) {
      PolicyClassLoader subscriber = subscribers[0].getSubscriber();

      if (subscriber != null) {
        return subscriber;
      }

      subscribersCount = ArrayUtils.remove(subscribers, subscribersCount, 0);
    }

    return null;
  }

  public synchronized ClassLoaderScope getMinimumScope() {
    ClassLoaderScope scope = null;

    for (int i = 0; i < subscribersCount; i++) {
      PolicyClassLoader loader = (PolicyClassLoader) subscribers[i].get();

      if (loader != null) {
        ClassLoaderScope potential = loader.getScope();

        // The lowest level wins and ties keep the earlier entry: for levels 2, 1, 1 the first
        // level-1 scope is returned.
        if ((scope == null) || (potential.getLevel() < scope.getLevel())) {
          scope = potential;
        }
      }
    }

    return scope;
  }

  public synchronized boolean containsSubscriber(PolicyClassLoader subscriber) {
    return (find(subscriber) != null);
  }

  public synchronized boolean containsApplicationSubscriber() {
    for (int i = 0; i < subscribersCount; i++) {
      PolicyClassLoader subscriber = subscribers[i].getSubscriber();

      if ((subscriber != null) && subscriber.isApplicationLoader()) {
        return true;
      }
    }

    return false;
  }

  public synchronized PolicyClassLoader[] getSubscribers() {
    PolicyClassLoader[] result = new PolicyClassLoader[subscribersCount];

    for (int i = 0; i < subscribersCount; i++) {
      result[i] = subscribers[i].getSubscriber();
    }

    return result;
  }

  public synchronized ConfigurationOrigin getFirstOriginFor(PolicyClassLoader subscriber) {
    SubscriberEntry entry = find(subscriber);

    if (entry != null) {
      return entry.getFirstOrigin();
    } else {
      return null;
    }
  }

  public synchronized ConfigurationOrigin[] getOriginsFor(PolicyClassLoader subscriber) {
    SubscriberEntry entry = find(subscriber);

    if (entry != null) {
      return entry.copyOrigins();
    } else {
      return new ConfigurationOrigin[0];
    }
  }

  /**
   * Returns the shared object only when the candidate is new. For a known candidate it merges the
   * origin and returns null, so the caller can tell a first subscription from a repeat.
   */
  public synchronized Sharable addSubscriber(PolicyClassLoader candidate, ConfigurationOrigin origin) {
    SubscriberEntry entry = find(candidate);

    if (entry != null) {
      entry.addOrigin(origin);

      return null;
    } else {
      entry = new SubscriberEntry(candidate, origin);
      subscribers = (SubscriberEntry[]) ArrayUtils.append(SubscriberEntry.class, subscribers,
          subscribersCount++, entry);

      return shared;
    }
  }

  synchronized PolicyClassLoader getVisibleFrom(PolicyClassLoader subscriber, boolean isNative) {
    if (subscribersCount == 0) {
      return null;
    }

    // Clears any leftover match first, and stores isNative for visit to compare against.
    searchReachesExistingSubscriber = null;

    this.isNative = isNative;

    PolicyClassLoader result = null;

    try {
      subscriber.visitUsingPolicy(this, searchNonSharedParents, false);
      result = searchReachesExistingSubscriber;
    } finally {
      // Cleared so the set keeps no extra reference to the found loader after the walk.
      searchReachesExistingSubscriber = null;
    }

    return result;
  }

  /**
   * Runs inside getVisibleFrom's lock. A subscribed loader counts only if one of its origins has
   * the same native flag as the search: a loader added only through non-native origins is passed
   * over in a native search. Returns false on a match and true otherwise.
   */
  public boolean visit(PolicyClassLoader loader) {
    for (int i = 0; i < subscribersCount; i++) {
      if (subscribers[i].get() == loader) {
        for (int j = 0; j < subscribers[i].originsCount; j++) {
          boolean existingIsNative = subscribers[i].origins[j].getType().isNative();

          if (isNative == existingIsNative) {
            searchReachesExistingSubscriber = loader;

            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Returns the remaining count, so zero tells the caller the set is now empty. An unknown loader
   * changes nothing.
   */
  public synchronized int removeSubscriber(PolicyClassLoader subscriber) {
    int index = indexOf(subscriber);

    if (index >= 0) {
      subscribersCount = ArrayUtils.remove(subscribers, subscribersCount, index);
    }

    return subscribersCount;
  }

  private SubscriberEntry find(PolicyClassLoader subscriber) {
    for (int i = 0; i < subscribersCount; i++) {
      // Compares by identity, not equals.
      if (subscribers[i].get() == subscriber) {
        return subscribers[i];
      }
    }

    return null;
  }

  private int indexOf(PolicyClassLoader subscriber) {
    for (int i = 0; i < subscribersCount; i++) {
      if (subscribers[i].get() == subscriber) {
        return i;
      }
    }

    return -1;
  }

  public synchronized String toString() {
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < subscribersCount; i++) {
      PolicyClassLoader subscriber = subscribers[i].getSubscriber();

      if (subscriber != null) {
        if (i > 0) {
          buf.append(", ");
        }

        buf.append(subscriber.getDisplayName());
      }
    }

    return buf.toString();
  }
}
