package com.tellalix.mvolveappcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Calls into optional modules by name. Static methods are called through a class or class name,
 * instance methods through a target object; only public methods are found.
 */
public class MMReflection {

	public static final Class<?>[] noParamsTypes = new Class<?>[0];
	public static final Object[] noParamsObject = new Object[0];

	/**
	 * Loads and initialises the class, so its static block runs.
	 */
	public static Class<?> load(String className) throws ClassNotFoundException {
		return Class.forName(className, true, MMReflection.class.getClassLoader());
	}

	public static Object invoke(String className, String methodName) throws Exception {
		return invoke(load(className), methodName);
	}

	public static Object invoke(Class<?> cls, String methodName) throws Exception {
		return invoke(cls, methodName, noParamsTypes, noParamsObject);
	}

	public static Object invoke(Class<?> cls, String methodName, Class<?>[] types, Object[] params) throws Exception {
		return cls.getMethod(methodName, types).invoke(null, params);
	}

	public static Object invoke(String className, String methodName, Class<?>[] types, Object... params) throws Exception {
		return invoke(load(className), methodName, types, params);
	}

	public static Object invoke(Object target, String methodName, Class<?>[] types, Object... params) throws Exception {
		return target.getClass().getMethod(methodName, types).invoke(target, params);
	}

	/**
	 * True if the target has a public method of that name, declared or inherited.
	 */
	public static boolean methodExists(Object target, String methodName) {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName))
				return true;
		}
		return false;
	}

	/**
	 * Non-public constructors are made accessible first.
	 */
	public static Object newInstance(String className, Class<?>[] types, Object... params) throws Exception {
		Constructor<?> constructor = load(className).getDeclaredConstructor(types);
		constructor.setAccessible(true);
		return constructor.newInstance(params);
	}
}
