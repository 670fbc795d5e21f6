/*
 * Renders a string as a square QR code bitmap. Dark modules use one fixed color, and light modules
 * show a scaled copy of a background image. Encoding uses UTF-8 and the highest error-correction
 * level, and the quiet-zone margin depends on the card type.
 */
package com.cmcm.user.lib_zxing.view;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QRCodeUtil {
    private static int blockSize = 50;

    /**
     * Returns null when encoding throws WriterException. card and pagebg must be non-null, because
     * card.equals and the scaling call dereference them.
     */
    public static Bitmap createQRCode(String url,
                                      int widthimage,
                                      Bitmap pagebg,
                                      QRCardCreateUtil.QRCardType card) {
        try {
            blockSize = widthimage / 10;

            Hashtable<EncodeHintType, Object> hst = new Hashtable<>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");//设置参数，字符编码
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);//设置参数，二维码容错率
            // NORMAL keeps a one-module margin, and OBLATE and SQUEAR drop it. Any other type sets
            // no margin hint, which leaves the writer's default quiet zone.
            if (card.equals(QRCardCreateUtil.QRCardType.NORMAL)) {
                hst.put(EncodeHintType.MARGIN, 1);
            } else if (card.equals(QRCardCreateUtil.QRCardType.OBLATE)) {
                hst.put(EncodeHintType.MARGIN, 0);
            } else if (card.equals(QRCardCreateUtil.QRCardType.SQUEAR)) {
                hst.put(EncodeHintType.MARGIN, 0);
            }
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, widthimage, widthimage, hst);
            // The matrix and the background both measure widthimage by widthimage, so each output
            // pixel maps to the background pixel at the same coordinates.
            Bitmap scaledctpagebg = Bitmap.createScaledBitmap(pagebg, widthimage, widthimage, false);
            int[] pixels = new int[widthimage * widthimage];
            for (int y = 0; y < widthimage; y++) {
                for (int x = 0; x < widthimage; x++) {
                    if (matrix.get(x, y)) {
                        // Pixels are stored row by row: for a width of 300, pixel (5, 2) lands at
                        // index 2*300+5 = 605.
                        pixels[y * widthimage + x] = 0xff6a24c8;
                    } else {
                        pixels[y * widthimage + x] = scaledctpagebg.getPixel(x, y);
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthimage, widthimage, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthimage, 0, 0, widthimage, widthimage);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }


}
