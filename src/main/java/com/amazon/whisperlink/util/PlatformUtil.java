package com.amazon.whisperlink.util;

import java.lang.reflect.Modifier;

public class PlatformUtil {

    /**
     * Creates an instance of the named class through its public no-argument constructor, or
     * takes the one instance of a singleton from its static getInstance().
     */
    public static Object createObject(String className) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        Class<?> type = Class.forName(className);
        try {
            if (!Modifier.isPublic(type.getDeclaredConstructor().getModifiers())) {
                return type.getMethod("getInstance").invoke(null);
            }
            return type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(className + " has no no-argument constructor");
        } catch (java.lang.reflect.InvocationTargetException e) {
            InstantiationException ie = new InstantiationException("Failed to create " + className);
            ie.initCause(e.getCause());
            throw ie;
        }
    }
}
