/*
 * Builds signed POST bodies for trivia HTTP requests. Every body carries an RSA-encrypted,
 * Base64-encoded "autograph" that holds the project id and the current account uid, plus a fixed
 * pro_id. The subclass's extra params are merged in next, and SignatureGen.sign turns the whole
 * map into the final text. Subclasses supply getExtraParams and set their own fields before the
 * body is produced.
 */
package com.cmcm.game.trivia.message;

import com.cm.common.secretkey.RSA;
import com.cmcm.game.util.GsonUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.io.Serializable;
import java.util.HashMap;

import twitter4j.BASE64Encoder;

public abstract class BaseTriviaMessage extends SessionManager.BaseSessionHttpMsg2 {


    /**
     * Subclass fields are still unassigned while this constructor runs; getExtraParams reads them
     * later, when getPostTextParam builds the body.
     */
    public BaseTriviaMessage(boolean sync) {
        super(sync);
        addSignature();
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        // If encryption throws, neither autograph nor pro_id is added, because pro_id is put after
        // the autograph call.
        try {
            params.put("autograph", EncryptBean.buildEncryptedAutograph());
            params.put("pro_id", "2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Extra params are merged last, so a subclass key named autograph or pro_id replaces the
        // base value.
        if (null != getExtraParams()) {
            params.putAll(getExtraParams());
        }

        return SignatureGen.sign(params);
    }

    protected abstract HashMap<String, String> getExtraParams();

    public static final class EncryptBean implements Serializable {

        public String pro_id = "2";
        /**
         * Captured when the bean is created, so each autograph carries the uid logged in at call
         * time.
         */
        public String tuid = AccountManager.getInstance().getUid();

        /**
         * Gson serializes the bean to JSON with pro_id and tuid, the UTF-8 bytes are encrypted
         * with the embedded key, and the ciphertext is Base64-encoded; any failure propagates to
         * the caller.
         */
        public static String buildEncryptedAutograph() throws Exception {
            EncryptBean parasm = new EncryptBean();
            final String encryptedContent = GsonUtil.toJson(parasm);
            RSA rsa = new RSA();
            rsa.loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDM7TiLUmWFxSYZmbuOlALf3A/ziIteZ3QBa2Z3LDfh2SSBqRGuyftimcDg98zUKysU2BevBX6PQv2KM6sr2GSka4FFCmFGW8I1gpO2W/HszwP5fUyrfvSqux964BTaASE0OraIAP81Za35dJMWUJfkZhJFJE/9U7K/FQUnX02hawIDAQAB");
            byte[] orignInput = rsa.encrypt(encryptedContent.getBytes("UTF-8"));

            return BASE64Encoder.encode(orignInput);
        }
    }
}
