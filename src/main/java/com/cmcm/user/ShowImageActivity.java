/*
 * Shows full-screen images from a list of URLs passed in the intent, opened on a given index. Each
 * page's image is loaded with Universal Image Loader into the ImageView that the adapter holds for
 * that index, with a progress bar shown during the load. An empty URL shows the default icon at
 * once. The page listener loads pages as they are selected, while onCreate loads index 0 itself. A
 * "current / total" counter is shown when the list does not have exactly one image.
 */
package com.cmcm.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.adapter.ShowImageAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends BaseActivity {
    TextView hintText = null;
    private ViewPager viewPager = null;
    ProgressBar loadingBar = null;
    ShowImageAdapter adapter = null;
    /**
     * Start index from the intent, defaulting to 0.
     */
    private int position;
    List<String> imageUrls = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_show_image);

        // Must run before the adapter is built, since the adapter and every later step read
        // imageUrls.
        parseIntent();

        viewPager = (ViewPager) this.findViewById(R.id.viewpager_img_detail);
        loadingBar = (ProgressBar) this.findViewById(R.id.bar_load_image);
        hintText = (TextView) this.findViewById(R.id.txt_hint);
        adapter = new ShowImageAdapter(this, imageUrls);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // The bar is shown for each newly selected page and hidden once the load fails or
                // completes. A cancelled load leaves it visible.
                loadingBar.setVisibility(View.VISIBLE);
                // The counter is 1-based: the second page of five reads "2 / 5".
                hintText.setText((pos + 1) + " / " + imageUrls.size());
                if (TextUtils.isEmpty(imageUrls.get(pos))) {
                    // This relies on adapter.imageViews holding one view per URL index.
                    adapter.imageViews.get(pos).setImageResource(R.drawable.default_icon);
                    loadingBar.setVisibility(View.GONE);
                } else {
                    ImageLoader.getInstance().displayImage(imageUrls.get(pos), adapter.imageViews.get(pos), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1,
                                      FailReason arg2) {
                            loadingBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1,
                                      Bitmap arg2) {
                            // Here the bar is hidden once the load ends.
                            loadingBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The listener is attached first, so moving to a non-zero start index fires onPageSelected
        // and loads that page. For index 0 the pager does not move, so the block below loads the
        // first image itself.
        viewPager.setCurrentItem(position);

        if (position == 0) {
            loadingBar.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(imageUrls.get(0))) {
                adapter.imageViews.get(0).setImageResource(R.drawable.default_icon);
                loadingBar.setVisibility(View.GONE);
            } else {
                ImageLoader.getInstance().displayImage(imageUrls.get(0), adapter.imageViews.get(0), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1,
                                  FailReason arg2) {
                        loadingBar.setVisibility(View.GONE);
                        // Only the first image's failure shows a toast; later pages just hide the
                        // bar.
                        showToast(R.string.connect_failure);
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1,
                                  Bitmap arg2) {
                        loadingBar.setVisibility(View.GONE);
                    }
                });
            }
        }
        // A single image keeps the counter's layout visibility. 1 + position is added as ints
        // before the string joins, so position 2 of 4 reads "3 / 4".
        if (imageUrls.size() != 1) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(1 + position + " / " +imageUrls.size());
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        // Null if the extra is missing; the later size and get calls expect a list.
        imageUrls = intent.getStringArrayListExtra("key_image_urls");
        position = intent.getIntExtra("key_position", 0);
        return super.parseIntent();
    }

    /**
     * Nothing starts when the context or the URL list is null.
     */
    public static void start(Activity context, ArrayList<String> picUrls, int position) {
        if (context != null && picUrls != null) {
            Intent intent = new Intent(context, ShowImageActivity.class);
            intent.putStringArrayListExtra("key_image_urls", picUrls);
            intent.putExtra("key_position", position);
            context.startActivity(intent);
        }
    }
}
