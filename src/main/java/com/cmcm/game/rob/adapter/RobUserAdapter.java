/*
 * Supplies rows for a list of bonus users. addUsers appends users that are not already present.
 * getView inflates rob_user_adapter_layout only when no recycled row is given, caches the row's
 * views in a ViewHolder tag, and fills in the avatar, a shortened name and the bonus text. The
 * users list is public and mutable, so changes made through it reach getCount and getView
 * directly.
 */
package com.cmcm.game.rob.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;
import com.torrovex.cmvideo.chat.gift.GrabAllBonusesResult;

import java.util.ArrayList;
import java.util.List;

public class RobUserAdapter extends BaseAdapter {
    private Context context;
    public List<GrabAllBonusesResult.BonusUser> users = new ArrayList<>();

    public RobUserAdapter(Context context) {
        this.context = context;
    }

    /**
     * Duplicates are found with List.contains, that is, with BonusUser.equals, and a null list is
     * ignored. This method does not call notifyDataSetChanged.
     */
    public final void addUsers(List<GrabAllBonusesResult.BonusUser> list) {
        if (list != null) {
            for (GrabAllBonusesResult.BonusUser u : list) {
                if (!this.users.contains(u)) {
                    this.users.add(u);
                }
            }
        }

    }

    @Override
    public int getCount() {
        return this.users.size();
    }

    @Override
    public Object getItem(int position) {
        return this.users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from hashCode, so two users can share an id.
        return this.users.get(position).hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final GrabAllBonusesResult.BonusUser user = users.get(position);

        ViewHolder viewHolder;
        // A new row gets a ViewHolder stored as the view's tag. Recycled rows reuse that holder
        // and skip the findViewById lookups.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.rob_user_adapter_layout, parent, false);
            viewHolder.icon = (RoundImageView) view.findViewById(R.id.user_icon);
            viewHolder.name = (TextView) view.findViewById(R.id.user_name);
            viewHolder.topIcon = view.findViewById(R.id.top_icon);
            viewHolder.bonusValue = (TextView) view.findViewById(R.id.bonus_value);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.icon.loadImage(user.avatar, R.drawable.default_icon);
        // A name longer than 13 characters is cut in the model itself. A 20-character name becomes
        // its first 13 characters plus "...", 16 characters in all. Later calls leave it
        // unchanged, because those first 13 characters stay the same.
        if (user.name.length() > 13) {
            user.name = user.name.substring(0, 13) + "...";
        }

        viewHolder.name.setText(user.name);
        // logo holds the robCount string that RobGameResultMessage fills in, and it is shown as
        // the bonus value.
        viewHolder.bonusValue.setText(user.logo);


        return view;
    }

    static final class ViewHolder {
        RoundImageView icon;
        TextView name;
        View topIcon;
        TextView bonusValue;

    }
}
