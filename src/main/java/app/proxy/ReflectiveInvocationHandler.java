/*
 * Forwards each call made on a dynamic proxy to a WebMessageAdapter target. It loads the invoked
 * method's declaring type through WebMessageAdapter's class loader, initializing it if needed. It
 * then finds the method with the same name and parameter types there and invokes it on the target.
 */
package app.proxy;

import app.handler.WebMessageAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveInvocationHandler implements InvocationHandler {
    public final WebMessageAdapter target;

    public ReflectiveInvocationHandler(WebMessageAdapter target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        try {
            Class<?> targetClass =
                    Class.forName(
                            method.getDeclaringClass().getName(), true, WebMessageAdapter.class.getClassLoader());
            Class<?>[] argTypes = method.getParameterTypes();
            Method method2 = targetClass.getDeclaredMethod(method.getName(),
                    argTypes);
            return method2.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception, so callers see it instead of the reflection
            // wrapper.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            // Lookup failures, such as a missing class or method, are reported as unchecked
            // exceptions that name the proxied method.
            throw new RuntimeException(
                    "Reflection failed for method " + method, e);
        }
    }
}
