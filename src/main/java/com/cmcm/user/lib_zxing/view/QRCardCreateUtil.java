/*
 * Renders the current account's profile card, including a QR code, into a bitmap without showing
 * it on screen. createCard inflates the layout for the chosen card type, lays it out at a fixed dp
 * size, looks up its child views and starts loading the large avatar image. When loading ends,
 * whether it succeeds or fails, a task posted to the main thread fills the text, badges and avatar
 * and generates the QR image. It then snapshots the view's drawing cache and hands that bitmap to
 * the listener. The account is read once, in the constructor.
 */
package com.cmcm.user.lib_zxing.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.view.RoundRectImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class QRCardCreateUtil {
    //these size is represent by dp
    public static int[] NORMAL_SIZE = {332, 456};
    public static int[] SQUARE_SIZE = {332, 332};
    public static int[] OBLATE_SIZE = {390, 204};

    public enum QRCardType {
        NORMAL,
        SQUEAR,
        OBLATE
    }

    /**
     * Receives the finished card bitmap on the main thread, after the fields and QR code are set.
     */
    public interface UserFaceLoadLis {
        void onCardReady(Bitmap cardBmp);
    }

    /**
     * Chooses the layout, the size and which avatar view type is looked up.
     */
    public QRCardType cardType;
    private View cardView;
    private RoundRectImageView normalFaceView;
    private ImageView squareFaceView;
    private TextView nameText;
    private ImageView genderAgeView;
    private ImageView levelView;
    private TextView idText;
    private TextView locationText;
    private TextView followingText;
    private TextView followersText;
    private ImageView qrImage;
    private Bitmap qrBitmap;
    private AccountInfo accountInfo;

    /**
     * Set by createCard and called once the card is drawn; a null listener skips the callback.
     */
    private UserFaceLoadLis faceLoadListener;


    /**
     * @param type card layout: NORMAL, SQUEAR or OBLATE
     */
    public QRCardCreateUtil(QRCardType type) {
        cardType = type;
        accountInfo = AccountManager.getInstance().getCurrentAccount();
    }

    /**
     * Must run before any rendering, because it assigns the view fields the posted tasks use.
     * Calling it again replaces the card view and the listener. For example, OBLATE inflates the
     * oblate layout and lays it out at dpToPx(390) by dpToPx(204) pixels.
     */
    public final void createCard(UserFaceLoadLis callback) {
        faceLoadListener = callback;
        int[] size;
        switch (cardType) {
            case NORMAL: {
                cardView = View.inflate(BloodEyeApplication.getInstance().getApplicationContext(), R.layout.qr_normal_user_card, null);
                size = NORMAL_SIZE;
            }
            break;
            case SQUEAR: {
                cardView = View.inflate(BloodEyeApplication.getInstance().getApplicationContext(), R.layout.qr_square_user_card, null);

                size = SQUARE_SIZE;
            }
            break;
            case OBLATE: {
                cardView = View.inflate(BloodEyeApplication.getInstance().getApplicationContext(), R.layout.qr_oblate_user_card, null);
                size = OBLATE_SIZE;
            }
            break;
            default: {
                size = new int[2];
            }
        }

        int width = DimenUtils.dpToPx(size[0]);
        int height = DimenUtils.dpToPx(size[1]);
        // Laying out at the final size gives qrImage a width, which the render task reads to size
        // the QR code.
        cardView.measure(width, height);
        cardView.layout(0, 0, width, height);

        bindViews();
        loadFaceAndRender();
    }

    private void bindViews() {
        // Only NORMAL treats user_face as the rounded image view; the other types look up the same
        // id as a plain ImageView.
        if (cardType.equals(QRCardType.NORMAL)) {
            normalFaceView = (RoundRectImageView) cardView.findViewById(R.id.user_face);
        } else {
            squareFaceView = (ImageView) cardView.findViewById(R.id.user_face);
        }
        nameText = (TextView) cardView.findViewById(R.id.user_name);
        genderAgeView = (ImageView) cardView.findViewById(R.id.gender_and_old);
        levelView = (ImageView) cardView.findViewById(R.id.user_level);
        idText = (TextView) cardView.findViewById(R.id.user_id);
        locationText = (TextView) cardView.findViewById(R.id.user_location);
        followingText = (TextView) cardView.findViewById(R.id.user_following);
        followersText = (TextView) cardView.findViewById(R.id.user_followers);
        qrImage = (ImageView) cardView.findViewById(R.id.user_qr_img);
    }

    private void loadFaceAndRender() {
        // Both callbacks render the same card and differ only in the avatar. Each posts its work
        // to the main thread because it changes views.
        Commons.preloadImage(accountInfo.bigHeadImgUrl, true, new Commons.preloadImageCallback() {
            @Override
            public void onLoaded(String imageUrl, View view, final Bitmap loadedImage) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        nameText.setText(accountInfo.nickName);
                        genderAgeView.setImageBitmap(Commons.createGenderAgeBadge(accountInfo.gender, accountInfo.age, genderAgeView));
                        levelView.setImageBitmap(Commons.createLevelBadge((int) accountInfo.mUserLevel));
                        idText.setText("ID: " + accountInfo.short_id);
                        // Location rule: a hidden location, or empty country and city, shows the
                        // unknown-location string. A city with an empty country shows the city
                        // alone. Otherwise city and country are joined by a comma, so Oslo and
                        // Norway give "Oslo,Norway".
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
                        // Counts are shown as plain decimal strings.
                        followingText.setText(accountInfo.following + "");
                        followersText.setText(accountInfo.follower + "");

                        if (cardType.equals(QRCardType.NORMAL)) {
                            normalFaceView.setImageBitmap(loadedImage);
                        } else {
                            squareFaceView.setImageBitmap(loadedImage);
                        }

                        Bitmap logo = drawableToBitmap(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.live_code_logo_img));
                        // Encodes a profile link ending in the account uid, sized to the laid-out
                        // width of qrImage, passing the logo bitmap and card type.
                        qrBitmap = QRCodeUtil.createQRCode("http://www.qrcard.example/user/index.html?s=" + accountInfo.uid, qrImage.getWidth(), logo, cardType);
                        qrImage.setImageBitmap(qrBitmap);

                        // Snapshots the whole card as it is now drawn; this bitmap is what the
                        // listener receives.
                        cardView.buildDrawingCache();
                        Bitmap cardBmp = cardView.getDrawingCache();
                        if (faceLoadListener != null) {
                            faceLoadListener.onCardReady(cardBmp);
                        }
                    }
                };
                MainThreadHandler.post(task);
            }

            // Produces the same card as onLoaded but with the default avatar resource, so a card
            // is still delivered when the image fails to load.
            @Override
            public void onFailed(String imageUrl, View view, FailReason failReason) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        nameText.setText(accountInfo.nickName);
                        genderAgeView.setImageBitmap(Commons.createGenderAgeBadge(accountInfo.gender, accountInfo.age, genderAgeView));
                        levelView.setImageBitmap(Commons.createLevelBadge((int) accountInfo.mUserLevel));
                        idText.setText("ID: " + accountInfo.short_id);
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

                        if (cardType.equals(QRCardType.NORMAL)) {
                            normalFaceView.setImageResource(R.drawable.recommend_card_default_avatar);
                        } else {
                            squareFaceView.setImageResource(R.drawable.recommend_card_default_avatar);
                        }

                        Bitmap logo = drawableToBitmap(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.live_code_logo_img));
                        qrBitmap = QRCodeUtil.createQRCode("http://www.qrcard.example/user/index.html?s=" + accountInfo.uid, qrImage.getWidth(), logo, cardType);
                        qrImage.setImageBitmap(qrBitmap);

                        cardView.buildDrawingCache();
                        Bitmap cardBmp = cardView.getDrawingCache();
                        if (faceLoadListener != null) {
                            faceLoadListener.onCardReady(cardBmp);
                        }
                    }
                };
                MainThreadHandler.post(task);
            }
        });
    }

    /**
     * Returns a BitmapDrawable's own bitmap directly. Any other drawable is drawn at its intrinsic
     * width and height into a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }
}
