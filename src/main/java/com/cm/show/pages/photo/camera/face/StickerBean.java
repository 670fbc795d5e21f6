package com.cm.show.pages.photo.camera.face;

import java.io.Serializable;

/**
 * One face sticker as the sticker config lists it (filled by Gson, cached with writeObject).
 * type "0" is a normal sticker, "1".."3" a channel sticker; status "0" means in use. Two beans
 * are the same sticker when their ids match.
 */
public class StickerBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String type;
    public String status;
    public String usetype;
    /** Cover image URL. */
    public String img;
    /** Resource package URL. */
    public String url;
    public int loop;
    /** Shown with a "new" mark: not in the list cached before. */
    public boolean isNewSticker;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StickerBean)) {
            return false;
        }
        String other = ((StickerBean) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
