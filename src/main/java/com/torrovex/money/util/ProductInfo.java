/*
 * Recharge catalogue filled by QueryCommoditysMessage: the gold balance, several flags, and a
 * commodity list that starts empty, not null.
 */
package com.torrovex.money.util;

import java.util.ArrayList;
import java.util.List;

public class ProductInfo {
    public long gold; //金币数量
    public int first; //是否首冲
    public int alert;
    public int showSpGateway; //是否显示spgateway支付方式
    public List<Commodity> commodities; // 充值列表
    public ProductInfo() {
        gold = 0;
        showSpGateway = 0;
        commodities = new ArrayList<Commodity>();
    }
}
