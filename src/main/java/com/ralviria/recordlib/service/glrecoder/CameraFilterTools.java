/*
 * Builds one fixed set of GPU image filters per instance and hands them out by integer id for
 * camera rendering. The constructor creates every filter up front, loading each tone curve from a
 * curve stream whose index matches the id that later selects it. getFilter returns ids 98, 99 and
 * 100 as single shared filters. It wraps every other id in a new group of exposure plus one colour
 * filter, optionally led by the KSY-plus bilateral. The same filter objects are reused across all
 * groups handed out, so release destroys them for every caller at once and belongs after their
 * last use.
 */
package com.ralviria.recordlib.service.glrecoder;

import android.graphics.Bitmap;

import com.ralviria.recordlib.service.glrecoder.filter.GPUImageAlphaBlendFilter;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageBilateralFaceU;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageBilateralKSYPlus;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageExposureFilter;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageFilter;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageFilterGroup;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageGrayscaleFilter;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageGuideFilter;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageSkinBilateralBlurFilter;
import com.ralviria.recordlib.service.glrecoder.filter.GPUImageToneCurveFilter;
import com.ralviria.recordlib.service.glrecoder.util.GLToneCurveUtils;

/**
 * 滤镜处理控制器
 * 进行滤镜的添加
 */
public class CameraFilterTools {

    /**
     * Ids 98, 99 and 100 are tested before the switch in getFilter, so they never reach a group;
     * 98 returns the plain GPUImageFilter on its own.
     */
    public static final int FILTER_DEFAULT = 98;

    public static final int FILTER_GPU_IMAGE_BILATERAL_EX = 100;

    public static final int FILTER_GPU_IMAGE_BILATERAL_KSY_PLUS = 99;

    /**
     * These four strengths are public and mutable; getFilter reads them each time id 100 is
     * requested, so the shared face filter keeps its old levels until the next such call.
     */
    public static float FILTER_GPU_IMAGE_BILATERAL_EX_SMOOTH = 0.5f;

    public static float FILTER_GPU_IMAGE_BILATERAL_EX_ROSY = 0.5f;

    public static float FILTER_GPU_IMAGE_BILATERAL_EX_FARI = 0.5f;

    public static float FILTER_GPU_IMAGE_BILATERAL_EX_PINK = 0.5f;

    /**
     * Static, so one bitmap is shared by every instance; release recycles it.
     */
    private static Bitmap mBitmap;

    /**
     * Blend filter created with a 0.5 mix and served for id 9.
     */
    private GPUImageAlphaBlendFilter mAlphaBlendFilter;

    /**
     * Fallback returned for id 98 and for any id the switch has no case for.
     */
    private GPUImageFilter mNoneFilter;
    private GPUImageToneCurveFilter mAntiqueToneCurve;
    private GPUImageToneCurveFilter mGlacierToneCurve;
    private GPUImageToneCurveFilter mRiseToneCurve;
    private GPUImageToneCurveFilter mFreshToneCurve;
    private GPUImageToneCurveFilter mFilmToneCurve;
    private GPUImageToneCurveFilter mJunoToneCurve;
    private GPUImageToneCurveFilter mBalanceCurve;
    /**
     * Despite the curve-style name this is a grayscale filter, served for id 11, and it loads no
     * curve file.
     */
    private GPUImageGrayscaleFilter mDeepCurve;
    private GPUImageToneCurveFilter mOcean2Curve;
    private GPUImageToneCurveFilter mPinkCurve;
    private GPUImageToneCurveFilter mRoseGoldCurve;
    private GPUImageToneCurveFilter mRosyCurve;
    private GPUImageToneCurveFilter mVividCurve;
    // 磨皮
    private GPUImageSkinBilateralBlurFilter mSkinBilateral;
    private GPUImageGuideFilter mGuideSmoother;
    private GPUImageExposureFilter mExposureFilter;

    /**
     * Returned alone for id 99 and also put first in groups built with justInit true.
     */
    private GPUImageBilateralKSYPlus mGpuImageBilateralKSYPlus;

    /**
     * Returned alone for id 100, after its beauty levels are refreshed from the static strengths.
     */
    private GPUImageBilateralFaceU mGpuImageBilateralFaceU;

    /**
     * Builds every filter eagerly; width and height reach only the guide filter.
     */
    public CameraFilterTools(int width, int height) {
        mNoneFilter = new GPUImageFilter();
        mJunoToneCurve = new GPUImageToneCurveFilter();
        // Curve stream index 2 pairs with case 2 in getFilter, and each later tone curve keeps the
        // same pairing, so adding a curve needs both a stream index and a matching case.
        mJunoToneCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(2));
        mAntiqueToneCurve = new GPUImageToneCurveFilter();
        mAntiqueToneCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(3));
        mGlacierToneCurve = new GPUImageToneCurveFilter();
        mGlacierToneCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(4));
        mRiseToneCurve = new GPUImageToneCurveFilter();
        mRiseToneCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(6));
        mFreshToneCurve = new GPUImageToneCurveFilter();
        mFreshToneCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(7));
        mFilmToneCurve = new GPUImageToneCurveFilter();
        mFilmToneCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(8));
        mAlphaBlendFilter = new GPUImageAlphaBlendFilter(0.5f);
        // 平衡
        mBalanceCurve = new GPUImageToneCurveFilter();
        mBalanceCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(10));

        // 深冬
        mDeepCurve = new GPUImageGrayscaleFilter();
        // 海洋
        mOcean2Curve = new GPUImageToneCurveFilter();
        mOcean2Curve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(12));
        // 粉红
        mPinkCurve = new GPUImageToneCurveFilter();
        mPinkCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(13));
        // 玫瑰金
        mRoseGoldCurve = new GPUImageToneCurveFilter();
        mRoseGoldCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(14));
        // 红润
        mRosyCurve = new GPUImageToneCurveFilter();
        mRosyCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(15));
        // 生动
        mVividCurve = new GPUImageToneCurveFilter();
        mVividCurve.setFromCurveFileInputStream(GLToneCurveUtils.getInputStream(16));
        // 曝光调整
        mExposureFilter = new GPUImageExposureFilter(0);

        mSkinBilateral = new GPUImageSkinBilateralBlurFilter();

        mGuideSmoother = new GPUImageGuideFilter(8.f, 0.f, width, height);
        mGuideSmoother.setEps(0.001f);
        mGuideSmoother.setAlpha(1.0f);

        mGpuImageBilateralFaceU = new GPUImageBilateralFaceU();
        mGpuImageBilateralKSYPlus = new GPUImageBilateralKSYPlus();
    }

    /**
     * For ids other than 98 to 100 a fresh group is built on every call, holding the shared filter
     * fields rather than new filters. Example: getFilter(13, true) gives KSY-plus bilateral,
     * exposure, pink curve; getFilter(5, false) gives exposure, none filter, since 5 has no case.
     */
    public GPUImageFilter getFilter(int filterId, boolean justInit) {
        if (filterId == FILTER_GPU_IMAGE_BILATERAL_KSY_PLUS) {
            return mGpuImageBilateralKSYPlus;
        }
        else if (filterId == FILTER_GPU_IMAGE_BILATERAL_EX) {
            // Argument order is PINK, FARI, ROSY, SMOOTH, which differs from the order the fields
            // are declared in.
            mGpuImageBilateralFaceU.setBeautyLevel(FILTER_GPU_IMAGE_BILATERAL_EX_PINK, FILTER_GPU_IMAGE_BILATERAL_EX_FARI, FILTER_GPU_IMAGE_BILATERAL_EX_ROSY, FILTER_GPU_IMAGE_BILATERAL_EX_SMOOTH);
            return mGpuImageBilateralFaceU;
        } else if (filterId == FILTER_DEFAULT){
            return mNoneFilter;
        }

        GPUImageFilterGroup group = new GPUImageFilterGroup();
        // justInit only decides whether the KSY-plus bilateral leads the group; ids 98 to 100
        // return before this point and ignore it.
        if (justInit) {
            group.addFilter(mGpuImageBilateralKSYPlus);
        }

        // Exposure is added before the colour filter, so it comes ahead of the curve or blend in
        // the group.
        group.addFilter(mExposureFilter);

        GPUImageFilter filter;
        switch (filterId) {
            case 2:
                filter = mJunoToneCurve;
                break;
            case 3:
                filter = mAntiqueToneCurve;
                break;
            case 4:
                filter = mGlacierToneCurve;
                break;
            case 6:
                filter = mRiseToneCurve;
                break;
            case 7:
                filter = mFreshToneCurve;
                break;
            case 8:
                filter = mFilmToneCurve;
                break;
            case 9:
                filter = mAlphaBlendFilter;
                break;
            // 平衡
            case 10:
                filter = mBalanceCurve;
                break;
            case 11:
                filter = mDeepCurve;
                break;
            case 12:
                filter = mOcean2Curve;
                break;
            // 粉红
            case 13:
                filter = mPinkCurve;
                break;
            // 玫瑰金
            case 14:
                filter = mRoseGoldCurve;
                break;
            // 红润
            case 15:
                filter = mRosyCurve;
                break;
            // 生动
            case 16:
                filter = mVividCurve;
                break;
            // Ids 0, 1, 5, negatives, and anything above 16 other than 98 to 100 land here and get
            // the none filter, still behind exposure.
            default: {
                filter = mNoneFilter;
            }
        }

        group.addFilter(filter);
        return group;
    }

    /**
     * Destroys each filter and nulls its field; releaseFilter skips nulls, so a second call
     * destroys nothing. Afterwards getFilter would hand out these null fields, so it is meant for
     * use before release only.
     */
    public void release(){
        releaseFilter(mNoneFilter);
        releaseFilter(mJunoToneCurve);
        releaseFilter(mAntiqueToneCurve);
        releaseFilter(mGlacierToneCurve);
        releaseFilter(mRiseToneCurve);
        releaseFilter(mFreshToneCurve);
        releaseFilter(mFilmToneCurve);
        releaseFilter(mAlphaBlendFilter);
        releaseFilter(mSkinBilateral);
        releaseFilter(mGuideSmoother);
        releaseFilter(mExposureFilter);
        releaseFilter(mGpuImageBilateralKSYPlus);
        releaseFilter(mBalanceCurve);
        releaseFilter(mDeepCurve);
        releaseFilter(mOcean2Curve);
        releaseFilter(mPinkCurve);
        releaseFilter(mRoseGoldCurve);
        releaseFilter(mRosyCurve);
        releaseFilter(mVividCurve);
        releaseFilter(mGpuImageBilateralFaceU);

        mNoneFilter = null;
        mJunoToneCurve = null;
        mAntiqueToneCurve = null;
        mGlacierToneCurve = null;
        mRiseToneCurve = null;
        mFreshToneCurve = null;
        mFilmToneCurve = null;
        mAlphaBlendFilter = null;
        mSkinBilateral = null;
        mGuideSmoother = null;
        mExposureFilter = null;
        mGpuImageBilateralKSYPlus = null;
        mBalanceCurve = null;
        mDeepCurve = null;
        mOcean2Curve = null;
        mPinkCurve = null;
        mRoseGoldCurve = null;
        mRosyCurve = null;
        mVividCurve = null;
        mGpuImageBilateralFaceU = null;

        // The isRecycled check keeps an already recycled bitmap from being recycled a second time.
        if (mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Null-tolerant helper, so release can run again after fields have been cleared.
     */
    private void releaseFilter(GPUImageFilter filter){
        if (filter != null){
            filter.destroy();
        }
    }
}
