/*
 * Fetches a per-country area setting and stores the value for the device's country. The POST body
 * holds a "sig" made by RSA-encrypting a fixed marker with an embedded public key and
 * Base64-encoding it, and the map is then signed by SignatureGen. With no callback set, the only
 * effect of a reply is the "setting_area_config" entry saved in ConfigManager. The reply's "data"
 * object is read as a flat map from country code to string value.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cm.common.secretkey.RSA;
import com.cmcm.GlobalEnv;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import twitter4j.BASE64Encoder;

/**
 * 地区配置
 */
public class AreaConfMsg extends SessionManager.BaseSessionHttpMsg2{

    public AreaConfMsg(){
        super(true);
        // With a null callback, callers see no result beyond the stored setting.
        setCallback(null);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.areaConfigUrl ;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> entityMap = new HashMap<String, String>();
        RSA rsa = new RSA();
        // Any encryption or encoding failure is caught, so the request goes out without a sig
        // rather than failing.
        try {
            rsa.setPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDM7TiLUmWFxSYZmbuOlALf3A/ziIteZ3QBa2Z3LDfh2SSBqRGuyftimcDg98zUKysU2BevBX6PQv2KM6sr2GSka4FFCmFGW8I1gpO2W/HszwP5fUyrfvSqux964BTaASE0OraIAP81Za35dJMWUJfkZhJFJE/9U7K/FQUnX02hawIDAQAB");
            byte[] encryptByte = rsa.encrypt("cheez_area".getBytes("UTF-8"));
            String sig = BASE64Encoder.encode(encryptByte);
            entityMap.put("sig", sig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SignatureGen.sign(entityMap);
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        int backStatus = 2;
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject reportObject = new JSONObject(rawResultContent);
                // A reply without "data" throws here; the catch below turns that into status 2
                // with nothing saved.
                String jAreaConfig = reportObject.optJSONObject("data").toString();
                // Parsing works on the JSON text: braces are stripped, entries are split on
                // commas, each entry is split on its colon, and the surrounding quotes are cut
                // from key and value. Example: {"AA":"x","BB":"y"} becomes "AA":"x" and "BB":"y",
                // so the key AA has the value x.
                jAreaConfig = jAreaConfig.substring(1, jAreaConfig.length()-1);
                String [] jAreaConfigArray = jAreaConfig.split(",");
                for (int i = 0; i < jAreaConfigArray.length; i++){
                    String jAreaConfigItem = jAreaConfigArray[i];
                    String[] ja = jAreaConfigItem.split(":");
                    // An empty country code matches no entry, so nothing is saved.
                    String cha = GlobalEnv.getCountryCode();
                    // If the country appears, its value overwrites the stored setting; if it does
                    // not, the earlier setting is kept.
                    if (!TextUtils.isEmpty(cha) && ja[0].substring(1, ja[0].length()-1).equals(cha)){
                        ConfigManager.getInstance().saveString("setting_area_config", ja[1].substring(1, ja[1].length()-1));
                    }
                }
                // Returns 1 even when no entry matched the country.
                backStatus = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return backStatus;
    }
}
