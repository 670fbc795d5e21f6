/*
 * Holds one scheduled game's start time and prize with its money unit, parsed from a JSON array.
 */
package com.cmcm.game.trivia.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TriviaScreenBean {
    public String money;

    public int moneyUnit;

    public String moneyUnitText;

    public String startAt;

    /**
     * Builds one bean per array element, in order. Any error ends the loop and returns the beans
     * parsed so far: a null array gives an empty list, and a non-object at index 2 gives the first
     * two beans.
     */
    public static List<TriviaScreenBean> parseList(JSONArray jsonArray) {
        List<TriviaScreenBean> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                TriviaScreenBean bean = new TriviaScreenBean();
                bean.startAt = jsonArray.getJSONObject(i).optString("start_at");
                bean.money = jsonArray.getJSONObject(i).optString("money");
                bean.moneyUnit = jsonArray.getJSONObject(i).optInt("money_unit");
                bean.moneyUnitText = jsonArray.getJSONObject(i).optString("money_unit_text");
                list.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
