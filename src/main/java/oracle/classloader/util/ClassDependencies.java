package oracle.classloader.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ClassDependencies {
	
	/**
	 * Visitor that keeps every dependency name in visit order and never stops the scan early.
	 */
	private static class Collector implements Visitor {
            List list = new ArrayList();

            public boolean visitDependency(String dependentClassName) {
                list.add(dependentClassName);
                return true;
            }
	}

        public interface Visitor {
            /**
             * Visits a dependency on a named class.
             * @param dependentClassName name of the dependent class
             * @return true to continue, false to stop the logical search.
             */
            public boolean visitDependency(String dependentClassName);
        }
        
	
	/**
	 * Find all external class dependencies of a class, 
	 * possibly recursively.
         * @param className The name of the class of interest
         * @param loader The classLoader used to locate class resources
         * @param recurse Should the search look for indirect dependencies
         * @param ignorePackages Names of packages to exclude 
         *                       when looking for indirect dependencies.
         *                       Ignored if recurse is false.
	 */
	public static List getDependencies(String className, 
                                           ClassLoader loader,
					   boolean recurse, 
                                           String[] ignorePackages) throws IOException   {
		// The recursive result has no order and no duplicates; the direct result keeps pool order.
		if (recurse) {
                    Set checked = new HashSet();
                    // Seeding the set with the root stops cycles back to it; removing it
                    // afterwards keeps the class out of its own result.
                    checked.add(className);
                    recursiveAddDependencies(className, loader, ignorePackages, checked);
                    checked.remove(className);
                    // Ignored packages still appear in the result because shouldRecurse records a
                    // name before testing prefixes; only their own dependencies are skipped.
                    return new ArrayList(checked);
		} else {
                    return getDependencies(className, loader);
		}
	}
	
	/**
	 * recursively find all the dependencies for the named class.
         * @param className The name of the class of interest
         * @param loader The classLoader used to locate class resources
         * @param ignorePackages Names of packages to exclude 
         *             when looking for indirect dependencies.
         * @param checked A set of qualified class names that have already been
         *                visited. 
         *
	 */
	private static void recursiveAddDependencies(String className, 
						     ClassLoader loader,
						     String[] ignorePackages,
						     Set checked) throws IOException {
		
		String resourceName = className.replace('.', '/') + ".class";
		// A class whose bytes the loader cannot find adds no further dependencies and raises no
		// error.
		InputStream is = loader.getResourceAsStream(resourceName);

                if (is != null) {
                    List deps = getDependencies(is);
                    for (Iterator iterator = deps.iterator();iterator.hasNext();) {
                        // Names are dotted so they match the entries already in checked.
                        String dependentClassName = ((String)iterator.next()).replace('/','.');
                        if (shouldRecurse(dependentClassName, checked, ignorePackages)) {
                            recursiveAddDependencies(dependentClassName, loader, ignorePackages, checked);
                        }
                    }
		}
	}

        private static boolean shouldRecurse(String className, 
                                      Set checked,  
                                      String[] ignorePackages) {
            // Records the name even when it will not be scanned, so each name is visited at most
            // once.
            if (checked.contains(className)) {
                return false;
            }
            checked.add(className);
            if (ignorePackages == null)
                return true;
            
            for (int i=0;i<ignorePackages.length;i++) {
                // Plain prefix test: "java" also matches "javax.swing.JList".
                if (className.startsWith(ignorePackages[i]))
                    return false;
            }
            return true;
        }
	
	/**
	 * Find all external class dependencies found in the class 
         * visible from the specified classLoader
         * @param className The name of the class of interest
         * @param loader The classLoader used to locate class resources
	 */
	public static List getDependencies(String className, ClassLoader loader) throws IOException   {
		InputStream is = null;
		String resourceName = className.replace('.', '/') + ".class";
		is = loader.getResourceAsStream(resourceName);
                
                if (is != null)
                    return getDependencies(is);

                // A class whose bytes the loader cannot find yields an empty immutable list, not
                // an exception.
                return Collections.EMPTY_LIST;
	}

	/**
	 * Find all class dependencies found in the specified class.
         * @param clz the class to be examined.
         * @throws IOException 
	 */
	public static List getDependencies(Class clz) throws IOException  {
		InputStream is = null;
		String resourceName = clz.getName().replace('.', '/') + ".class";
		ClassLoader loader = clz.getClassLoader();
		// A null loader means the bootstrap loader, so the lookup goes through the system
		// resources.
		if (loader == null) {
			is = ClassLoader.getSystemResourceAsStream(resourceName);
		} else {
			is = loader.getResourceAsStream(resourceName);
		}
		// A class without a class-file resource, such as a generated proxy, has no dependencies
		// to report.
		if (is == null)
			return Collections.EMPTY_LIST;
		return getDependencies(new DataInputStream(is));
	}

        /**
         * Scans a stream for class file dependencies.
         */
	public static List getDependencies(InputStream in) throws IOException {
		return getDependencies(new DataInputStream(in));
	}

        /**
         * Scans a stream for class file dependencies.
         * This method closes the DataInputStream when it completes.
         */
	public static List getDependencies(DataInputStream in) throws IOException {
                Collector c = new Collector();
                visitDependencies(in, c);
		return c.list;
	}

	private ClassDependencies() {
		// static utility class
	}

	//
	// Class file streaming
	//

	private static final int CONSTANT_Utf8 = 1;
	private static final int CONSTANT_Integer = 3;
	private static final int CONSTANT_Float = 4;
	private static final int CONSTANT_Long = 5;
	private static final int CONSTANT_Double = 6;
	private static final int CONSTANT_Class = 7;
	private static final int CONSTANT_String = 8;
	private static final int CONSTANT_Fieldref = 9;
	private static final int CONSTANT_Methodref = 10;
	private static final int CONSTANT_InterfaceMethodref = 11;
	private static final int CONSTANT_NameAndType = 12;
	private static final int CONSTANT_MethodHandle = 15;
	private static final int CONSTANT_MethodType = 16;
	private static final int CONSTANT_Dynamic = 17;
	private static final int CONSTANT_InvokeDynamic = 18;
	private static final int CONSTANT_Module = 19;
	private static final int CONSTANT_Package = 20;

        /**
         * A simple classFile scanner that provides a visitor to examine 
         * the names of the dependencies of a class 
         */
        public static void visitDependencies(DataInputStream in, Visitor visitor) throws IOException {

            try {
		// Every class file starts with the magic number 0xCAFEBABE.
		if (in.readInt() != 0xcafebabe)
			throw new IllegalStateException("NOT A CLASS FILE");
		
		in.readUnsignedShort(); // minor
		in.readUnsignedShort(); // major
		
		// parse the constant pool
		int pool_count = in.readUnsignedShort();
		// Pool indices start at 1, so slot 0 stays unused and the array is sized to the raw count.
		Object[] cp = new Object[pool_count];
		
		// Initial capacity only; for example, 100 entries reserve 25 slots.
		List classRefs = new ArrayList(pool_count / 4);

		for (int i = 1; i < pool_count; i++) {
			int tag = in.readUnsignedByte();
			switch (tag) {
			case CONSTANT_Utf8:
				// Pool entries use modified UTF-8 with a two-byte length prefix, the same format
				// readUTF expects.
				cp[i] = in.readUTF();
				break;
			case CONSTANT_Integer:
			case CONSTANT_Float:
				in.readInt();
				break;
			case CONSTANT_Long:
			case CONSTANT_Double:
				in.readInt();
				in.readInt();
				// LONG/DOUBLE constants take two constant pool slots
				i++;
				break;
			case CONSTANT_MethodHandle:
				in.readUnsignedByte(); // reference_kind, then reference_index below
			case CONSTANT_String:
			case CONSTANT_MethodType:
			case CONSTANT_Module:
			case CONSTANT_Package:
				in.readUnsignedShort();
				break;
			case CONSTANT_Class:
				// Only the name index is stored; it is resolved after the whole pool is read,
				// because it may point forward.
				Integer idx = new Integer(in.readUnsignedShort());
				cp[i] = idx;
				classRefs.add(idx);
				break;
			case CONSTANT_Fieldref:
			case CONSTANT_Methodref:
			case CONSTANT_InterfaceMethodref:
			case CONSTANT_Dynamic:
			case CONSTANT_InvokeDynamic:
				in.readUnsignedShort(); // class_index
				in.readUnsignedShort(); // name_and_type_index
				break;
			case CONSTANT_NameAndType:
				in.readUnsignedShort(); // name_index
				in.readUnsignedShort(); // descriptor_index
				break;
			}
		}

		// Access flags are skipped; the next value is the this_class index.
		in.readUnsignedShort();
		// Resolves this_class to the name index of its own name, so the class is not reported as
		// depending on itself.
		int thisClassIdx = ((Integer) cp[in.readUnsignedShort()]).intValue();

		for (Iterator it = classRefs.iterator(); it.hasNext();) {
			int idx = ((Integer) it.next()).intValue();
			if (idx != thisClassIdx) {
				String className = (String)cp[idx];
				// Array class names begin with "[" and are descriptors, so they are skipped.
				if (!className.startsWith("[")) {
                                    if (!visitor.visitDependency(className.replace('/', '.'))) {
                                        break;    // bail out early 
                                    }
				}
			}
		}
            }
            finally {
                // The stream is always closed, even after an early stop or a parse failure.
                in.close();
            }
	}
}
