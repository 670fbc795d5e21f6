// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the SDK's foreground listener (an anonymous
// class of AppsFlyerLib in the SDK, imported by name in the first commit); it only records the tracker.
package com.appsflyer;

public class AppsFlyerLib$5 {
    final AppsFlyerLib lib;

    public AppsFlyerLib$5(AppsFlyerLib lib) {
        this.lib = lib;
    }
}
