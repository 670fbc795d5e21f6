/*
 * Drives a follow list of AnchorFriend rows, each showing an avatar, a name with the search
 * keyword highlighted, a gender icon and a follow button. A tap on the avatar or row opens that
 * user's profile. On the ME_TAG page it instead hands the account to the hosting edit or publish
 * activity. A tap on the follow button flips that row's ItemValue, reports a tracking event, and
 * calls FollowCommonManager; its callback updates friends and redraws on the main thread. pageType
 * and followType, set through setPageAndFollowType, choose the event ids and profile sources.
 * selectedPosition remembers the last row opened, so setSelectedFollowed can update that row
 * later.
 */
package com.cmcm.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.PublishShortVideoActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil.AnchorFriend;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.fra.FollowFra;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.AccountUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class FollowAdapter extends BaseAdapter implements View.OnClickListener
{

    private Activity activity;

    /**
     * Rows are bound straight from this list. addFriends and clear change it without notifying, so
     * the caller must call notifyDataSetChanged afterwards.
     */
    public List<AnchorFriend> friends = new ArrayList<>();

    private FollowFra.PageType pageType;
    private FollowFra.FollowType followType;
    // 进入profile的时候，记录item，后续是否关注使用
    private int selectedPosition = -1;

    /**
     * May be URL-encoded; getView decodes and trims it before matching it against nicknames.
     */
    public String keyword = "";

    public FollowAdapter(Activity activity)
    {
        this.activity = activity;
    }

    public void setPageAndFollowType(FollowFra.PageType type, FollowFra.FollowType typeTwo)
    {
        this.pageType = type;
        this.followType = typeTwo;
    }

    /**
     * A friend's state of 1 means followed; updateFriendState writes 1 for followed, 0 for not
     * followed and 2 for followType 50008.
     */
    public static boolean isTypeOne(int type)
    {
        return type == 1;
    }

    /**
     * A null list is ignored, and entries already present by AnchorFriend.equals are skipped, so
     * paging in an overlapping page adds no duplicate rows.
     */
    public void addFriends(List<AnchorFriend> friendList)
    {
        if (friendList != null)
        {
            for (AnchorFriend f : friendList)
            {
                if (!friends.contains(f))
                {
                    friends.add(f);
                }
            }
        }
    }

    public void clear()
    {
        friends.clear();
    }

    @Override
    public int getCount()
    {
        return friends.size();
    }

    @Override
    public Object getItem(int position)
    {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the AnchorFriend's hashCode, so ids stay stable only as far as that hashCode
        // does.
        return friends.get(position).hashCode();
    }

    /**
     * A snapshot of one row's follow state, built in getView and stored on the follow button. The
     * click handler flips it and passes it to FollowCommonManager. equals compares uid only, and
     * it needs the other value's uid to be non-null.
     */
    public static class ItemValue
    {
        public String uid;
        public boolean followed;
        public int status;
        public int followType;

        @Override
        public boolean equals(Object o)
        {
            if (o != null && o instanceof ItemValue)
            {
                return ((ItemValue) o).uid.equals(uid);
            }
            return false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final AnchorFriend friend = friends.get(position);
        FollowViewHolder holder = null;
        // The holder and every click listener are set up only when a row is first inflated.
        // Handlers find their row later through the position or ItemValue tag set on each bind.
        if (convertView == null)
        {
            holder = new FollowViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.following_list, parent, false);
            holder.rootView = convertView.findViewById(R.id.follow_list_root);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.following_image);
            holder.rootView.setOnClickListener(this);
            holder.avatar.setOnClickListener(this);
            holder.nameView = (TextView) convertView.findViewById(R.id.following_name);
            holder.followButton = (ImageView) convertView.findViewById(R.id.following_follow);
            holder.divider = (TextView) convertView.findViewById(R.id.follow_divider);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.following_item);
            convertView.findViewById(R.id.following_follow_ll).setOnClickListener(this);
            holder.itemLayout.setOnClickListener(this);
            holder.followButton.setOnClickListener(this);
            holder.genderView = (ImageView) convertView.findViewById(R.id.following_gender);
            convertView.setTag(holder);
        } else
        {
            holder = (FollowViewHolder) convertView.getTag();
        }
        if (holder != null && friend != null && friend.ainfo != null)
        {
            // Only the last row hides its divider; INVISIBLE keeps the divider's space, so every
            // row has the same height.
            if (position == friends.size() - 1)
                holder.divider.setVisibility(View.INVISIBLE);
            else
                holder.divider.setVisibility(View.VISIBLE);

            holder.avatar.loadImage(friend.ainfo.headImgUrl, R.drawable.default_icon);
            holder.avatar.setTag(position);
            holder.avatar.setVirefiedType(friend.ainfo.is_verified);
            // The signed-in user's own row hides the follow button, and onClick also ignores a
            // follow tap on the user's own uid.
            if (TextUtils.equals(AccountManager.getInstance().getUid(), friend.ainfo.uid))
            {
                holder.followButton.setVisibility(View.INVISIBLE);
            } else
            {
                holder.followButton.setVisibility(View.VISIBLE);

            }

            // openProfile reads these position tags, and the avatar's tag set above, to find the
            // friend.
            holder.rootView.setTag(position);

            holder.itemLayout.setTag(position);
            if (TextUtils.isEmpty(keyword))
            {
                holder.nameView.setText(friend.ainfo.nickName);
            } else
            {
                try
                {
                    // Decoding can throw UnsupportedEncodingException; the catch then shows the
                    // plain nickname without a highlight.
                    String temp = URLDecoder.decode(keyword.toString().trim(), "UTF-8");

                    String displayName = friend.ainfo.nickName;
                    boolean isExist = false;
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFD500"));
                    int beginIndex = 0;
                    int endIndex = 0;
                    int length = temp.length();

                    // Names longer than 13 characters are cut to 13 plus "...", and the match is
                    // searched in this shortened text. For example, "abcdefghijklmnop" becomes
                    // "abcdefghijklm...": keyword "KLM" is highlighted at 10 to 13, while "lmn"
                    // finds no match because the n was cut.
                    if (friend.ainfo.nickName.length() > 13)
                    {
                        displayName = friend.ainfo.nickName.substring(0, 13) + "...";
                    }

                    SpannableStringBuilder builder = new SpannableStringBuilder(displayName);

                    // Tries every start index where the keyword fits. The first case-insensitive
                    // match wins, and later matches are not highlighted.
                    for (int i = 0; i + length <= displayName.length(); i++)
                    {
                        String expectstr = displayName.substring(i, i + length);
                        if (temp.equalsIgnoreCase(expectstr))
                        {
                            beginIndex = i;
                            endIndex = beginIndex + length;
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist)
                    {
                        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }

                    holder.nameView.setText(builder);

                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    holder.nameView.setText(friend.ainfo.nickName);
                }
            }

            // A new ItemValue is built from friend.state on each bind. A click mutates only this
            // copy until updateFriendState writes the result back into friends.
            ItemValue value = new ItemValue();
            value.followed = isTypeOne(friend.state);
            value.uid = friend.ainfo.uid;
            value.followType = friend.ainfo.followType;
            holder.followButton.setTag(value);
            updateFollowButton(holder.followButton, value);


            // "1" shows the male icon, "0" the female icon, and any other value hides the icon;
            // gender must be non-null.
            if (friend.ainfo.gender.equals("1"))
            {
                holder.genderView.setVisibility(View.VISIBLE);
                holder.genderView.setImageResource(R.drawable.ic_dialog_male);
            } else if (friend.ainfo.gender.equals("0"))
            {
                holder.genderView.setVisibility(View.VISIBLE);
                holder.genderView.setImageResource(R.drawable.ic_dialog_female);
            } else
            {
                holder.genderView.setVisibility(View.GONE);

            }

            // On the ME_TAG page rows are picked rather than followed, so the button and its tap area are removed.
            if(pageType == FollowFra.PageType.ME_TAG) {
                convertView.findViewById(R.id.following_follow_ll).setVisibility(View.GONE);

            }
        }
        return convertView;
    }

    /**
     * followType 50008 is checked first and overrides followed. For example, followType 50008 with
     * followed true still shows the friend icon on a gray background; otherwise followed picks the
     * following icon (gray) or the follow icon (yellow). A null button is ignored, but itemValue
     * must be non-null.
     */
    public static void updateFollowButton(ImageView followButton, ItemValue itemValue)
    {
        if (followButton == null)
            return;
        if (itemValue.followType == 50008)
        {
            followButton.setImageResource(R.drawable.icon_list_friend);
            followButton.setBackgroundResource(R.drawable.follow_gray_bg);

        } else if (itemValue.followed)
        {
            followButton.setImageResource(R.drawable.icon_list_following);
            followButton.setBackgroundResource(R.drawable.follow_gray_bg);

        } else
        {
            followButton.setImageResource(R.drawable.follow);
            followButton.setBackgroundResource(R.drawable.follow_yellow_bg);

        }
    }

    /**
     * -1 hides the badge, a level below 100 shows a bitmap built by createLevelBadge, and 100 or
     * more hides it. For example, 42 shows a badge and 150 shows none.
     */
    public static void setLevelBadge(ImageView levelBadge, int level)
    {
        if (level == -1)
        {
            levelBadge.setVisibility(View.GONE);
            return;
        }
        if (level < 100)
        {
            Bitmap bitmap = com.cmcm.shorts.utils.Commons.createLevelBadge(level);
            levelBadge.setImageBitmap(bitmap);
            levelBadge.setVisibility(View.VISIBLE);
        } else
        {
            levelBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.following_follow:
            {
                // A guest is sent to the login screen, and the row's state is left untouched.
                if (!AccountManager.getInstance().isLoggedIn())
                {
                    LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 4);
                    return;
                } else
                {
                    if (v != null)
                    {
                        final Object tag = v.getTag();
                        if (tag != null && tag instanceof ItemValue)
                        {
                            final ItemValue item = (ItemValue) tag;
                            if (TextUtils.equals(AccountManager.getInstance().getUid(), item.uid))
                            {
                                return;
                            }
                            // The event id depends on the page and list type. kid is 2 when the
                            // row was followed before the tap and 1 otherwise, so this must run
                            // before the flip below.
                            if (pageType == FollowFra.PageType.ME)
                            {
                                if (followType == FollowFra.FollowType.FOLLOWERS)
                                {
                                    new BaseTracerImpl("kewl_40010").put("kid", item.followed ? 2 : 1).report();
                                } else if (followType == FollowFra.FollowType.FOLLOWING)
                                {
                                    new BaseTracerImpl("kewl_40009").put("kid", item.followed ? 2 : 1).report();
                                }
                            } else if (pageType == FollowFra.PageType.OTHER)
                            {
                                if (followType == FollowFra.FollowType.FOLLOWERS)
                                {
                                    new BaseTracerImpl("kewl_110007").put("kid", item.followed ? 2 : 1).report();
                                } else if (followType == FollowFra.FollowType.FOLLOWING)
                                {
                                    new BaseTracerImpl("kewl_110006").put("kid", item.followed ? 2 : 1).report();
                                }
                            }
                            // The flip is optimistic and happens before the request. A 50008
                            // followType forces followed to false, so that request carries false.
                            item.followed = !item.followed;
                            if (item.followType == 50008)
                            {
                                item.followed = false;
                            }
                            // The loading indicator shown here is hidden by both onSuccess and
                            // onFailure.
                            if (activity != null && activity instanceof BaseActivity)
                            {
                                ((BaseActivity) activity).showLoading();
                            }
                            // On any reply the loading indicator is hidden on the main thread. On
                            // failure friend.state is left unchanged and the list is rebound, so the
                            // row's flag and button show the old state again.
                            FollowCommonManager.followWithItem(item.uid, item.followed, item, new FollowCommonManager.FollowCommonCallBack()
                            {
                                @Override
                                public void onSuccess(final Object result, final boolean isFollowed)
                                {
                                    MainThreadHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (activity != null && activity instanceof BaseActivity)
                                            {
                                                ((BaseActivity) activity).hideLoading();
                                            }
                                        }
                                    });
                                    // Only a result that is an ItemValue with the same uid changes
                                    // the list. Any other result leaves friends as they were,
                                    // though loading is still hidden.
                                    if (result != null && result instanceof ItemValue)
                                    {
                                        final ItemValue value = (ItemValue) result;
                                        if (value.equals(item))
                                        {
                                            MainThreadHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Status 4 undoes the flip and shows the
                                                    // private-account toast without touching friends.
                                                    // Any other status copies the result into friends,
                                                    // and the redraw then rebuilds each ItemValue from
                                                    // friend.state.
                                                    if (value.status == 4)
                                                    {
                                                        item.followed = !item.followed;
                                                        Toast.makeText(activity,
                                                                activity.getString(R.string.follow_private_account), Toast.LENGTH_SHORT).show();
                                                    } else
                                                    {
                                                        updateFriendState(friends, value);
                                                    }
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onFailure()
                                {
                                    MainThreadHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (activity != null && activity instanceof BaseActivity)
                                            {
                                                ((BaseActivity) activity).hideLoading();
                                            }
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            });

                            // This runs right after the request starts, without waiting for the
                            // reply, and only when the tap set followed to true.
                            if (item.followed)
                            {
                                AccountUtil.reportFollow(2, 6, item.uid, AccountManager.getInstance().getUid());
                            }
                        }
                    }
                }
            }
            break;
            // All three views carry the row position as their tag, which openProfile needs.
            case R.id.following_image:
            case R.id.following_item:
            case R.id.follow_list_root:
                openProfile(v);
                break;


            default:
                break;
        }
    }

    /**
     * Only the first friend with a matching uid is updated. For example, a value with followed
     * true and a followType other than 50008 sets state 1; followType 50008 sets state 2 whatever
     * followed says.
     */
    public static void updateFriendState(List<AnchorFriend> friends, final ItemValue value)
    {
        if (value == null || friends == null)
            return;
        for (AnchorFriend f : friends)
        {
            if (f != null && f.ainfo != null)
            {
                if (TextUtils.equals(f.ainfo.uid, value.uid))
                {
                    f.state = value.followType == 50008 ? 2 : value.followed ? 1 : 0;
                    f.ainfo.followType = value.followType;
                    return;
                }
            }
        }
    }

    private void openProfile(View v)
    {
        if (v != null)
        {
            final Object tag = v.getTag();
            if (tag != null)
            {
                // The tag must be an Integer position, as getView sets it on these views.
                // selectedPosition is stored before any branch, even on the ME_TAG page.
                int position = (Integer) tag;
                selectedPosition = position;
                AnchorFriend friend = friends.get(position);

                // On ME_TAG, a host activity still alive receives the chosen account, and no
                // profile is opened.
                if (pageType == FollowFra.PageType.ME_TAG && activity instanceof VideoEditActivity
                        && !activity.isFinishing() && !activity.isDestroyed()) {
                    ((VideoEditActivity) activity).showPublishWithAccount(friend.ainfo);
                    return;
                }
                if (pageType == FollowFra.PageType.ME_TAG && activity instanceof PublishShortVideoActivity
                        && !activity.isFinishing() && !activity.isDestroyed()) {
                    ((PublishShortVideoActivity) activity).bindAccount(friend.ainfo);
                    return;
                }

                // For the three list types, a row with the user's own uid opens that profile
                // through launch with -1. Any other uid opens through startWithSource with 4 for
                // followers, 3 for following or 17 for friends. Any other followType opens
                // nothing.
                if (followType == FollowFra.FollowType.FOLLOWERS)
                {
                    if (friend.ainfo.uid.equals(AccountManager.getInstance().getUid()))
                    {
                        AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
                    } else
                    {
                        AnchorAct.startWithSource((Context) activity, friend.ainfo.uid, 4);
                    }
                } else if (followType == FollowFra.FollowType.FOLLOWING)
                {
                    if (friend.ainfo.uid.equals(AccountManager.getInstance().getUid()))
                    {
                        AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
                    } else
                    {
                        AnchorAct.startWithSource((Context) activity, friend.ainfo.uid, 3);
                    }
                } else if (followType == FollowFra.FollowType.FRIENDS)
                {
                    if (friend.ainfo.uid.equals(AccountManager.getInstance().getUid()))
                    {
                        AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
                    } else
                    {
                        AnchorAct.startWithSource((Context) activity, friend.ainfo.uid, 17);
                    }
                }
            }
        }
    }

    static final class FollowViewHolder
    {
        public RoundImageView avatar;
        public TextView nameView;
        public ImageView followButton;
        public RelativeLayout itemLayout;
        public View rootView;
        public ImageView genderView;
        public TextView divider;
    }

    /**
     * 更新所选条目的关注状态
     *
     * @param b 是否关注
     */
    public void setSelectedFollowed(boolean b)
    {
        // Writes state 1 or 0 into the friend at selectedPosition and redraws. selectedPosition
        // must still be inside friends, since only -1 and an empty list are checked.
        if (null != friends && friends.size() > 0 && selectedPosition != -1)
        {
            AnchorFriend friend = friends.get(selectedPosition);
            friend.state = b ? 1 : 0;
            notifyDataSetChanged();
        }
    }

    /**
     * Carries a uid and its followed flag through a Parcel. followed is written as one byte, 1 or
     * 0, and uid follows it.
     */
    public static class FollowAdapterMsg implements Parcelable
    {

        public static final Creator<FollowAdapterMsg> CREATOR = new Creator<FollowAdapterMsg>()
        {
            @Override
            public FollowAdapterMsg createFromParcel(Parcel in)
            {
                return new FollowAdapterMsg(in);
            }

            @Override
            public FollowAdapterMsg[] newArray(int size)
            {
                return new FollowAdapterMsg[size];
            }
        };

        public boolean followed;
        public String uid;

        public FollowAdapterMsg(String uid, boolean fb)
        {
            this.followed = fb;
            this.uid = uid;
        }

        protected FollowAdapterMsg(Parcel in)
        {
            // Reads back in the same order writeToParcel writes: the byte first, then the uid
            // string.
            followed = in.readByte() == 1;
            uid = in.readString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeByte((byte) (followed ? 1 : 0));
            dest.writeString(uid);
        }
    }
}
