/*
 * Carries an asynchronous payment result, an order number and an order status, as a chat message
 * tagged app:livegamewawapayresult. It converts to and from UTF-8 JSON for transport and to and
 * from an Android Parcel. Both forms write the class fields first and the shared BaseContent data
 * after them, and the matching readers consume them in that same order. Show and send
 * probabilities are fixed at 1.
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

// 支付异步结果回调
@MessageTag(value = "app:livegamewawapayresult",
            flag = 3)
public class CatchDollPayCallBackContent extends BaseContent {

    /**
     * Starts at 0, and the byte constructor also falls back to 0 when the JSON has no
     * order_status.
     */
    private int    order_status     = 0;
    private String order_no;                           //交易id

    /**
     * Rebuilds instances from parcels written by writeToParcel, through the Parcel constructor.
     */
    public static final Creator<CatchDollPayCallBackContent> CREATOR = new Creator() {
        public CatchDollPayCallBackContent createFromParcel(Parcel parcel) {
            return new CatchDollPayCallBackContent(parcel);
        }

        public CatchDollPayCallBackContent[] newArray(int size) {
            return new CatchDollPayCallBackContent[size];
        }
    };

    public CatchDollPayCallBackContent() {
    }

    /**
     * Puts order_no and order_status and then the common fields; org.json drops a key whose value
     * is null, so an unset order_no is simply absent from the output.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("order_no", this.order_no);
            jsonObject.put("order_status", this.order_status);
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
     * Decodes bytes produced by encode; a missing order_no becomes an empty string and a missing
     * order_status becomes 0, and a parse failure leaves both at their defaults with common data
     * unread.
     */
    public CatchDollPayCallBackContent(byte[] p_jsonString) {

        String jsonStr = null;
        try {
            jsonStr = new String(p_jsonString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            this.order_status = jsonObject.optInt("order_status", 0);
            this.order_no = jsonObject.optString("order_no");
            readCommonDataFromJson(jsonObject);

        } catch (JSONException e) {
            e.getMessage();
        }

    }

    @Override
    public double probabilityOfShow(int p_policy) {
        return 1.0d;
    }

    @Override
    public double probabilityOfSend(int p_policy) {
        return 1.0d;
    }

    @Override
    public String toString() {
        return "CatchDollPayCallBackContent  order_no:" + order_no + " order_status" + order_status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write order is order_no, order_status, common data, and the Parcel constructor must read
        // in exactly this order.
        ParcelUtils.writeToParcel(dest, order_no);
        ParcelUtils.writeToParcel(dest, order_status);
        // 公共属性
        writeCommonDataToParcel(dest);
    }

    /**
     * Reads in the order writeToParcel wrote; reordering one side alone would shift every later
     * value.
     */
    public CatchDollPayCallBackContent(Parcel in) {
        order_no = ParcelUtils.readFromParcel(in);
        order_status = ParcelUtils.readIntFromParcel(in);
        // 公共属性
        readCommonDataFromParcel(in);

    }

    public int getOrderStatus() {
        return order_status;
    }

    public void setOrderStatus(int orderStatus) {
        this.order_status = orderStatus;
    }

    /**
     * The order id accessors read and write the order_no field.
     */
    public String getOrderId() {
        return order_no;
    }

    public void setOrderId(String orderId) {
        this.order_no = orderId;
    }

}
