/*
 * Base for formatters that render, for each given jar, the tree of jars reached through manifest
 * Class-Path entries into one shared text builder. format builds a ManifestState for each jar with
 * the depth limit and passes it to the subclass's append with its index and the last index, so a
 * subclass can recognise the final entry. Shared helpers write a jar's relative or absolute path
 * plus a status suffix. They also shorten absolute paths under a detected home directory to a
 * "${oracle.home}" prefix. An argument starting with "-a" switches later path output to absolute.
 */
package oracle.classloader.tools;

import java.io.File;

public abstract class ManifestFormatter 
{
  public static final String EOL = System.getProperty("line.separator");
  public static final String ORACLE_HOME = getOracleHome();

  private static final String ORACLE_HOME_VAR = "${oracle.home}";

  protected static final String FORMAT_OPTION = "-tree";
  protected static final String OPTIONS = "[-a(bsolutePaths)]";
  protected static final String INDENT = "    ";

  protected StringBuilder builder = new StringBuilder();

  private boolean absolutePaths;

  /**
   * The oracle.home system property is used when set. Otherwise the home is derived from this
   * class's code location: for an existing file such as /u/x/j2ee/home/pcl.jar, whose parent is
   * "home" and grandparent "j2ee", the result is /u/x. Any error is swallowed and leaves null,
   * which turns off shortening in appendPath.
   */
  private static String getOracleHome() {
    String result = System.getProperty("oracle.home");
    if (result == null) {
      try {
        String pclPath = ManifestFormatter.class.
            getProtectionDomain().getCodeSource().getLocation().getPath();
        File file = new File(pclPath);
        if (file.exists()) {
          // Check if "home" dir.
          File homeDir = file.getParentFile();
          if (homeDir.getName().equals("home")) {
            // Check if "j2ee" dir.
            File j2eeDir = homeDir.getParentFile();
            if (j2eeDir.getName().equals("j2ee")) {
              // Return "oracle" dir.
              result = j2eeDir.getParentFile().getPath();
            }
          }
        }
      } catch (Throwable e) {
      }
    }
    return result;
  } 

  protected ManifestFormatter() {
    super();
  }

  /**
   * Output is appended to the builder without clearing it, so repeated calls accumulate.
   * ManifestState keeps a static visited set, so a jar reached in an earlier tree is reported as a
   * duplicate in later ones.
   */
  public String format(File[] jars, int maxDepth) {
    for (int i = 0; i < jars.length; i++) {
      File jar = jars[i];
      ManifestState manifest = new ManifestState(jar, maxDepth);
      append(manifest, i, jars.length - 1);
    }  
    return builder.toString();
  }

  public String formatOption() {
    return FORMAT_OPTION;
  }

  public String options() {
    return OPTIONS;
  }

  /**
   * Any argument starting with "-a", such as "-absolutePaths", is accepted; any other returns
   * false.
   */
  protected boolean checkArgument(String argument) {
    if (argument.startsWith("-a")) {
      absolutePaths = true;
      return true;
    } 
    return false;
  }


  protected abstract void append(ManifestState manifest, 
                                 int index, int lastIndex);

  public String toString() {
    return builder.toString();
  }

  protected void appendJarPath(ManifestState manifest) {
    appendJarPath(manifest,absolutePaths);
  }

  /**
   * Only the first matching status is added, checked in this order: I/O failure, missing file,
   * duplicate, no manifest.
   */
  protected void appendJarPath(ManifestState manifest, boolean absolutePath) { 
    if (absolutePath) {
      appendPath(manifest.getAbsoluteJarPath());
    } else { 
      append(manifest.getRelativeJarPath());
    }
    if (manifest.getFailure() != null) {
      append(" (Error " + manifest.getFailure() + ")");
    } else if (!manifest.doesExist()) {
      append(" (Not Found)");
    } else if (manifest.isDuplicate()) {
      append(" (Duplicate)");
    } else if (manifest.getManifest() == null) {
      append(" (No Manifest)");
    }
  }

  protected void appendPath(String path) {
    // Example: with home /u/x, the path /u/x/lib/a.jar is written as ${oracle.home}/lib/a.jar.
    if (ORACLE_HOME != null && path.startsWith(ORACLE_HOME)) {
      builder.append(ORACLE_HOME_VAR);
      builder.append(path.substring(ORACLE_HOME.length()));
    } else {  
      builder.append(path);
    }
  }

  protected void append(Object obj) {
    builder.append(obj);
  }

  protected void appendln(Object obj) {
    builder.append(obj);
    builder.append(EOL);
  }

  protected void append(String msg) {
    builder.append(msg);
  }

  protected void appendln(String msg) {
    builder.append(msg);
    builder.append(EOL);
  }

  protected void appendln() {
    builder.append(EOL);
  }


}
