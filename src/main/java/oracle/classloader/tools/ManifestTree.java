package oracle.classloader.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the tree of jars reachable through manifest Class-Path entries: one line per jar,
 * indented by its depth. A jar named twice is listed only where it is first reached.
 * <pre>
 *   java oracle.classloader.tools.ManifestTree [-tree] [-a(bsolutePaths)] jar...
 * </pre>
 */
public class ManifestTree extends ManifestFormatter {

  /**
   * A jar given on the command line has no path relative to another jar, so its line shows its
   * absolute path; the jars below it show theirs unless absolute paths were asked for.
   */
  protected void append(ManifestState manifest, int index, int lastIndex) {
    // Each level of depth adds one INDENT before the jar path.
    for (int i = 0; i < manifest.getDepth(); i++) {
      append(INDENT);
    }
    if (manifest.getRelativeJarPath() == null) {
      appendJarPath(manifest, true);
    } else {
      appendJarPath(manifest);
    }
    appendln();
    ManifestState[] children = manifest.getChildren();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        // Children are written depth-first, right after their parent, so each jar's subtree
        // follows its own line.
        append(children[i], i, children.length - 1);
      }
    }
  }

  public static void main(String[] args) {
    ManifestTree formatter = new ManifestTree();
    List<File> jars = new ArrayList<File>();
    for (String arg : args) {
      if (!arg.startsWith("-")) {
        jars.add(new File(arg));
      } else if (!arg.equals(formatter.formatOption()) && !formatter.checkArgument(arg)) {
        jars.clear();
        break;
      }
    }
    if (jars.isEmpty()) {
      System.err.println("Usage: java " + ManifestTree.class.getName() + " [" +
                         formatter.formatOption() + "] " + formatter.options() + " jar...");
      // The usage message and exit status 1 follow both a bad option and a missing jar name.
      System.exit(1);
    }
    System.out.print(formatter.format(jars.toArray(new File[jars.size()]), Integer.MAX_VALUE));
  }
}
