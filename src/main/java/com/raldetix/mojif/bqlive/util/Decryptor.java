/*
 * Turns a %20-separated string into plaintext using AES in ECB mode with PKCS5 padding. It returns
 * the UTF-8 decoded result, or null when key setup, Base64 decoding or decryption fails.
 */
package com.raldetix.mojif.bqlive.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Decryptor {

	private static String transformation = "AES/ECB/PKCS5Padding";

	public static String decrypt(String sss) {
		String secretView = null;
		// 以%20分隔：第二和第四部分交错组成AES密钥，第三部分是Base64编码的密文
		String[] arrays = sss.split("%20");

		String packagename =arrays[3];
		String pk=arrays[1];
		String k=arrays[2];

			StringBuilder secret = new StringBuilder();

			int len_pk=pk.length();
			int len_packagename=packagename.length();
			// When the lengths differ, the loop follows the fourth part and then adds pk's last
			// character, so pk is expected to be one character longer. Example: pk abc with xy
			// gives axbyc.
			if(len_pk==len_packagename){

				for(int i=0;i<pk.length();i++){
					secret.append(pk.charAt(i));
					secret.append(packagename.charAt(i));
				}
			}else{
				for(int i=0;i<packagename.length();i++){
					secret.append(pk.charAt(i));
					secret.append(packagename.charAt(i));
				}
				secret.append(pk.charAt(pk.length()-1));
			}
			String secretkey = secret.toString();


			try {
				// The key bytes use the platform charset and must be 16, 24 or 32 bytes long for
				// AES; otherwise init throws and null is returned.
				SecretKeySpec key = new SecretKeySpec(secretkey.getBytes(), "AES");
				byte[] bytes = base64Decode(k);

				byte[] result = aesDecrypt(bytes, key);
				secretView = new String(result, "UTF-8");
			} catch (Exception e) {
				new StringBuilder("secret:").append(e);
				e.printStackTrace();
			}


		return secretView;
	}

	private static byte[] aesDecrypt(byte[] encrypt, SecretKeySpec key)
			throws Exception {

		try {
			Cipher cipher = Cipher.getInstance(transformation);

			cipher.init(Cipher.DECRYPT_MODE, key);

			return cipher.doFinal(encrypt);

		} catch (Exception e) {
			throw e;
		}

	}

	private static byte[] base64Decode(String data) {
		byte[] result = null;
		try {
			byte[] test = data.getBytes("UTF-8");
			 result = Base64.decode(test,0,test.length, Base64.DEFAULT);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
