/*
 * Holder for one download request: source URL, destination path and an integer resource type that
 * is passed back through the download callbacks.
 */
package com.meicam.nvcheez.download;

public class DownloadInfo {

    String m_url;

    String m_destPath;

    int m_resType;

    public void setUrl(String url){
        this.m_url = url;
    }

    public String getUrl(){
        return this.m_url;
    }

    public void setDestPath(String path){
        this.m_destPath = path;
    }

    public String getDestPath(){
        return this.m_destPath;
    }

    public void setResType(int type){
        this.m_resType = type;
    }

    public int getResType(){
        return this.m_resType;
    }
}
