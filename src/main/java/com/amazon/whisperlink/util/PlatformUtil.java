package com.amazon.whisperlink.util;

public class PlatformUtil {

    /**
     * Creates an instance of the named class through its no-argument constructor.
     */
    public static Object createObject(String className) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(className + " has no no-argument constructor");
        } catch (java.lang.reflect.InvocationTargetException e) {
            InstantiationException ie = new InstantiationException("Failed to create " + className);
            ie.initCause(e.getCause());
            throw ie;
        }
    }
}
