/*
 * Shows a scrollable four-column grid of downloadable animated stickers and hands a chosen
 * sticker's .animatedsticker and .lic files to an OnEditStickerListener. The list is fetched page
 * by page through a StickerListGetter callback, which appends to m_stickerArray and queues
 * preview-image downloads. DownloadManager results come back through the listener methods, which
 * post messages to EditStickerHandler, so grid refreshes, spinner changes and toasts run on the
 * handler's thread. A click either reuses an unpacked sticker directory, unpacks a package already
 * on disk, or starts a package download whose result is matched back to m_selectedPos.
 */
package com.meicam.nvcheez.edit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;
import com.meicam.nvcheez.download.DownloadInfo;
import com.meicam.nvcheez.download.DownloadManager;
import com.meicam.nvcheez.http.HttpAssetsRequest;
import com.meicam.nvcheez.utils.PathUtil;
import com.meicam.nvcheez.utils.SpaceItemDecoration;
import com.meicam.nvcheez.utils.ToastUtil;
import com.meicam.nvcheez.utils.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class EditStickerLayout extends RelativeLayout implements DownloadManager.OnDownloadListener, StickerRecyclerViewAdapter.OnItemClickListener
{
    private static final String TAG = "EditSticker";
    /**
     * Request id handed to StickerListGetter and matched in its success and failure callbacks;
     * results for any other id are ignored there.
     */
    private final int REQUEST_ID_ANIMATEDSTICKER    = 3;

    private Button              m_buttonClose;
    private ProgressBar         m_waitProgressBar;

    private RecyclerView        m_stickerRecyclerView;
    private DownloadManager     m_downloadManager;

    private StickerRecyclerViewAdapter  m_stickerAdapter;
    /**
     * Zero-based page number sent with the next list request; it advances only after a page has
     * been appended.
     */
    private int                         m_pageCount = 0;
    /**
     * Set from the server's reply; once false, getStickerList shows a toast instead of sending a
     * request.
     */
    private boolean                     m_hasNextPage = true;
    /**
     * True while a list request is outstanding, so repeated scroll triggers do not start a second
     * request until the first succeeds or fails.
     */
    private boolean                     m_requistAnimatedSticker = false;
    /**
     * Backing list for the grid, passed to the adapter by refreshAdapter; adapter positions index
     * straight into it, which m_selectedPos and m_badStickerSet rely on.
     */
    private ArrayList<StickerInfo>      m_stickerArray = new ArrayList<StickerInfo>();

    /**
     * Bound to the Looper of the thread that constructs the view; the download and network
     * callbacks post here instead of touching views themselves.
     */
    private final EditStickerHandler    m_handler = new EditStickerHandler(this);
    /**
     * Message codes for EditStickerHandler; those that carry a file put its path in the bundle
     * under the key "path".
     */
    private static final int            MESSAGE_UPDATERECYCLERVIEW = 0;
    private static final int            MESSAGE_UPDATESTICKERIMAGE = 1;
    private static final int            MESSAGE_STICKERFILEDOWNLOADED = 2;
    private static final int            MESSAGE_STICKERFILEDOWNLOADFAILED = 3;
    private static final int            MESSAGE_STOPWAIT = 4;
    private static final int            MESSAGE_GETMORESTICKER = 13;
    private static final int            MESSAGE_NETDISABLED = 21;

    /**
     * -1 means no sticker is waiting for a result; otherwise it is the position whose package is
     * being fetched or unpacked.
     */
    private int                         m_selectedPos = -1;
    private OnEditStickerListener       mListener;
    /**
     * Positions whose package turned out to have no .animatedsticker file; clicks on them are
     * ignored from then on.
     */
    private Set<Integer>                m_badStickerSet = new HashSet<Integer>();

    public interface OnEditStickerListener
    {
        void setSticker(String stickerPath, String licensePath, String id, String index, boolean bAnimated);
        void quitEditSticker();
    }

    public EditStickerLayout(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        // Inflation has to come first, because the Init methods below look up child views with
        // findViewById.
        LayoutInflater.from(context).inflate(R.layout.nv_layout_edit_sticker, this);
        InitData();
        InitUIView();
        InitRecyclerView();
        setControlListener();
    }

    private void InitData()
    {
        m_downloadManager = new DownloadManager(getContext());
        m_downloadManager.setDownloadListener(this);
    }

    private void InitUIView()
    {
        m_buttonClose = findViewById(R.id.closeButton);
        m_waitProgressBar = findViewById(R.id.waitProgressBar);
    }

    private void InitRecyclerView()
    {
        m_stickerRecyclerView = findViewById(R.id.stickerRecyclerView);
        // Four columns, vertical scrolling, not reversed.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false);
        m_stickerRecyclerView.setLayoutManager(layoutManager);

        m_stickerAdapter = new StickerRecyclerViewAdapter(getContext());
        m_stickerRecyclerView.setAdapter(m_stickerAdapter);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(Util.dip2px(getContext(),5.0f),Util.dip2px(getContext(), 5.0f));
        m_stickerRecyclerView.addItemDecoration(spaceItemDecoration);

        m_stickerAdapter.setOnItemClickListener(this);
        m_stickerRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                int position = layoutManager.findLastVisibleItemPosition();
                // Pages when scrolling down with the last visible item among the final two, e.g.
                // with 20 items positions 18 and 19 qualify since they exceed 17. This fires on
                // every such scroll step; the in-flight flag in getStickerList collapses the
                // duplicates.
                if ((dy > 0 && position > m_stickerAdapter.getItemCount() - 3))
                {
                    m_handler.sendEmptyMessage(MESSAGE_GETMORESTICKER);
                }
            }
        });
    }

    private void setControlListener()
    {
        m_buttonClose.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mListener is not null-checked here, so setEditStickerListener must be called
                // before the close button can be pressed.
                mListener.quitEditSticker();
            }
        });
    }

    /**
     * Only failed sticker packages (type 3) are reported; a failed preview image posts nothing.
     */
    @Override
    public void downloadFailed(int mediaType, String imagePath, String fileUrl) 
    {
        // 3: sticker package file
        if (mediaType == 3)
        {
            Message message = new Message();
            message.what = MESSAGE_STICKERFILEDOWNLOADFAILED;
            Bundle bundle = new Bundle();
            bundle.putString("path", fileUrl);
            message.setData(bundle);
            m_handler.sendMessage(message);
        }   
    }

    @Override
    public void netDisabled(){
        // Routed through the handler so the toast is shown on the handler's thread.
        m_handler.sendEmptyMessage(MESSAGE_NETDISABLED);
        return;
    }


    /**
     * Turns a finished download into a handler message carrying its path: packages (type 3) go on
     * to stickerPathDownloaded, preview images (type 2) to a grid refresh.
     */
    @Override
    public void downloaded(int mediaType, String imagePath, String fileUrl) 
    {
        Message message = null;
        EditStickerHandler handler = null;
        switch (mediaType)
        {
            default:
                break;

            // sticker package file
            case 3:
                message = new Message();
                message.what = MESSAGE_STICKERFILEDOWNLOADED;
                Bundle data = new Bundle();
                data.putString("path", fileUrl);
                message.setData(data);
                handler = m_handler;
                break;

            // sticker preview image
            case 2:
                message = new Message();
                message.what = MESSAGE_UPDATESTICKERIMAGE;
                Bundle bundle = new Bundle();
                bundle.putString("path", fileUrl);
                message.setData(bundle);
                handler = m_handler;
                break;
        }

        // Other media types leave message null, so nothing is posted.
        if (message != null)
        {
            handler.sendMessage(message);
        }  
    }

    /**
     * Loads the first page only, and only while nothing has been loaded; later pages come from the
     * scroll listener.
     */
    public void requistSticker()
    {
        if(m_stickerArray.size() == 0){
            getStickerList();
        }
    }

    /**
     * Requests page m_pageCount of the sticker list. For each returned entry it builds a
     * StickerInfo whose local preview and package paths are derived from the entry's index, queues
     * a preview download if that image is missing, and appends the entry to m_stickerArray. It
     * then posts a grid refresh and starts all queued downloads in one call.
     */
    public void getStickerList()
    {
        if(m_requistAnimatedSticker) {
            return;
        }
        if(!m_hasNextPage) {
            ToastUtil.showToast(getContext(), getContext().getString(R.string.no_more_data));
            // Posted so the spinner hides even though no request is sent.
            m_handler.sendEmptyMessage(MESSAGE_STOPWAIT);
            return;
        }

        m_requistAnimatedSticker = true;
        m_waitProgressBar.setVisibility(View.VISIBLE);
        final ArrayList<DownloadInfo> downloadArray = new ArrayList<DownloadInfo>();
        final StickerListGetter stickerListGetter = new StickerListGetter(getContext());
        stickerListGetter.setRequestListener(new StickerListGetter.onRequestListener()
        {
            @Override
            public void getStickerList(int id, ArrayList<HttpAssetsRequest.StickerAssetsInfoDesc.DataInfo.DataInfoDescList> descList, boolean hasNextPage)
            {
                switch (id)
                {
                case REQUEST_ID_ANIMATEDSTICKER:
                    for (HttpAssetsRequest.StickerAssetsInfoDesc.DataInfo.DataInfoDescList desc : descList)
                    {
                        String imageUrl = desc.getImage();
                        String fileUrl = desc.getUrl();
                        String index = desc.getIndex();
                        // Type 2 gives the preview image path and type 3 the package path, the
                        // same codes used with setResType and in downloaded().
                        String imagePath = PathUtil.getDownloadFullName(2, index);
                        String fileName = PathUtil.getDownloadFullName(3, index);

                        StickerInfo stickerInfo = new StickerInfo();
                        stickerInfo.setImagePath(imagePath);
                        stickerInfo.setFileUrl(fileUrl);
                        stickerInfo.setIndex(index);
                        // A preview already on disk needs no download; STOPWAIT hides the spinner,
                        // which otherwise stays up until a preview download completes.
                        if(Util.fileExist(imagePath)){
                            m_handler.sendEmptyMessage(MESSAGE_STOPWAIT);
                        }else{
                            DownloadInfo imageDownloadInfo = new DownloadInfo();
                            imageDownloadInfo.setUrl(imageUrl);
                            imageDownloadInfo.setDestPath(imagePath);
                            imageDownloadInfo.setResType(2);

                            downloadArray.add(imageDownloadInfo);
                        }

                        if(!TextUtils.isEmpty(fileName)){
                            stickerInfo.setPackagePath(fileName);
                        }

                        m_stickerArray.add(stickerInfo);
                    }

                    // Posted before the downloads start, so the adapter gets the longer list
                    // before any preview-completion message is handled.
                    m_handler.sendEmptyMessage(MESSAGE_UPDATERECYCLERVIEW);
                    m_downloadManager.downloadFiles(downloadArray);
                    // The page counter advances and the busy flag clears only here; after a
                    // failure the same page number is requested on the next trigger.
                    m_pageCount++;
                    m_hasNextPage = hasNextPage;
                    m_requistAnimatedSticker = false;
                    break;
                }
            }

            @Override
            public void getStickerFailed(int id)
            {
                switch (id)
                {
                case REQUEST_ID_ANIMATEDSTICKER:
                    m_requistAnimatedSticker = false;
                    m_handler.sendEmptyMessage(MESSAGE_STOPWAIT);
                    break;
                }
            }

            // Clears the busy flag and hides the spinner just as the failure path does, then shows
            // the no-network toast.
            @Override
            public void netUnvailable(){
                m_requistAnimatedSticker = false;
                m_handler.sendEmptyMessage(MESSAGE_STOPWAIT);
                m_handler.sendEmptyMessage(MESSAGE_NETDISABLED);
            }
        });

        stickerListGetter.requestAnimatedStickerList(REQUEST_ID_ANIMATEDSTICKER, m_pageCount);
    }

    /**
     * Applies a finished package only if it belongs to the sticker still selected: the position
     * must be in range and its package path must equal the downloaded path. Otherwise the file
     * stays on disk for a later click.
     */
    private void stickerPathDownloaded(String filePath)
    {
        if (m_selectedPos >= m_stickerArray.size() || m_selectedPos < 0){
            return;
        }

        if (TextUtils.isEmpty(filePath))
        {
            return;
        }

        final StickerInfo stickerInfo = m_stickerArray.get(m_selectedPos);
        if (stickerInfo != null && filePath.equals(stickerInfo.getPackagePath()))
        {
            // Unpacks into the directory that PathUtil.getFileNameNoEx gives plus a slash, the
            // same directory onItemClick checks first, so a later click on this sticker skips
            // unzipping.
            String unzipDirPath = PathUtil.getFileNameNoEx(filePath) + "/";
            PathUtil.Unzip(filePath, unzipDirPath);

            String animatedstickerFilePath = PathUtil.getFileByExtension(unzipDirPath, ".animatedsticker");
            String licensePath = PathUtil.getFileByExtension(unzipDirPath, ".lic");
            setSticker(animatedstickerFilePath, licensePath, stickerInfo.getId(), stickerInfo.getIndex());
            m_selectedPos = -1;
            m_stickerAdapter.setSelectedPos(m_selectedPos);
        }
    }

    private void stickerPathDownloadFailed(String filePath){
        // The partial package is deleted before any other check, so the next click on that sticker
        // finds neither the file nor its directory and downloads again.
        Util.deleteFile(filePath);
        if (m_selectedPos >= m_stickerArray.size() || m_selectedPos < 0){
            return;
        }

        final StickerInfo stickerInfo = m_stickerArray.get(m_selectedPos);
        if(stickerInfo.getPackagePath() == filePath){
            ToastUtil.showToast(getContext(),"贴纸文件下载失败");
            m_selectedPos = -1;
            m_stickerAdapter.setSelectedPos(m_selectedPos);
        }
    }

    /**
     * Hands the whole list to the adapter again after a page has been appended.
     */
    private void refreshAdapter()
    {
        m_stickerAdapter.setData(m_stickerArray);
    }

    private void refreshRecyclerView(String path)
    {
        for (int i = 0; i < m_stickerArray.size(); i++)
        {
            final StickerInfo stickerInfo = m_stickerArray.get(i);
            if (stickerInfo.getImagePath() == path)
            {
                stickerInfo.setImagePath(path);
                break;
            }
        }

        // Rebinds every cell, so one whose preview file has just been written loads it.
        m_stickerAdapter.notifyDataSetChanged();
    }

    /**
     * Static with a weak reference, so pending messages do not keep the layout, and through it the
     * Activity, from being collected.
     */
    static class EditStickerHandler extends Handler
    {
        WeakReference<EditStickerLayout>   mWeakReference;

        public EditStickerHandler(EditStickerLayout editStickerLayout)
        {
            mWeakReference = new WeakReference<EditStickerLayout>(editStickerLayout);
        }

        @Override
        public void handleMessage(Message msg)
        {
            EditStickerLayout       editStickerLayout = mWeakReference.get();
            // Messages arriving after the layout is gone or its Activity is finishing are dropped.
            // The context is cast to Activity, so this view must be created with an Activity
            // context.
            if (editStickerLayout == null || ((Activity)editStickerLayout.getContext()).isDestroyed() || ((Activity)editStickerLayout.getContext()).isFinishing())
            {
                return;
            }
            Bundle bundle = null;
            switch (msg.what)
            {
                default:
                    break;

                case MESSAGE_UPDATERECYCLERVIEW:
                    editStickerLayout.refreshAdapter();
                    break;

                case MESSAGE_UPDATESTICKERIMAGE:
                    bundle = msg.getData();
                    String imagePath = bundle.getString("path");
                    editStickerLayout.refreshRecyclerView(imagePath);
                    // Any finished preview hides the spinner shown by getStickerList.
                    editStickerLayout.m_waitProgressBar.setVisibility(View.INVISIBLE);
                    break;

                case MESSAGE_STICKERFILEDOWNLOADED:
                    bundle = msg.getData();
                    String filePath = bundle.getString("path");
                    editStickerLayout.stickerPathDownloaded(filePath);
                    break;

                case MESSAGE_STICKERFILEDOWNLOADFAILED:
                    bundle = msg.getData();
                    String filePathFailded = bundle.getString("path");
                    editStickerLayout.stickerPathDownloadFailed(filePathFailded);
                    break;

                case MESSAGE_STOPWAIT:
                    editStickerLayout.m_waitProgressBar.setVisibility(View.INVISIBLE);
                    break;

                case MESSAGE_GETMORESTICKER:
                    editStickerLayout.getStickerList();
                    break;

                case MESSAGE_NETDISABLED:
                    ToastUtil.showToast(editStickerLayout.getContext(),editStickerLayout.getContext().getString(R.string.no_net_error));
                    break;
            }
        }
    }

    public void setEditStickerListener(OnEditStickerListener listener)
    {
        mListener = listener;
    }

    /**
     * Selects a sticker and resolves its files in one of three ways: reuse an unpacked directory,
     * download a missing package, or unpack a package already on disk. The download path returns
     * with m_selectedPos still set, which is how stickerPathDownloaded later recognises its
     * result; paths that reach setSticker clear it.
     */
    @Override
    public void onItemClick(View v, int position)
    {
        if(m_badStickerSet.contains(position)){
            return;
        }
        // A second click on a sticker whose download is still pending is ignored rather than
        // starting another download.
        if(m_selectedPos == position){
            return;
        }
        m_selectedPos = position;

        StickerInfo stickerInfo = null;
        if (position < m_stickerArray.size())
        {
            stickerInfo = m_stickerArray.get(position);
        }

        if(stickerInfo == null){
            return;
        }

        String packagePath = stickerInfo.getPackagePath();
        String unzipDir = PathUtil.getFileNameNoEx(packagePath) + "/";
        File unzipDirExist = new File(unzipDir);
        // An existing directory is used as it is; if it lacks the .animatedsticker file, the
        // package is unpacked into it again before the lookup.
        if(unzipDirExist.exists()){
            String animatedstickerFilePath = PathUtil.getFileByExtension(unzipDir, ".animatedsticker");
            String licensePath = PathUtil.getFileByExtension(unzipDir, ".lic");
            if(animatedstickerFilePath != null){
                setSticker(animatedstickerFilePath, licensePath, stickerInfo.getId(), stickerInfo.getIndex());
            }else{
                PathUtil.Unzip(packagePath, unzipDir);
                animatedstickerFilePath = PathUtil.getFileByExtension(unzipDir, ".animatedsticker");
                licensePath = PathUtil.getFileByExtension(unzipDir, ".lic");
                setSticker(animatedstickerFilePath, licensePath, stickerInfo.getId(), stickerInfo.getIndex());
            }

        }else if(!Util.fileExist(packagePath)){
            //贴纸文件不存在
            String  packageurl = stickerInfo.getFileUrl();
            DownloadInfo packageDownloadInfo = new DownloadInfo();
            packageDownloadInfo.setUrl(packageurl);
            packageDownloadInfo.setDestPath(packagePath);
            // Type 3 makes the result arrive as MESSAGE_STICKERFILEDOWNLOADED or
            // MESSAGE_STICKERFILEDOWNLOADFAILED.
            packageDownloadInfo.setResType(3);
            ArrayList<DownloadInfo> downloadArray = new ArrayList<DownloadInfo>();
            downloadArray.add(packageDownloadInfo);
            m_downloadManager.downloadFiles(downloadArray);

        }else{
            // Unpack errors are swallowed; the lookup below then decides whether the sticker can
            // be used.
            try {
                PathUtil.Unzip(packagePath, unzipDir);
            } catch (Exception e){
            }

            String animatedstickerFilePath = PathUtil.getFileByExtension(packagePath, ".animatedsticker");
            String licensePath = PathUtil.getFileByExtension(packagePath, ".lic");
            // Marks the position bad and returns without setSticker, so m_selectedPos keeps this
            // position and later clicks on it are ignored.
            if(animatedstickerFilePath == null){
                m_badStickerSet.add(position);
                return;
            }
            setSticker(animatedstickerFilePath, licensePath, stickerInfo.getId(), stickerInfo.getIndex());
        }

    }

    /**
     * Passes the files on only when both the sticker and licence paths are non-empty, always with
     * bAnimated true; otherwise it shows the unavailable toast. In every case the selection is
     * cleared, so the same cell can be clicked again.
     */
    private void setSticker(String stickerPath, String licensePath, String id, String index){
        if(TextUtils.isEmpty(stickerPath)){
            ToastUtil.showToast(getContext(),getContext().getResources().getString(R.string.nv_sticker_unavailable));
        }else if(!TextUtils.isEmpty(licensePath)){
            if (mListener != null){
                mListener.setSticker(stickerPath, licensePath, id, index, true);
            }
        }else{
            ToastUtil.showToast(getContext(),getContext().getResources().getString(R.string.nv_sticker_unavailable));
        }
        m_selectedPos = -1;
        m_stickerAdapter.setSelectedPos(m_selectedPos);
    }

    @Override
    public void downloadPosition(int resType, String imagePath, String url, int Pos){
    }
}
