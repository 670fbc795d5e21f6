/*
 * Holds the widget references for one feed row: a header with avatar, badge, title and subtitle; a
 * media frame; left and right layouts; and action, status, icon, count and date views.
 */
package com.cmcm.dynamic.view.adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.user.view.RoundImageView;

final class FeedViewHolder {
    RelativeLayout headerLayout;
    RoundImageView avatarView;
    ImageView badgeImage;
    TextView titleText;
    TextView subtitleText;
    FrameLayout mediaLayout;

    LinearLayout leftLayout;
    LinearLayout rightLayout;

    TextView actionText;
    TextView statusText;
    ImageView iconImage;
    TextView countText;
    TextView dateText;
}
