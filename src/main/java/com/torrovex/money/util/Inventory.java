package com.torrovex.money.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by sku.
 */
public class Inventory {
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
}
