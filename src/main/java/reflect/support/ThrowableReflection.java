/*
 * Looks up Throwable.addSuppressed once, during class initialisation, by scanning Throwable's
 * public methods. Callers read the result from addSuppressedMethod and must handle null.
 */
package reflect.support;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

/**
 * Рефлексивный доступ к методу Throwable.addSuppressed(Throwable).
 */
public abstract class ThrowableReflection {
    /**
     * Публичный addSuppressed с единственным параметром Throwable или null, если такого нет.
     */
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        int index = 0;
        Method method;
        while (true) {
            // method is reset to null before the bounds check, so a scan that runs off the end
            // leaves addSuppressedMethod null instead of holding the last method seen.
            method = null;
            Object parameterType = null;
            if (index >= length) {
                break;
            }
            method = methods[index];
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                // Overloads with any other parameter count leave parameterType null, so they fail
                // the Throwable comparison.
                if (parameterTypes.length == 1) {
                    parameterType = parameterTypes[0];
                }
                if (Intrinsics.areEqual(parameterType, Throwable.class)) {
                    break;
                }
            }
            index++;
        }
        addSuppressedMethod = method;
        // getSuppressed ищется, но результат поиска не сохраняется.
        for (int i = 0; i < methods.length && !Intrinsics.areEqual(methods[i].getName(), "getSuppressed"); i++) {
        }
    }
}
