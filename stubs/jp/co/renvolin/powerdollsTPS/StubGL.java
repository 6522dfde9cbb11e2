// Stand-in for the device's OpenGL ES 1.x context, for tests that run without a GPU. It accepts
// every GL10 call and does nothing, except glGenTextures, which hands out fresh texture names
// (1, 2, 3, ... per instance). Other calls return 0, false or null.
package jp.co.renvolin.powerdollsTPS;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class StubGL {
    private StubGL() {
    }

    public static GL10 create() {
        return create(new Handler());
    }

    /**
     * Wraps any handler, e.g. one that looks at a call and then passes it on to a Handler.
     */
    public static GL10 create(final InvocationHandler handler) {
        return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, handler);
    }

    public static class Handler implements InvocationHandler {
        private int nextName = 1;

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            if(method.getName().equals("glGenTextures")) {
                final int n = (Integer)args[0];
                for(int i = 0; i < n; ++i) {
                    ((int[])args[1])[(Integer)args[2] + i] = nextName++;
                }
                return null;
            }
            final Class<?> type = method.getReturnType();
            if(!type.isPrimitive() || type == void.class) {
                return null;
            }
            return Array.get(Array.newInstance(type, 1), 0);
        }
    }
}
