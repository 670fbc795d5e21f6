package com.meicam.nvcheez.cheezPlayer;

import android.net.Uri;
import android.view.View;

/**
 * 播放器接口
 */
public  interface CheezPlayer {

	/**就近关键帧**/
	int SEEK_CLOSEST_SYNC = 2;
	/**前向关键帧**/
	int SEEK_PREVIOUS_SYNC = 3;
	/**后向关键帧**/
	int SEEK_NEXT_SYNC = 4;
	/**默认精准位置**/
	int SEEK_DEFAULT= 1;
	/**精准位置**/
	int SEEK_EXACT = 1;

	/**
	 * 初始化播放器
	 */
	boolean initPlayer();

	/**
	 * 设置播放路径
	 */
	boolean setDataSource(Uri uri);

	/**
	 * 设置播放状态
	 */
	void setPlayWhenReady(boolean playWhenReady);

	/**
	 * seek到指定位置
	 * @param positionUs
	 */
	void seekTo(long positionUs);

	/**
	 * seek到指定位置以及关键帧
	 * @param positionUs
	 */
	void seekTo(int seekMode,long positionUs);

	/**
	 * 播放
	 */
	void play();
	/**
	 * 以播放速度播放
	 */
	void play(float speed);
	/**
	 * 暂停播放
	 */
	void pause();
	/**
	 * 停止播放
	 */
	void stop();
	/**
	 * 释放
	 */
	void release();

	/**
	 * 获取当前播放位置
	 * @return
	 */
	long getCurrentPosition();
	/**
	 * 连接播放器和展示器
	 */
	void connectWithView(View view);

	/**
	 * 获取播放器的播放时长
	 * @return
	 */
	long getDuration();

	/**
	 * 获取当前内容播放位置
	 * @return
	 */
	long getContentPosition();
	/**
	 * 设置播放器回调
	 */
	void addPlayListener(CheezPlayListener playListener);

	/**
	 * 取消播放器回调
	 */
	void removePlayListener();
}
