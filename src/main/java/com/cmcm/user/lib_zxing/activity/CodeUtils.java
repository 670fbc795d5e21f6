/*
 * Holds only a callback pair: success with a result string, or failure.
 */
package com.cmcm.user.lib_zxing.activity;

/**
 * 
 * @ClassName CodeUtils
 * @Description 2 维码工具包类
 */
public class CodeUtils {

	/*
	 * 解析二维码结果的结果回调接口
	 */
	public interface AnalyzeCallback {
		public void onAnalyzeSuccess(String result);
		public void onAnalyzeFailed();
	}
}
