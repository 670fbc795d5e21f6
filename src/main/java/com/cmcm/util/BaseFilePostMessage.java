/*
 * Builds a session HTTP POST message whose body is signed text parameters, or a
 * multipart/form-data body once at least one file part has been added. Parameters come from three
 * sources merged in collectParams: the caller's addParam values, device info and auth params.
 * build runs the superclass build first. When files exist it then picks a fresh boundary and swaps
 * the text body for the binary multipart body, which reuses that boundary, so build must run
 * before the body is sent.
 */
package com.cmcm.util;

import com.cmcm.user.account.SessionManager;
import com.lib.utils.IoUtils;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * 用于撰写一个创建类似：从磁盘采集一张图片，并且发送到服务器的消息。
 * 有文件时以multipart/form-data形式发送。
 */
public abstract class BaseFilePostMessage extends SessionManager.BaseSessionHttpMsg2 {

	/**
	 * 构造函数，默认为post方式。
	 */
	public BaseFilePostMessage() {
		super(true);
	}

	private String boundary = ""; // multipart分隔字符串

	/**
	 * 准备Multipart POST包，构造分页符等信息。
	 */
	@Override
	public boolean build() {
		boolean result = super.build();
		// With no file parts the text body prepared by the superclass build is kept unchanged.
		if (result && this.files.size() > 0) {
			Random generator = new Random(); // 随机生成16位分隔字符串
			StringBuilder sb = new StringBuilder(16);
			for (int i = 0; i < 16; i++) {
				// Math.abs(nextInt()) % 62 gives an index from 0 to 61, one per character of the
				// 62-character alphabet.
				sb.append("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(Math.abs(generator.nextInt()) % 62));
			}

			this.boundary = sb.toString();
			enableMultipartMode(this.boundary);

			setReqTextData(""); // 把原先写在请求文本里的内容，设置清除。
			setReqBinaryData(buildMultipartBody()); // 请求体改为multipart二进制数据。
		}
		return result;
	}

	/**
	 * 加载整个文件到缓冲区。此函数可能抛出OOM。读取失败时返回null。
	 */
	static byte[] readFileBytes(File file) {
		// A missing or zero-length file yields null without opening a stream. The buffer is sized
		// from file.length() cast to int and filled by a single read call.
		if (null != file && file.length() > 0) {
			FileInputStream inputStream = null;
			try {
				byte[] fileBytes = new byte[(int) file.length()];
				inputStream = new FileInputStream(file);
				inputStream.read(fileBytes);
				return fileBytes;
			} catch (Exception e) {
			} finally {
				IoUtils.closeQuietly(inputStream);
			}
		}
		return null;
	}

	/**
	 * 需要上传至服务器的文本类型参数项，每次调用addParam添加一个param=value项。
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * Returns this so calls can be chained; adding the same name twice keeps the last value.
	 */
	public final BaseFilePostMessage addParam(String name, String value) {
		this.params.put(name, value);
		return this;
	}

	/**
	 * Later putAll calls win on equal keys, so device info overrides caller params and auth params
	 * override both.
	 */
	private HashMap<String, String> collectParams() {
		HashMap<String, String> all = new HashMap<String, String>();
		all.putAll(this.params);
		all.putAll(AppUtil.getDeviceInfo());
		all.putAll(AppUtil.getAuthParams());
		return all;
	}

	/**
	 * 由全部参数生成POST文本参数。
	 */
	@Override
	public String getPostTextParam() {
		return SignatureGen.sign(collectParams());
	}

	/**
	 * Returns null rather than a map; every parameter travels in the POST body instead.
	 */
	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}
	
	/**
	 * 需要批量上传的文件组合。每个文件对应一个FilePart对象。
	 */
	HashMap<String, FilePart> files = new HashMap<String, FilePart>();

	/**
	 * Subclasses fill these fields. buildMultipartBody reads data.length, so data must be non-null
	 * for every registered part.
	 */
	static final class FilePart {
		String name;
		String contentType;
		String fileName;
		byte[] data;
	}

	/**
	 * Lays out one part per text parameter, then one per file with its headers followed by the raw
	 * bytes, then the closing boundary. Lines end in plain "\n" and strings are encoded with the
	 * platform default charset. Text values here are the unsigned merged map, not the signed
	 * string from getPostTextParam.
	 */
	private byte[] buildMultipartBody() {
		int estimatedSize = 0;
		ArrayList<byte[]> bin = new ArrayList<byte[]>();

		// 前面的循环累积计算字节码长度，最后一遍循环填充字节码串。
		HashMap<String, String> parmas = collectParams();
		// HashMap iteration order is unspecified, so part order can differ between builds.
		for (String key : parmas.keySet()) {
			String heading = String.format(Locale.US, "\n--%s\n" //
					+ "Content-Disposition: form-data; name=\"%s\"" //
					+ "\n\n" //
					+ "%s" // value
					+ "\n" //
					, this.boundary //
					, key //
					, parmas.get(key) //
					);
			byte[] bytes = heading.getBytes();
			estimatedSize += bytes.length;
			bin.add(bytes);
		}

		for (FilePart file : this.files.values()) {
			String heading = String.format(Locale.US, "\n--%s\n" //
					+ "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" //
					+ "\nContent-Type: %s" //
					+ "\n\n" //
					, this.boundary //
					, file.name //
					, file.fileName //
					, file.contentType //
					);

			byte[] hb = heading.getBytes();
			byte[] pkg = new byte[hb.length + file.data.length];
			System.arraycopy(hb, 0, pkg, 0, hb.length);
			System.arraycopy(file.data, 0, pkg, hb.length, file.data.length);
			estimatedSize += pkg.length; 
			bin.add(pkg);
		}

		byte[] ending = (String.format(Locale.US, "\n--%s--\n", this.boundary).getBytes());
		estimatedSize += ending.length;
		bin.add(ending);
		// estimatedSize is the exact sum of every chunk added to bin, so the copy loop fills the
		// array with no slack.
		byte[] result = new byte[estimatedSize];
		int i = 0;
		for (byte[] b : bin) {
			System.arraycopy(b, 0, result, i, b.length);
			i += b.length;
		}
		return result;
	}

}
