/*
 * Fetches one page of sticker listings through the shared HttpAssetsRequest instance, using asset
 * type 2 for animated stickers and 3 for face stickers, 30 items per page. It hands the outcome to
 * the single listener set by setRequestListener. That listener must be set before any response
 * arrives, because every callback calls it directly. Results for a type other than the one
 * requested are dropped. The context is kept as the application context, so the getter does not
 * hold on to the caller's activity.
 */
package com.meicam.nvcheez.edit;

import android.content.Context;

import com.meicam.nvcheez.http.HttpAssetsRequest;

import java.io.IOException;
import java.util.ArrayList;

public class StickerListGetter
{
    private Context m_context;
    private onRequestListener m_listener;
    /**
     * Page size sent with each request; both sticker kinds use 30.
     */
    private final int ITEM_PERPAGE_FASESTICKER = 30;
    private final int ITEM_PERPAGE_ANIMATEDSTICKER = 30;
    private static final String TAG = StickerListGetter.class.getName();

    public StickerListGetter(Context context)
    {
        m_context = context.getApplicationContext();
    }

    public void requestAnimatedStickerList(int pageIndex, int categoryId)
    {
        // sdk type 2: animated stickers
        HttpAssetsRequest.shareInstance(m_context).getAssetsInfoRequestResult(pageIndex,
                2, categoryId, ITEM_PERPAGE_ANIMATEDSTICKER,
                new HttpAssetsRequest.RequestListener()
                {

                    @Override
                    public void onSuccess(ArrayList localList,int page,int sdkType,int key,int categoryId,int hasMore)
                    {
                        // Only replies for asset type 2 are passed on. hasMore is read as a flag:
                        // 1 becomes true, and any other value, such as 0, becomes false.
                        if(sdkType == 2)
                        {
                            boolean hasMore_ = (hasMore == 1 ? true : false);
                            m_listener.getStickerList(page, localList, hasMore_);
                            return;
                        }
                    }

                    @Override
                    public void onFailed(IOException e,int page,int sdkType,int key,int categoryId)
                    {
                        // Failures for the requested type go to getStickerFailed with the page
                        // number the request layer reports.
                        if(sdkType == 2)
                        {
                            m_listener.getStickerFailed(page);
                        }
                    }

                    @Override
                    public void onNetAvailable(boolean connected) {
                        // Any network-availability report is forwarded as netUnvailable; the
                        // connected value is not passed along.
                        m_listener.netUnvailable();
                    }
                });
    }

    public void requestFaceStickerList(int pageIndex, int categoryId)
    {
        // sdk type 3: face stickers
        HttpAssetsRequest.shareInstance(m_context).getAssetsInfoRequestResult(pageIndex,
                3, categoryId, ITEM_PERPAGE_FASESTICKER,
                new HttpAssetsRequest.RequestListener()
                {

                    @Override
                    public void onSuccess(ArrayList localList,int page,int sdkType,int key,int categoryId, int hasMore)
                    {
                        // Same filtering as the animated request, but for asset type 3; hasMore
                        // equal to 1 maps to true and anything else to false.
                        if(sdkType == 3)
                        {
                            boolean hasMore_ = (hasMore == 1 ? true : false);
                            m_listener.getStickerList(page, localList, hasMore_);
                            return;
                        }
                    }

                    @Override
                    public void onFailed(IOException e,int page,int sdkType,int key,int categoryId)
                    {
                        if(sdkType == 3)
                        {
                            m_listener.getStickerFailed(page);
                        }
                    }

                    @Override
                    public void onNetAvailable(boolean connected) {
                        m_listener.netUnvailable();
                    }
                });
    }

    public void setRequestListener(onRequestListener listener)
    {
        m_listener = listener;
    }

    /**
     * Receives the results of either request kind. getStickerList gets the page number, that
     * page's entries and whether more pages exist; getStickerFailed gets the page that failed.
     */
    public interface onRequestListener
    {
        void getStickerList(int page, ArrayList<HttpAssetsRequest.StickerAssetsInfoDesc.DataInfo.DataInfoDescList> stickerInfoList, boolean has_more);

        void netUnvailable();

        void getStickerFailed(int page);
    }
}
