/*
 * Renders a star-footprint card only through the ListView-style getView; the RecyclerView methods
 * build and bind nothing. getView inflates or reuses item_anchor_footprint and reads the card's
 * data as a List. It then fills a horizontal RecyclerView with a StarFootprintAdapter that is
 * created once per card instance and reused on later calls. The list width is sized from the item
 * count, and an empty list is collapsed with a tip shown in its place. Tapping the header area
 * opens a web page through ActivityAct.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.adapter.StarFootprintAdapter;

import java.util.List;

public class PersonalFootprintItemCard extends BaseCard {

    /**
     * Created lazily on the first getView whose context is a BaseActivity, with the list from that
     * call. Later calls reuse it as is.
     */
    private StarFootprintAdapter adapter;

    @Override
    public View getView(final int position, View convertView, String currentUid, final Context context) {
        View result;
        FootprintViewHolder holder;
        // A convertView is reused only when its plain tag is a FootprintViewHolder; otherwise the
        // layout is inflated and its child views are cached in a new holder.
        if (convertView != null && convertView.getTag() instanceof FootprintViewHolder) {//复用view
            result = convertView;
            holder = (FootprintViewHolder) convertView.getTag();
        } else {//新建view
            holder = new FootprintViewHolder();
            result = LayoutInflater.from(context).inflate(R.layout.item_anchor_footprint, null);
            holder.rootView = result;
            holder.footprintLayout = (ViewGroup) result.findViewById(R.id.layout_to_star_footprint_h5);
            holder.hintText = (TextView) result.findViewById(R.id.txt_star_footprint_hint);
            holder.footprintList = (RecyclerView) result.findViewById(R.id.list_star_footprint);
            result.setTag(holder);
        }

        final CardDataBO bo = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).get(position);

        // Reads the holder back from the tag, which in both branches is the holder set up above.
        FootprintViewHolder footprintViewHolder = (FootprintViewHolder) result.getTag();
        if (footprintViewHolder != null && bo != null) {
            // bo.data must be a List or the cast throws; it may be null, which is handled as empty
            // below.
            final List data = (List) bo.data;
            // An adapter is built only for a BaseActivity context. If none exists yet, nothing is
            // bound, but cardData is still recorded.
            if (adapter == null && context instanceof BaseActivity) {
                adapter = new StarFootprintAdapter(((BaseActivity) context), data);
            }
            if (adapter != null) {
                // A new horizontal layout manager, on the application context, is set on every
                // call before the adapter is attached.
                LinearLayoutManager layoutManager = new LinearLayoutManager(BloodEyeApplication.getInstance());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                footprintViewHolder.footprintList.setLayoutManager(layoutManager);
                footprintViewHolder.footprintList.setAdapter(adapter);
                // A null or empty list gets zero height so it takes no space, and the hint shows
                // the empty tip; the width is left as it was.
                if (data == null || data.size() == 0) {
                    footprintViewHolder.footprintList.getLayoutParams().height = 0;
                    footprintViewHolder.hintText.setText(R.string.personal_footprints_empty_tip);
                } else {
                    ViewGroup.LayoutParams lp = footprintViewHolder.footprintList.getLayoutParams();
                    // Width is the item count times 80 dp in pixels; for example, 3 items give 240
                    // dp, while the height wraps the content.
                    int w = DimenUtils.dpToPx(80.0F);
                    lp.width = data.size() * w;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    footprintViewHolder.hintText.setText(R.string.footprint);
                }
                // The click target is the whole footprint header layout, and the page opens with
                // an empty title.
                footprintViewHolder.footprintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // go to h5
                        ActivityAct.openPageWithTitle(context, "http://www.live-host.example/activity/2016/voice-starfoot/index.html", "");
                    }
                });
            }
        }

        //记录当前bo
        cardData = bo;

        return result;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String currentUid) {
        // This card creates no RecyclerView holder and is used only through getView.
        return null;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String currentUid) {

    }

    /**
     * A plain holder object, not a RecyclerView.ViewHolder, used only by the getView path and
     * stored as the view's tag.
     */
    static final class FootprintViewHolder {
        View rootView;
        ViewGroup footprintLayout;
        TextView hintText;
        RecyclerView footprintList;
    }
}
