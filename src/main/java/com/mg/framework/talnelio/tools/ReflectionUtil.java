/*
 * Calls public methods by name through reflection: static ones on a Class or on a class loaded by
 * name, or instance methods on an object. Each helper funnels into getMethod and invoke; the
 * reflective lookup and invocation failures it catches are swallowed and null is returned, so null
 * also stands for failure.
 */
package com.mg.framework.talnelio.tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ReflectionUtil {

	public static Object invokeStaticNoArgs(String className, String methodName) {
		return invokeStaticByName(className, methodName, new Class<?>[0], new Object[0]);
	}

	public static Object invokeStaticMethod(Class<?> classType, String methodName, Class<?>[] parameterTypes, Object[] params) {
		Object result = null;
		try {
			Method method = classType.getMethod(methodName, parameterTypes);
			// A null receiver is how Method.invoke calls a static method; exceptions thrown by the
			// target arrive as InvocationTargetException and are dropped.
			result = method.invoke(null, params);
		} catch (NoSuchMethodException e) {
		} catch(IllegalArgumentException e) {
		} catch(IllegalAccessException e) {
		} catch(InvocationTargetException e) {
		}
		return result;
	}
	
	public static Object invokeMethod(Object instance, String methodName, Class<?>[] parameterTypes, Object[] params) {
		Object result = null;
		try {
			Method method = instance.getClass().getMethod(methodName, parameterTypes);
			result = method.invoke(instance, params);
		} catch (NoSuchMethodException e) {
		} catch(IllegalArgumentException e) {
		} catch(IllegalAccessException e) {
		} catch(InvocationTargetException e) {
		}
		return result;
	}
	
	public static Object invokeStaticByName(String className, String methodName, Class<?>[] parameterTypes, Object[] params) {
		Object result = null;
		try {
			// Class.forName also initializes the class if it was not yet initialized.
			Class<?> classType = Class.forName(className);
			result = invokeStaticMethod(classType, methodName, parameterTypes, params);
		} catch(ClassNotFoundException e) {
		} catch(IllegalArgumentException e) {
		}
		return result;
	}

	public static Object invokeNoArgs(Object bar, String methodName) {
		return invokeMethod(bar, methodName, new Class<?>[0], new Object[0]);
	}
}
