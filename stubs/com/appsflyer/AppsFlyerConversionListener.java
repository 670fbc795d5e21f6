// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the receiver of attribution data, under its
// shrunk method names: a(Map) install conversion data, a(String) its failure, b(Map) app-open attribution,
// b(String) its failure. This stand-in never calls it (no attribution without the service).
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void a(Map<String, String> conversionData);

    void a(String errorMessage);

    void b(Map<String, String> attributionData);

    void b(String errorMessage);
}
