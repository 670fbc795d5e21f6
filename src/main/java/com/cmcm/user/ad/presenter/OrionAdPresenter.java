/*
 * Holds a single process-wide brand video card ad and the view it loaded. loadAd() checks two ad
 * quotas and the network, keeps an existing card that is ready or still loading, and otherwise
 * builds a new muted card on the application context and starts loading it. The view is held only
 * weakly, so hasLoadedAd() and getAdView() report nothing once it is collected. release() drops
 * the card, the view and the callback together.
 */
package com.cmcm.user.ad.presenter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.cmcm.BloodEyeApplication;
import com.cmcm.orion.picks.api.BrandVideoCardAd;
import com.cmcm.user.ad.presenter.util.AdUtil;
import com.cmcm.util.NetworkUtil;

import java.lang.ref.WeakReference;

public class OrionAdPresenter extends IAdPresenter{

    private static String posId = "YOUR_BRAND_VIDEO_AD_POS_ID";

    private static final String TAG = OrionAdPresenter.class.getCanonicalName();

    /**
     * Held weakly, so this presenter does not keep the loaded view alive.
     */
    private WeakReference<View> adViewRef;
    /**
     * Set by callers; card events are forwarded to it, and release() clears it.
     */
    public AdClickCallback clickCallback = null;
    public BrandVideoCardAd adCard = null;

    public interface AdClickCallback {
        void onFailed(String text);
        void onClose();
        void onClick();
    }



    public static final class InstanceHolder{
        /**
         * Built when InstanceHolder is first used, which is the first getInstance() call, and JVM
         * class initialisation runs this only once.
         */
        private static final OrionAdPresenter instance = new OrionAdPresenter();

        public static OrionAdPresenter getInstance(){
            return instance;
        }
    }

    public static OrionAdPresenter getInstance(){
        return InstanceHolder.getInstance();
    }

    private OrionAdPresenter(){

    }

    public final void loadAd(final Context context) {
        // Nothing loads unless both quotas allow it.
        if (!AdUtil.checkAdQuota("type_loacal_",false)) return;
        if (!AdUtil.checkAdQuota("type_orion_",false)) return;

        if (!NetworkUtil.isNetworkAvailable(context)) return;

        // A ready card is reused only while its view is still reachable, and a card still loading
        // is left to finish. Otherwise it is replaced below without release().
        if (adCard != null) {
            if (adViewRef != null && adViewRef.get() != null && adCard.isAdReady()){
                return;
            }

            // A card counts as loading when its state is after IDLE and READY is after that state,
            // that is, when the state lies between the two.
            boolean isLoading = BrandVideoCardAd.LoadState.isAfter(adCard.loadState, BrandVideoCardAd.LoadState.IDLE) &&
                    BrandVideoCardAd.LoadState.isAfter(BrandVideoCardAd.LoadState.READY, adCard.loadState);
            if (isLoading) {
                return;
            }
        }



        // Card events are forwarded to clickCallback: a skip as onClick, the learn-more text as
        // onFailed and a finish as onClose. Impression and replay forward nothing.
        adCard = new BrandVideoCardAd(BloodEyeApplication.getAppContext(), posId, new BrandVideoCardAd.BrandVideoCardAdListener() {
            @Override
            public void onImpression() {
                if (OrionAdPresenter.this.clickCallback != null) {
                    AdClickCallback callback = OrionAdPresenter.this.clickCallback;
                }
            }

            @Override
            public void onSkip() {
                if (OrionAdPresenter.this.clickCallback != null) {
                    clickCallback.onClick();
                }
            }

            @Override
            public void onLearnMore(String s) {
                if (OrionAdPresenter.this.clickCallback != null) {
                    clickCallback.onFailed(s);
                }
            }

            @Override
            public void onFinished() {
                if (OrionAdPresenter.this.clickCallback != null) {
                    clickCallback.onClose();
                }
            }

            @Override
            public void onReplay() {

            }
        });

        adCard.muted = true;
        adCard.loadAd(new BrandVideoCardAd.BrandVideoCardAdLoadListener() {
            @Override
            public void onLoaded(View view) {
                // Precondition: context must be an Activity, because it is cast here. The view is
                // kept only while that Activity is neither finishing nor destroyed and the view is
                // non-null; otherwise adViewRef keeps its previous value.
                if ( context != null && !((Activity)context).isFinishing() && !((Activity)context).isDestroyed() &&view != null) {
                    adViewRef = new WeakReference<>(view);
                }
            }

            @Override
            public void onError(int i) {
                String tag = TAG;
            }

        });

    }

    public final boolean hasLoadedAd() {
        // Needs a live view as well as a ready card, so a ready card whose view was collected
        // counts as not loaded.
        return adViewRef != null && adViewRef.get() != null &&   adCard != null && adCard.isAdReady();
    }

    public final void release() {

        if (adCard != null) {
            adCard.release();
            adCard = null;
        }
        if (adViewRef != null) {
            adViewRef.clear();
            adViewRef = null;
        }
        clickCallback = null;

    }

    public final View getAdView() {
        return adViewRef != null ? adViewRef.get() : null;
    }

}
