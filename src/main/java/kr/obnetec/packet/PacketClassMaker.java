/*
 * Generates with Javassist a class extending BasePacketObject whose accessor methods mirror the
 * fields of a packet format tree, then writes its bytecode to a directory or loads it. The
 * constructor parses the format and derives the class name. make() must run first: it walks the
 * tree through makeClass, which adds typed set/clear/get methods per field, merges nested tags and
 * included formats into the same class, and turns repeating groups into nested classes with list
 * accessors. Every finished CtClass is kept in pool, which save() and load() read through the
 * bytecode cache.
 */
package kr.obnetec.packet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.obnetec.IProgressMonitor;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import kr.obnetec.packet.format.FormatElement;
import kr.obnetec.packet.format.GroupFormatElement;
import kr.obnetec.packet.format.IncludeFormatElement;
import kr.obnetec.packet.format.PrimitiveFormatElement;
import kr.obnetec.packet.format.RootFormatElement;
import kr.obnetec.packet.format.TagFormatElement;
import kr.obnetec.util.EnUtility;

public class PacketClassMaker {
	private static String LIST_CLASS_NAME = List.class.getName();

	private RootFormatElement rootElement;
	private PacketHandler handler;

	private Object resourceLocator;
	private String path;
	private String className;

	/**
	 * Classes built by the last make(), keyed by class name in first-insertion order; save()
	 * writes them in that order and load() defines only names found here.
	 */
	final Map<String, CtClass> pool = new LinkedHashMap<String, CtClass>();

	/**
	 * Parsed included formats by path; once more than 1000 are held the oldest inserted entry is
	 * dropped and would be parsed again on its next include.
	 */
	final Map<String, RootFormatElement> elementCache = new LinkedHashMap<String, RootFormatElement>() {
		protected boolean removeEldestEntry(Map.Entry<String, RootFormatElement> eldest) {
			if(this.size() > 1000) {
				return true;
			}

			return false;
		}
	};
	/**
	 * Bytecode per class name, filled on first request by getClassBinarry and shared by save() and
	 * load().
	 */
	final Map<String, byte[]> binarryCache = new HashMap<String, byte[]>();

	/**
	 * The class name drops everything from the last '.' and turns '/' into '.': "com/x/Order.xml"
	 * gives "com.x.Order", and a null path becomes "Packet". The handler receives the path as
	 * given, before that default applies.
	 */
	public PacketClassMaker(Object resourceLocator, String path) throws Exception {
		handler = new PacketHandler(resourceLocator, path);
		rootElement = handler.getFormatElement();
		this.resourceLocator = resourceLocator;

		if(path == null) {
			path = "Packet";
		}
		this.path = path;

		className = path;
		int idx = className.lastIndexOf('.');
		if(idx != -1) {
			className = className.substring(0, idx);
		}
		className = className.replace("/", ".");
	}

	/**
	 * A Class locator is used directly, any other non-File object supplies its runtime class, and
	 * null or a File falls back to this class; the result feeds Javassist's class path and the
	 * loader's parent.
	 */
	private Class getResourceClass() {
		Class clazz = getClass();

		if(resourceLocator instanceof Class) {
			clazz = (Class) resourceLocator;
		}else if(resourceLocator != null && !(resourceLocator instanceof File)) {
			clazz = resourceLocator.getClass();
		}

		return clazz;
	}

	public void make(IProgressMonitor monitor) throws Exception {
		pool.clear();
		ClassPool classPool = new ClassPool(true);
		// Lets Javassist find BasePacketObject through the resource class's loader as well as the
		// system path.
		classPool.appendClassPath(new ClassClassPath(getResourceClass()));

		CtClass superClass = classPool.get(BasePacketObject.class.getName());
		CtClass packetClass = classPool.makeClass(className, superClass);

		StringBuffer code = new StringBuffer();
		// The generated getPacketPath returns the format path as a string literal.
		code.append("public String getPacketPath() {");
		if(this.path != null) {
			code.append("\treturn \"" + this.path + "\";");
		}else{
			code.append("\treturn null;");
		}
		code.append("}");

		packetClass.addMethod(CtNewMethod.make(code.toString(), packetClass));

		makeClass(rootElement, packetClass, monitor);
	}

	private void makeClass(TagFormatElement element, CtClass ctClass, IProgressMonitor monitor ) throws Exception {
		// A cancelled walk returns before the try, so the class being built is not registered in
		// pool.
		if(monitor != null && monitor.isCanceled()) {
			return;
		}

		try{
			if(element == null) {
				return;
			}

			FormatElement[] children = element.getChildren();

			if(children == null || children.length == 0) {
				return;
			}

			int type;
			String name;
			String alias;

			for(FormatElement child: children) {
				type = child.getTagType();
				name = child.name;
				alias = child.alias;

				// Tag types map to field types: 1 and 6 String, 2 BigDecimal, 3 Date, 5 and 7
				// byte[], 4 a boxed primitive chosen from its type text; other numbers add
				// nothing.
				if(1 == type || 6 == type) {
					makeSetterGetter(String.class.getName(), name, alias, ctClass);
				}else if(2 == type) {
					makeSetterGetter(BigDecimal.class.getName(), name, alias, ctClass);
				}else if(3 == type) {
					makeSetterGetter(Date.class.getName(), name, alias, ctClass);
				}else if(5 == type || 7 == type) {
					makeSetterGetter("byte[]", name, alias, ctClass);
				}else if(4 == type) {
					PrimitiveFormatElement pv = (PrimitiveFormatElement) child;
					String pType = pv.type;

					// An unrecognised primitive type name gets no accessors.
					if("boolean".equals(pType)) {
						makeSetterGetter(Boolean.class.getName(), name, alias, ctClass);
					}else if("byte".equals(pType)) {
						makeSetterGetter(Byte.class.getName(), name, alias, ctClass);
					}else if("short".equals(pType)) {
						makeSetterGetter(Short.class.getName(), name, alias, ctClass);
					}else if("int".equals(pType)) {
						makeSetterGetter(Integer.class.getName(), name, alias, ctClass);
					}else if("long".equals(pType)) {
						makeSetterGetter(Long.class.getName(), name, alias, ctClass);
					}else if("float".equals(pType)) {
						makeSetterGetter(Float.class.getName(), name, alias, ctClass);
					}else if("double".equals(pType)) {
						makeSetterGetter(Double.class.getName(), name, alias, ctClass);
					}else if("char".equals(pType)) {
						makeSetterGetter(Character.class.getName(), name, alias, ctClass);
					}
				}else if(9 == type) {
					// A type 9 tag adds its fields to the same class rather than a new one.
					makeClass((TagFormatElement) child, ctClass, monitor);
				}else if(8 == type) {
					GroupFormatElement gElement = (GroupFormatElement) child;
					// A repeating group becomes a static nested class of the current class, also
					// extending BasePacketObject, and is filled before the outer accessors that
					// name it are made.
					CtClass fClass = ctClass.makeNestedClass(name, true);
					fClass.setSuperclass(ctClass.getClassPool().get(BasePacketObject.class.getName()));

					makeClass(gElement, fClass, monitor);

					String className = fClass.getName();
					String listClassName = LIST_CLASS_NAME;
					// The space-separated "List ElementClass" form tells makeSetterGetterMethod to
					// build a getter converting the stored list to the element class.
					makeSetterGetter(listClassName + " " + className, name, alias, ctClass);

					makeListSetterGetter(className, name, ctClass);
				}else if(10 == type) {
					IncludeFormatElement iElement = (IncludeFormatElement) child;
					String targetPath = iElement.path;

					if(!EnUtility.isBlank(targetPath)) {
						// Included formats are parsed once per path and then served from
						// elementCache; a null parse is not cached and is retried on the next
						// include. Their fields merge into the current class.
						RootFormatElement targetElement = elementCache.get(targetPath);

						if(targetElement == null) {
							targetElement = handler.parse(targetPath);

							if(targetElement != null) {
								elementCache.put(targetPath, targetElement);
							}
						}

						if(targetElement != null) {
							makeClass(targetElement, ctClass, monitor);
						}
					}
				}
			}
		}finally{
			// Runs on success and on exceptions, so even a partly built class is listed in pool; a
			// class registered again, as through type 9 or 10, keeps its first position.
			pool.put(ctClass.getName(), ctClass);
		}
	}

	/**
	 * Alias methods get their own names but read and write the same map key as the field name.
	 */
	public static void makeSetterGetter(String typeClassName, String name, String alias, CtClass ctClass) throws Exception {
		makeSetterGetterMethod(typeClassName, name, name, ctClass);

		if(!EnUtility.isBlank(alias)) {
			makeSetterGetterMethod(typeClassName, alias, name, ctClass);
		}
	}

	/**
	 * Generates set, clear and get (is for Boolean) methods that call put, remove and get keyed by
	 * fieldName and cast the result to the field type; the method name passes through
	 * EnUtility.toCapitalCase.
	 */
	public static void makeSetterGetterMethod(String typeClassName, String name, String fieldName, CtClass ctClass) throws Exception {
		String eleTypeName = null;
		int idx = typeClassName.indexOf(' ');

		// "java.util.List com.x.Order$Items" splits into return type "java.util.List" and element
		// class "com.x.Order$Items".
		if(idx != -1) {
			eleTypeName = typeClassName.substring(idx + 1).trim();
			typeClassName = typeClassName.substring(0, idx).trim();
		}

		StringBuffer code = new StringBuffer();

		code.append("public " + typeClassName + " set" + EnUtility.toCapitalCase(name) + "(" + typeClassName + " value) {");
		code.append("\treturn (" + typeClassName + ")put(\"" + fieldName + "\", value);");
		code.append("}");

		ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));

		// clear method
		code = new StringBuffer();

		code.append("public " + typeClassName + " clear" + EnUtility.toCapitalCase(name) + "() {");
		code.append("\treturn (" + typeClassName + ")remove(\"" + fieldName + "\");");
		code.append("}");

		ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));

		// get method
		code = new StringBuffer();
		code.append("public " + typeClassName + " " + (Boolean.class.getName().equals(typeClassName)? "is": "get") + EnUtility.toCapitalCase(name) + "() {");
		// Only list fields that carry an element type go through BasePacketObject.getList.
		if(LIST_CLASS_NAME.equals(typeClassName) && eleTypeName != null) {
			code.append("\t" + LIST_CLASS_NAME + " list = (" + typeClassName + ")get(\"" + fieldName + "\");");
			code.append("\treturn " + BasePacketObject.class.getName() + ".getList(list, " + eleTypeName + ".class);");
		}else{
			code.append("\treturn (" + typeClassName + ")get(\"" + fieldName + "\");");
		}

		code.append("}");

		ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));
	}

	/**
	 * Adds add, indexed set/get/remove and remove-by-value for a group list, all keyed by the
	 * field name, so aliases get none of them. set(int, value) overloads the set(List) made by
	 * makeSetterGetter because the parameters differ.
	 */
	public static void makeListSetterGetter(String className, String name, CtClass ctClass) throws Exception {
		String listClassName = LIST_CLASS_NAME;

		String getListMethodName = "___getList";

		// The private ___getList helper is added once per class and shared by every group list in
		// it.
		if(ctClass.getDeclaredMethods(getListMethodName).length == 0) {
			StringBuffer code = new StringBuffer();
			code.append("private " + listClassName + " " + getListMethodName + "(String name, boolean add) {" );
			code.append(" Object list = get(name);" );
			// With add true a missing or non-List value is replaced by a new LinkedList stored
			// under the name; with add false a missing value gives null, which the readers below
			// turn into null or false.
			code.append(" if((list == null || !(list instanceof " + listClassName + ")) && add) {" );
			code.append(" \tlist = new " + LinkedList.class.getName() + "();" );
			code.append(" \tput(name, list);" );
			code.append(" }" );
			code.append(" return (" + listClassName + ")list;" );
			code.append("}");

			ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));
		}

		String cName = EnUtility.toCapitalCase(name);

		// add
		StringBuffer code = new StringBuffer();
		code.append("public " + className + " add" + cName + "(" + className + " value) {" );
		code.append(" " + listClassName + " list = " + getListMethodName + "(\"" + name + "\", true);" );
		code.append(" list.add(value);" );
		code.append(" return value;" );
		code.append("}");

		ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));

		// set
		code = new StringBuffer();
		code.append("public " + className + " set" + cName + "(int index, " + className + " value) {" );
		code.append(" " + listClassName + " list = " + getListMethodName + "(\"" + name + "\", true);" );
		code.append(" list.set(index, value);" );
		code.append(" return value;" );
		code.append("}");

		ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));

		// get
		code = new StringBuffer();
		code.append("public " + className + " get" + cName + "(int index) {" );
		code.append(" " + listClassName + " list = " + getListMethodName + "(\"" + name + "\", false);" );
		code.append(" if(list == null) return null;" );
		// Conversion of the stored element to the nested class is left to
		// BasePacketObject.getElement.
		code.append(" return (" + className + ")" + BasePacketObject.class.getName() + ".getElement(list, index, " + className + ".class);" );
		code.append("}");

		ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));

		// remove
		code = new StringBuffer();
		code.append("public " + className + " remove" + cName + "(int index) {" );
		code.append(" " + listClassName + " list = " + getListMethodName + "(\"" + name + "\", false);" );
		code.append(" if(list == null) return null;" );
		code.append(" return (" + className + ")list.remove(index);" );
		code.append("}");

		ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));

		// remove
		code = new StringBuffer();

		code.append("public boolean remove" + cName + "(" + className + " value) {" );
		code.append(" " + listClassName + " list = " + getListMethodName + "(\"" + name + "\", false);" );
		code.append(" if(list == null) return false;" );
		code.append(" return list.remove(value);" );
		code.append("}");

		ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));
	}

	public void save(Object root, IProgressMonitor monitor) throws Exception {
		String cName;

		ByteArrayInputStream bais;

		// Keys are copied first so the loop doesn't iterate the live map; cancelling stops before
		// the next class, leaving files already written.
		for(String name: pool.keySet().toArray(new String[pool.size()])) {
			if(monitor != null && monitor.isCanceled()) {
				break;
			}

			// Nested class names keep their '$': "com.x.Order$Items" becomes
			// "com/x/Order$Items.class".
			cName = name.replace('.', '/') + ".class";

			bais = new ByteArrayInputStream(getClassBinarry(name));

			save(root, monitor, cName, bais);
		}
	}

	/**
	 * Only a File root is written; any other root is ignored. The stream is copied into a file
	 * under the root and is not closed here.
	 */
	public void save(Object root, IProgressMonitor monitor, String name, InputStream is) throws Exception {
		if(root instanceof File) {
			File dir = (File) root;
			if(!dir.exists()) {
				dir.mkdirs();
			}

			if(!dir.isDirectory()) {
				throw new Exception(Messages.getString("PacketClassMaker.invalidRoot", dir)); //$NON-NLS-1$
			}

			File file = new File(dir, name);
			// name may contain package directories, so the file's own parent must exist too.
			file.getParentFile().mkdirs();

			FileOutputStream fos = null;

			try{
				fos = new FileOutputStream(file);
				EnUtility.moveStreamData(is, fos);
			}finally{
				if(fos != null) {
					fos.close();
				}
			}
		}

	}

	/**
	 * Bytecode is produced from pool at most once per name; later calls, including load(), reuse
	 * the cached bytes. A name absent from pool throws ClassNotFoundException.
	 */
	private byte[] getClassBinarry(String name) throws Exception {
		byte[] binarry = binarryCache.get(name);

		if(binarry == null) {
			CtClass ctClass = pool.get(name);

			if(ctClass == null) {
				throw new ClassNotFoundException(name);
			}

			binarry = ctClass.toBytecode();
			binarryCache.put(name, binarry);
		}

		return binarry;
	}

	/**
	 * Each call makes a new loader whose parent is the resource class's loader; findClass runs
	 * only for names the parent can't find and defines them from the generated bytecode, so nested
	 * classes load through it on demand. make() must have run first.
	 */
	public Class load() throws ClassNotFoundException {
		ClassLoader cl = new ClassLoader(getResourceClass().getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				try {
					byte[] binarry = getClassBinarry(name);
					return defineClass(name, binarry, 0, binarry.length);
				}catch(ClassNotFoundException e) {
					throw e;
				}catch(Exception e) {
					// Other failures are wrapped so callers see only ClassNotFoundException.
					throw new ClassNotFoundException(name, e);
				}
			}
		};

		return cl.loadClass(className);
	}

	public RootFormatElement getRootElement() {
		return rootElement;
	}

	public PacketHandler getHandler() {
		return handler;
	}

	public String getPath() {
		return path;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Set this before make(): load() looks this name up among the classes make() built.
	 */
	public void setClassName(String className) {
		this.className = className;
	}
}
