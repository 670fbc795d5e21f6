// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the mark (obfuscated name c) on client methods
// whose call is retried once after a token refresh.
package com.linecorp.linesdk.api.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface c {
}
