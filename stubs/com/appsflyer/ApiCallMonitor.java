// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the SDK's internal monitor (obfuscated name y),
// told of API calls; it keeps nothing.
package com.appsflyer;

public class ApiCallMonitor {
    private static final ApiCallMonitor INSTANCE = new ApiCallMonitor();

    public static ApiCallMonitor getInstance() {
        return INSTANCE;
    }

    public void recordApiCall(String apiName, String... args) {
    }
}
