package com.sylaro.alternativerealities.core;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

/**
 * Calls optional mod APIs by name, so this mod runs whether or not they are installed.
 */
final class ReflectionSupport {
    private static final Object[] NO_ARGUMENTS = new Object[0];

    private ReflectionSupport() {
    }

    /**
     * Loads the class through the context object's class loader. Returns null when it is absent.
     */
    static Class<?> loadClass(Object context, String name) {
        try {
            return Class.forName(name, false, context.getClass().getClassLoader());
        } catch (ClassNotFoundException | LinkageError exception) {
            return null;
        }
    }

    static Object invokeIfPresent(Object target, String... names) throws Exception {
        return invokeIfPresent(target, NO_ARGUMENTS, names);
    }

    /**
     * Calls the first of the named methods that exists for these arguments, statically when the
     * target is a Class. Returns null when none exists.
     */
    static Object invokeIfPresent(Object target, Object[] args, String... names) throws Exception {
        Method method = find(target, args, names);
        return method == null ? null : invoke(method, target, args);
    }

    static Object invokeAny(Object target, String... names) throws Exception {
        return invokeAny(target, NO_ARGUMENTS, names);
    }

    /**
     * Like invokeIfPresent, but a target without any of the methods is an error.
     */
    static Object invokeAny(Object target, Object[] args, String... names) throws Exception {
        Method method = find(target, args, names);
        if (method == null) {
            throw new NoSuchMethodException(String.join("/", names) + " on " + target);
        }
        return invoke(method, target, args);
    }

    /**
     * An Optional, or a holder with orElse, gives its value or null; anything else is returned as
     * it is.
     */
    static Object unwrap(Object value) throws Exception {
        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }
        if (value != null && find(value, new Object[]{null}, "orElse") != null) {
            return invokeAny(value, new Object[]{null}, "orElse");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<Object, Object> asMap(Object value) {
        return value == null ? Map.of() : (Map<Object, Object>) value;
    }

    private static Method find(Object target, Object[] args, String... names) {
        Class<?> type = target instanceof Class<?> staticType ? staticType : target.getClass();
        for (String name : names) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = MethodType.methodType(parameters[i]).wrap().returnType();
            if (args[i] == null ? parameters[i].isPrimitive() : !parameter.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Exception {
        method.trySetAccessible();
        try {
            return method.invoke(target instanceof Class<?> ? null : target, args);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw exception;
        }
    }
}
