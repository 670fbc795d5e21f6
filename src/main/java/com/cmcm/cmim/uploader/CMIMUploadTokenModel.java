/*
 * Holds the parsed token response: a status code, a message and a data block. Validity rests only
 * on the data block's ful and fdl URLs, and the upload step uses ful as its PUT target.
 */
package com.cmcm.cmim.uploader;

public class CMIMUploadTokenModel {
    public static class CMIMUploadTokenDataModel {
        public String ful; // ful url
        public String fdl; // fdl url
        public String fdl_key;
        public String ful_expire; // ful url expire time
        public String fdl_expire; // fdl url expire time
        public String imargs;

        /**
         * Invalid when either URL is null or empty; fdl_key, the expiry fields and imargs play no
         * part.
         */
        public boolean invalid() {
            if (null == ful || ful.isEmpty()) {
                return true;
            }

            if (null == fdl || fdl.isEmpty()) {
                return true;
            }

            return false;
        }

        /**
         * Parses ful_expire as a decimal long; a missing, empty or unparseable value such as "12a"
         * yields 0.
         */
        public long getUploadUrlExipred() {
            if (null == ful_expire || ful_expire.isEmpty()) {
                return 0;
            }

            try {
                long ret = Long.parseLong(ful_expire);
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } catch (Throwable e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    public String code;
    public String msg;
    public CMIMUploadTokenDataModel data;

    public boolean invalid() {
        return (null == data ) || data.invalid();
    }
}
