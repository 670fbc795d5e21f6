/*
 * Wraps an API client in a dynamic-proxy handler: each call is forwarded to the client by
 * reflection, and any exception the client throws is rethrown unwrapped. For methods whose
 * implementation carries c, a 403 response leads to a call to the client's a() and possibly a
 * second attempt. Whether a method carries c is worked out once per Method and cached in a map
 * shared by all calls through the handler.
 */
package com.linecorp.linesdk.api.a;

import android.support.annotation.NonNull;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.api.LineApiClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class a {

    public static final class a_2 implements InvocationHandler {
        @NonNull
        private final LineApiClient a;
        /**
         * Cache of the c lookup per Method; it is concurrent so parallel proxy calls can share it,
         * and two calls racing on the same lookup only write the same value twice.
         */
        @NonNull
        private final Map<Method,Boolean> b;

        public a_2(LineApiClient client, byte ignored) {
            this(client);
        }

        private a_2(@NonNull LineApiClient client) {
            this.a = client;
            this.b = new ConcurrentHashMap(0);
        }

        // A call to a method marked with c that got HTTP 403 is repeated once if a.a() succeeds.
        @Override
        public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                result = method.invoke(this.a, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets the proxy's caller see exactly what the client threw, not the
                // reflection wrapper.
                throw e.getTargetException();
            }

            if (this.a(method)) {
                // Any other result type or HTTP code, for example 401 or 500, is returned
                // untouched.
                boolean needsRetry = result instanceof LineApiResponse && ((LineApiResponse)result).b.httpResponseCode == 403;
                if (needsRetry) {
                    LineApiResponse refresh = this.a.a();
                    if (refresh.a()) {
                        try {
                            result = method.invoke(this.a, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    } else {
                        // A NETWORK_ERROR from a() is returned in place of the 403; any other
                        // failure returns the original 403 result.
                        boolean requestErrored = refresh.a == LineApiResponseCode.NETWORK_ERROR;
                        if (requestErrored) {
                            return refresh;
                        }
                    }
                }
            }

            return result;
        }

        private boolean a(@NonNull Method method) {
            Boolean flag = (Boolean)this.b.get(method);
            if (flag != null) {
                return flag;
            } else {
                String methodName = method.getName();
                Class[] parameterTypes = method.getParameterTypes();

                // getDeclaredMethod looks at one class only, so the walk climbs getSuperclass
                // until null, checking the most derived class first.
                for(Class clazz = this.a.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                    try {
                        Method m = clazz.getDeclaredMethod(methodName, parameterTypes);
                        c annotation = (c)m.getAnnotation(c.class);
                        if (annotation != null) {
                            this.b.put(method, true);
                            return true;
                        }
                    } catch (NoSuchMethodException e) {
                        // do nothing.
                    }
                }

                this.b.put(method, false);
                return false;
            }
        }
    }
}
