/*
 * Stand-in for the host platform's type container: loads classes by name, creates instances and
 * keeps one singleton per class name.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Loads classes by name, builds instances through the no-argument constructor and caches one
 * instance per class name, turning reflection failures into KDBizException.
 */
public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("class not found: " + className);
        }
    }

    public static Object createInstance(String className) {
        try {
            return getOrRegister(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new KDBizException("cannot create " + className + ": " + cause);
        }
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            instance = createInstance(className);
            Object previous = SINGLETONS.putIfAbsent(className, instance);
            instance = previous == null ? instance : previous;
        }
        return instance;
    }
}
