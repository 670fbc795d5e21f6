/*
 * Pages full-screen through picked images and lets the user unpick or repick them before sending.
 * onCreate takes selectedList as the shared ImageSelectObservable.allImages list itself, while
 * previewList is a snapshot, so unpicking a page changes the selection but keeps the page in the
 * pager. The check control, the title counter and the send label are kept in step with the current
 * page and the selection size. Send posts an ImageFolderBean on EventBus, which closes the picker
 * screens, and both close paths leave through onBackPressed with a shrink animation.
 */
package com.cmcm.letter.gallery.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.cmcm.letter.gallery.bean.ImageFolderBean;
import com.cmcm.letter.gallery.core.ImageSelectObservable;
import com.cmcm.shorts.R;
import com.cmcm.view.XRoundRectImageView;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PreviewImageActivity extends Activity implements View.OnClickListener {

    TextView checkText;
    TextView titleText;
    private View checkLayout;
    private TextView sendText;
    private View headerView;

    private ViewPager pager;

    /**
     * Whether the header and check bar are shown; each image tap flips it.
     */
    private boolean chromeVisible = true;


    /**
     * Same list object as allImages, so edits here are seen by ImageSelectActivity and
     * FolderListActivity.
     */
    List<ImageFolderBean> selectedList;
    /**
     * Private copy taken in onCreate, so later removals from selectedList do not shift its pages.
     */
    List<ImageFolderBean> previewList;

    /**
     * Request code 10 is what ImageSelectActivity checks to refresh its grid on return.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PreviewImageActivity.class);
        intent.putExtra("preview", true);
        activity.startActivityForResult(intent, 10);
        activity.overridePendingTransition(R.anim.common_scale_small_to_large, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_image_activity);
        previewList = new ArrayList<ImageFolderBean>();
        selectedList = ImageSelectObservable.getInstance().allImages;

        // start always sets preview, so that path shows the current selection; selectedImages, the
        // loaded folder contents, is used only when the extra is missing.
        if (getIntent().getBooleanExtra("preview", false)) {
            previewList.addAll(ImageSelectObservable.getInstance().allImages);
        } else {
            previewList.addAll(ImageSelectObservable.getInstance().selectedImages);
        }

        headerView = findViewById(R.id.head_title_layout);

        // start passes no position extra, so the title reads 1/N while the pager opens at page 0,
        // e.g. 1/3 for three picks.
        String titleFormat = getIntent().getIntExtra("position", 1) + "/" + previewList.size();

        findViewById(R.id.iv_close_preview).setOnClickListener(this);

        sendText = (TextView) findViewById(R.id.tv_send_preview);
        sendText.setOnClickListener(this);
        sendText.setText(String.format(
                getResources().getString(R.string.letter_chat_send_format),
                selectedList.size()));

        titleText = (TextView) findViewById(R.id.tv_title_preview);
        titleText.setText(titleFormat);

        checkLayout = findViewById(R.id.rl_check);
        checkText = (TextView) findViewById(R.id.ctv_check);
        // The initial check state reads the bean's selectPosition, where any value above 0 counts
        // as picked.
        checkText.setEnabled(previewList.get(getIntent().getIntExtra("position", 0)).selectPosition > 0);
        findViewById(R.id.tv_select_v).setOnClickListener(this);
        checkText.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.vp_preview);
        pager = (ViewPager) findViewById(R.id.vp_preview);
        PreviewAdapter adapter = new PreviewAdapter(previewList);
        pager.setAdapter(adapter);
        pager.setPageMargin(5);

        // Set before the page listener is added, so the initial title and check state come from
        // the code above rather than from onPageSelected.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public final void onPageSelected(int position) {
                // Pages are zero-based, so page 2 of 5 shows 3/5.
                String titleFormat = position + 1 + "/" + previewList.size();
                titleText.setText(titleFormat);
                // After a page change, the check state follows membership in selectedList rather
                // than selectPosition.
                checkText.setEnabled(selectedList.contains(previewList.get(position)));
            }

            public final void onPageScrolled(int arg0, float arg1, int arg2) {}

            public final void onPageScrollStateChanged(int arg0) {}
        });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }


    /**
     * Builds one page per previewList entry, and each page's root view is also the key object the
     * pager tracks.
     */
    final class PreviewAdapter extends PagerAdapter {

        private List<ImageFolderBean> images;

        public PreviewAdapter(List<ImageFolderBean> images) {
            this.images = images;
        }

        public final int getCount() {
            return images.size();
        }

        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned once the pager drops that page.
            container.removeView((View) object);
        }

        /**
         * An identity test is enough because instantiateItem returns the inflated view itself.
         */
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public final Object instantiateItem(final ViewGroup container, int position) {
            View item = LayoutInflater.from(PreviewImageActivity.this).inflate(R.layout.preview_image_item, container, false);
            XRoundRectImageView imageView = (XRoundRectImageView) item.findViewById(R.id.iv_image_item);
            imageView.setOnClickListener(new View.OnClickListener() {
                // Tapping the image fades the header and check bar out or back in
                public final void onClick(View v) {
                    if (chromeVisible) {
                        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
                        // setFillAfter keeps the final alpha, and visibility is set as well so the
                        // hidden bars take no taps.
                        aa.setFillAfter(true);
                        aa.setDuration(500);
                        chromeVisible = false;
                        headerView.startAnimation(aa);
                        headerView.setVisibility(View.GONE);
                        checkLayout.startAnimation(aa);
                        checkLayout.setVisibility(View.GONE);
                    } else {
                        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
                        aa.setFillAfter(true);
                        aa.setDuration(500);
                        chromeVisible = true;
                        headerView.startAnimation(aa);
                        headerView.setVisibility(View.VISIBLE);
                        checkLayout.startAnimation(aa);
                        checkLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Paths are wrapped as file URIs for the image loader, with chat_pic_bg shown until
            // the file loads.
            imageView.loadImage(ImageDownloader.Scheme.FILE.wrap(images.get(position).path), R.drawable.chat_pic_bg, null);
            container.addView(item);
            return item;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select_v:
            case R.id.ctv_check: {
                // Both the label and the check box toggle the pick for the page currently shown.
                ImageFolderBean currentPreview = previewList.get(pager.getCurrentItem());
                if (selectedList.contains(currentPreview)) {
                    selectedList.remove(currentPreview);
                    int size = selectedList.size();
                    // Renumbers the remaining picks 1..n so selectPosition values stay gapless:
                    // removing B from A=1, B=2, C=3 leaves A=1, C=2.
                    for (int i = 0; i < size; i++) {
                        selectedList.get(i).selectPosition = i+1;
                    }
                    checkText.setEnabled(false);
                } else {
                    selectedList.add(currentPreview);
                    // A new pick goes last: with two already picked it gets selectPosition 3.
                    currentPreview.selectPosition = selectedList.size();
                    checkText.setEnabled(true);
                }
                sendText.setText(String.format(
                        getResources().getString(R.string.letter_chat_send_format),
                        selectedList.size()));
                break;
            }
            case R.id.iv_close_preview:
                onBackPressed();
                break;
            case R.id.tv_send_preview:
                ImageSelectObservable cobservable = ImageSelectObservable.getInstance();
                ArrayList<ImageFolderBean> bImages = new ArrayList<ImageFolderBean>();
                bImages.addAll(cobservable.allImages);
                // Sends only with a non-empty selection; the posted bean closes the picker
                // screens, and onBackPressed then closes this one with no result set.
                if (bImages.size() > 0) {
                    ImageFolderBean bean = new ImageFolderBean();
                    bean.isRecentPhotos = false;
                    EventBus.getDefault().post(bean);
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Runs after finish so the exit uses the shrink animation; the close button also routes
        // here.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.common_scale_large_to_small);
    }
}
