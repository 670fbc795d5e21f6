/*
 * Shows a paged grid of face stickers fetched from a server one page at a time, downloads their
 * cover images and, on selection, their sticker packages, and reports the chosen sticker id to a
 * host callback. onCreateView creates the handler and download manager, wires the pager, and
 * requests the first page. Each page's items are appended to m_stickerArray, and two maps turn
 * download paths back into list positions. The download listener methods post messages to
 * FuStickerHandler, which calls back into the fragment, instead of updating the adapter
 * themselves. releaseData clears the list and maps and sets a flag that makes later callbacks and
 * messages return early.
 */
package com.meicam.nvcheez.capture.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.BitmapUtil;
import com.cmcm.util.ToastUtils;
import com.meicam.nvcheez.capture.FaceStickerItem;
import com.meicam.nvcheez.capture.FuPageViewAdapter;
import com.meicam.nvcheez.download.DownloadInfo;
import com.meicam.nvcheez.download.DownloadManager;
import com.meicam.nvcheez.edit.StickerInfo;
import com.meicam.nvcheez.edit.StickerListGetter;
import com.meicam.nvcheez.gridviewpager.GridViewPager;
import com.meicam.nvcheez.http.HttpAssetsRequest;
import com.meicam.nvcheez.utils.PathUtil;
import com.meicam.nvcheez.utils.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as both the adapter's selection listener and the download manager's listener. Every use
 * of mCallback is null-checked, so without setCallBack only the host notifications are skipped.
 */
public class FuStickerFragment extends BaseFra implements FuPageViewAdapter.OnItemDownloadingListener
        , DownloadManager.OnDownloadListener {

    private CallBack mCallback;
    private static final String TAG = "FuStickerFragment";
    /**
     * Id of the sticker currently applied; set to an empty string when the no-sticker entry
     * (negative position) is chosen.
     */
    private String m_stickerId;
    private Button m_buttonBackFu;
    private RelativeLayout m_fuLayout;
    private GridViewPager m_fuViewPager;
    private FuPageViewAdapter m_fuAdapter;
    /**
     * True while a page request is in flight; getFaceSticker returns early while it is set. The
     * success, failure and network-unavailable callbacks all clear it.
     */
    private boolean m_requistFaceSticker = false;
    /**
     * Count of pages loaded successfully, sent as the page index of the next request, so the first
     * request asks for page 0; refreshFUAdapter also uses it to limit the new-user guide to the
     * first page.
     */
    private int m_stickerPageCount = 0;
    /**
     * Starts true so the first request can go out; once the server reports no next page,
     * getFaceSticker shows a no-data toast and the pager listener stops posting requests.
     */
    private boolean m_hasNextStickerPage = true;
    private HashMap<String, Integer> m_faceStickerMap = new HashMap<String, Integer>();//key为贴纸包路径，value为List中位置
    /**
     * Only covers that were missing on disk and queued for download get an entry here.
     */
    private HashMap<String, Integer> m_faceStickerImageMap = new HashMap<String, Integer>(); //key为封面图路径，value为List中位置
    private DownloadManager m_downloadManager;
    private ArrayList<StickerInfo> m_stickerArray = new ArrayList<StickerInfo>();
    private FuStickerHandler mFuStickerHandler;

    /**
     * Set in refreshFUAdapter; -2 turns into -1 after a one-time toast when a new-user id is
     * configured but not matched.
     */
    private int mNewUserFaceGuide = -2;//-2未加载完成，-1未找到不显示，正常情况，>=0，第几个位置

    /**
     * Message codes handled by FuStickerHandler; the download messages carry the file path in
     * their Bundle under "path".
     */
    private static final int MESSAGE_UPDATESTICKERIMAGE = 9;
    private static final int MESSAGE_STICKERFILEDOWNLOADED = 10;
    private static final int MESSAGE_STICKERFILEDOWNLOADPROGRESS = 11;
    private static final int MESSAGE_STOPWAIT = 12;
    private static final int MESSAGE_FUFILEDOWNLOADFAILED = 22;
    private static final int MESSAGE_FACE_ALERT = 24;
    private static final int MESSAGE_UPDATEPAGEVIEW = 8;
    private static final int MESSAGE_GETMORESTICKER = 13;
    private static final int MESSAGE_NETDISABLED = 21;
    /**
     * Passed to the list getter and checked in its callbacks, so responses for other request types
     * are ignored.
     */
    private final int REQUEST_ID_FACESTICKER = 4;

    /**
     * Written by releaseData and read in listener callbacks and the handler; volatile makes the
     * write visible to reads on any thread.
     */
    private volatile boolean isReleaseData = false;

    public static FuStickerFragment newInstance() {
        FuStickerFragment capFragment = new FuStickerFragment();
        return capFragment;
    }

    /**
     * After this call, download callbacks and handler messages return early, and a late page
     * response no longer appends items.
     */
    public void releaseData() {

        if (m_stickerArray != null) {
            m_stickerArray.clear();
        }

        if (m_faceStickerMap != null) {
            m_faceStickerMap.clear();
        }

        if (m_faceStickerImageMap != null) {
            m_faceStickerImageMap.clear();
        }

        isReleaseData = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(act).inflate(R.layout.fragment_capture_fusticker, container, false);

        // init must come first: the pager listener and the sticker request both use
        // mFuStickerHandler and m_downloadManager.
        init();
        initView(view);
        // Fetches only when the list is empty, so a recreated view keeps the stickers already
        // loaded and initViewPager shows them again.
        initFaceSticker();

        return view;
    }

    private void init() {
        // A no-argument Handler uses the looper of the creating thread, the main thread during
        // onCreateView, so handleMessage runs there.
        mFuStickerHandler = new FuStickerHandler(FuStickerFragment.this);
        m_downloadManager = new DownloadManager(act);
        // Registers this fragment so downloaded, downloadFailed, downloadPosition and netDisabled
        // are called.
        m_downloadManager.setDownloadListener(this);
    }

    private void initView(View view) {
        m_buttonBackFu = (Button) view.findViewById(R.id.backButton);
        m_fuLayout = (RelativeLayout) view.findViewById(R.id.fuLayout);
        m_fuViewPager = (GridViewPager) view.findViewById(R.id.fuViewPager);

        initViewPager();

        setListenter();
    }

    private void initViewPager() {
        m_fuViewPager.setPageSize(3, 5);//设置页面的行和列，
        // Created for each new view so the adapter is bound to the current pager.
        m_fuAdapter = new FuPageViewAdapter(act, m_fuViewPager);
        m_fuAdapter.setOnItemSelectedListener(this);
        // When the view is recreated after stickers were loaded, the new adapter is filled at once
        // because initFaceSticker will not fetch again.
        if (!m_stickerArray.isEmpty()) {
            refreshFUAdapter();
        }
    }


    private void setListenter() {
        // callOnClick runs the back button's listener, so tapping the layout and pressing back
        // share one code path.
        m_fuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_buttonBackFu.callOnClick();
            }
        });

        m_buttonBackFu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    mCallback.clickButtonBack();
                }

            }
        });

        // Posts a request only while more pages exist; getFaceSticker then runs from the handler.
        m_fuViewPager.setOnRequestFaceStickerListener(new GridViewPager.RequestFaceStickerListener() {
            @Override
            public void getMoreData() {
                if (m_hasNextStickerPage) {
                    mFuStickerHandler.sendEmptyMessage(MESSAGE_GETMORESTICKER);
                }
            }
        });

    }

    private void initFaceSticker() {
        //加载贴纸
        if (m_stickerArray.size() == 0) {
            getFaceSticker();
        }
    }


    /**
     * Returns early when a request is in flight, no pages remain (with a toast) or there is no
     * activity. On success each item gets local cover and package paths, missing covers are
     * queued, items are appended, and covers are downloaded in one batch.
     */
    private void getFaceSticker() {
        if (m_requistFaceSticker) {
            return;
        }

        if (!m_hasNextStickerPage) {
            ToastUtils.showToast(getString(R.string.no_data));
            return;
        }

        if (act == null) {
            return;
        }

        m_requistFaceSticker = true;
        // Final so the anonymous listener can fill it; it collects only covers not yet on disk.
        final ArrayList<DownloadInfo> downloadArray = new ArrayList<DownloadInfo>();
        StickerListGetter stickerListGetter = new StickerListGetter(act);
        stickerListGetter.setRequestListener(new StickerListGetter.onRequestListener() {
            @Override
            public void getStickerList(int requestType, ArrayList<HttpAssetsRequest.StickerAssetsInfoDesc.DataInfo.DataInfoDescList> stickerInfoList, boolean hasNextPage) {

                if (requestType != REQUEST_ID_FACESTICKER) {
                    return;
                }

                for (HttpAssetsRequest.StickerAssetsInfoDesc.DataInfo.DataInfoDescList dataInfo : stickerInfoList) {
                    String id = dataInfo.getIndex();
                    String imageUrl = dataInfo.getImage();
                    String fileUrl = dataInfo.getUrl();
                    // Types 4 and 5 are the same codes used as download resType and in the switch
                    // cases of downloaded and downloadFailed, 4 for covers and 5 for packages.
                    String imagePath = PathUtil.getDownloadFullName(4, id);
                    String fuPath = PathUtil.getDownloadFullName(5, id);

                    StickerInfo stickerInfo = new StickerInfo();
                    stickerInfo.setImagePath(imagePath);
                    stickerInfo.setFileUrl(fileUrl);
                    stickerInfo.setId(id);
                    stickerInfo.setImageAlt(dataInfo.getImageAlt());

                    if (!TextUtils.isEmpty(imagePath)) {
                        if (Util.fileExist(imagePath)) {
                            mFuStickerHandler.sendEmptyMessage(MESSAGE_STOPWAIT);
                        } else {
                            DownloadInfo downloadInfo = new DownloadInfo();
                            downloadInfo.setUrl(imageUrl);
                            downloadInfo.setDestPath(imagePath);
                            downloadInfo.setResType(4);
                            downloadArray.add(downloadInfo);
                            // Stores the index the item will get, because size() is read before
                            // the add below; with 15 items loaded, the next page's first item maps
                            // to 15.
                            m_faceStickerImageMap.put(imagePath, m_stickerArray.size());
                        }
                    }

                    if (!TextUtils.isEmpty(fuPath)) {
                        stickerInfo.setPackagePath(fuPath);
                    }
                    // Keeps a response that arrives after releaseData from refilling the cleared
                    // list and maps.
                    if ( !isReleaseData) {
                        m_faceStickerMap.put(fuPath, m_stickerArray.size());
                        m_stickerArray.add(stickerInfo);
                    }
                }

                // The grid refresh is posted before cover downloads start; each cover that
                // finishes later triggers MESSAGE_UPDATESTICKERIMAGE, which swaps its image into
                // the slot.
                mFuStickerHandler.sendEmptyMessage(MESSAGE_UPDATEPAGEVIEW);
                m_downloadManager.downloadFiles(downloadArray);
                m_stickerPageCount++;
                // Paging state moves only on success; after a failure m_stickerPageCount is
                // unchanged, so the next request asks for the same page.
                m_hasNextStickerPage = hasNextPage;
                m_requistFaceSticker = false;

            }

            @Override
            public void getStickerFailed(int requestType) {
                if (requestType != REQUEST_ID_FACESTICKER) {
                    return;
                }
                // Clearing the flag lets the next getMoreData retry the request.
                m_requistFaceSticker = false;
            }

            @Override
            public void netUnvailable() {
                mFuStickerHandler.sendEmptyMessage(MESSAGE_NETDISABLED);
                m_requistFaceSticker = false;
            }
        });
        // Page index equals the number of pages loaded so far.
        stickerListGetter.requestFaceStickerList(REQUEST_ID_FACESTICKER, m_stickerPageCount);
    }

    @Override
    public void onItemSelected(int position) {

        long startTime = System.currentTimeMillis();
        if (position < 0 ) {//小于0表示选择的是不使用贴纸，设置ID为空
            m_stickerId = "";
            if (mCallback != null){
                mCallback.refreshStickerId(m_stickerId);
            }
            return;
        }

        // Positions at or beyond the list size are ignored.
        if (position < m_stickerArray.size()) {
            StickerInfo stickerInfo = m_stickerArray.get(position);
            String path = stickerInfo.getPackagePath();

            // A missing package is downloaded and its slot marked as downloading, but the sticker
            // is not applied; stickerPathDownloaded only updates the slot, so a later selection
            // takes the else branch.
            if (!Util.fileExist(path)) {
                String fileUrl = stickerInfo.getFileUrl();
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setUrl(fileUrl);
                downloadInfo.setDestPath(path);
                downloadInfo.setResType(5);
                ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
                downloadInfos.add(downloadInfo);
                m_downloadManager.downloadFiles(downloadInfos);
                m_fuAdapter.startDownload(position);
            } else {
                // Package on disk: show the item's alt text, record its id, apply it and tell the
                // host.
                showFaceToast(stickerInfo.getImageAlt());
                m_stickerId = stickerInfo.getId();
                setFaceSticker(path);
                if (mCallback != null) {
                    mCallback.refreshStickerId(m_stickerId);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        new StringBuilder("Fragment中时间：").append(endTime - startTime);
    }

    /**
     * Removing the pending alert before reposting restarts the 3000 ms timer, so only the last of
     * quick selections fires showFaceAlertAnim; selections at 0 ms and 1000 ms give one alert at
     * 4000 ms.
     */
    private void showFaceToast(String title) {
        mFuStickerHandler.removeMessages(MESSAGE_FACE_ALERT);
        if (mCallback != null) {
            mCallback.showFaceToast(title);
        }
        mFuStickerHandler.sendEmptyMessageDelayed(MESSAGE_FACE_ALERT, 3000);

    }

    /**
     * Rebuilds the whole item list from m_stickerArray on each call, decoding every cover.
     * downloadType is 2 when the package file exists and 0 otherwise.
     */
    private void refreshFUAdapter() {
        if (act == null) {
            return;
        }
        ArrayList<FaceStickerItem> array = new ArrayList<FaceStickerItem>();
        for (int i = 0; i < m_stickerArray.size(); i++) {

            StickerInfo stickerInfo = m_stickerArray.get(i);
            FaceStickerItem item = new FaceStickerItem();
            item.bitmap = BitmapUtil.getInstance().decodeScaledBitmap(stickerInfo.getImagePath());

            String fuPath = stickerInfo.getPackagePath();
            String stickerID = stickerInfo.getId();
            //判断新用户推荐引导贴纸
            if (m_stickerPageCount <= 1 && !TextUtils.isEmpty(stickerID) && i < 14
                    && stickerID.equals(ServiceConfigManager.getInstance(act).getNewUserMaterialId())) {
                mNewUserFaceGuide = i;
                m_fuAdapter.setFaceGuidePosition(mNewUserFaceGuide);
            }

            // Items with an empty package path are left out; the position maps assume adapter
            // positions equal list indices, which holds while every package path is non-empty.
            if (!TextUtils.isEmpty(fuPath)) {
                if ((new File(fuPath)).exists()) {
                    item.downloadType = 2;
                } else {
                    item.downloadType = 0;
                }
                array.add(item);
            }

        }

        //新用户推荐引导贴纸相关
        if (mNewUserFaceGuide < -1 && !TextUtils.isEmpty(ServiceConfigManager.getInstance(act).getNewUserMaterialId())) {
            ToastUtils.showToast(getString(R.string.choose_sticker));
            mNewUserFaceGuide = -1;
        }
        m_fuAdapter.setData(array, m_hasNextStickerPage);
    }

    /**
     * Maps the cover path back to its list position, decodes a 60 by 60 scaled bitmap and updates
     * the slot only if decoding produced a bitmap. The path must have been registered in
     * m_faceStickerImageMap when it was queued.
     */
    private void refreshRecyclerView(String path) {//刷新成功adapter
        Integer num = m_faceStickerImageMap.get(path);
        int position = num.intValue();
        StickerInfo stickerInfo = m_stickerArray.get(position);
        Bitmap bitmap = Util.getScaledBitmap(
                BitmapFactory.decodeFile(path), 60, 60);
        if (bitmap != null) {
            stickerInfo.setImagePath(path);
            m_fuAdapter.setImage(position, bitmap);
        }
    }

    private void setDownloadProgress(String path, int progress) {
        int position = 0;
        // A path not in the map reports progress for position 0.
        if (m_faceStickerMap.containsKey(path)) {
            Integer num = m_faceStickerMap.get(path);
            position = num.intValue();
        }

        m_fuAdapter.setDownloadPosition(position, progress);
    }

    private void setFaceSticker(String path) {
    }

    private void appendArFaceFx() {
    }


    /**
     * The path must be a package path registered in m_faceStickerMap when its item was appended.
     */
    private void stickerPathDownloaded(String path) {
        Integer num = m_faceStickerMap.get(path);
        int position = num.intValue();
        m_fuAdapter.downloaded(position);
    }

    private void fuPathDownloadFailed(String path) {
        // Deleting the file means a later selection finds no package and starts a fresh download.
        Util.deleteFile(path);
        Integer num = m_faceStickerMap.get(path);
        int position = num.intValue();
        m_fuAdapter.downloadFailed(position);
    }

    @Override
    public void downloadFailed(int type, String url, String path) {
        // The file is deleted for every type, even after releaseData; only package (type 5)
        // failures reach the adapter.
        Util.deleteFile(path);
        if(isReleaseData){
            return;
        }
        switch (type) {
            case 5: {
                Message message = new Message();
                message.what = MESSAGE_FUFILEDOWNLOADFAILED;
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                message.setData(bundle);
                mFuStickerHandler.sendMessage(message);
            }
            break;
        }
    }

    @Override
    public void downloaded(int type, String url, String path) {
        // Covers and packages are both forwarded with their path in the Bundle so the handler can
        // find the position.
        if(isReleaseData){
            return;
        }

        switch (type) {
            case 4: {
                Message message = new Message();
                message.what = MESSAGE_UPDATESTICKERIMAGE;
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                message.setData(bundle);
                mFuStickerHandler.sendMessage(message);
            }
            break;
            case 5: {
                Message message = new Message();
                message.what = MESSAGE_STICKERFILEDOWNLOADED;
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                message.setData(bundle);
                mFuStickerHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void downloadPosition(int type, String url, String path, int progress) {
        if(isReleaseData){
            return;
        }
        // Progress is forwarded only for packages; cover progress is dropped.
        switch (type) {
            case 5: {
                Message message = new Message();
                message.what = MESSAGE_STICKERFILEDOWNLOADPROGRESS;
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                bundle.putString("url", url);
                bundle.putInt("progress", progress);
                message.setData(bundle);
                mFuStickerHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void netDisabled() {
        if(isReleaseData){
            return;
        }
        mFuStickerHandler.sendEmptyMessage(MESSAGE_NETDISABLED);
    }

    public void setCallBack(CallBack mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Static with a WeakReference so queued messages do not keep the fragment alive; a message is
     * dropped when the fragment is collected, detached or released.
     */
    public static class FuStickerHandler extends Handler {
        WeakReference<FuStickerFragment> mWeakReference;

        public FuStickerHandler(FuStickerFragment fuStickerFragment) {
            mWeakReference = new WeakReference<FuStickerFragment>(fuStickerFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FuStickerFragment fuStickerFragment = mWeakReference.get();
            if (fuStickerFragment == null || fuStickerFragment.isDetached() || fuStickerFragment.isReleaseData) {
                return;
            }

            switch (msg.what) {

                case MESSAGE_UPDATESTICKERIMAGE:
                    fuStickerFragment.refreshRecyclerView(msg.getData().getString("path"));
                    break;
                case MESSAGE_STOPWAIT:
                    break;
                case MESSAGE_STICKERFILEDOWNLOADED:
                    fuStickerFragment.stickerPathDownloaded(msg.getData().getString("path"));
                    break;
                case MESSAGE_FUFILEDOWNLOADFAILED:
                    fuStickerFragment.fuPathDownloadFailed(msg.getData().getString("path"));
                    break;
                case MESSAGE_STICKERFILEDOWNLOADPROGRESS:

                    fuStickerFragment.setDownloadProgress(msg.getData().getString("path"), msg.getData().getInt("progress"));
                    break;
                case MESSAGE_UPDATEPAGEVIEW:
                    fuStickerFragment.refreshFUAdapter();
                    break;
                case MESSAGE_GETMORESTICKER:
                    // Paging requests run here, on the handler's thread, rather than inside the
                    // pager callback.
                    fuStickerFragment.getFaceSticker();
                    break;
                case MESSAGE_NETDISABLED:
                    ToastUtils.showToast(fuStickerFragment.getString(R.string.no_net_error));
                    break;
                case MESSAGE_FACE_ALERT:
                    if (fuStickerFragment.mCallback != null) {
                        fuStickerFragment.mCallback.showFaceAlertAnim();
                    }
                    break;


            }
        }
    }

    /**
     * Notifications to the host screen; the fragment calls these only when a callback has been
     * set.
     */
    public interface CallBack {

        void showFaceToast(String msg);

        void showFaceAlertAnim();

        void hideFuStickerView();

        void clickButtonBack();

        void refreshStickerId(String stickerId);
    }
}
