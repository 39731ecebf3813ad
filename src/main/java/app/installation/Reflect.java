/*
 * Small reflection helpers that return null or false instead of throwing on the checked reflective
 * exceptions each one catches. Only invokeMethod logs a failure.
 */
package app.installation;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflect {

    private static final String TAG = "c";

    /**
     * A null method yields null without any call being made. A call that throws is logged and also
     * yields null, so callers cannot tell failure apart from a method that returned null or was
     * void.
     */
    public static Object invokeMethod(Object subject, Method method, Object... params) {
        if (method == null) {
            return null;
        }

        Object result = null;
        try {
            result = method.invoke(subject, params);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.d(TAG, "Can't invoke method using reflection", e);
        }

        return result;
    }

    public static Object getFieldValue(Field field, Object instance) {
        Object result = null;

        try {
            result = field.get(instance);
        } catch (IllegalAccessException e) {
            //noop
        }

        return result;
    }

    /**
     * Searches only fields declared on clazz itself, not those of its superclasses. The field is
     * made accessible so that getFieldValue and setFieldValue can work with private fields. A
     * missing field gives null.
     */
    public static Field findField(Class clazz, String name) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(name);
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            //noop
        }

        return field;
    }

    public static void setFieldValue(Field field, Object instance, Object value) {
        try {
            field.set(instance, value);
        } catch (IllegalAccessException e) {
            //noop
        }
    }

    /**
     * Class.forName also initializes the class, so its static initializers run when it exists.
     */
    public static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * getMethods lists public methods, including inherited ones. The first one whose name matches
     * is returned whatever its parameters, so with overloads the choice depends on the order the
     * JVM reports.
     */
    public static Method findMethod(Class clazz, String name) {
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }
}
