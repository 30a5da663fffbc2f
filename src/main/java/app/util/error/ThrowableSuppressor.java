/*
 * Adds one throwable to another's suppressed list through reflection, so it also runs where the
 * method may be missing. The method lookup is done once, and calls become no-ops when it fails.
 */
package app.util.error;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThrowableSuppressor {

    public static final class SuppressedMethodHolder {
        public static final Method addSuppressedMethod;

        // Looks up Throwable.addSuppressed(Throwable); stays null where the platform lacks it.
        static {
            Method method;
            Method[] methods = Throwable.class.getMethods();
            int length = methods.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                method = methods[i];
                boolean matches = true;
                if ("addSuppressed".equals(method.getName())) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // Only a single parameter of exactly type Throwable counts, and the first
                    // match in getMethods order wins.
                    if (parameterTypes.length != 1 || parameterTypes[0] != Throwable.class) {
                        matches = false;
                    }
                } else {
                    matches = false;
                }
                if (matches) {
                    break;
                }
                i++;
            }
            addSuppressedMethod = method;
        }
    }

    public void addSuppressed(Throwable target, Throwable suppressed) throws IllegalAccessException, InvocationTargetException {
        // The first read of this field triggers the holder's one-time class initialization, so the
        // scan runs lazily and only once.
        Method method = SuppressedMethodHolder.addSuppressedMethod;
        if (method != null) {
            // Any exception thrown inside addSuppressed comes back wrapped in
            // InvocationTargetException.
            method.invoke(target, suppressed);
        }
    }
}
