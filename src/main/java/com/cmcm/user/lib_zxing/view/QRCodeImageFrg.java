/*
 * Shows the current user's profile card with a QR code on screen, next to a share fragment. The QR
 * bitmap is created while the fragment is constructed. onCreateView inflates the root and card
 * layouts and reads the account. onViewCreated places the card, adds the share fragment, binds the
 * card's views and fills them. The avatar starts as the default image and is then loaded from the
 * account's large head image URL.
 */
package com.cmcm.user.lib_zxing.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.fragment.UserShareFragment;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.view.RoundRectImageView;

public class QRCodeImageFrg extends BaseFra {
    private View rootView = null;
    private View cardView = null;
    private FrameLayout cardContainer = null;
    private UserShareFragment shareFragment = null;
    private boolean loaded = true;

    private Bitmap qrBitmap;
    private Bitmap logoBitmap = null;
    private AccountInfo accountInfo;

    /**
     * Builds a 120 dp QR code for the current uid and stores it in qrBitmap for onViewCreated to
     * place on the card. The task is invoked with run() on the calling thread, so qrBitmap is set
     * before the constructor returns.
     */
    public QRCodeImageFrg() {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap logo = QRCardCreateUtil.drawableToBitmap(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.live_code_logo_img));
                Bitmap qrBitmap = QRCodeUtil.createQRCode("http://www.qrcard.example/user/index.html?s=" + AccountManager.getInstance().getUid(), DimenUtils.dpToPx(120f), logo, QRCardCreateUtil.QRCardType.NORMAL);
                QRCodeImageFrg.this.qrBitmap = qrBitmap;
                if (qrImage != null) {
                    qrImage.setImageBitmap(qrBitmap);
                }
            }
        });
        mThread.run();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.qr_image, null);
        cardView = View.inflate(BloodEyeApplication.getInstance().getApplicationContext(), R.layout.qr_mypage_user_card, null);
        // onViewCreated reads cardView and accountInfo, so it depends on this method having run
        // first, which the fragment lifecycle provides.
        accountInfo = AccountManager.getInstance().getCurrentAccount();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideLoading();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        cardContainer = (FrameLayout) rootView.findViewById(R.id.qr_usercard_img);
        // The card is 315 dp wide and as tall as its content needs.
        int cardWidth = DimenUtils.dpToPx(315f);
        ViewGroup.LayoutParams containerLP = new ViewGroup.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(containerLP);
        cardContainer.addView(cardView);

        UserShareFragment fragment = new UserShareFragment();
        fragment.fromType = UserShareFragment.FromType.FROM_QR;
        // replace swaps out any fragment already in share_content; fromType is set to FROM_QR
        // before the commit.
        getChildFragmentManager().beginTransaction().replace(R.id.share_content, fragment).commit();

        faceView = (RoundRectImageView) cardView.findViewById(R.id.user_face);
        nameText = (TextView) cardView.findViewById(R.id.user_name);
        genderAgeView = (ImageView) cardView.findViewById(R.id.gender_and_old);
        levelView = (ImageView) cardView.findViewById(R.id.user_level);
        idText = (TextView) cardView.findViewById(R.id.user_id);
        locationText = (TextView) cardView.findViewById(R.id.user_location);
        followingText = (TextView) cardView.findViewById(R.id.user_following);
        followersText = (TextView) cardView.findViewById(R.id.user_followers);
        qrImage = (ImageView) cardView.findViewById(R.id.user_qr_img);

        // qrBitmap was already filled in by the constructor.
        qrImage.setImageBitmap(qrBitmap);

        faceView.setImageResource(R.drawable.recommend_card_default_avatar);
        nameText.setText(accountInfo.nickName);
        // Draws the badge at 43x16 dp and forces the view's layout params to the same pixel size,
        // creating params when the layout has none, so the bitmap is not scaled.
        int nWidth = DimenUtils.dpToPx(43f);
        int nHeight = DimenUtils.dpToPx(16f);
        ViewGroup.LayoutParams lp = genderAgeView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(nWidth, nHeight);
        }
        lp.width = nWidth;
        lp.height = nHeight;
        genderAgeView.setLayoutParams(lp);

        genderAgeView.setImageBitmap(Commons.createGenderAgeBadgeSized(accountInfo.gender, accountInfo.age, nWidth, nHeight));

        levelView.setImageBitmap(Commons.createLevelBadge((int) accountInfo.mUserLevel));
        idText.setText("ID: " + accountInfo.short_id);
        // Uses the same location rule as the generated card. Hidden, or empty country and city,
        // shows the unknown string; a city alone shows the city; otherwise the text is
        // "city,country".
        if (accountInfo.isHideLocation) {
            locationText.setText(R.string.nearby_header_location_unknown);
        } else if (!accountInfo.country.isEmpty() || !accountInfo.city.isEmpty()) {
            if (accountInfo.country.isEmpty() && !accountInfo.city.isEmpty()) {
                locationText.setText(accountInfo.city);
            } else {
                locationText.setText(accountInfo.city + "," + accountInfo.country);
            }
        } else {
            locationText.setText(R.string.nearby_header_location_unknown);
        }
        followingText.setText(accountInfo.following + "");
        followersText.setText(accountInfo.follower + "");

        // The default avatar set above stays until this load replaces it, and the same resource is
        // passed as the fallback.
        faceView.loadImage(accountInfo.bigHeadImgUrl, R.drawable.recommend_card_default_avatar);
    }

    /**
     * Card view references assigned in onViewCreated; they are null before it runs.
     */
    private RoundRectImageView faceView;
    private TextView nameText;
    private ImageView genderAgeView;
    private ImageView levelView;
    private TextView idText;
    private TextView locationText;
    private TextView followingText;
    private TextView followersText;
    private ImageView qrImage;

}
