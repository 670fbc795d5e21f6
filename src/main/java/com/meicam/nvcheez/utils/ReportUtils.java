/*
 * Builds and sends analytics events for the recording and editing screens: each method creates a
 * tracer with a fixed event name, attaches its arguments as named fields and calls report(). Two
 * methods draw on shared state. reportCaptureLoading reads the static launch counter that
 * launchIncrease() raises, and reportVideoInfo reads most of its fields from the VideoInfoBean
 * singleton. reportFreeSpace does work before sending: it measures device free space and the total
 * size of several app directories, walking them with the recursive dirSize helper.
 */
package com.meicam.nvcheez.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.util.UIUtil;
import com.meicam.nvcheez.model.VideoInfoBean;

import java.io.File;

public class ReportUtils {
    
    /**
     * Counts launches for the life of the process; it is static and updated without
     * synchronisation, and only reportCaptureLoading reads it.
     */
    private static int launchIncrease;

    /**
     * 记录nvcheez启动的次数
     */
    public static void launchIncrease() {
        launchIncrease ++;
        
    }
    
    /**
     * 视频录制上报信息
     */
    public static void reportVideoRecord(long duration, int dongkid, int retouch, int camera, int source, int filterid,
            int speed, String kid, String bid, int reason, String bgmId, int isSdk, int action){

        // Long values go through setLong and the rest through set; the musicfilter field is always
        // sent as the literal "0" whatever the arguments.
        new BaseTracerImpl("shorts_video_record")
                .setLong("duration", duration)
                .set("section", dongkid)
                .set("retouch", retouch)
                .set("camera",camera)
                .set("source",source)
                .set("musicfilter","0")
                .set("filter",filterid)
                .set("speed",speed)
                .set("kid",kid)
                .set("bid",bid)
                .set("bgmtypes",reason)
                .set("bgm", bgmId)
        		.set("issdk", isSdk)
                .set("action", action)
                .report();
    }

    /**
     * Full form of the bgm event; the shorter overload below sends the same fields with an empty
     * category and no bgmname field.
     */
    public static void reportVideoBgm(String bgmid, int action, int isSdk, int duration, int source, String id, String name){
        new BaseTracerImpl("shorts_video_bgm")
                .set("bgm",bgmid)
                .set("action",action)
                .set("issdk", isSdk)
                .set("source",duration)
                .set("category", id)
                .set("bsource",source)
                .set("bgmname", name)
                .report();
    }
    public static void reportVideoBgm(String bgmid, int action, int isSdk, int duration, int source){
        new BaseTracerImpl("shorts_video_bgm")
                .set("bgm",bgmid)
                .set("action",action)
                .set("issdk", isSdk)
                .set("source",duration)
                .set("category", "")
                .set("bsource",source)
                .report();
    }

    public static void reportVideoUpload( long duration, String vid, int errorCode, int isSelf){
        new BaseTracerImpl("shorts_video_upload")
                .setLong("duration",duration)
                .set("reason",vid)
                .set("issdk", errorCode)
                .set("action", isSelf)
                .report();
    }

    public static void reportVideoEdit(int action, int isSelf, String poster, int kid, String bid, int effects, String bgm, int mper, int section, int module, String duration){
        new BaseTracerImpl("shorts_video_edit_new")
                .set("action",action)
                .set("issdk", isSelf)
                .set("posterid",poster)
                .set("bgmtypes",kid)
                .set("musiceffect",duration)
                .set("kid",bid)
                .set("effect",effects)
                .set("bgm",bgm)
                .set("mper",mper)
                .set("section",section)
                .set("source",module)
                .report();

    }

    /**
     * 本地音效的事件上报
     */
    public static void reportLocalBgm(int action, int module) {
        new BaseTracerImpl("shorts_video_localbgm")
                .set("action",action)
                .set("source",module)
                .report();
    }

    /**
     * shorts_clip_action
     */
    public static void reportClipAction(int action, int module, int editTemplate, String changePicId, int clipNum){
        new BaseTracerImpl("shorts_clip_action")
                .set("action",action)
                .set("issdk", module)
                .set("section",editTemplate)
                .set("display2", changePicId)
                .set("clipnum", clipNum)
                .report();
    }

    /**
     * shorts_cut_action
     */
    public static void reportCutAction(int action, int module, long length){
        // Length is sent through setLong, so values beyond the int range are passed through whole.
        new BaseTracerImpl("shorts_cut_action")
                .set("action",action)
                .set("issdk", module)
                .setLong("length",length)
                .report();
    }

    /**
     * Shorts_video_compose
     */
    public static void reportVideoCompose(int action, int type, String reason, long length){
        new BaseTracerImpl("shorts_video_compose")
                .set("types",action)
                .set("issdk", type)
                .set("reason",reason)
                .setLong("length", length)
                .report();
    }

    /**
     * Hardware_error
     */
    public static void reportHardWareError(int errorCode, String reason, int module) {
        new BaseTracerImpl("shorts_hardware_error")
                .set("errorcode", errorCode)
                .set("reason", reason)
                .set("page",module)
                .report();
    }

    /**
     * 视频特效的事件上报
     */
    public static void reportEffectAction(String effect, int action, int module) {
        new BaseTracerImpl("shorts_effect_action")
                .set("effect",effect)
                .set("action",action)
                .set("effectsource",module)
                .report();
    }


    /**
     *录制页开启渲染开启时间
     */
    public static void reportCaptureLoading(long firstFrame,long view_did_load,long pushCapture, long cameraduration, long systemStartTime) {
        // is_first_load is 1 while the launch counter is at most 2 and 0 after that: zero, one or
        // two earlier launchIncrease() calls give 1, and the third call onward gives 0.
        new BaseTracerImpl("shorts_video_first_frame")
                .set("is_first_load", launchIncrease<=2?1:0)
                .setLong("first_video_frame", firstFrame)
                .setLong("view_did_load",view_did_load)
                .setLong("push_capture_controller", pushCapture)
                .setLong("cameraduration", cameraduration)
                .setLong("system_start_time", systemStartTime)
                .report();
    }


    public static void reportVideoInfo(String source, int bitRate, String resolution, String size, String duration,
                                       String audioduration, String vid, String compileTime, int amount, String liz){
        // Only the first nine fields come from the arguments; the rest are read from the
        // VideoInfoBean singleton at call time, and is_create falls back to "0" when the bean
        // holds null.
        new BaseTracerImpl("shorts_video_info")
                .set("source",source)
                .set("bitrate",bitRate)
                .set("resolution",resolution)
                .set("size",size)
                .set("duration",duration)
                .set("audioduration",audioduration)
                .set("vid",vid)
                .set("compiletime",compileTime)
                .set("issdk", amount)
                .set("bgm", VideoInfoBean.instance().getBgmId())
                .set("dongkid",VideoInfoBean.instance().getDongkId())   //dongk id
                .set("filter",VideoInfoBean.instance().getFilterName())
                .set("speed",VideoInfoBean.instance().getSpeed())
                .set("bgmfilter",VideoInfoBean.instance().getBgmfilter())
                .set("section",VideoInfoBean.instance().getSection())
                .set("text",VideoInfoBean.instance().getText())
                .set("jingkid",VideoInfoBean.instance().getJingkid())
                .set("musiceffect", VideoInfoBean.instance().getMusiceffect() )
                .set("effect", VideoInfoBean.instance().getEffect())
                .set("challenge", VideoInfoBean.instance().getChallenge())
                .set("is_create",VideoInfoBean.instance().getIsCreate()==null?"0":VideoInfoBean.instance().getIsCreate())
                .set("liz", liz)
                .report();
    }

     //camera open失败上报
    public static void reportCameraError(int index, String msg){
        new BaseTracerImpl("shorts_start_camera_error")
                .set("cameraid", index)
                .set("error",msg)
                .report();
    }

    /*
     *上报磁盘空间的内存和caz的内存占用
     */
    public static void reportFreeSpace() {
        // Free space from UIUtil.FileUtils is divided by 1024 and cast to int, dropping any
        // remainder.
        int freeSpace = (int)(UIUtil.FileUtils.getFreeSpace() / 1024L);
        String strDirType = "";
        String pathByPkgName = "";
        long cazUse = 0;
        String path = PathUtil.PUBLISH_DIRECTORY;
        // External directories are looked at only when external storage is mounted or not
        // removable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()){
            // Each non-null directory overwrites strDirType, so only the last one found counts:
            // when the Cheez files directory exists its parent wins, and NVSDK or the external
            // cache are used only as fallbacks.
            File file = BloodEyeApplication.getInstance().getExternalFilesDir("NVSDK");
            if(file != null) {
                strDirType = file.getPath();
            }
            File cacheDir = BloodEyeApplication.getInstance().getExternalCacheDir();
            if(cacheDir != null) {
                strDirType = cacheDir.getPath();
            }
            File fileDir = BloodEyeApplication.getInstance().getExternalFilesDir("Cheez");
            if(fileDir != null) {
                strDirType = fileDir.getPath();
            }
            if(fileDir != null && fileDir.getParent() != null) {
                strDirType = fileDir.getParent();
            }
        }
        // The same last-wins pattern applies here: the parent of the internal files directory
        // replaces the cache directory path whenever getFilesDir() returns a directory.
        File cacheFile = BloodEyeApplication.getInstance().getCacheDir();
        if (cacheFile != null) {
            pathByPkgName = cacheFile.getPath();
        }
        File filesFile = BloodEyeApplication.getInstance().getFilesDir();
        if (filesFile != null) {
            pathByPkgName = filesFile.getPath();
        }

        if (filesFile != null) {
            pathByPkgName = filesFile.getParent();
        }

        // Each path adds the total size of its contents only if it exists.
        if (!TextUtils.isEmpty(strDirType)) {
            File typeFile = new File(strDirType);
            if (typeFile.exists())
                cazUse += dirSize(typeFile);
        }

        if (!TextUtils.isEmpty(pathByPkgName)) {
            File pkgFile = new File(pathByPkgName);
            if (pkgFile.exists())
                cazUse += dirSize(pkgFile);
        }

        // The publish directory is measured whenever it exists, regardless of the storage check
        // above.
        File videoPubPath = new File(path);
        if (videoPubPath.exists()) {
            cazUse += dirSize(videoPubPath);
        }
        // Sizes are summed in bytes from File.length and turned into whole mebibytes by integer
        // division, so 5,000,000 bytes becomes 4.
        cazUse = cazUse / 1024 / 1024;
        new StringBuilder("  freespace: ").append(freeSpace).append("  cheezuse:").append(cazUse);
        new BaseTracerImpl("shorts_freespace")
                .set("freespace",freeSpace)
                .setLong("cheezuse",cazUse)
                .report();
    }

    /**
     * Returns a file's length, or for a directory the recursive sum over all its entries; a
     * directory whose listing returns null adds 0.
     */
    private static long dirSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += dirSize(child);
            }
        }
        return size;
    }

    /**
     * Reports one purchase event; the error code is sent as a string in the field named code.
     */
    public static void reportBodydanceBuy(String gid, String cos, int action, String errorCode){
        new BaseTracerImpl("shorts_bodydance_buy")
                .set("gid",gid)
                .set("cos",cos)
                .set("action",action)
                .set("code",errorCode)
                .report();
    }

    public static void reportDuetEnter(String vid, String action){
        new BaseTracerImpl("shorts_duet_enter")
                .set("vid",vid)
                .set("action",action)
                .report();
    }



}
