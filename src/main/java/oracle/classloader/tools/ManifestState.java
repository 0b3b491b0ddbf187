/*
 * Builds, during construction, a tree describing a jar and the jars its manifest Class-Path lists,
 * recursing up to a depth limit. Each node resolves its entry against the referencing jar's
 * directory, canonicalises the path, records whether it exists, reads the manifest and splits its
 * Class-Path on whitespace, then builds children one level deeper. A static visited set marks any
 * jar seen before as a duplicate and stops its expansion, which also stops cycles; duplicate
 * children are left out of the parent. I/O failures are stored on the node, not thrown.
 */
package oracle.classloader.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import oracle.classloader.util.FileUtils;

public class ManifestState 
{
  /**
   * Never cleared here, so duplicate detection spans every tree built in the process, not just one
   * root.
   */
  private static final Set<File> VISITED = new HashSet();
  private static final String[] EMPTY = new String[0];

  /**
   * Deepest depth passed to any construction, duplicates included, because it is updated before
   * the visited check. Never reset.
   */
  private static int actualMaxDepth;

  private File referencingJarFile;
  private File baseDir;
  private String relativeJarPath;
  private File jarFile;
  private boolean duplicate;
  private int depth;
  private boolean exists;
  private Manifest manifest;
  private String[] classPath;
  private ManifestState[] children;
  private IOException failure;

  /**
   * A root node has depth 0 and a null relative path, so the given file is used as is and
   * getRelativeJarPath returns null.
   */
  public ManifestState(File jar, int maxDepth) {
    this(jar, null, maxDepth, 0);
  }

  public IOException getFailure() {
    return failure;
  }

  public boolean doesExist() {
    return exists;
  }

  public File getReferencingJarFile() {
    return referencingJarFile;
  }

  public String getRelativeJarPath() {
    return relativeJarPath;
  }

  public String getAbsoluteJarPath() {
    return jarFile.getPath();
  }

  public File getJarFile() {
    return jarFile;
  }

  public File getBaseDir() {
    return baseDir;
  }

  public int getDepth() {
    return depth;
  }

  public Manifest getManifest() {
    return manifest;
  }

  public String[] getClassPath() {
    return classPath;
  }

  public ManifestState[] getChildren() {
    return children;
  }

  public boolean isDuplicate() {
    return duplicate;
  }

  public static int getActualMaxDepth() {
    return actualMaxDepth;
  }

  /**
   * For a child, jar is the referencing jar and relativeJarPath is its Class-Path entry. Example:
   * /a/lib/x.jar with entry "../y.jar" resolves to /a/lib/../y.jar before canonicalisation. For a
   * root, referencingJarFile is the jar itself.
   */
  private ManifestState(File jar,
                        String relativeJarPath,
                        int maxDepth,
                        int depth)  {

    if (depth > actualMaxDepth) {
      actualMaxDepth = depth;
    }
    this.relativeJarPath = relativeJarPath;
    this.referencingJarFile = jar;
    this.baseDir = jar.getParentFile();
    if (relativeJarPath != null) {
      jar = new File(baseDir,relativeJarPath).getAbsoluteFile();
    }
    this.jarFile =  FileUtils.canonicalizeFileExceptForLinks(jar);
    this.exists = jarFile.exists();
    if (VISITED.contains(jarFile)) {
      // A duplicate keeps depth 0 and gets no manifest, class path or children.
      this.duplicate = true;
    } else {
      VISITED.add(jarFile);
      this.duplicate = false;
      this.depth = depth;
      JarFile openedJar = null;
      try {
        // A missing jar records no failure and leaves manifest and classPath null.
        if (exists) {
          openedJar = new JarFile(jarFile);
          this.manifest = openedJar.getManifest();
          if (manifest != null) {
            this.classPath = getManifestClassPath(manifest);
            // Children are added only below maxDepth. For example, maxDepth 1 yields the root and
            // its direct entries only.
            if (depth < maxDepth &&
                classPath.length > 0) {
              addChildren(maxDepth, depth);
            }
          }
        }
      } catch (IOException e) {
        this.failure = e;
      } finally {
        // The jar is closed in every case, and errors on close are ignored.
        if (openedJar != null) {
          try {
            openedJar.close();
          } catch (IOException e) {
          }
        }
      } 
    }
  }

  /**
   * Children are built in Class-Path order; duplicates are constructed and then dropped. children
   * stays null when every entry is a duplicate.
   */
  private void addChildren(int maxDepth, int depth) {
    List<ManifestState> list = new ArrayList<ManifestState>();
    for (int i=0;i<classPath.length;i++) {
      String relativePath = classPath[i];
      ManifestState state = 
          new ManifestState(jarFile, relativePath, maxDepth, depth + 1);
      
      if (!state.isDuplicate()) {
        list.add(state);
      }
    }
    int count = list.size();
    if (count > 0) {
      children = new ManifestState[count];
      list.toArray(children);
    }
  }

  private static String[] getManifestClassPath(Manifest manifest) {
    String result[] = EMPTY;
    if (manifest != null) {
      Attributes attributes = manifest.getMainAttributes();
      if (attributes != null) {
        String classPath = attributes.getValue(Attributes.Name.CLASS_PATH);
        if (classPath != null) {
          // The default StringTokenizer splits on spaces, tabs and line breaks. A manifest with no
          // Class-Path returns the shared EMPTY array.
          StringTokenizer st = new StringTokenizer(classPath);
          result = new String[st.countTokens()];
          int i = 0;
          while (st.hasMoreTokens()) {
            result[i] = st.nextToken();
            i++;
          }
        }
      }
    } 
    return result;
  }

}
