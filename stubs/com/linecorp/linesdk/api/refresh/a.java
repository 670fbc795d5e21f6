// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the auto-refresh proxy (obfuscated name a). Its
// handler a_2 is the one in the first commit (com.linecorp.linesdk.api.a.a.a_2), reached under this name.
package com.linecorp.linesdk.api.refresh;

import com.linecorp.linesdk.api.LineApiClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class a {
    public static final class a_2 implements InvocationHandler {
        private final InvocationHandler handler;

        public a_2(LineApiClient client, byte ignored) {
            handler = new com.linecorp.linesdk.api.a.a.a_2(client, ignored);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return handler.invoke(proxy, method, args);
        }
    }
}
