/*
 * Computes an HMAC-MD5 over the string's default-charset bytes with a fixed key, and returns it
 * encoded through EnDeType.encode.
 */
package com.cmcm.util;

import com.cm.common.util.EnDeType;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMac {
	public static String hmacMd5(String str) throws Exception {
		SecretKeySpec key = new SecretKeySpec("HMAC_KEY_PLACEHOLDER".getBytes(), "HmacMD5");
		Mac m = Mac.getInstance("HmacMD5");
		m.init(key);
		String md5 = EnDeType.encode(m.doFinal(str.getBytes()));
		return md5;
	}
}
