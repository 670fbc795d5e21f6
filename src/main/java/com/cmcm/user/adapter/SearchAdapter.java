/*
 * Lists user search results; each row shows an avatar, the name with the search keyword
 * highlighted, a gender icon and a follow button. getView binds a row and leaves what onClick
 * needs in view tags: the uid on the row areas and a FollowAdapter.ItemValue on the follow button.
 * A follow tap requires login, flips the ItemValue's flag, reports it and sends the request. On
 * success the matching user in users takes the new state and the list refreshes; on failure the
 * list is simply rebound. Taps on the row areas go to openAnchorPage, which opens the tapped
 * user's page after a short delay.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * One instance listens for taps on every row's root, item and follow button, and tells them apart
 * by view id.
 */
public class SearchAdapter extends BaseAdapter implements  View.OnClickListener{

    /**
     * Holds a row's child views so a recycled row skips the lookups. It is stored as the row's
     * tag.
     */
    public static class ViewHolder {
        View root;
        RoundImageView avatarImage;
        ImageView genderImage;
        TextView nameText;
        ImageView followButton;
        View divider;
        View item;
        TextView countText;
        TextView subText;
        View contentArea;
    }

    public interface OnHideKeyboard {
    }

    /**
     * No setters appear here. A null keyword highlights nothing.
     */
    List<AccountActionUtil.SearchUserInfo> users;
    private Context context;

    /**
     * Read by highlightName on each bind and sent with the search reports.
     */
    private String keyword;

    @Override
    public int getCount() {
        // A null users list counts as empty, so the list shows no rows.
        return users != null ? users.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the uid's hash, so the uid must be non-null and an id stays with its user when the
        // list is reordered. Two uids with equal hashes share an id.
        return users.get(position).uid.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountActionUtil.SearchUserInfo info = users.get(position);
        ViewHolder holder = null;

        View view = convertView;
        // Only a new row is inflated and wired to this listener. A recycled row reuses the holder
        // in its tag.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_users, null);

            holder = new ViewHolder();
            holder.divider = view.findViewById(R.id.search_divider);
            holder.root = view.findViewById(R.id.search_list_root);
            holder.root.setOnClickListener(this);

            holder.item = view.findViewById(R.id.search_item);
            holder.item.setOnClickListener(this);

            holder.avatarImage = (RoundImageView) view.findViewById(R.id.search_image);
            holder.nameText = (TextView) view.findViewById(R.id.search_name);

            holder.genderImage = (ImageView) view.findViewById(R.id.gender_image);
            holder.followButton = (ImageView) view.findViewById(R.id.search_follow);
            holder.followButton.setOnClickListener(this);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }

        if (holder != null && info != null) {
            // The last row hides its divider; INVISIBLE rather than GONE keeps the space the
            // divider takes.
            if (position == users.size() - 1) {
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.avatarImage.loadImage(info.faceUrl, R.drawable.default_icon);
            holder.avatarImage.setTag(info.uid);
            holder.avatarImage.setVirefiedType(info.verified);
            // The logged-in user's own row has no follow button, and INVISIBLE keeps its layout
            // space.
            if (TextUtils.equals(AccountManager.getInstance().getUid(), info.uid)) {
                holder.followButton.setVisibility(View.INVISIBLE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);

            }
            // The uid is the tag openAnchorPage reads. It is set on each bind so a recycled row
            // opens its current user.
            holder.item.setTag(info.uid);
            holder.root.setTag(info.uid);

            holder.contentArea.setTag(info.uid);

            try {
                highlightName(holder.nameText, info.nickName, this.keyword);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            ImageView genderImage = holder.genderImage;
            // gender 0 shows the female icon and 1 the male icon. Any other value hides the icon.
            if (info.gender == 0) {
                genderImage.setImageResource(R.drawable.live_inbox_message_gender_female_ico);
                genderImage.setVisibility(View.VISIBLE);
            } else if (info.gender == 1) {
                genderImage.setImageResource(R.drawable.live_inbox_message_gender_male_ico);
                genderImage.setVisibility(View.VISIBLE);
            } else {
                genderImage.setVisibility(View.GONE);
            }
            holder.countText.setText(info.fansCount + "");
            holder.subText.setText(info.sign + "");

            // A new ItemValue is made on each bind from info, so a flag flipped in onClick is
            // rebuilt from info.isFollowed at the next rebind.
            FollowAdapter.ItemValue iv = new FollowAdapter.ItemValue();
            iv.followed = info.isFollowed;
            iv.uid = info.uid;

            holder.followButton.setTag(iv);

            FollowAdapter.updateFollowButton(holder.followButton, iv);
        }

        return view;
    }

    // Shows the (shortened) name with the first match of the decoded keyword highlighted
    private void highlightName(TextView highlightText, String name, String keyword) throws UnsupportedEncodingException{
        // A null keyword matches nothing. Malformed %-escapes leave the keyword undecoded. name
        // must be non-null.
        String hName = keyword == null ? "" : keyword.trim();
        try {
            // URLDecoder also turns each '+' into a space, so "a+b" searches for "a b".
            hName = URLDecoder.decode(hName, "UTF-8");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FFD500"));
        int keyLength = hName.length();
        String namePart = name;
        // Names over 13 characters are cut to their first 13 plus "...", so an 18-character name
        // "AlexanderTheGreatX" becomes "AlexanderTheG...". Only that shown text is searched, so a
        // match past the cut is not highlighted, and the "..." itself can match.
        if (name.length() > 13) {
            namePart = name.substring(0, 13) + "...";
        }
        SpannableStringBuilder style = new SpannableStringBuilder(namePart);
        boolean hasFound = false;
        int curPos = 0;
        // Scans each start position for the first case-insensitive match. For "AlexanderTheG..."
        // and keyword "the", i=9 matches and characters 9 to 11 (span end 12, exclusive) are
        // coloured. A keyword longer than the shown name never enters the loop.
        for (int i = 0 ; i + keyLength <= namePart.length() ; i++) {
            if (hName.equalsIgnoreCase(namePart.substring(i, i + keyLength))) {
                hasFound = true;
                curPos = i;
                break;
            }
        }
        if (hasFound) {
            style.setSpan(foregroundColorSpan, curPos, curPos + keyLength , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        highlightText.setText(style);
    }



    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.search_follow:
                // Without a login the tap only opens the login screen with these parameters and
                // changes nothing else.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2,4);
                    return;
                }
                if (v != null) {
                    Object ivObject = v.getTag();

                    if (context != null && context instanceof BaseActivity) {
                        ((BaseActivity) context).showLoading();
                    }

                    // The tag is the ItemValue that getView set for this row.
                    if (ivObject != null && ivObject instanceof FollowAdapter.ItemValue) {
                        final FollowAdapter.ItemValue item = (FollowAdapter.ItemValue) ivObject;

                        if (TextUtils.equals(AccountManager.getInstance().getUid(), item.uid)) {
                            return;
                        }

                        // The flag now holds the state being requested, with true asking to
                        // follow. The report's kid is 2 for a follow and 3 for an unfollow.
                        item.followed = !item.followed;
                        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_search_result").set("keyword", keyword).set("kid", item.followed ? 2 : 3);
                        baseTracer.report();

                        // item is handed to the request as well. On success, only a returned
                        // object equal to item updates the list.
                        FollowCommonManager.followWithItem(item.uid, item.followed,item,
                                new FollowCommonManager.FollowCommonCallBack() {
                            @Override
                            public void onSuccess(final Object object, boolean isHttpSuccess) {
                                if (object != null && object instanceof FollowAdapter.ItemValue) {
                                    final FollowAdapter.ItemValue ivFollowResult = (FollowAdapter.ItemValue) object;

                                    final SearchAdapter adapter = SearchAdapter.this;

                                    // The loading indicator and the users list are touched on the
                                    // main thread.
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (context != null && context instanceof BaseActivity) {
                                                ((BaseActivity) context).hideLoading();
                                            }
                                            if (ivFollowResult.equals(item)) {
                                                // Sync the follow state of the matching user and refresh if it changed
                                                boolean changed = false;
                                                // Finds the first user with the result's uid and
                                                // copies its follow state. changed stays false when
                                                // the state already matches or no user has that uid,
                                                // and then no refresh is made.
                                                if (ivFollowResult != null && adapter.users != null) {
                                                    for (AccountActionUtil.SearchUserInfo user : adapter.users) {
                                                        if (user != null && TextUtils.equals(user.uid, ivFollowResult.uid)) {
                                                            if (user.isFollowed != ivFollowResult.followed) {
                                                                user.isFollowed = ivFollowResult.followed;
                                                                changed = true;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (changed) {
                                                    // The refresh is posted again, so it runs on a later
                                                    // main-thread turn, after this one ends.
                                                    MainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });



                                }

                            }

                            @Override
                            public void onFailure() {
                                // On failure the loading indicator is cleared and the rows are
                                // rebound, which rebuilds the flipped flag from the user's state.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (context != null && context instanceof BaseActivity) {
                                            ((BaseActivity) context).hideLoading();
                                        }
                                        SearchAdapter.this.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }

                }
                break;

            // Every row area opens the same page, from the uid tag on the tapped view.
            case R.id.search_image :
                openAnchorPage(v);
                break;

            case R.id.search_item :
                openAnchorPage(v);
                break;
            case R.id.search_list_root :
                openAnchorPage(v);
                break;

        }
    }

    /**
     * Reports action 5 at once, then opens the page after 200 ms. The uid tag is read at click
     * time. The user's own uid opens their own page. Any other uid
     * opens that page and reports kid 1.
     */
    private void openAnchorPage(final View v) {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_discover_action");
        baseTracer.set("action" , 5).report();

        // The tag is taken before the delay, so a row rebound during the 200 ms still opens the
        // user that was tapped.
        final Object moniterUser = v != null ? v.getTag() : null;
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (v != null) {
                    if (moniterUser != null) {
                        // toString must give the uid, as the tags set in getView are uid strings.
                        if (TextUtils.equals(AccountManager.getInstance().getUid(), moniterUser.toString())) {
                                AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
                        } else {
                            AnchorAct.start(context, moniterUser.toString(), null, 0);
                            new BaseTracerImpl("shorts_search_result").set("keyword", keyword).set("kid", 1).report();
                        }
                    }
                }

            }
        }, 200L);

    }

}
