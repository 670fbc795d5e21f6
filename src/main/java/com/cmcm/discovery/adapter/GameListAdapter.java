/*
 * Feeds a RecyclerView grid of game cards from the public games list. onCreateViewHolder inflates
 * one card layout, and GameListItmeHoler caches its views. onBindViewHolder then fills those views
 * from the DiscoveryGameBO at that position, picks a cycling tinted background and per-position
 * side margins, and wires a click that opens the game page. Each bind and each click sends a
 * shorts_game_show event, told apart by action 1 and 2. setGames replaces or appends data and
 * redraws every row.
 */
package com.cmcm.discovery.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.util.StringUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.discovery.activity.GameWebViewActivity;
import com.cmcm.discovery.bo.DiscoveryGameBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.view.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;

    public List<DiscoveryGameBO> games = new ArrayList<>();
    /**
     * Picked by position modulo six, so the colours repeat every six cards.
     */
    private int[] bgDrawables = new int[]{
            R.drawable.discover_game_list_item_bg1,
            R.drawable.discover_game_list_item_bg2,
            R.drawable.discover_game_list_item_bg3,
            R.drawable.discover_game_list_item_bg4,
            R.drawable.discover_game_list_item_bg5,
            R.drawable.discover_game_list_item_bg6};

    /**
     * Every position takes a single span, so no card stretches across columns.
     */
    public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GameListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.discover_game_list_item_layout, parent, false);

        return new GameListItmeHoler(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GameListItmeHoler holer = (GameListItmeHoler) holder;
        final DiscoveryGameBO game = games.get(position);

        holer.icon.loadImage(game.iconUrl, R.drawable.category_default_img);

        // The round icon and the full background both load from iconUrl. With an empty URL, any
        // pending load on this recycled view is cancelled first, so an earlier row's image can't
        // land here; the default image is then shown as the background.
        if (!TextUtils.isEmpty(game.iconUrl)) {
            ImageLoader.getInstance().displayImage(game.iconUrl,holer.bgImage);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holer.bgImage);
            holer.bgImage.setImageDrawable(null);
            holer.bgImage.setBackgroundResource(R.drawable.category_default_img);
        }

        // Example: position 7 gives 7 % 6 = 1, the second background.
        Drawable bgDrawable = context.getResources().getDrawable(bgDrawables[position % bgDrawables.length]);
        holer.bgLayout.setBackground(bgDrawable);
        // Drawable alpha runs from 0 to 255, so 242 leaves the background about 95% opaque.
        holer.bgLayout.getBackground().setAlpha(242);

        // Both branches set the margins because holders are recycled; a holder that last showed
        // position 1 would otherwise keep its 1.67dp margins at position 3.
        RecyclerView.MarginLayoutParams holerLayoutParams = (RecyclerView.MarginLayoutParams) holer.itemView.getLayoutParams();
        if (position % 3 == 1) {
            holerLayoutParams.leftMargin = DimenUtils.dpToPx(1.67f);
            holerLayoutParams.rightMargin = DimenUtils.dpToPx(1.67f);
            holer.itemView.setLayoutParams(holerLayoutParams);
        } else {
            holerLayoutParams.leftMargin = DimenUtils.dpToPx(0);
            holerLayoutParams.rightMargin = DimenUtils.dpToPx(0);
            holer.itemView.setLayoutParams(holerLayoutParams);
        }

        holer.nameText.setText(game.gameName);
        holer.peopleNumText.setText(BloodEyeApplication.getInstance().getString(R.string.discover_game_people_play, StringUtil.formatInteger(game.peopleCount)));

        // A new listener on each bind captures this row's game, so a recycled card opens the game
        // it currently shows.
        holer.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                GameWebViewActivity.start(context, game.gameUrl, game.gameId);
                new BaseTracerImpl("shorts_game_show").put("action", "2").put("gameid", game.gameId).put("source", "2").report();
            }
        });
        // Action 1 is an impression; it fires on every bind, so a card rebound after scrolling is
        // reported again.
        new BaseTracerImpl("shorts_game_show").put("action", "1").put("gameid", game.gameId).put("source", "2").report();
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    /**
     * hasClear true replaces the list and false appends; a null or empty list adds nothing, so
     * setGames(null, true) empties the grid.
     */
    public void setGames(List<DiscoveryGameBO> games, boolean hasClear) {
        if (hasClear) {
            this.games.clear();
        }
        if (games != null && games.size() > 0) {
            this.games.addAll(games);
        }
        notifyDataSetChanged();
    }


    /**
     * Looks up the card's child views once per inflated layout, so binding doesn't search the view
     * tree again.
     */
    public static class GameListItmeHoler extends RecyclerView.ViewHolder {
        public RoundImageView icon;
        public TextView nameText;
        public TextView peopleNumText;
        public RelativeLayout bgLayout;
        public ImageView bgImage;

        public GameListItmeHoler(View itemView) {
            super(itemView);
            icon = (RoundImageView) itemView.findViewById(R.id.image_icon);
            nameText = (TextView) itemView.findViewById(R.id.game_name);
            peopleNumText = (TextView) itemView.findViewById(R.id.people_num);
            bgLayout = (RelativeLayout) itemView.findViewById(R.id.rl_layout);
            bgImage = (ImageView)itemView.findViewById(R.id.img_bg);
        }
    }
}
