/*
 * Decides whether an extension dependency is satisfied for a loader and, if it is not, why. The
 * constructor runs the whole query. It looks up the declarations for the dependency's extension
 * name and grades each one against the dependency. It then visits the initial loader's reachable
 * loaders in search order as a ClassLoaderVisitor. When two declarations are reachable through the
 * same loader, it walks that loader's code sources as a CodeSourceVisitor to see which declaration
 * comes first. If nothing compatible is reachable, it may import a shared loader into the initial
 * loader. The first and second match index and loader pairs are shared state written by all these
 * steps; getCompatibility, getResolvedBy and the message builders read them after construction.
 */
package oracle.classloader;

import java.util.logging.Level;

import oracle.classloader.util.ArrayUtils;
import oracle.classloader.util.ClassLoadLogger;
import oracle.classloader.util.LocalizedText;

/**
 * Performs querying of code-source extension dependencies and provides
 * information about the results of the query.
 * <p>
 * The loaders reachable from the initial loader are visited in search order
 * looking for a loader subscribing to a code source that declares an
 * extension satisfying the dependency. If none is reached, a shared loader
 * subscribing to a compatible code source may be auto-imported into the
 * initial loader, provided its name is unique among the existing imports.
 * Otherwise the dependency is not satisfied and an error is either thrown
 * or logged.
 *
 * @see EventDispatcher
 */
public class ExtensionDependencyQuery
  implements ClassLoaderVisitor, CodeSourceVisitor
{
  /**
   * Loader the query started from; its search order decides what counts as reachable, and it
   * receives any auto-import.
   */
  private PolicyClassLoader    initialLoader;
  private ExtensionDependency  dependency;
  /**
   * Number of non-null entries in candidates; every loop below scans indexes 0 to candidateCount -
   * 1 and still checks each slot for null.
   */
  private int                  candidateCount;
  /**
   * Declarations of the dependency's extension name from ExtensionDeclaration.find; when this is
   * null, nothing is visited and the result is MATCHING_EXTENSION_NAME_NOT_FOUND.
   */
  private ExtensionDeclaration candidates[];
  /**
   * Per-candidate code, parallel to candidates. It first holds the grade from the dependency and
   * is then overwritten with a not-reachable code once order or import rules rule the candidate
   * out; -1 marks an empty slot.
   */
  private int                  candidateCompatibility[];
  /**
   * Shared loader imported into the initial loader to satisfy the dependency and passed with the
   * satisfied event; null otherwise.
   */
  private PolicyClassLoader    autoImport;
  /**
   * Import of the initial loader whose name clashes with a shared loader that would have been
   * auto-imported; only the existing-import message reads it.
   */
  private PolicyClassLoader    existingImport;
  /**
   * Shared loader that was not auto-imported, either because of a name clash or because an
   * incompatible match was already reachable.
   */
  private PolicyClassLoader    nonUniqueAutoImport;
  
  /**
   * Index into candidates of the match the result describes, or -1 while none is chosen;
   * getCompatibility and getResolvedBy key off it.
   */
  private int findCompatibleExtension_firstMatchIndex;
  /**
   * Loader through which the first match was reached, or the first subscriber of its code source
   * when the match was chosen without being reached.
   */
  private PolicyClassLoader findCompatibleExtension_firstLoader;

  /**
   * Second match, recorded when another candidate is found after the first or when an auto-import
   * is blocked by a reachable match; the messages use it to describe masking.
   */
  private int findCompatibleExtension_secondMatchIndex;
  private PolicyClassLoader findCompatibleExtension_secondLoader;

  /** Set to true if the first reachable code source was checked for a match */
  private boolean checkedFirstCodeSource;
  

  /**
   * Compatibility codes. Values 0 to 15 double as indexes into MESSAGE_KEYS, so both lists must
   * keep the same order. The message builder reports codes 2 to 9 with the extension's own
   * description and codes 10 to 15 with loader, code-source or import details.
   */
  public static final int COMPATIBLE                                     = 0;
  public static final int MATCHING_EXTENSION_NAME_NOT_FOUND              = 1;
  public static final int SPECIFICATION_VERSION_REQUIRED                 = 2;
  public static final int IMPLEMENTATION_VENDOR_ID_REQUIRED              = 3;
  public static final int IMPLEMENTATION_VERSION_REQUIRED                = 4;
  public static final int INVALID_SPECIFICATION_VERSION                  = 5;
  public static final int SPECIFICATION_UPGRADE_REQUIRED                 = 6;
  public static final int VENDOR_SWITCH_REQUIRED                         = 7;
  public static final int INVALID_IMPLEMENTATION_VERSION                 = 8;
  public static final int IMPLEMENTATION_UPGRADE_REQUIRED                = 9;
  public static final int MATCHING_EXTENSION_NOT_REACHABLE               = 10;
  public static final int NON_MATCHING_EXTENSION_NOT_REACHABLE           = 11;
  public static final int MATCHING_EXTENSION_NOT_REACHABLE_LOADER_SEARCH_ORDER = 12;
  public static final int MATCHING_EXTENSION_NOT_REACHABLE_CODE_SOURCE_ORDER   = 13;
  public static final int MATCHING_EXTENSION_NOT_REACHABLE_EXISTING_IMPORT     = 14;
  public static final int MATCHING_EXTENSION_NOT_REACHABLE_IMPORT              = 15;
  
  private static final String MESSAGE_KEYS[] =
  {
    "compatible",
    "extension.not.found",
    "extension.spec-version.missing",
    "extension.vendor-id.missing",
    "extension.impl-version.missing",
    "extension.invalid.spec-version",
    "extension.specification.upgrade",
    "extension.vendor.switch",
    "extension.invalid.impl-version",
    "extension.implementation.upgrade",
    "extension.not.reachable",
    "extension.not.reachable.non.matching",
    "extension.not.reachable.loader.order",
    "extension.not.reachable.source.order",
    "extension.not.reachable.existing.import",
    "extension.not.reachable.import",
  };
  
  /**
   * Returns the message key describing the supplied compatibility code.
   */
  public static String getCompatibilityString(int compatibility)
  {
    // Indexes directly by code, so only 0 to 15 are valid; for example,
    // SPECIFICATION_UPGRADE_REQUIRED (6) yields "extension.specification.upgrade".
    return MESSAGE_KEYS[compatibility];
  }

  /**
   * Creates a dependency query.
   *
   * @param initialLoader the {@link PolicyClassLoader} on which the query was
   *                      initiated
   * @param dependency the extension dependency for which the query is made
   * @param failIfNotSatisfied whether to throw if the dependency is not
   *                           satisfied instead of logging a warning
   */
  public ExtensionDependencyQuery(PolicyClassLoader initialLoader,
                                  ExtensionDependency dependency,
                                  boolean failIfNotSatisfied)
  {
    this.initialLoader  = initialLoader;
    this.dependency     = dependency;
    
    // -1 means no match yet; the visitor callbacks and canUseSharedLibrary test for it before
    // recording a first match.
    findCompatibleExtension_firstMatchIndex = -1;
    findCompatibleExtension_secondMatchIndex = -1;
    
    // All state is filled in here, before any event fires or the error is built, so the error
    // receives a fully populated query.
    int result = findCompatibleExtension();
    
    if (result == COMPATIBLE)
    {
      // getCompatibility returns COMPATIBLE only when firstMatchIndex is set, so the resolving
      // declaration can be read from it; autoImport is null unless a shared loader was imported.
      EventDispatcher.codeSourceExtensionDependencySatisfied(
          dependency, candidates[findCompatibleExtension_firstMatchIndex], autoImport);
    }
    else
    {
      EventDispatcher.codeSourceExtensionDependencyNotSatisfied(
          dependency, result);

      ExtensionDependencyNotSatisfiedError error =
        new ExtensionDependencyNotSatisfiedError(this);

      // When failIfNotSatisfied is false, the failure is only logged at WARNING and construction
      // completes normally.
      if (failIfNotSatisfied)
      {
        throw error;
      }
      else
      {
        ClassLoadLogger.log(Level.WARNING, error.getMessage());
      }
    }
  }

  /**
   * Returns a code indicating the compatibility of the
   * dependency declaration with respect to the resolving
   * code source extension.
   * The result is one of the constants defined in this class.
   */
  public int getCompatibility()
  {
    // Reached when no declarations exist for the extension name, because then no match index is
    // ever recorded.
    if (findCompatibleExtension_firstMatchIndex < 0)
    {
      return MATCHING_EXTENSION_NAME_NOT_FOUND;
    }

    // Returns the possibly overwritten code, so a compatible declaration that is masked reports
    // why, for example 12 rather than 0.
    return candidateCompatibility[findCompatibleExtension_firstMatchIndex];
  }

  /**
   * Returns the resolving code source extension.
   *
   * @return ExtensionDeclaration the resolving extension.
   */
  public ExtensionDeclaration getResolvedBy()
  {
    if (findCompatibleExtension_firstMatchIndex >= 0)
      return candidates[findCompatibleExtension_firstMatchIndex];
    
    return null;
  }
  
  /**
   * Finds the first compatible extension in the candidate list and
   * - if necesary - also optionally auto-imports a shared loader for a
   * compatible code source which is not already imported by the initial loader.
   * This method is invoked from the constructor of this class
   * and requires access to the remaining fields in this class
   * which must be filled during this call.
   *
   * @return int code of compatibility indicating the resulting
   *         compatibility of the first extension in the extension
   *         candidate list.
   */
  private int findCompatibleExtension()
  {
    // Fill the list of matching extensions of this dependency and
    // see whether there is any extension that satisfies the dependency

    candidates = ExtensionDeclaration.find(dependency.getExtensionName());

    // With no declarations, or only null slots, there is nothing to visit and the result stays
    // MATCHING_EXTENSION_NAME_NOT_FOUND.
    if (candidates != null)
    {
      candidateCount = ArrayUtils.countNonNull(candidates,
                                               candidates.length);

      if (candidateCount > 0)
      {
        // Grades are computed before the traversal because visit(PolicyClassLoader) stops as soon
        // as the first reachable match is COMPATIBLE.
        boolean foundCompatible = getCandidateCompatibility();
        
        // Records the first reachable match. If another candidate turns up before a compatible one
        // ends the walk, it also records the second match and downgrades the first when a later
        // compatible match is masked by order.
        ClassLoaderQuery.visitLoadersInSearchOrder(initialLoader, this);
        
        if (getCompatibility() == COMPATIBLE)
        {
          return COMPATIBLE;
        }

        // A compatible declaration exists but is unreachable or masked: the code tries to import a
        // shared loader subscribing to it, and otherwise falls back to naming a candidate as
        // unreachable.
        if (foundCompatible)
        {
          if (! canUseSharedLibrary())
          {
            // Changes something only if the traversal reached no match at all.
            useFirstCompatibleCandidate();
          }
        }
        else
        {
          // Nothing compatible exists; if nothing was reachable either, the first non-null
          // candidate is reported as NON_MATCHING_EXTENSION_NOT_REACHABLE.
          useFirstCompatibleCandidate();
        }
      }
    }

    // Example: a single declaration with grade 6 whose code source no reachable loader subscribes
    // to; useFirstCompatibleCandidate overwrites its grade with 11, and 11 is returned here.
    return getCompatibility();
  }
  
  /**
   * Computes the compatibility of each candidate with the dependency and
   * returns whether any candidate is compatible.
   */
  private boolean getCandidateCompatibility()
  {
    boolean foundCompatible = false;
    
    // Sized to candidateCount and indexed in step with candidates.
    candidateCompatibility = new int[candidateCount];

    for (int i = 0; i < candidateCount; i++)
    {
      ExtensionDeclaration candidate = candidates[i];

      if (candidate != null)
      {
        int compatibility     =
            dependency.getCompatibilityWith(candidate);

        candidateCompatibility[i] = compatibility;

        if (compatibility == COMPATIBLE)
        {
          foundCompatible = true;
        }
      }
      else
      {
        // -1 matches no constant, so an empty slot never counts as compatible.
        candidateCompatibility[i] = -1;
      }
    }
    
    return foundCompatible;
  }
  
  /**
   * Scans candidates in order and acts on the first COMPATIBLE one whose code source has a
   * shared-loader subscriber, then returns true. It returns false when no compatible candidate has
   * such a subscriber. The outcome depends on whether a match was already reachable and whether
   * the shared loader's name clashes with an existing import.
   */
  private boolean canUseSharedLibrary()
  {
    for (int i = 0; i < candidateCount; i++)
    {
      if (candidateCompatibility[i] == COMPATIBLE)
      {
        // Find a shared loader among the subscribers of the compatible
        // candidate's code source.

        PolicyClassLoader shared = getSubscribedSharedLoader(i);

        if (shared != null)
        {
          boolean uniqueImport = isUniqueImport(shared);
          
          // Imports only when the traversal reached nothing and no existing import has the same
          // name; the candidate then becomes the COMPATIBLE first match.
          if (findCompatibleExtension_firstMatchIndex < 0 &&
              uniqueImport)
          {
            candidateCompatibility[i] = COMPATIBLE;
            autoImport                = shared;

            String originStr = candidates[i].toString();
            
            ConfigurationOrigin origin =
              new ConfigurationOrigin(ConfigurationType.AUTO_IMPORTED_LOADER,
                                      originStr);
            
            // The origin carries the declaration's text, recording which extension caused the
            // import.
            initialLoader.importLoader(shared, origin);
          }
          else if (uniqueImport)
          {
            // A reachable but incompatible match already existed. The old first match moves into
            // the second slot so the message can describe it, and this candidate becomes the first
            // match.
            candidateCompatibility[i] = MATCHING_EXTENSION_NOT_REACHABLE_IMPORT;
            nonUniqueAutoImport       = shared;
            findCompatibleExtension_secondMatchIndex = findCompatibleExtension_firstMatchIndex;
            findCompatibleExtension_secondLoader = findCompatibleExtension_firstLoader;
          }
          else
          {
            // Name clash: isUniqueImport has already recorded both loaders for the message.
            candidateCompatibility[i] = MATCHING_EXTENSION_NOT_REACHABLE_EXISTING_IMPORT;
          }

          // Every branch makes this candidate the first match, so getCompatibility returns the
          // code just stored.
          findCompatibleExtension_firstMatchIndex = i;
          
          // Any subsequent compatible candidate needs to be treated
          // as unreachable.
          
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Returns the first subscriber of the candidate's code source that is a shared loader, or null
   * when there is none.
   */
  private PolicyClassLoader getSubscribedSharedLoader(int index)
  {
    SubscriberSet set = candidates[index].getCodeSource().getSubscribers();
    PolicyClassLoader subs[] = set.getSubscribers();
    
    for (int i = 0; i < subs.length; i++)
    {
      PolicyClassLoader loader = subs[i];
      
      if (subs != null && loader.isSharedLoader())
        return loader;
    }
    
    return null;
  }
  
  /**
   * Compares the candidate's name with each import of the initial loader. On the first equal name,
   * it records both loaders for the existing-import message and returns false. When there are no
   * imports, the name counts as unique.
   */
  private boolean isUniqueImport(PolicyClassLoader candidate)
  {
    String candidateName = candidate.getName();
    PolicyClassLoader imports[] = initialLoader.getImports();
    
    if (imports != null)
    {
      for (int i = 0; i < imports.length; i++)
      {
        String existingName = imports[i].getName();
          
        if (existingName.equals(candidateName))
        {
          nonUniqueAutoImport = candidate;
          existingImport      = imports[i];

          return false;
        }
      }
    }

    return true;
  }

  /**
   * Uses the first compatible candidate, or else the first non-null
   * candidate, as the resolving match.
   */
  private void useFirstCompatibleCandidate()
  {
    // Does nothing when the traversal or canUseSharedLibrary has already chosen a match.
    if (findCompatibleExtension_firstMatchIndex < 0)
    {
      int index = -1;
      
      // Defaults to 'non matching extension not reachable' unless a
      // compatible candidate is found.
      int compat = NON_MATCHING_EXTENSION_NOT_REACHABLE;
      
      // Prefers the first COMPATIBLE candidate and otherwise keeps the first non-null one. For
      // example, grades [5, 0, 3] pick index 1 with MATCHING_EXTENSION_NOT_REACHABLE, while [5, 3]
      // pick index 0 with NON_MATCHING_EXTENSION_NOT_REACHABLE.
      for (int i = 0; i < candidateCount; i++)
      {
        ExtensionDeclaration candidate = candidates[i];
        
        if (candidate != null)
        {
          if (candidateCompatibility[i] == COMPATIBLE)
          {
            index = i;
            compat = MATCHING_EXTENSION_NOT_REACHABLE;
            break;
          }
          
          if (index < 0)
          {
            index = i;
          }
        }
      }
    
      findCompatibleExtension_firstMatchIndex = index;
      // No loader reached this candidate, so the first subscriber of its code source is used as
      // its loader in messages.
      findCompatibleExtension_firstLoader = 
        candidates[index].getCodeSource().getSubscribers().getFirstSubscriber();
      // Replaces the grade so the result names the reachability problem rather than a version
      // mismatch.
      candidateCompatibility[index] = compat;
    }
  }
  
  // ----
  // ClassLoaderVisitor
  // ----
  
  public boolean visit(PolicyClassLoader loader)
  {
    // Checks, in candidate order, every candidate whose code source this loader subscribes to. The
    // first such match is recorded; a second one, in this loader or a later one, triggers order
    // resolution and stops the visit.
    for (int i = 0; i < candidateCount; i++)
    {
      ExtensionDeclaration candidate = candidates[i];
      
      if (candidate == null)
        continue;

      SharedCodeSource source = candidate.getCodeSource();
      
      if (source.getSubscribers().containsSubscriber(loader))
      {
        if (findCompatibleExtension_firstMatchIndex >= 0)
        {
          findCompatibleExtension_secondMatchIndex = i;
          findCompatibleExtension_secondLoader = loader;
  
          // Both matches came through the same loader, so candidate order proves nothing; the
          // loader's code source order decides which comes first.
          if (findCompatibleExtension_firstLoader == findCompatibleExtension_secondLoader)
          {
            resolveSameLoaderOrder();
          }
          else
          {
            resolveDifferentLoadersOrder();
          }
        
          return false;
        }
        else
        {
          findCompatibleExtension_firstMatchIndex = i;
          findCompatibleExtension_firstLoader = loader;
        }
      }
    }
    
    // A compatible first match needs no further search. An incompatible one keeps the walk going,
    // in case a later loader offers a compatible declaration that it masks.
    if (findCompatibleExtension_firstMatchIndex >= 0 &&
        candidateCompatibility[findCompatibleExtension_firstMatchIndex] ==
          COMPATIBLE)
    {
      return false;
    }

    return true;
  }
  
  private void resolveDifferentLoadersOrder()
  {
    // Reached only when the first match was incompatible, because a compatible first match ends
    // the walk after its own loader. Example: incompatible A reached via L1 and compatible B via
    // L2 give A the code 12.
    int secondMatchCompatibility = candidateCompatibility[findCompatibleExtension_secondMatchIndex];
    
    if (secondMatchCompatibility == COMPATIBLE)
    {
      candidateCompatibility[findCompatibleExtension_firstMatchIndex] = MATCHING_EXTENSION_NOT_REACHABLE_LOADER_SEARCH_ORDER;
    }
  }
  
  private void resolveSameLoaderOrder()
  {
    // Walks the loader's code sources, manifest ones included, with this query as
    // CodeSourceVisitor; that callback rewrites the first and second match indexes in code source
    // order.
    findCompatibleExtension_firstLoader.visitCodeSources(this, true);

    int firstMatchCompatibility  = candidateCompatibility[findCompatibleExtension_firstMatchIndex];
    int secondMatchCompatibility = candidateCompatibility[findCompatibleExtension_secondMatchIndex];
    
    // Only a compatible candidate hidden behind an incompatible one is reported; if the first
    // declaration in code source order is compatible, its code stays 0.
    if (firstMatchCompatibility != COMPATIBLE &&
        secondMatchCompatibility == COMPATIBLE)
    {
      candidateCompatibility[findCompatibleExtension_firstMatchIndex] = MATCHING_EXTENSION_NOT_REACHABLE_CODE_SOURCE_ORDER;
    }
  }

  // ----
  // CodeSourceVisitor
  // ----

  public boolean visit(SharedCodeSource codeSource,
                       PolicyClassLoader subscriber)
  {
    // For each candidate declared by this code source, the first hit sets the first match index.
    // The next hit, in this code source or a later one, sets the second index and stops.
    for (int i = 0; i < candidateCount; i++)
    {
      ExtensionDeclaration candidate = candidates[i];

      if (candidate != null && codeSource == candidate.getCodeSource())
      {
        if (checkedFirstCodeSource)
        {
          findCompatibleExtension_secondMatchIndex = i;
        
          // Second match found; stop visiting.
        
          return false;
        }
      
        checkedFirstCodeSource                  = true;
        findCompatibleExtension_firstMatchIndex = i;
      }
    }
    
    return true;
  }
  
  /**
   * Builds the failure text in four parts. First comes a header naming the dependency, the initial
   * loader, the depending code source and its origin. Then come the text for getCompatibility's
   * key and the case-specific detail, and finally the implementation URL when one is declared.
   */
  public String getNotSatisfiedMessage()
  {
    StringBuffer buffer = new StringBuffer(4096);

    LocalizedText text = ClassLoadLogger.getText();

    String dep         = dependency.toString(false);
    String loaderName  = initialLoader.getDisplayName();
    SharedCodeSource source = dependency.getCodeSource();
    String cs          = source.getLocation().getPath();

    ConfigurationOrigin origin =
      ClassLoaderQuery.getFirstOrigin(source, initialLoader);

    String originStr   = origin.toString();

    String msg = text.getText("extension.not.satisfied",
                              dep, loaderName, cs, originStr);

    buffer.append(msg);

    // now check why the first provider is not compatible
    
    int compatibility = getCompatibility();
    String key = getCompatibilityString(compatibility);
    msg = text.getText(key);
    
    buffer.append(msg);

    // Codes 0 and 1 add no detail beyond their key's text.
    switch (compatibility)
    {
    case SPECIFICATION_VERSION_REQUIRED:
    case IMPLEMENTATION_VENDOR_ID_REQUIRED:
    case IMPLEMENTATION_VERSION_REQUIRED:
    case INVALID_SPECIFICATION_VERSION:
    case SPECIFICATION_UPGRADE_REQUIRED:
    case VENDOR_SWITCH_REQUIRED:
    case INVALID_IMPLEMENTATION_VERSION:
    case IMPLEMENTATION_UPGRADE_REQUIRED:
          appendExtensionDescription(true, text, buffer);
          break;
    
    case MATCHING_EXTENSION_NOT_REACHABLE:
    case NON_MATCHING_EXTENSION_NOT_REACHABLE:
      // Loader and code-source details are appended only when no security manager is installed;
      // otherwise a separate fixed text is used.
      if (System.getSecurityManager() == null)
      {
        buffer.append(text.getText("extension.not.reachable.non.secure"));
        appendLoaderAndCodeSourceDescription(true, text, buffer);
      }
      else
      {
        buffer.append(text.getText("extension.not.reachable.secure"));
      }
      
        break;
      
    case MATCHING_EXTENSION_NOT_REACHABLE_LOADER_SEARCH_ORDER:
          appendLoaderOrderDescription(text, buffer);
          break;
      
    case MATCHING_EXTENSION_NOT_REACHABLE_CODE_SOURCE_ORDER:
          appendCodeSourceOrderDescription(text, buffer);
          break;
      
    case MATCHING_EXTENSION_NOT_REACHABLE_EXISTING_IMPORT:
          appendExistingImportDescription(text, buffer);
          break;
      
    case MATCHING_EXTENSION_NOT_REACHABLE_IMPORT:
          appendImportDescription(text, buffer);
          break;
    }

    // get the implementation URL
    
    String url = dependency.getImplementationURL();

    if (url != null)
      buffer.append(text.getText("extension.url", url));
    
    msg = buffer.toString();

    return msg;
  }
  
  private void appendLoaderAndCodeSourceDescription(boolean first,
                                                    LocalizedText text,
                                                    StringBuffer buffer)
  {
    // true selects the first match pair and false the second; a null loader prints as n/a and its
    // origin as unknown.
    int index                   = first ?
                                    findCompatibleExtension_firstMatchIndex :
                                    findCompatibleExtension_secondMatchIndex;
    PolicyClassLoader loader    = first ?
                                    findCompatibleExtension_firstLoader :
                                    findCompatibleExtension_secondLoader;
    String loaderName           = loader != null ? loader.getDisplayName() : "n/a";
    SharedCodeSource source     = candidates[index].getCodeSource();
    String cs                   = source.getLocation().getPath();
    String originStr            = getOrigin(loader, source);
    String msg               =
        text.getText("loader.code.source.description",
                     loaderName, cs, originStr);

    buffer.append(msg);
  }
  
  /**
   * Looks up the first origin under which the loader subscribes to the code source, and returns
   * "unknown" for a null loader.
   */
  private String getOrigin(PolicyClassLoader loader,
                         SharedCodeSource source)
  {
    SubscriberSet set = source.getSubscribers();
    
    String result = "unknown";
    
    if (loader != null)
    {
      result = set.getFirstOriginFor(loader).toString();
    }
    
    return result;
  }
  
  private void appendExtensionDescription(boolean first,
                                          LocalizedText text,
                                          StringBuffer buffer)
  {
    // Called with the first match for the grading codes and with the second match, the earlier
    // reachable declaration, for the import case.
    int index                   = first ?
                                    findCompatibleExtension_firstMatchIndex :
                                    findCompatibleExtension_secondMatchIndex;
    PolicyClassLoader loader    = first ?
                                    findCompatibleExtension_firstLoader :
                                    findCompatibleExtension_secondLoader;
    String dep                  = candidates[index].toString(false);
    String loaderName           = loader != null ? loader.getDisplayName() : "n/a";
    SharedCodeSource source     = candidates[index].getCodeSource();
    String cs                   = source.getLocation().getPath();
    String originStr            = getOrigin(loader, source);
    String msg               = text.getText("extension.description",
                                            dep, loaderName, cs, originStr);

    buffer.append(msg);
  }

  /**
   * Shows the masking first match, then the masked-extension text, then the later compatible
   * match.
   */
  private void appendLoaderOrderDescription(LocalizedText text,
                                            StringBuffer buffer)
  {
    appendLoaderAndCodeSourceDescription(true, text, buffer);
    buffer.append(text.getText("masked.extension"));
    appendLoaderAndCodeSourceDescription(false, text, buffer);
  }

  private void appendCodeSourceDescription(boolean first,
                                           LocalizedText text,
                                           StringBuffer buffer)
  {
    int index                   = first ?
                                    findCompatibleExtension_firstMatchIndex :
                                    findCompatibleExtension_secondMatchIndex;
    PolicyClassLoader loader    = first ?
                                    findCompatibleExtension_firstLoader :
                                    findCompatibleExtension_secondLoader;
    SharedCodeSource source     = candidates[index].getCodeSource();
    String cs                   = source.getLocation().getPath();
    // Unlike getOrigin, this takes the origin from ClassLoaderQuery for the code source and
    // loader.
    String originStr            =
      ClassLoaderQuery.getFirstOrigin(source, loader).toString();
    String msg               = text.getText("code.source.description",
                                            cs, originStr);

    buffer.append(msg);
  }

  private void appendCodeSourceOrderDescription(LocalizedText text,
                                                StringBuffer buffer)
  {
    appendCodeSourceDescription(true, text, buffer);
    buffer.append(text.getText("masked.extension"));
    appendCodeSourceDescription(false, text, buffer);
  }

  private void appendExistingImportDescription(LocalizedText text,
                                               StringBuffer buffer)
  {
    // Valid only after isUniqueImport has found a name clash, which sets both fields.
    String candidate = nonUniqueAutoImport.getDisplayName();
    String existing  = existingImport.getDisplayName();
    
    buffer.append(text.getText("existing.import", candidate, existing));
  }
  
  private void appendImportDescription(LocalizedText text, StringBuffer buffer)
  {
    // The second match described here is the reachable incompatible declaration that
    // canUseSharedLibrary moved aside before refusing the import.
    String candidate = nonUniqueAutoImport.getDisplayName();
    
    buffer.append(text.getText("existing.code.source", candidate));
    appendExtensionDescription(false, text, buffer);
  }
}
