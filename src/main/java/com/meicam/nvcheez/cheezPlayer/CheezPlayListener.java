package com.meicam.nvcheez.cheezPlayer;

/**
 * 播放器回调
 */
public interface CheezPlayListener {
	/**
	 * 播放准备完成
	 */
	void prepare();

	/**
	 * 播放结束
	 */
	void playEnd();

	/**
	 * 播放错误
	 */
	void playError();
}
