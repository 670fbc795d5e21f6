/*
 * Places watermark bitmaps on a MediaEditHelper for the video encoder. Each routine first sets the
 * preview rect to the full video frame, scales its bitmap through ShortWatermarkBitmapFactory,
 * computes a rectangle in video pixels and registers it with setChartetBitmap. Margins are dp
 * values converted for the screen and then multiplied by videoWidth over the screen width. In
 * landscape, addBitmapWatermark and addLogoWatermark measure from a centered square of side
 * videoHeight, and in portrait from a centered square of side videoWidth; the two corner routines
 * use the full frame.
 */
package com.cmcm.shortvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.ralviria.recordlib.service.util.DimenUtils;
import com.ralviria.recordlib.service.util.LogHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;

public class ShortWatermarkUtils {

    private static final String TAG = "ShortWatermarkUtils";


    /**
     * Places the caller's bitmap at the top-left of the centered square, 20 dp in from both edges;
     * a null or recycled bitmap returns before the helper is touched.
     */
    public static void addBitmapWatermark(Context context,
                                          MediaEditHelper mediaEditHelper,
                                          Bitmap bitmap,
                                          int videoWidth,
                                          int videoHeight,
                                          int screenHeight) {

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        //处理视频预览区域的大小
        mediaEditHelper.setPreVideoRect(new Rect(0, 0, videoWidth, videoHeight));

        int screenWidth = DimenUtils.getScreenWidth(context);
        int bitmapRealWidth = bitmap.getWidth();
        // The bitmap width is rescaled to a 1080-wide screen and passed as zoomBitmap's
        // screenWidth argument, e.g. 200 px on a 720-wide screen becomes 300.
        int bitmapWidth = bitmapRealWidth * 1080 / screenWidth;
        Bitmap newBitmap = new ShortWatermarkBitmapFactory().zoomBitmap(bitmap, bitmapWidth, screenHeight, videoWidth, videoHeight);
        if (newBitmap == null) {
            return;
        }
        //设置水印显示位置
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        // Example: a 1280x720 video on a 1080-wide screen where 20 dp is 60 px gives cropX 640-360
        // = 280 and a margin of 60*1280/1080 = 71, so left is 351 and top is 71.
        if (videoWidth > videoHeight) {
            int cropX = videoWidth / 2 - (videoHeight / 2);
            cropX = cropX + DimenUtils.dp2px(context, 20) * videoWidth / screenWidth;
            left = cropX;
            right = left + newBitmap.getWidth();
            top = DimenUtils.dp2px(context, 20) * videoWidth / screenWidth;
            bottom = top + newBitmap.getHeight();
        } else {
            // In portrait the margin is measured from the left edge, and top from the square's top
            // edge at videoHeight/2 - videoWidth/2.
            left = DimenUtils.dp2px(context, 20) * videoWidth / screenWidth;
            right = left + newBitmap.getWidth();
            int cropY = videoHeight / 2 - (videoWidth / 2);
            top = cropY + DimenUtils.dp2px(context, 20) * videoWidth / screenWidth;
            bottom = top + newBitmap.getHeight();
        }
        WrapBitmap textWrapBitmap = new WrapBitmap(newBitmap);
        textWrapBitmap.setLoc(new Rect(left, top, right, bottom));
        mediaEditHelper.setChartetBitmap(textWrapBitmap);
    }

    /**
     * 添加logo和用户名水印，横屏视频按居中的正方形区域计算位置
     */
    public static void addLogoWatermark(Context context, MediaEditHelper mediaEditHelper,
                                        int videoWidth,
                                        int videoHeight, int screenHeight,
                                        ShortVidWatermarkManager.VideoWatermarkInfo videoWatermarkInfo) {

        //处理视频预览区域的大小
        mediaEditHelper.setPreVideoRect(new Rect(0, 0, videoWidth, videoHeight));

        // One factory scales the logo first and then the text, so the text takes on the logo's
        // scaleRatio.
        ShortWatermarkBitmapFactory bitmapFactory = new ShortWatermarkBitmapFactory();
        // 设置image参数
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_the_watermark_cheez_icn);

        // The logo is scaled toward 238 in zoomBitmap's screenWidth slot, which comes to about 238
        // times the shorter video side over 1080.
        Bitmap newBitmap = bitmapFactory.zoomBitmap(bitmap, 238, screenHeight, videoWidth, videoHeight);

        if (newBitmap == null) {
            return;
        }

        WrapBitmap newWrapBitmap = new WrapBitmap(newBitmap);
        //设置位置
        int newLeft = 0;
        int newRight = 0;
        int newTop = 0;
        int newBottom = 0;
        int bitmapW = newWrapBitmap.getBitmap().getWidth();
        int bitmapH = newWrapBitmap.getBitmap().getHeight();

        WrapBitmap textWrapBitmap = null;

        // 当需要用userName命名时,需要对视频进行添加@
        if (!TextUtils.isEmpty(videoWatermarkInfo.userName)) {
            Bitmap textBitmap = bitmapFactory.createTextBitmap(context, videoWatermarkInfo.userName, videoWidth, videoHeight);
            textWrapBitmap = new WrapBitmap(textBitmap);
            int textBitH = textWrapBitmap.getBitmap().getHeight();
            int textBitW = textWrapBitmap.getBitmap().getWidth();
            int tempRight = 0;
            int tempLeft = 0;
            int tempBottom = 0;
            int tempTop = 0;
            // The name sits 15 dp in from the right and 10 dp up from the bottom of the centered
            // square; e.g. portrait 720x1280 on a 1080-wide screen with 15 dp as 45 px and 10 dp
            // as 30 px gives right 720-30 = 690 and bottom 1000-20 = 980.
            if (videoWidth > videoHeight) {
                int cropX = videoWidth / 2 + videoHeight / 2;
                tempRight = cropX - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context);
                tempLeft = tempRight - textBitW;
                tempBottom = videoHeight - DimenUtils.dp2px(context, 10) * videoWidth / DimenUtils.getScreenWidth(context);
                tempTop = tempBottom - textBitH;
            } else {
                tempRight = videoWidth - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context);
                tempLeft = tempRight - textBitW;
                int cropY = videoHeight / 2 + videoWidth / 2;
                tempBottom = cropY - videoWidth * DimenUtils.dp2px(context, 10) / DimenUtils.getScreenWidth(context);
                tempTop = tempBottom - textBitH;
            }
            textWrapBitmap.setLoc(new Rect(tempLeft, tempTop, tempRight, tempBottom));
            mediaEditHelper.setChartetBitmap(textWrapBitmap);

        }
        // The logo shares the name's right edge but sits 15 dp up from the square's bottom and is
        // raised by the full text height, so it stacks above the name; in the example above its
        // bottom is 1000-30-textHeight. Without a name it rests 15 dp above the square's bottom.
        if (videoWidth > videoHeight) {
            int cropX = videoWidth / 2 + videoHeight / 2;
            newRight = cropX - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context);
            newLeft = newRight - bitmapW;
            newBottom = (videoHeight
                    - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context)
                    - (textWrapBitmap == null ? 0 : textWrapBitmap.getBitmap().getHeight()));
            newTop = newBottom - bitmapH;
        } else {
            newRight = videoWidth - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context);
            newLeft = newRight - bitmapW;
            int cropY = videoHeight / 2 + videoWidth / 2;
            newBottom = (cropY - videoWidth * DimenUtils.dp2px(context, 15) / DimenUtils.getScreenWidth(context)
                    - (textWrapBitmap == null ? 0 : textWrapBitmap.getBitmap().getHeight()));
            newTop = newBottom - bitmapH;
        }
        newWrapBitmap.setLoc(new Rect(newLeft, newTop, newRight, newBottom));
        mediaEditHelper.setChartetBitmap(newWrapBitmap);
        LogHelper.d(TAG, "left2:" + newLeft + " right2:" + newRight + " top2:" + newTop + " bottom2:" +
                        newBottom + " videoWidth:" + videoWidth + " videoHeight:" + videoHeight + " bitmapWidth :" +
                        bitmapW + "  bitmapHeight:" + bitmapH
        );
    }


    /**
     * 在视频右下角添加水印
     */
    public static void addWatermarkCorner(Context context, MediaEditHelper mediaEditHelper,
                                          int videoWidth,
                                          int videoHeight, int screenHeight,
                                          ShortVidWatermarkManager.VideoWatermarkInfo videoWatermarkInfo) {

        //处理视频预览区域的大小
        mediaEditHelper.setPreVideoRect(new Rect(0, 0, videoWidth, videoHeight));

        ShortWatermarkBitmapFactory bitmapFactory = new ShortWatermarkBitmapFactory();
        // 设置image参数
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_the_watermark_cheez_icn);

        Bitmap newBitmap = bitmapFactory.zoomBitmap(bitmap, 238, screenHeight, videoWidth, videoHeight);

        if (newBitmap == null) {
            return;
        }

        WrapBitmap newWrapBitmap = new WrapBitmap(newBitmap);

        //设置位置
        int newLeft = 0;
        int newRight = 0;
        int newTop = 0;
        int newBottom = 0;
        int bitmapW = newWrapBitmap.getBitmap().getWidth();
        int bitmapH = newWrapBitmap.getBitmap().getHeight();

        WrapBitmap textWrapBitmap = null;

        // 当需要用userName命名时,需要对视频进行添加
        if (!TextUtils.isEmpty(videoWatermarkInfo.userName)) {
            Bitmap textBitmap = bitmapFactory.createTextBitmap(context, videoWatermarkInfo.userName, videoWidth, videoHeight);
            textWrapBitmap = new WrapBitmap(textBitmap);
            int textBitH = textWrapBitmap.getBitmap().getHeight();
            int textBitW = textWrapBitmap.getBitmap().getWidth();
            int tempRight = 0;
            int tempLeft = 0;
            int tempBottom = 0;
            int tempTop = 0;


            // The name and logo stack as in addLogoWatermark but are measured from the full
            // frame's bottom-right corner in both orientations; with the same example, the name's
            // bottom is 1280-20 = 1260 and the logo's bottom is 1280-30-textHeight.
            tempRight = videoWidth - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context);
            tempLeft = tempRight - textBitW;
            tempBottom = videoHeight - videoWidth * DimenUtils.dp2px(context, 10) / DimenUtils.getScreenWidth(context);
            tempTop = tempBottom - textBitH;

            textWrapBitmap.setLoc(new Rect(tempLeft, tempTop, tempRight, tempBottom));
            mediaEditHelper.setChartetBitmap(textWrapBitmap);
        }

        // Without a user name, the logo's bottom sits 15 dp, scaled, above the frame bottom.
        newRight = videoWidth - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context);
        newLeft = newRight - bitmapW;
        newBottom = (videoHeight
                - videoWidth * DimenUtils.dp2px(context, 15) / DimenUtils.getScreenWidth(context)
                - (textWrapBitmap == null ? 0 : textWrapBitmap.getBitmap().getHeight()));
        newTop = newBottom - bitmapH;

        newWrapBitmap.setLoc(new Rect(newLeft, newTop, newRight, newBottom));
        mediaEditHelper.setChartetBitmap(newWrapBitmap);
    }

    /**
     * 创建水印页脚（兜底方案）
     */

    public static void addWatermarkCornerFallback(Context context, MediaEditHelper mediaEditHelper,
                                          int videoWidth,
                                          int videoHeight, int screenHeight,
                                          ShortVidWatermarkManager.VideoWatermarkInfo videoWatermarkInfo) {

        //处理视频预览区域的大小
        mediaEditHelper.setPreVideoRect(new Rect(0, 0, videoWidth, videoHeight));

        // Repeats addWatermarkCorner's steps exactly, so both give identical rectangles for the
        // same input; the manager uses it for watermark types other than 1, 2 and 3.
        ShortWatermarkBitmapFactory bitmapFactory = new ShortWatermarkBitmapFactory();
        // 设置image参数
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_the_watermark_cheez_icn);

        Bitmap newBitmap = bitmapFactory.zoomBitmap(bitmap, 238, screenHeight, videoWidth, videoHeight);

        if (newBitmap == null) {
            return;
        }

        WrapBitmap newWrapBitmap = new WrapBitmap(newBitmap);

        //设置位置
        int newLeft = 0;
        int newRight = 0;
        int newTop = 0;
        int newBottom = 0;
        int bitmapW = newWrapBitmap.getBitmap().getWidth();
        int bitmapH = newWrapBitmap.getBitmap().getHeight();

        WrapBitmap textWrapBitmap = null;

        // 当需要用userName命名时,需要对视频进行添加
        if (!TextUtils.isEmpty(videoWatermarkInfo.userName)) {
            Bitmap textBitmap = bitmapFactory.createTextBitmap(context, videoWatermarkInfo.userName, videoWidth, videoHeight);
            textWrapBitmap = new WrapBitmap(textBitmap);
            int textBitH = textWrapBitmap.getBitmap().getHeight();
            int textBitW = textWrapBitmap.getBitmap().getWidth();
            int tempRight = 0;
            int tempLeft = 0;
            int tempBottom = 0;
            int tempTop = 0;


            tempRight = videoWidth - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context);
            tempLeft = tempRight - textBitW;
            tempBottom = videoHeight - videoWidth * DimenUtils.dp2px(context, 10) / DimenUtils.getScreenWidth(context);
            tempTop = tempBottom - textBitH;

            textWrapBitmap.setLoc(new Rect(tempLeft, tempTop, tempRight, tempBottom));
            mediaEditHelper.setChartetBitmap(textWrapBitmap);
        }

        newRight = videoWidth - DimenUtils.dp2px(context, 15) * videoWidth / DimenUtils.getScreenWidth(context);
        newLeft = newRight - bitmapW;
        newBottom = (videoHeight
                - videoWidth * DimenUtils.dp2px(context, 15) / DimenUtils.getScreenWidth(context)
                - (textWrapBitmap == null ? 0 : textWrapBitmap.getBitmap().getHeight()));
        newTop = newBottom - bitmapH;

        newWrapBitmap.setLoc(new Rect(newLeft, newTop, newRight, newBottom));
        mediaEditHelper.setChartetBitmap(newWrapBitmap);
    }
}
