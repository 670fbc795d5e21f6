/*
 * Holds one page of a list answer: the items plus the paging and share fields. It can flatten
 * itself into a Parcel. writeToParcel writes the four ints, the two strings and then the list, and
 * the protected constructor reads them back in that order. Because that constructor is protected,
 * unpacking is reached from a subclass or from this package.
 */
package com.cmcm.bean;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list answer: the items and the paging fields the server sends beside them
 * ("total", "page", "pageSize", "hasnext", "share_url", "share_text").
 */
public class WrapListBean<T> {

    private int total;
    private int page;
    private int pageSize;
    private int hasnext;
    private String shareUrl;
    private String shareText;
    /**
     * Starts as an empty list, so getList returns null only after setList(null). The Parcel
     * constructor reads into this same instance.
     */
    private List<T> list = new ArrayList<>();

    public WrapListBean() {
    }

    /** Reads what writeToParcel wrote, in the same order. */
    @SuppressWarnings("unchecked")
    protected WrapListBean(Parcel in) {
        total = in.readInt();
        page = in.readInt();
        pageSize = in.readInt();
        hasnext = in.readInt();
        shareUrl = in.readString();
        shareText = in.readString();
        // readList appends into the list created at the field and rebuilds each item with this
        // class's class loader. Items therefore must be of a kind writeList can write, such as
        // Parcelable or String.
        in.readList(list, getClass().getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeInt(page);
        dest.writeInt(pageSize);
        dest.writeInt(hasnext);
        dest.writeString(shareUrl);
        dest.writeString(shareText);
        dest.writeList(list);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** 1 when there is a next page. */
    public int getHasnext() {
        return hasnext;
    }

    public void setHasnext(int hasnext) {
        this.hasnext = hasnext;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareText() {
        return shareText;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
