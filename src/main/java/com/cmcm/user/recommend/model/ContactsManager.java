/*
 * Reads the device address book through ContentResolver and turns contacts into app objects that
 * carry the first valid mobile number of each contact. getLatestContacts2 returns contacts updated
 * after a given timestamp, newest first, as ContactBO with country code and national number, and
 * it records the newest timestamp in firstDataTime. getRecContacts pages through contacts 20 at a
 * time in sort_key order as RecContactBO, with an international number and an optional avatar URI.
 * Both call getFirstMobileNumber for each contact, which parses with libphonenumber using the SIM
 * country as the default region. All static helpers share one PhoneNumberUtil.
 */
package com.cmcm.user.recommend.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.login.presenter.util.SimUtils;
import com.cmcm.user.recommend.presenter.BO.ContactBO;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonemetadata;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ContactsManager {
    private static final String TAG = ContactsManager.class.getCanonicalName();
    private Context context = null;
    /**
     * Built once from the application context when the class loads, then used by every parse,
     * validity, type and format call.
     */
    private static PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(BloodEyeApplication.getInstance());

    /**
     * 最近一次查询中第一条联系人的更新时间
     */
    public long firstDataTime = 0;


    /**
     * 联系人列表的查询范围
     */
    private static final String[] contactProjection = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
    };

    /**
     * Binds the single ? in has_phone_number=? to 1, keeping only contacts with at least one phone
     * number.
     */
    private static final String[] hasPhoneArgs = new String[]{
            "1"
    };
    /**
     * 全过滤联系人列表的查询范围
     */
    private static final String[] latestContactProjection = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
    };

    /**
     * Static and shared: getLatestContacts2 overwrites the second slot with its time argument on
     * every call before querying.
     */
    private static final String[] latestContactArgs = new String[]{
            "1",""
    };


    /**
     * 推荐联系人请求列表
     */
    private static final String[] recContactProjection = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME
    };

    /**
     * The holder class loads on the first getInstance call, so the instance and its context lookup
     * are created lazily.
     */
    private static final class InstanceHolder {
        private static final ContactsManager instance = new ContactsManager();
    }

    public static ContactsManager getInstance() {
        return InstanceHolder.instance;
    }
    private ContactsManager() {
        context = BloodEyeApplication.getInstance();
    }

    /**
     * Selects contacts that have a phone number and were last updated strictly after time, newest
     * first, capped at 1000 rows by the sort clause. Contacts with no valid mobile number or no
     * name are dropped. When the query yields no cursor it returns an empty list and leaves
     * firstDataTime unchanged.
     */
    public final List<ContactBO> getLatestContacts2(long time) {
         //过滤手机号条件
        latestContactArgs[1] = String.valueOf(time);
        String conditionHasPhone = "has_phone_number=? and contact_last_updated_timestamp > ?" ;

        String order = "contact_last_updated_timestamp DESC LIMIT 1000";

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, latestContactProjection, conditionHasPhone, latestContactArgs, order);
        String tmpStr = "";
        List<ContactBO> list = new ArrayList<ContactBO>();
        if (cursor != null) {
            String log = "ContactsManager :: getLatestContacts() params: "
                    + "  cursor.getCount() = [" + cursor.getCount() + "]";
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract
                            .Contacts.DISPLAY_NAME));
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract
                            .Contacts._ID));
                    tmpStr = getFirstMobileNumber(contactId, contentResolver);
                    if (cursor.isFirst()) {
                        // The DESC order makes the first row the newest, so firstDataTime holds
                        // the largest update timestamp returned; passing it back as time on a
                        // later call returns only contacts updated since.
                        this.firstDataTime = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)));
                        log += new StringBuilder(" firstDataTime = ").append(firstDataTime).append(" displayName = ").append(name).append(" tmpStr= ").append(tmpStr).toString();
                    }
                    log += new StringBuilder(" displayName = ").append(name).append(" tmpStr= ").append(tmpStr).toString();

                    if (!TextUtils.isEmpty(tmpStr) && !TextUtils.isEmpty(name)) {
                        // tmpStr is already in international form with a leading +, so reparsing
                        // recovers the country code and national number whatever the SIM region
                        // is. For example, +44 20 7946 0000 yields 44 and 2079460000.
                        Phonenumber.PhoneNumber phoneNumber = ContactsManager.getInstance().parsePhoneNumber(tmpStr);
                        ContactBO contactBO = new ContactBO();
                        contactBO.setName(name);
                        contactBO.setCountryCode(phoneNumber.getCountryCode()+"");
                        contactBO.setPhone(phoneNumber.getNationalNumber()+"");
                        list.add(contactBO);
                    }
                }
            } finally {
                cursor.close();
            }

        }
        return list;
    }

    /**
     * Returns one page of contacts with a phone number, ordered by sort_key and skipping offset
     * rows, so offset 40 asks for rows 41 to 60. Rows without a name, id or mobile number are
     * dropped, so a page can hold fewer than 20 entries even when more contacts follow.
     */
    public final ArrayList<RecContactBO> getRecContacts(int offset) {
        //过滤手机号条件
        String conditionHasPhone = "has_phone_number=?";


        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try{
            // The limit and offset are passed in the sort-order argument. A query exception is
            // printed and reported as a shorts_friend_try event with its message; cursor then
            // stays null and the result is empty.
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, recContactProjection, conditionHasPhone, hasPhoneArgs, " sort_key LIMIT 20 OFFSET " + String.valueOf(offset));
        }
        catch (Exception e){
            e.printStackTrace();
            new BaseTracerImpl("shorts_friend_try").setString("msg",e.getMessage()).report();
        }

        ArrayList<RecContactBO> list = new ArrayList<RecContactBO>();
        if (cursor != null) {

            try {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract
                                .Contacts.DISPLAY_NAME));
                        //获取联系人ID
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        //获取联系人第一个手机
                        String tmpStr = getFirstMobileNumber(contactId, contentResolver);
                        //获取联系人头像
                        Uri uri = getContactAvatarUri(contactId, contentResolver);


                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(contactId) &&!TextUtils.isEmpty(tmpStr) ) {
                            RecContactBO recContBO = new RecContactBO();
                            recContBO.contactName = name;
                            recContBO.phone = tmpStr;
                            // A contact without a photo row gets an empty string, never null.
                            recContBO.avatarUrl = uri == null ? "" : uri.toString();
                            list.add(recContBO);
                        }
                    }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     *依据联系人ID获取第一个手机号
     * @param contactId 联系人ID
     * @param contentResolver 可为空, 为空则自动话创建
     */
    private String getFirstMobileNumber(@NonNull String contactId,@Nullable ContentResolver contentResolver) {

        // The method returns an empty string for an empty id, and also when no phone row of the
        // contact parses as a valid mobile number.
        if (TextUtils.isEmpty(contactId)) {
            return "";
        }

        if (null == contentResolver) {
            contentResolver = context.getContentResolver();
        }
        String num;// 获取对应ID的第一个手机号
        String tmp = "";
        // The selection appends the id directly, and a null projection returns every column.
        // "First" means the first mobile row in the order the provider returns them.
        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                "=" + contactId, null, null);
        if (null != phoneCursor) {
            try {
                //循环直到找到第一个有效的手机号
                while (phoneCursor.moveToNext()) {
                    num = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    //确认号码有效
                    Phonenumber.PhoneNumber parsed = parsePhoneNumber(num);
                    // valid: a known region whose metadata gives the number a type other than UNKNOWN
                    boolean isValid = null != parsed && phoneUtil.isValidNumber(parsed);
                    // Valid numbers whose type is anything but MOBILE, including
                    // FIXED_LINE_OR_MOBILE, are skipped, and the loop moves on to the next row.
                    if(isValid){
                        //确认是M-Phone类型号码
                        Phonenumber.PhoneNumber phone = parsePhoneNumber(num);
                        boolean isMobile = null != phone
                                && phoneUtil.getNumberType(phone) == PhoneNumberUtil.PhoneNumberType.MOBILE;

                        if(isMobile){
                            // The stored result is libphonenumber's INTERNATIONAL format, such as
                            // +44 20 7946 0000, not the raw text from the row.
                            tmp = formatInternational(num);
                            break;
                        }
                    }
                }
            } finally {
                phoneCursor.close();
            }
        }
        return tmp;
    }

    // parses the number with the SIM region as default region, null when it can't be parsed
    private static Phonenumber.PhoneNumber parsePhoneNumber(String num) {
        try {
            // A number stored without a leading + is read as belonging to the SIM's country, while
            // a number with + carries its own country code.
            String defaultRegion = SimUtils.getSimCountryIso();
            return phoneUtil.parse(num, defaultRegion);
        } catch (NumberParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将号码格式化为国际格式
     */
    private static String formatInternational(String num) {
        // Stays empty when the number cannot be parsed.
        String phone = "";
        Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(num);
        if (phoneNumber != null) {
            phone = ContactsManager.phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        return phone;
    }

    /**
     * Prefixes + and the country code so parsing does not depend on the SIM region: 44 and
     * 2079460000 become +442079460000 and then +44 20 7946 0000. With an empty country code the
     * number is parsed against the SIM region instead.
     */
    public static String formatWithCountryCode(String countryCode, String num) {
        if (!TextUtils.isEmpty(countryCode)) {
            num = new StringBuilder().append("+").append(countryCode).append(num).toString();
        }
        return ContactsManager.formatInternational(num);
    }

    /**
     * 依据联系人ID获取头像 url 可能会为空
     */
    private Uri getContactAvatarUri(@NonNull String contactId,@Nullable ContentResolver contentResolver) {
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }
        if (null == contentResolver) {
            contentResolver = context.getContentResolver();
        }

        Cursor avatarCs = null;
        boolean hasPhoto = false;
        try {
            // Looks for any Data row of the photo MIME type for this contact, and one row is
            // enough to set hasPhoto. Query errors are printed and treated as no photo.
            avatarCs = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (null != avatarCs) {
                hasPhoto = avatarCs.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != avatarCs) {
                avatarCs.close();
            }
        }

        if (!hasPhoto) {
            return null;
        }
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
    }

}
