/*
 * Shows the images of one folder as a three-column grid and tracks how many are picked. onCreate
 * builds the adapter with the shared ImageSelectObservable.selectedImages list and asks ImageUtils
 * to load the folder named by the "data" extra; message 11 then refills that list and redraws. The
 * send label counts adapter.selectedItems and is refreshed after a tap, after a return from
 * PreviewImageActivity (request 10) or on an Observer update. Send and cancel post an
 * ImageFolderBean on EventBus, which closes this screen and FolderListActivity together.
 */
package com.cmcm.letter.gallery.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.gallery.adapter.ImageGridApter;
import com.cmcm.letter.gallery.bean.ImageFolderBean;
import com.cmcm.letter.gallery.core.ImageSelectObservable;
import com.cmcm.letter.gallery.listener.OnRecyclerViewClickListener;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.shorts.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

public class ImageSelectActivity extends BaseActivity
		implements Handler.Callback, View.OnClickListener, OnRecyclerViewClickListener, Observer {

	private ImageGridApter adapter;
	private TextView sendText;
	private Handler handler;
	/**
	 * Must match the request code PreviewImageActivity.start uses (10) so the grid refreshes after
	 * a preview.
	 */
	private final int previewRequestCode = 10;
	private final int updateWhat = 11;
	private boolean singleMode;

	/**
	 * Uses request code 22, the code FolderListActivity waits for before returning the selection.
	 */
	public static void start(Activity activity, String folder,boolean single,int maxCount) {
		Intent intent = new Intent(activity, ImageSelectActivity.class);
		intent.putExtra("data", folder);
		intent.putExtra("single", single);
		intent.putExtra("maxCount", maxCount);
		activity.startActivityForResult(intent,22);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gridview_main);
		handler = new Handler(this);
		singleMode = this.getIntent().getBooleanExtra("single", false);
		RecyclerView mLvGridView = (RecyclerView) findViewById(R.id.lv_photo_folder);
		StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
		mLvGridView.setLayoutManager(mLayoutManager);
		mLvGridView.setItemAnimator(new DefaultItemAnimator());
		mLvGridView.setHasFixedSize(true);
		ImageSelectObservable observable = ImageSelectObservable.getInstance();
	    // handleMessage later refills observable.selectedImages in place and then notifies this
	    // adapter, which was given that same list.
	    adapter = new ImageGridApter(this, observable.selectedImages,singleMode,this.getIntent().getIntExtra("maxCount", 9));
		adapter.setItemClickListener(this);
		mLvGridView.setAdapter(adapter);

		sendText = (TextView)findViewById(R.id.tv_photo_ok);
		sendText.setText(String.format(getResources().getString(R.string.letter_chat_send_format),adapter.selectedItems.size()));
		findViewById(R.id.tv_photo_scan).setOnClickListener(this);
		sendText.setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(getString(R.string.photo_select));
		findViewById(R.id.title_cancel).setOnClickListener(this);
		ImageUtils.loadFolderImages(this,this.getIntent().getStringExtra("data"),handler);

		if (singleMode) {
			// Single mode hides the preview/send bar, because a tap on an image finishes the
			// screen instead.
			findViewById(R.id.ll_photo_operation).setVisibility(View.GONE);
		}
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_photo_scan:
				// Preview opens only when the adapter reports at least one pick, since
				// PreviewImageActivity indexes its list straight away in onCreate.
				if (adapter.selectedItems.size() > 0) {
					PreviewImageActivity.start(ImageSelectActivity.this);
				}
				break;
			case R.id.tv_photo_ok:
				ImageSelectObservable cobservable = ImageSelectObservable.getInstance();
				ArrayList<ImageFolderBean> bImages = new ArrayList<ImageFolderBean>();
				bImages.addAll(cobservable.allImages);
				// Nothing is sent with an empty selection; otherwise the posted bean
				// (isRecentPhotos false) reaches every registered subscriber, including this
				// activity, and FolderListActivity then finishes without setting a result.
				if (bImages.size() > 0) {
					ImageFolderBean bean = new ImageFolderBean();
					bean.isRecentPhotos = false;
                 
					EventBus.getDefault().post(bean);
					this.finish();
				}
				break;
			case R.id.title_back:
				this.finish();
				break;
				case R.id.title_cancel: {
				ImageSelectObservable observable = ImageSelectObservable.getInstance();
				// Cancel empties the shared preview and selection lists, then posts a bean with
				// isRecentPhotos true so every open picker screen closes.
				observable.previewImages.clear();
				observable.allImages.clear();
				ImageFolderBean bean = new ImageFolderBean();
				bean.isRecentPhotos = true;

				EventBus.getDefault().post(bean);
				this.finish();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked because PreviewImageActivity leaves through onBackPressed
		// without setting one, yet it may have toggled picks in allImages.
		if (requestCode == previewRequestCode) {
			adapter.notifyDataSetChanged();
			sendText.setText(this.getResources().getString(R.string.letter_chat_send_format,adapter.selectedItems.size()));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == updateWhat) {
			ImageSelectObservable observable = ImageSelectObservable.getInstance();
			Collection<ImageFolderBean> currentSelectedImages = (Collection<ImageFolderBean>) msg.obj;
			// Contents are replaced in place; a null obj leaves the grid empty.
			observable.selectedImages.clear();
			if (currentSelectedImages != null) {
				observable.selectedImages.addAll(currentSelectedImages);
			}
			adapter.notifyDataSetChanged();
		}
		return false;
	}

	@Override
	public final void onItemClick(int position) {
		if (singleMode) {
			// In single mode a tap ends the pick: FolderListActivity gets RESULT_OK for request 22
			// and returns allImages to its own caller.
			setResult(RESULT_OK);
			finish();
		} else {
			sendText.setText(this.getResources().getString(R.string.letter_chat_send_format,adapter.selectedItems.size()));
		}

	}

	@Override
	public void update(Observable observable, Object data) {
		// Runs whenever an Observable notifies this activity and does the same refresh as after a
		// preview.
		adapter.notifyDataSetChanged();
		sendText.setText(this.getResources().getString(R.string.letter_chat_send_format,adapter.selectedItems.size()));
	}

	/**
	 * Finishes on any ImageFolderBean, including the one this activity posts itself.
	 */
	public void onEventMainThread(ImageFolderBean event) {
		ImageSelectActivity.this.finish();
	}


}
