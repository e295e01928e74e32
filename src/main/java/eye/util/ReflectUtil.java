/*
 * Static reflection helpers that look up, read, write, clear and copy fields, find methods,
 * classes and instances, and inspect the call stack. No state is kept between calls, so the
 * methods can be called in any order. A few methods chain into one another: filterByConstants
 * reads the field list built by getStaticFields, setStaticField resolves its field through
 * getStaticField, and getCallingMethodHandle(String) finds a frame index and hands it to
 * getCallingMethodHandle(int). Checked reflection exceptions are rethrown unchecked, either
 * through ExceptionUtil.wrap or inside RuntimeException or IllegalStateException.
 */
package eye.util;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class ReflectUtil {
	
	/**
	 * Passes when sub is sup or a subtype of it, so checkExtends(Integer.class, Number.class)
	 * passes and the reverse throws UtilException.
	 */
	public static void checkExtends(Class sub, Class sup) {
		if (!sup.isAssignableFrom(sub))
			throw new UtilException(shortName(sub) + " does not implement " + shortName(sup));
	}
	
	/**
	 * Only fields declared directly on klass are visited, not inherited ones, and each field whose
	 * type is ofType or a subtype of it is made accessible and set to null.
	 */
	public static void clearStaticFields(Class klass, Class ofType) {
		for (Field field : klass.getDeclaredFields())
			try {
				if (ofType.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
			catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
				
	}
	
	/**
	 * Makes a shallow copy: field values, including inherited ones from FieldUtils.getAllFields,
	 * are assigned by reference, so the copy and the original share nested objects.
	 */
	public static <X> X copy(X object, String... namesToAvoid) {
		Constructor con = null;
		
		// getConstructors lists only public constructors, so a class whose no-arg constructor is
		// not public ends in the exception below.
		for (Constructor c : object.getClass().getConstructors()) {
			if (c.getParameterTypes().length == 0) {
				con = c;
				con.setAccessible(true);
				break;
			}
		}
		if (con == null)
			throw new IllegalStateException(object + " must have a zero arg constructor in order to be copied");
		
		try {
			X copy = (X) con.newInstance();
			Field[] allFields = FieldUtils.getAllFields(object.getClass());
			for (Field field : allFields) {
				// containsAny does substring matching, so avoiding "id" also skips a field named
				// "width"; with no names given, every non-static field is copied.
				if (!Modifier.isStatic(field.getModifiers()) && !StringUtils.containsAny(field.getName(), namesToAvoid)) {
					field.setAccessible(true);
					field.set(copy, field.get(object));
				}
			}
			return copy;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IllegalStateException("Could not copy " + object, e);
		}

	}
	
	/** Replace F.MY_CONSTANT in a string with the value it represents. */
	public static String filterByConstants(String string, Class c) { 
		// A null filter returns every declared field, so isStatic is checked here; the plain
		// contains test is a cheap check before the qualified replace, e.g. with F.MAX = 5,
		// "F.MAX+1" becomes "5+1", and a null value becomes the text "null".
		for (Field field : getStaticFields(c, null)) {
			if (isStatic(field) && string.contains(field.getName())) {
				try {
					string = string.replace(c.getSimpleName() + "." + field.getName(), field.get(null) + "");
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		
		return string;
	}

	public static String getCallingMethod() {
		// Passing 1 skips this method's own frame, so the result names the method that called
		// getCallingMethod.
		return getCallingMethodHandle(1);
	}
	
	/** useful for debugging */
	public static String getCallingMethodHandle(int depth) {
		StackTraceElement[] callTree = new Throwable().getStackTrace();
		// Frame 0 is this method itself, so one is added: a depth of 1 from getCallingMethod
		// points at frame 2, the caller of getCallingMethod.
		depth++;
		
		// Lambda frames are skipped so the named method is the enclosing one; if only lambda
		// frames remain, depth reaches the array length and the read below throws
		// ArrayIndexOutOfBoundsException.
		while (depth < callTree.length && StringUtils.containsIgnoreCase(callTree[depth].toString(), "lambda"))
			depth++;
		
		return callTree[depth].toString();
	}
	
	/** Returns the call of the first method found in the stack just after index matches */
	public static String getCallingMethodHandle(String marker) {
		StackTraceElement[] callTree = new Throwable().getStackTrace();
		int index = 0;
		boolean found = false;

		// Finds the first run of frames matching marker and stops on the first frame after that
		// run. If the run reaches the bottom of the stack, index equals the length and the
		// exception below is thrown, even though a match was found.
		for (; index < callTree.length; index++) {
			if (callTree[index].toString().contains(marker)) {
				found = true;
			} else if (found)
				break;
		}
		if (index == callTree.length)
			throw new IllegalStateException(marker + " was not in stack trace");

		// index is relative to this frame; getCallingMethodHandle(int) adds one for its own
		// frame.
		return getCallingMethodHandle(index);
	}
	
	public static Class getClass(String klass) {
		try {
			// The single-argument Class.forName resolves through ReflectUtil's own class loader,
			// unlike getClassesInPackage, which uses the thread context loader.
			return Class.forName(klass);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns all classes in the package. Does not work for nested classes.
	 */
	public static List<Class> getClassesInPackage(String packageName) {
		List<Class> rtn = new ArrayList();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			// getTopLevelClasses covers only the named package itself, not its subpackages, and
			// classes whose simple name ends with an underscore are left out.
			for (final ClassPath.ClassInfo info : ClassPath.from(classLoader).getTopLevelClasses(packageName)) {
				if (!info.getSimpleName().endsWith("_"))
					rtn.add(info.load());
			}
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		
		return rtn;
	}
	
	
	public static Field getField(Object object, String name) {
		// With forceAccess true, FieldUtils searches superclasses and interfaces and includes
		// non-public fields; it returns null when no field has that name.
		return FieldUtils.getField(object.getClass(), name, true);
	}
	
	public static <T> T getFieldValue(Object object, String name) {
		Field field = getField(object, name);
		
		try {
			return (T) field.get(object);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	public static <T> T getInstance(String klass) {
		try {
			return (T) Class.forName(klass).newInstance();
		} catch (ClassNotFoundException e) {
			throw ExceptionUtil.wrap(e);
		} catch (InstantiationException e) {
			throw ExceptionUtil.wrap(e);
		} catch (IllegalAccessException e) {
			throw ExceptionUtil.wrap(e);
		} 
	}
	
	public static Object getInstanceFromCustomMap(String name, Map customClassNames) {
		// The map is expected to hold Class objects keyed by name, and a missing key is reported
		// together with every known key.
		Class klass = (Class) customClassNames.get(name);
		if (klass == null)
			throw new UtilException(name + " was not represented to custom class keys " + customClassNames.keySet());
		
		try {
			return klass.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException("Unexpected exception: ", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unexpected exception: ", e);
		}
	}
	
	public static Method getMethod(Class klass, String methodName) {
		// getMethods covers public methods, including inherited ones, and the first one with a
		// matching name wins, so with overloads the choice depends on the array's order;
		// getNamedMethod below differs only in returning null instead of throwing.
		for (Method method : klass.getMethods()) {
			if (method.getName().equals(methodName))
				return method;
		}
		
		throw new IllegalStateException("Cannot find " + methodName + " in " + klass);
	}
	
	/** returns null if it was not found */
	public static Method getNamedMethod(Class klass, String methodName) {
		for (Method method : klass.getMethods()) {
			if (methodName.equals(method.getName()))
				return method;
		}
		
		return null;
	}
	
	public static Method getStackTraceMethod(int index) {
		// Index 0 is this method and 1 its caller; a non-public method yields null, because
		// getNamedMethod sees only public methods.
		StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
		String className = stackTraceElements[index].getClassName();
		String methodName = stackTraceElements[index].getMethodName();
		
		try {
			return ReflectUtil.getNamedMethod(Class.forName(className), methodName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * convenience to avoid getDeclaredFields
	 */
	public static Field getStaticField(Class klass, String fieldName) {
		// The name is upper-cased, so "maxSize" looks up MAXSIZE, and only fields declared
		// directly on klass are found.
		fieldName = fieldName.toUpperCase();
		try {
			return klass.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			throw notFoundError(klass, "field " + fieldName);
		}
	}
	
	
	public static List getStaticFields(Class type) {
		// With a null filter, every declared field is returned, static or not.
		return getStaticFields(type, null);
	}
	
	/**
	 * Returns all static fields from the type that matches class 'c'; with a null 'c' all declared fields are returned
	 */
	public static List<Field> getStaticFields(Class type, Class c) {
		List<Field> constants = new ArrayList();

		for (Field field : type.getDeclaredFields()) {
			boolean ok = true;
			
			// The static check applies only when a type filter is given; each kept field is made
			// accessible so getStaticValue can read it afterwards.
			if (c != null)
				ok = c.isAssignableFrom(field.getType()) && isStatic(field);
			
			if (ok) {
				try {
					field.setAccessible(true);
					constants.add(field);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		return constants;
	}
	
	/**
	 * eg, get the value of each constant
	 */
	public static List getStaticFieldsContent(Class type, Class c) {
		List constants = new ArrayList();

		for (Field field : type.getDeclaredFields()) {
			boolean ok = true;
			
			// Unlike getStaticFields, no static check is made here, and null values are dropped,
			// so the list can be shorter than the number of matching fields.
			if (c != null)
				ok = c.isAssignableFrom(field.getType());
			
			if (ok) {
				try {
					field.setAccessible(true);
					Object content = field.get(null);
					if (content != null)
						constants.add(content);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		return constants;
	}
	
	/**
	 * eg, get the value of each constant based on  a regex expression
	 */
	public static List getStaticFieldsContent(Class type, Pattern pattern) {
		List constants = new ArrayList();

		for (Field field : type.getDeclaredFields()) {
			// matches() needs the whole name to fit, so "MAX_.*" accepts MAX_SIZE but not
			// OLD_MAX_SIZE.
			if (pattern.matcher(field.getName()).matches()) {
				try {
					field.setAccessible(true);
					Object content = field.get(null);
					if (content != null)
						constants.add(content);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		return constants;
	}
	
	
	
	public static Object getStaticValue(Field field) {
		try {
			// The field is not made accessible here, so a non-public field must already be
			// accessible, as the fields returned by getStaticFields are.
			return field.get(null);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Unexpected ReflectUtil exception: ", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unexpected ReflectUtil exception: ", e);
		}
	}
	
	public static boolean isAbstract(Class klass) {
		return Modifier.isAbstract(klass.getModifiers());
	}
	
	public static boolean isFinal(Field field) {
		// Tests the FINAL bit directly; this gives the same answer as Modifier.isFinal.
		return (field.getModifiers() & Modifier.FINAL) > 0;
	}
	
	public static boolean isStatic(Field field) {
		return Modifier.isStatic(field.getModifiers());
	}
		
	public static void nullify(Object o, Class ofType) {
		Class klass = o.getClass();
		
		// getFields covers public fields only, inherited ones included; final, primitive and
		// sealed-package fields are passed over.
		for (Field field : klass.getFields()) {
			if (Modifier.isFinal(field.getModifiers()))
				continue;
			if ( field.getDeclaringClass().getPackage().isSealed())
				continue;
			if (field.getType().isPrimitive())
				continue;
			try {
				// ofType is compared with the field's declaring class, not its type: with ofType
				// Base, public fields declared in Base or its subclasses are cleared, while those
				// from Base's superclasses stay.
				if (ofType == null  ||  ofType.isAssignableFrom(field.getDeclaringClass()))
					field.set(o, null);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}
	
	/** prints all method handles in a class */
	public static void printMethods(Object object) {
		// Lists public methods, inherited ones included, and prints each one's name, return type
		// and parameter types to standard output.
		for (Method method : object.getClass().getMethods()) {
			String name = method.getName();
			System.out.println("Name: " + name);
			
			// Get the return type name usisng getReturnType
			String returnType = method.getReturnType().getName();
			System.out.println("   Return Type: " + returnType);
			
			// Get the parameter types using getParameterTypes
			Class[] parms = method.getParameterTypes();
			System.out.print("   Parameter Types:");
			for (Class p : parms) {
				String pname = p.getName();
				System.out.print(" " + pname);
			}
			System.out.println();
		}
	}
	
	public static void setStaticField(Class klass, String fieldName, Object obj) {
		// The name is upper-cased through getStaticField, and the field is not made accessible, so
		// writing a non-public field ends in the wrapped IllegalAccessException.
		Field field = getStaticField(klass, fieldName);

		try {
			field.set(null, obj);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	public static String shortName(Class klass) {
		String className = klass.getName();
		// Keeps the text after the last dot: "a.B$C" gives "B$C", and a class with no package
		// keeps its whole name, because lastIndexOf returns -1.
		return className.substring(className.lastIndexOf(".") + 1);
	}
	
	public static String shortName(Object object) {
		return shortName(object.getClass());
	}
	
	static RuntimeException notFoundError(Class klass, String field) {
		// The exception is returned rather than thrown, so callers write "throw
		// notFoundError(...)" and the compiler sees that the method ends there.
		return new RuntimeException(field + " was not found in class " + klass);
	}
}
