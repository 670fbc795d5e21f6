/*
 * Base for model objects whose equality and hash use only the runtime class and id; JSON output
 * comes from the Gson that BuyClientUtils.createDefaultGson returns.
 */
package com.shopify.buy.model;

import com.shopify.buy.dataprovider.BuyClientUtils;

public abstract class ShopifyObject {
	protected Long id;

	protected Long getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ShopifyObject shopifyObject = (ShopifyObject) o;

		// Two instances of the same class with null ids count as equal, and hashCode gives both 0,
		// which keeps the two methods consistent.
		if (id != null ? !id.equals(shopifyObject.id) : shopifyObject.id != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	public String toJsonString() {
		return BuyClientUtils.createDefaultGson().toJson(this);
	}
}
