/*
 * Carries one trivia question as the chat message app:trivianextquestion. The question has an id,
 * a group, question text, an optional image, its choices as a single string, two date strings, an
 * availability value, a position and a total count. encode and the byte constructor map each field
 * to a JSON key of the same name. writeToParcel and the Parcel constructor move the fields in one
 * fixed order, and both forms append the BaseContent common data after the fields.
 */
package com.cmcm.game.trivia.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:trivianextquestion", flag = 3)
public class TriviaGameNextQuestionContent extends BaseContent {

    private int id;
    private String group_id;
    private String ask;
    private String ask_img;
    /**
     * The choices stay a single string as received; nothing here splits them.
     */
    private String select_items;
    private String date;
    private String date2;
    /**
     * Starts at -1, and the byte constructor also falls back to -1 when the key is absent, unlike
     * the other ints, which fall back to 0.
     */
    private int is_available = -1;
    private int index = 0;
    private int totals;

    /**
     * Rebuilds instances from parcels through the Parcel constructor.
     */
    public static final Creator<TriviaGameNextQuestionContent> CREATOR = new Creator() {
        public TriviaGameNextQuestionContent createFromParcel(Parcel parcel) {
            return new TriviaGameNextQuestionContent(parcel);
        }

        public TriviaGameNextQuestionContent[] newArray(int size) {
            return new TriviaGameNextQuestionContent[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAsk() {
        return ask;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    public String getAskImg() {
        return ask_img;
    }

    public void setAskImg(String askImg) {
        this.ask_img = askImg;
    }

    public String getSelect_items() {
        return select_items;
    }

    public void setSelect_items(String selectItems) {
        this.select_items = selectItems;
    }


    public int getIs_available() {
        return is_available;
    }

    public void setIs_available(int isAvailable) {
        this.is_available = isAvailable;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTotals() {
        return totals;
    }

    public void setTotals(int totals) {
        this.totals = totals;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate2() {
        return date2;
    }

    public void setDate2(String date2) {
        this.date2 = date2;
    }

    /**
     * Show and send probabilities are always 1 for this message.
     */
    public double probabilityOfShow(int policy) {
        return 1;
    }

    public double probabilityOfSend(int policy) {
        return 1;
    }

    /**
     * org.json removes a key when put with null, so an instance made by the eight-argument
     * constructor encodes without ask_img or date2, and decoding it gives "" for both.
     */
    @Override
    public byte[] encode() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("group_id", group_id);
            jsonObject.put("ask", ask);
            jsonObject.put("ask_img", ask_img);
            jsonObject.put("select_items", select_items);
            jsonObject.put("date", date);
            jsonObject.put("date2", date2);
            jsonObject.put("is_available", is_available);
            jsonObject.put("index", index);
            jsonObject.put("totals", totals);


            writeCommonDataToJson(jsonObject);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Missing strings become "" and missing ints become 0, except is_available. For example,
     * {"id":7,"index":2,"totals":12} yields id 7, index 2, totals 12, is_available -1 and empty
     * strings elsewhere. A parse failure leaves the defaults and skips common data.
     */
    public TriviaGameNextQuestionContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        try {
            JSONObject obj = new JSONObject(jsonStr);
            id = obj.optInt("id", 0);
            group_id = obj.optString("group_id", "");
            ask = obj.optString("ask", "");
            ask_img = obj.optString("ask_img", "");
            select_items = obj.optString("select_items", "");
            date = obj.optString("date", "");
            date2 = obj.optString("date2", "");
            is_available = obj.optInt("is_available", -1);
            index = obj.optInt("index", 0);
            totals = obj.optInt("totals", 0);

            readCommonDataFromJson(obj);
        } catch (JSONException e) {
            e.getMessage();

        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        // Order is id, group_id, ask, ask_img, select_items, date, date2, is_available, index,
        // totals, then common data; the Parcel constructor reads the same sequence, so both must
        // change together.
        ParcelUtils.writeToParcel(dest, id);
        ParcelUtils.writeToParcel(dest, group_id);
        ParcelUtils.writeToParcel(dest, ask);
        ParcelUtils.writeToParcel(dest, ask_img);
        ParcelUtils.writeToParcel(dest, select_items);
        ParcelUtils.writeToParcel(dest, date);
        ParcelUtils.writeToParcel(dest, date2);
        ParcelUtils.writeToParcel(dest, is_available);
        ParcelUtils.writeToParcel(dest, index);
        ParcelUtils.writeToParcel(dest, totals);


        // 公共属性
        writeCommonDataToParcel(dest);

    }

    public TriviaGameNextQuestionContent(Parcel in) {

        // Reads back in exactly the order writeToParcel used.
        id = ParcelUtils.readIntFromParcel(in);
        group_id = ParcelUtils.readFromParcel(in);
        ask = ParcelUtils.readFromParcel(in);
        ask_img = ParcelUtils.readFromParcel(in);
        select_items = ParcelUtils.readFromParcel(in);
        date = ParcelUtils.readFromParcel(in);
        date2 = ParcelUtils.readFromParcel(in);
        is_available = ParcelUtils.readIntFromParcel(in);
        index = ParcelUtils.readIntFromParcel(in);
        totals = ParcelUtils.readIntFromParcel(in);


        // 公共属性
        readCommonDataFromParcel(in);
    }

    public TriviaGameNextQuestionContent() {

    }

    /**
     * ask_img and date2 are not parameters, so they stay null.
     */
    public TriviaGameNextQuestionContent(int id, String group_id, String ask, String select_items, String date, int is_available, int index, int totals) {
        this.id = id;
        this.group_id = group_id;
        this.ask = ask;
        this.select_items = select_items;
        this.date = date;
        this.is_available = is_available;
        this.index = index;
        this.totals = totals;
    }

    /**
     * Lists every question field but leaves out the common data.
     */
    @Override
    public String toString() {
        return "TriviaGameNextQuestionContent{" +
                "id=" + id +
                ", group_id='" + group_id + '\'' +
                ", ask='" + ask + '\'' +
                ", ask_img='" + ask_img + '\'' +
                ", select_items='" + select_items + '\'' +
                ", date='" + date + '\'' +
                ", date2='" + date2 + '\'' +
                ", is_available=" + is_available +
                ", index=" + index +
                ", totals=" + totals +
                '}';
    }
}
