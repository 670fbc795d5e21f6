// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): builds a store client.
package com.shopify.buy.dataprovider;

public class BuyClientBuilder {
    private String shopDomain;
    private String apiKey;
    private String appId;
    private String applicationName;

    public BuyClientBuilder shopDomain(String shopDomain) {
        this.shopDomain = shopDomain;
        return this;
    }

    public BuyClientBuilder apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public BuyClientBuilder appId(String appId) {
        this.appId = appId;
        return this;
    }

    public BuyClientBuilder applicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public BuyClientBuilder networkRequestRetryPolicy(int maxRetries, long retryDelayMillis, float backoffMultiplier) {
        return this;
    }

    public BuyClient build() {
        return new BuyClient(shopDomain);
    }
}
