/*
 * Data for one entry of the particle effect list, with state strings for download and unzip
 * progress; identity rests on index alone, so two beans with the same index are equal and share a
 * hash code.
 */
package com.cmcm.shortvideo.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 粒子特效列表返回的每一条数据
 */
public class ParticleEffectBean implements Serializable {
    public static final String STATE_UNZIP_ERROR = "unzip_error";
    public static final String STATE_UNZIP_SUCCESS = "unzip_success";
    public static final String STATE_DOWNLOAD_ERROR = "download_error";
    public static final String STATE_DOWNLOADING = "downloading";

    public String index;

    public String image;

    public String name;

    public String url;

    // 下载zip包的路径
    public String zipPath;

    // 解压zip包后的的路径
    public String unZipPath;

    public String state;

    @Override
    public boolean equals(Object obj) {
        // A null or empty index on either side makes the result false, so such a bean matches no
        // bean at all, itself included.
        if (obj instanceof ParticleEffectBean) {
            ParticleEffectBean objBean = (ParticleEffectBean) obj;
            if (!TextUtils.isEmpty(index)
                    && !TextUtils.isEmpty(objBean.index)
                    && index.equals(objBean.index)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return index == null ? 0 : index.hashCode();
    }
}
