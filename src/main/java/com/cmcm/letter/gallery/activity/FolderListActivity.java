/*
 * Lists image folders and hands the user's picks back to the caller. onCreate seeds the shared
 * ImageSelectObservable.allImages list from the "list" extra and asks ImageUtils to load folders,
 * which arrive through handler as message 10 and replace the adapter's data. Tapping a folder
 * opens ImageSelectActivity with request code 22, and an OK result copies allImages into this
 * activity's own intent as its result. Any ImageFolderBean posted on EventBus finishes the screen,
 * and onDestroy clears allImages.
 */
package com.cmcm.letter.gallery.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.gallery.adapter.ImageFolderAdapter;
import com.cmcm.letter.gallery.bean.ImageFolderBean;
import com.cmcm.letter.gallery.core.ImageSelectObservable;
import com.cmcm.letter.gallery.listener.OnRecyclerViewClickListener;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.shorts.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class FolderListActivity extends BaseActivity
		implements Handler.Callback, View.OnClickListener, OnRecyclerViewClickListener {

	/**
	 * Only messages with this what value replace the folder list; other messages are ignored.
	 */
	private final int loadMessageWhat = 10;
	/**
	 * Must match the request code ImageSelectActivity.start uses (22), or onActivityResult never
	 * returns the selection.
	 */
	private final int selectRequestCode = 22;

	private Handler handler;

	private RecyclerView recyclerView;
	private ImageFolderAdapter adapter;
	ArrayList<ImageFolderBean> folders;
	/**
	 * Static, so every onCreate overwrites it with the caller's max_num extra (9 when absent), and
	 * it is passed on to each folder's grid.
	 */
	public static int maxCount = 9;

	/**
	 * Launches with request code 1; list seeds the shared selection and maxcount caps it.
	 */
	public static void start(Activity activity, ArrayList<ImageFolderBean> list,
			int maxcount) {
		Intent intent = new Intent(activity, FolderListActivity.class);
		intent.putExtra("list", list);
		intent.putExtra("max_num", maxcount);
		activity.startActivityForResult(intent, 1);
	}

	private boolean singleMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
		folders = new ArrayList<ImageFolderBean>();
		maxCount = this.getIntent().getIntExtra("max_num", 9);
		// Defaults to false when the extra is absent, as it is when launched through start(); the
		// value is forwarded to each folder's grid.
		singleMode = this.getIntent().getBooleanExtra("single", false);

		setContentView(R.layout.photo_folder_main);
		findViewById(R.id.title_cancel).setVisibility(View.GONE);
		recyclerView = (RecyclerView) findViewById(R.id.lv_photo_folder);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		findViewById(R.id.title_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(getString(R.string.photo_folder_select));
		ImageUtils.loadImageFolders(this, handler);

		ImageSelectObservable cobservable = ImageSelectObservable.getInstance();
		ArrayList<ImageFolderBean> currentSelectedImages = (ArrayList<ImageFolderBean>) this
				.getIntent().getSerializableExtra("list");
		// Cleared before seeding so picks left from an earlier session do not carry into this one;
		// a null extra simply starts empty.
		cobservable.allImages.clear();
		if (currentSelectedImages != null) {
			cobservable.allImages.addAll(currentSelectedImages);
		}

		adapter = new ImageFolderAdapter(this, folders);
		recyclerView.setAdapter(adapter);
		adapter.setItemClickListener(this);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == selectRequestCode) {
			Intent intent = this.getIntent();
			ArrayList<ImageFolderBean> bImages = new ArrayList<ImageFolderBean>();
			ImageSelectObservable cobservable = ImageSelectObservable
					.getInstance();
			// Copied before finish because onDestroy clears allImages, which would otherwise empty
			// the list being returned.
			bImages.addAll(cobservable.allImages);
			intent.putExtra("list", bImages);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == loadMessageWhat) {
			folders.clear();
			// The whole list is replaced rather than merged, so a repeated load does not duplicate
			// folders.
			folders.addAll((Collection<ImageFolderBean>) msg.obj);
			adapter.notifyDataSetChanged();
		}
		// Returning false lets Handler fall through to its own handleMessage.
		return false;
	}

	@Override
	public final void onItemClick(int position) {
		// The folder is taken as the parent directory of the bean's path, e.g. /sdcard/DCIM/a.jpg
		// opens /sdcard/DCIM.
		File file = new File(folders.get(position).path);
		ImageSelectActivity.start(this, file.getParentFile().getAbsolutePath(),
				singleMode, maxCount);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				this.finish();
				break;

			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ImageSelectObservable observable = ImageSelectObservable.getInstance();
		observable.allImages.clear();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * ImageSelectActivity and PreviewImageActivity post an ImageFolderBean on send or cancel;
	 * receiving it closes this list too, without setting a result.
	 */
	public void onEventMainThread(ImageFolderBean event) {
		FolderListActivity.this.finish();
	}

}
