/*
 * Shows contacts as one mixed list of letter headers (LetterItemData) and friends (AnchorFriend),
 * with each element's class choosing its view type. The grouped build expects three calls in
 * order. addLetterHeaders lays down the A–Z and # headers, addContacts slots each friend into a
 * section by the pinyin of its nickname's first character, and removeConsecutiveHeaders drops
 * empty sections and notifies the view. setContacts instead fills a flat list with no headers.
 * When keyword is non-empty, bound names highlight each occurrence of it.
 */
package com.cmcm.letter.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.letter.util.HanziToPinyin;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.letter.view.fragment.InviteMemberFragment;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountActionUtil.AnchorFriend;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人 adapter 列表展示
 */
public class MsgContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds headers and friends in display order; getItemViewType and onBindViewHolder cast each
     * element according to its class.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * Empty means names are shown plain; addContacts resets it to empty.
     */
    public String keyword = "";
    private Context context;
    private LayoutInflater inflater;

    public MsgContactAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 适配 类型  ：A-Z && # 分组
     */
    public final void addLetterHeaders() {
        // Appends 27 headers, A through Z and then #, which addContacts needs in place to find its
        // insertion points.
        for (char i = 'A'; i <= 'Z'; i++)
        {
            items.add((new LetterItemData(String.valueOf(i))));
        }
        items.add(new LetterItemData("#"));
    }

    public final void addContacts(List<AnchorFriend> list) {
        keyword = "";
        for (int i = 0; i < list.size(); i++) {
            // contains goes through AnchorFriend.equals, so a friend equal to an element already
            // listed is skipped.
            if (items.contains(list.get(i))) continue;
            if(list.get(i).ainfo.nickName.length() > 0){
                String firstLetter = list.get(i).ainfo.nickName.substring(0,1).toUpperCase();
                if(HanziToPinyin.getInstance().get(firstLetter).size() > 0){
                    HanziToPinyin.Token token = HanziToPinyin.getInstance().get(firstLetter).get(0);
                    // Type-3 tokens and leading digits skip the section lookup and fall through to
                    // being appended at the end.
                    if(token.type != 3 && !isDigit(firstLetter.charAt(0))){
                        firstLetter = token.target.substring(0,1);
                        // The friend goes just before the header of the next letter, at the end of
                        // its own section. A target of "Li" gives "L", which shifts to "M", so the
                        // friend lands right before the M header and after earlier L entries. "Z"
                        // uses the # header instead.
                        if(firstLetter.equals("Z")){
                            firstLetter="#";
                        }else {
                            firstLetter = String.valueOf((char) (firstLetter.charAt(0) + 1));
                        }

                        // LetterItemData.equals matches on text, so indexOf finds the header with
                        // this letter; at -1 the friend is appended after all headers.
                        int j = items.indexOf(new LetterItemData(firstLetter));
                        if(j != -1){
                            items.add(j,list.get(i));
                            continue;
                        }
                    }
                }
            }

            items.add(list.get(i));
        }
    }

    public final void removeConsecutiveHeaders() {
        // Removes each header whose next element is also a header, which means each empty section.
        // Stepping i back rechecks the same index after the shift, so [A, B, bob, C] becomes [B,
        // bob, C].
        for (int i = 0; i < items.size() - 1; i++) {
            if (items.get(i) instanceof LetterItemData && items.get(i + 1)
                instanceof LetterItemData) {
                items.remove(i);
                --i;
            }
        }

        // After the loop no two headers are adjacent, so at most one trailing header is left and
        // one check removes it. items must be non-empty here.
        if (items.get(items.size() - 1)
            instanceof LetterItemData) {
            items.remove(items.size() - 1);
        }

        notifyDataSetChanged();
    }

    private static boolean isDigit(char letter) {
        return '0' <= letter && letter <= '9';
    }

    public interface SearchCallBack {

    }

    public final void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds items as friends only, with no headers, and skips duplicates by equals; keyword is
     * left unchanged.
     */
    public final void setContacts(List<AnchorFriend> list) {
        items.clear();
        for (int i = 0; i < list.size(); i++) {
            if (!items.contains(list.get(i))) {
                items.add(list.get(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // Inflating with a null parent leaves the view without layout params, which is why
            // onBindViewHolder creates them when they are absent.
            View view = inflater.inflate(R.layout.item_msg_contact_txt, null);
            return new LetterViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.item_msg_contact_user, null);
            return new UserViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LetterViewHolder) {
            LetterViewHolder viewHolder = (LetterViewHolder) holder;
            LetterItemData item = (LetterItemData) items.get(position);
            viewHolder.textView.setText(item.text);

            ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(DimenUtils.getScreenWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                params.width = DimenUtils.getScreenWidth();
            }
            // A header whose visible flag is false keeps its slot but collapses to zero height;
            // the constructor sets the flag to true.
            params.height = item.visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            viewHolder.itemView.setLayoutParams(params);

        } else if (holder instanceof UserViewHolder) {
            UserViewHolder viewHolder = (UserViewHolder) holder;
            final AnchorFriend friend = (AnchorFriend) items.get(position);

            if (TextUtils.isEmpty(keyword)) {
                viewHolder.nameView.setText(friend.ainfo.nickName);
            }else {
                SpannableString spannableString = new SpannableString(friend.ainfo.nickName);
                // Slides a keyword-sized window over the lowercased name and colors every match,
                // overlapping ones included. For the name "Anna" and keyword "n", i runs 0..3 and
                // indices 1 and 2 are colored. A keyword longer than the name gives no iterations.
                for (int i = 0; i < friend.ainfo.nickName.toLowerCase().length() - keyword.length() + 1; i++) {
                    String string = friend.ainfo.nickName.toLowerCase().substring(i,keyword.length()+i);
                    if(string.equals(keyword.toLowerCase())){
                        spannableString.setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(R.color.ff42ff)),i,
                            keyword.length()+i,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                viewHolder.nameView.setText(spannableString);
            }

            viewHolder.avatar.loadImage(friend.ainfo.headImgUrl, R.drawable.default_icon);
            viewHolder.avatar.setVirefiedType(friend.ainfo.is_verified);
            viewHolder.avatar.setLabelSize(DimenUtils.dp2px(16f), DimenUtils.dp2px(16f));

            ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(DimenUtils.getScreenWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.width = DimenUtils.getScreenWidth();

            viewHolder.itemView.setLayoutParams(params);

            // The divider shows only when the next element is a friend, so it is hidden above a
            // header and on the last row.
            int index = position + 1;
            viewHolder.divider.setVisibility(
                index != items.size() && items.get(index) instanceof AnchorFriend ? View.VISIBLE
                    : View.GONE);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Casts the constructor's context to Activity, so that context must be an
                    // Activity for taps to work.
                    LetterChatAct.startChat((Activity) context, 0, InviteMemberFragment.convertToUserInfo(friend), 0);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof LetterItemData) {
            return 1;
        } else if (items.get(position) instanceof AnchorFriend) {
            return 2;
        }
        return 3;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final class LetterViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        View itemView;

        public LetterViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.msg_contact_txt);
            this.itemView = itemView;
        }
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        RoundImageView avatar;
        View divider;
        View itemView;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.msg_contact_username);
            avatar = (RoundImageView) itemView.findViewById(R.id.msg_contact_img);
            divider = itemView.findViewById(R.id.msg_contact_line);
            this.itemView = itemView;
        }
    }

    public static final class LetterItemData {

        public boolean visible;
        public String text;

        public LetterItemData(String text) {
            this.text = text;
            visible = true;
        }

        @Override
        public final boolean equals(Object object) {
            // Compares by text against another LetterItemData or a bare String, so a new
            // LetterItemData("M") finds the existing M header through indexOf. Anything else, an
            // AnchorFriend included, is unequal.
            if (object instanceof LetterItemData) {
                return ((LetterItemData) object).text.equals(this.text);
            } else if (object instanceof String) {
                return ((String) object).equals(this.text);
            }

            return false;
        }
    }
}
