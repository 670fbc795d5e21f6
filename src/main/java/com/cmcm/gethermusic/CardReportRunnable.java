/*
 * Supplies the view-report runnable with this page's cards. These are the HOME_PAGE cards stored
 * under the activity's listTag, the same tag the adapter and downloader are given.
 */
package com.cmcm.gethermusic;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.util.ReportViewRunnable;

import java.util.List;

final class CardReportRunnable extends ReportViewRunnable<CardDataBO> {
    final GatherMusicActivity activity;

    CardReportRunnable(GatherMusicActivity activity, RecyclerView.LayoutManager layoutManager, Activity context) {
        super(layoutManager, context);
        this.activity = activity;
    }

    @Override
    public List<CardDataBO> getCurrentItems() {
        return HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, activity.listTag);
    }
}
