/*
 * Single shared holder of a share count, its share id and a count listener, created lazily by
 * getInstance under a double-checked lock.
 */
package com.cmcm.shortvideo.presenter;

public class ShareCountPresenter {

	public OnShareCountListener listener;
	public int count;
	public String shareId;

	private static ShareCountPresenter instance;

	private ShareCountPresenter() {
	}

	public static ShareCountPresenter getInstance() {
		if (instance == null) {
			synchronized (ShareCountPresenter.class) {
				if (instance == null) {
					instance = new ShareCountPresenter();
				}
			}
		}
		return instance;
	}

	public static void clearInstance() {
		// The next getInstance builds a fresh instance with count 0 and no listener.
		instance = null;
	}

	public interface OnShareCountListener {
		void onCountChanged(int count);
	}

}
