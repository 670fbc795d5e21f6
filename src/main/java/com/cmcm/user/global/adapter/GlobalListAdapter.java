/*
 * Shows a list of countries, each as a name and, outside list mode, a country image; tapping one
 * reports a tracking event and opens that country's video list. The caller fills the public
 * countries list and must notify the adapter itself, since nothing here calls a notify method.
 * When the RecyclerView uses a GridLayoutManager, each item's column span is chosen from the
 * length of the country name.
 */
package com.cmcm.user.global.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.global.presenter.bo.CountryBo;
import com.cmcm.user.global.view.GlobalVideoListActivity;
import com.cmcm.view.LowMemImageView;

import java.util.ArrayList;
import java.util.List;

public class GlobalListAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * 国家列表
     */
    public List<CountryBo> countries;
    /**
     * 模式
     */
    int mode;
    /**
     * Only MODE_LIST is ever compared against, so any other mode value (MODE_ALL included) behaves
     * as card mode, with the image shown.
     */
    public static int MODE_ALL = 1, MODE_LIST = 2;
    /**
     * Name-length thresholds for the span lookup: a name longer than 17 characters takes 2
     * columns, and one longer than 38 takes 3.
     */
    public static int SPAN_TWO_LENGTH = 17;
    public static int SPAN_THREE_LENGTH = 38;
    private LayoutInflater inflater;


    public GlobalListAdapter(Context context, int mode) {
        this.context = context;
        this.countries = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout params on the XML root are not applied to
        // the item.
        View view = inflater.inflate(R.layout.item_country_list, null);
        return new CountryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The lookup is only installed if a GridLayoutManager is already set when the adapter is
        // attached, so the layout manager has to be set before the adapter.
        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public final int getSpanSize(int position) {
                    // For example, a 20-character name is not over 38 but is over 17, so it gets
                    // 2; a 17-character name gets 1; a 40-character name gets 3.
                    return countries.get(position).countryName.length() > SPAN_THREE_LENGTH ? 3 : countries.get(position).countryName.length() > SPAN_TWO_LENGTH ? 2 : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CountryViewHolder hold = (CountryViewHolder) holder;

        final CountryBo country = countries.get(position);
        hold.nameView.setText(country.countryName);
        // The click handler reads the country back from this tag; it is the same object that the
        // handler also captures for the tracking fields.
        hold.rootView.setTag(country);
        hold.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                BaseTracerImpl baseTracerImpl;
                // List mode sends the list-click event with the live count; every other mode sends
                // the card-click event with only the country code.
                if (mode == MODE_LIST) {
                    baseTracerImpl = new BaseTracerImpl("shorts_countrylist_click").put("countrycode", country.countryCode).put("livecount", country.liveNumber);
                } else {
                    baseTracerImpl = new BaseTracerImpl("shorts_countrycard_click").put("countrycode", country.countryCode);
                }
                baseTracerImpl.report();
                GlobalVideoListActivity.start(context, (CountryBo) v.getTag());
            }
        });
        // List mode hides the image. Card mode loads the country image with white as its
        // placeholder.
        if (mode == MODE_LIST) {
            hold.imageView.setVisibility(View.GONE);
        } else {
            hold.imageView.setVisibility(View.VISIBLE);
            hold.imageView.loadImageWithCallback(countries.get(position).countryImgUrl, R.color.white, null);
        }
    }

    final class CountryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        LowMemImageView imageView;
        View rootView;

        public CountryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txt_country_name);
            imageView = (LowMemImageView) itemView.findViewById(R.id.img_country);
            rootView = itemView;
        }
    }
}
