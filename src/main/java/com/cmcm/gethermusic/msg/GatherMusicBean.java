/*
 * A serializable music record filled from a server JSON object by Gson, so its field names must
 * match the JSON keys, private ones included. The type string ("origin", "local" or "online")
 * changes what some getters return. For original sound, the name is a localized string, the author
 * is the uploader's name and the cover is the uploader's icon. toBgmBO builds a background-music
 * object from those getters, so the same rules reach it.
 */
package com.cmcm.gethermusic.msg;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONObject;

public class GatherMusicBean implements Serializable{
    /**
     * origin，original sound
     * local，selected local music
     * online，selected online music
     */
    public String type = "";

    /**
     * music ID
     */
    public String id = "";

    /**
     * music url
     */
    public String url = "";

    /**
     * music name
     */
    private String name = "";

    /**
     * music author
     */
    private String author = "";

    /**
     * music cover
     */
    public String image = "";

    /**
     * create user id
     */
    public String uid = "";

    /**
     * create user name
     */
    public String uname = "";

    /**
     * create user icon
     */
    private String uface = "";

    /**
     * music share url
     */
    private String share_url = "";

    /**
     * music duration
     */
    public long duration;

    private String length;

    /**
     * local music path
     */
    public String localPath;

    /**
     * share url with title
     */
    public String share_url_withTitle = "";

    private String items = "";

    /**
     * Starts at 0 and is written under the instance lock by setDownloadState.
     */
    private int downloadState = 0;
    public String is_create;

    /**
     *
     * @param object the JSONObject to convert
     * @return the music object
     */
    public static GatherMusicBean fromJsonObject(JSONObject object) {
        // A null object yields null. Otherwise the object is turned back into text and parsed into
        // a new bean.
        if (object == null)
            return null;

        Gson gson = new Gson();
        return gson.fromJson(object.toString(), GatherMusicBean.class);
    }

    /**
     * get the type of music
     * @param usemusic the type
     * @return 1 original   2 local  3 online
     */
    public static int typeFromName(String usemusic) {
        // The guard keeps null out of the string switch, which would throw. Both the plain type
        // and the "use"-prefixed form from getUseType are accepted, so "local" and "uselocal" both
        // give 2. Empty, null or unknown input gives 0.
        if (!TextUtils.isEmpty(usemusic)) {
            switch (usemusic) {
                case "origin":
                case "useorigin":
                    return 1;

                case "local":
                case "uselocal":
                    return 2;

                case "online":
                case "useonline":
                    return 3;

                default:
                    break;
            }
        }

        return 0;
    }

    public final synchronized void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public final String getDisplayTitle() {
        return SongSelectFra.MusicInfo.getMarqueeName(getName(), getAuthor());
    }

    public final BgmBO toBgmBO() {
        BgmBO bgmBO = new BgmBO();
        // The name is the display title built from name and author, not the raw name.
        bgmBO.name = getDisplayTitle();
        bgmBO.fileUrl = url;
        bgmBO.artist = getAuthor();
        // The album gets getCoverUrl, so original-sound music uses the uploader's icon.
        bgmBO.album = getCoverUrl();
        bgmBO.thumbnailUrl = id;
        return bgmBO;
    }

    public final boolean isCreated() {
        // A null or any value other than "1" counts as not created.
        return is_create != null && is_create.equals("1");
    }

    public final String getCoverUrl() {
        // For "origin" the uploader's icon stands as the cover; every other type, empty included,
        // uses image.
        if ("origin".equals(type)) {
            return uface;
        }
        return image;
    }

    public final String getUseType() {
        // For example, "online" becomes "useonline", which typeFromName maps to 3, and an empty
        // type gives "use", which maps to 0.
        return "use" + type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getName() {
        if ("origin".equals(type)) {
            // The name is read from the application's resources, so the application instance must
            // exist.
            return BloodEyeApplication.getInstance().getResources().getString(R.string.original_sound);
        }
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getAuthor() {
        if ("origin".equals(type)) {
            return uname;
        }
        return author;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final String getImage() {
        return image;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }
}
