/*
 * Keeps a queue of LieHuAdBean objects fed by preloading. The constructor preloads two ads, and
 * each loadAd() takes the oldest bean, loads it and preloads one more. Beans are added only when
 * the listener's onPreLoadFailed fires, one bean per count i.
 */
package com.cmcm.pullnew.presenter;

import android.content.Context;

import com.cmcm.orion.picks.api.IncentiveVideoAd;
import com.cmcm.pullnew.bean.LieHuAdBean;

import java.util.LinkedList;

public class LieHuAdPresenter {

    private Context context;

    private LinkedList<LieHuAdBean> beans;


    private IncentiveVideoAd.IncentiveVideoPreLoadAdListener preLoadListener =
            new IncentiveVideoAd.IncentiveVideoPreLoadAdListener() {
                @Override
                public final void onPreLoadFailed(int i) {
                    // Example: onPreLoadFailed(2) appends two new beans, while zero or a negative
                    // count adds none.
                    for (int j = 0; j < i; j++) {
                        LieHuAdBean bean = new LieHuAdBean(context);
                        beans.addLast(bean);
                    }
                }
            };

    public final boolean hasBeans() {
        return beans.size() != 0;
    }

    public final void loadAd(LieHuAdBean.CallBack callback) {
        LieHuAdBean bean = beans.pollFirst();
        if (bean != null) {
            bean.load(callback);
            // The preload runs only when a bean was dequeued; with an empty queue, loadAd does
            // nothing.
            LieHuAdBean.preLoadAd(context, 1, preLoadListener);
        }
    }

    public LieHuAdPresenter(Context context) {
        this.context = context;
        beans = new LinkedList<>();
        LieHuAdBean.preLoadAd(context, 2, preLoadListener);
    }
}
