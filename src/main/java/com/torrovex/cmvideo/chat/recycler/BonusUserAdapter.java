/*
 * Shows a list of bonus users in an AdapterView: each row gets an avatar, a gender icon, a name
 * cut to length, a verified marker and a bonus label. setUsers swaps the whole list and redraws
 * it, and getView reuses rows through a ViewHolder kept in each row view's tag.
 */
package com.torrovex.cmvideo.chat.recycler;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;
import com.torrovex.cmvideo.chat.gift.GrabAllBonusesResult;

import java.util.List;

public class BonusUserAdapter extends BaseAdapter {

    private Context context;
    private List<GrabAllBonusesResult.BonusUser> users;

    /**
     * Keeps a row's child views so a recycled row does not need findViewById again.
     */
    static final class ViewHolder {
        RoundImageView icon;
        TextView name;
        ImageView gender;
        View topIcon;
        TextView bonusValue;
    }

    public BonusUserAdapter(Context context, List<GrabAllBonusesResult.BonusUser> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    public final void setUsers(List<GrabAllBonusesResult.BonusUser> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // Item ids are just positions, so they change whenever setUsers reorders the list.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        GrabAllBonusesResult.BonusUser user = users.get(i);
        // A null view means no recycled row is available, so a new row is inflated and its holder
        // is stored as the tag. Otherwise the holder is read back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.bonus_user_adapter_layout, null);
            holder.icon = (RoundImageView) view.findViewById(R.id.user_icon);
            holder.name = (TextView) view.findViewById(R.id.user_name);
            holder.gender = (ImageView) view.findViewById(R.id.img_gender);
            holder.topIcon = view.findViewById(R.id.top_icon);
            holder.bonusValue = (TextView) view.findViewById(R.id.bonus_value);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.icon.loadImage(user.avatar, R.drawable.default_icon);
        // Gold is turned into a string and compared with "0": zero selects the female drawable and
        // any other value selects the male one.
        holder.gender.setImageResource(TextUtils.equals("" + user.gold, "0") ? R.drawable.female : R.drawable.male);
        // The name must be non-null, and the cut is written back into the user object. A
        // 20-character name becomes its first 13 characters plus "...", 16 in all; a later bind
        // cuts that to the same 16 characters, so repeated binds never shorten it further.
        if (user.name.length() > 13) {
            user.name = user.name.substring(0, 13) + "...";
        }
        holder.name.setText(user.name);
        // INVISIBLE, unlike GONE, keeps the marker's space in the layout.
        holder.topIcon.setVisibility(user.verifyType == 1 ? View.VISIBLE : View.INVISIBLE);
        holder.bonusValue.setText(user.logo);
        return view;
    }

}
