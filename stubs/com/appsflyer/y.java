// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the SDK's internal monitor (obfuscated name y),
// told of API calls; it keeps nothing.
package com.appsflyer;

public class y {
    private static final y INSTANCE = new y();

    public static y a() {
        return INSTANCE;
    }

    public void a(String apiName, String... args) {
    }
}
