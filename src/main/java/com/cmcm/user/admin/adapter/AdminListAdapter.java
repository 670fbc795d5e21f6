/*
 * Backs a list of admins in which each row shows an avatar, a verification mark, a shortened name,
 * gender and level icons and a delete button, and the last row has no divider. Row views are
 * recycled through a holder kept in the view's tag. Each delete button carries its row position as
 * a tag and uses the adapter as its click listener. A click opens a confirm dialog, and a flag
 * that the dialog's dismiss listener clears allows only one such dialog at a time.
 */
package com.cmcm.user.admin.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.letter.view.dialog.ConfirmDialog;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.admin.bean.AdminInfo;
import com.cmcm.user.view.RoundImageView;

import java.util.List;

public class AdminListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<AdminInfo> admins;

    @Override
    public void onClick(final View v) {
        // The flag stops a second confirm dialog from opening while one is showing, for example
        // after a quick double tap.
        if(!dialogShowing) {
            dialogShowing = true;
            ConfirmDialog dialog = new ConfirmDialog(context) {
                @Override
                public void initContent(TextView textView1, TextView textView2,
                                        TextView textView3) {
                    if(textView2 != null) {
                        textView2.setText(R.string.admin_confirm_dialog_remove);
                    }
                    if(textView1 != null) {
                        textView1.setText(R.string.admin_confirm_dialog_cancel);
                    }
                    if(textView3 != null) {
                        textView3.setText(R.string.admin_confirm_dialog_title);
                    }
                }
            };
            dialog.componentClickListener = new ConfirmDialog.OnComponentClickListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onDelete() {
                    if(deleteListener != null) {
                        // OnDeleteListener declares no callback; only the position tag is read
                        ((Integer) v.getTag()).intValue();
                    }
                }
            };
            dialog.show();
            // This fires whenever the dialog is dismissed and clears the flag, so the next tap on
            // a delete button can open a dialog again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialogShowing = false;
                    if(dialogChangeListener != null) {
                        // OnDialogChangeListener declares no callback
                    }
                }
            });
        }
    }

    /**
     * Caches a row's child views so a recycled row can be rebound without more findViewById
     * lookups.
     */
    public static class ViewHolder {
        private RoundImageView avatar;
        private TextView name;
        private TextView deleteButton;
        private ImageView levelIcon;
        private ImageView genderIcon;
        private View divider;
    }

    @Override
    public int getCount() {
        // An unset list counts as empty.
        return admins == null ? 0 : admins.size();
    }

    @Override
    public Object getItem(int i) {
        return admins == null ? null : admins.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AdminInfo info = (AdminInfo) getItem(i);
        if(info == null) {
            return null;
        }

        if(admins == null) {
            return null;
        }

        ViewHolder holder;
        // A null view means a new row must be inflated; otherwise the recycled row's holder is
        // read back from its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_admin_list, null);
            holder.avatar = (RoundImageView) view.findViewById(R.id.avatarImg);
            holder.name = (TextView) view.findViewById(R.id.nameTv);
            holder.deleteButton = (TextView) view.findViewById(R.id.delete_btn);
            holder.levelIcon = (ImageView) view.findViewById(R.id.img_level);
            holder.genderIcon = (ImageView) view.findViewById(R.id.gender_image);
            holder.divider = view.findViewById(R.id.divideView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A recycled view whose tag holds no holder is returned without being rebound.
        if(holder == null) {
            return view;
        }

        holder.avatar.loadImage(info.avatarUrl, R.drawable.default_icon);
        holder.avatar.setVirefiedType(info.verifiedType);
        // Names longer than 12 characters are cut, so a 15-character name shows its first 12
        // characters followed by "...".
        if(info.name.length() > 12) {
            holder.name.setText(info.name.substring(0, 12) + "...");
        } else {
            holder.name.setText(info.name);
        }
        // The row position stored here is the tag that onDelete reads to find which admin was
        // chosen.
        holder.deleteButton.setTag(i);
        holder.deleteButton.setOnClickListener(this);

        // The gender text is parsed as a number: 0 shows the female icon and 1 the male icon. Any
        // other number, or text that fails to parse and leaves the value at -1, hides the icon.
        int sex = -1;
        try{
            sex = Integer.valueOf(info.gender);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // gender icon
        ImageView iconView = holder.genderIcon;
        if (sex == 0) {
            iconView.setImageResource(R.drawable.live_inbox_message_gender_female_ico);
            iconView.setVisibility(View.VISIBLE);
        } else if (sex == 1) {
            iconView.setImageResource(R.drawable.live_inbox_message_gender_male_ico);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // level badge of different level
        ImageView mImageViewLevelIcon = holder.levelIcon;
        // The long level is narrowed to int. A value of -1 or of 100 or more hides the badge, and
        // any other value, such as 42, gets a generated badge image.
        int level = (int) info.level;

        if (level == -1) {
            mImageViewLevelIcon.setVisibility(View.GONE);
        } else {
            if (level >= 100) {

                mImageViewLevelIcon.setVisibility(View.GONE);
            } else {
                mImageViewLevelIcon
                        .setImageBitmap(Commons.createLevelBadge(level));
                mImageViewLevelIcon.setVisibility(View.VISIBLE);
            }
        }

        holder.deleteButton.setOnClickListener(this);
        // Only the last row hides its divider, for example position 2 in a list of 3.
        if(i == admins.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * True from the moment a confirm dialog is created until it is dismissed.
     */
    boolean dialogShowing;

    OnDeleteListener deleteListener;
    OnDialogChangeListener dialogChangeListener;

    public interface OnDeleteListener {
    }

    public interface OnDialogChangeListener{
    }
}
