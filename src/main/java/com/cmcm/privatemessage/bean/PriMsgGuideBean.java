/*
 * Holds the content of a five-step private-message guide as three parallel lists of Android
 * resource ids: drawables, title strings and description strings. Entries at the same index in the
 * three lists belong to one step, so the constructor fills them in matching order.
 */
package com.cmcm.privatemessage.bean;

import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

public class PriMsgGuideBean {

    /**
     * Field initializers run before this body, so imgs already exists here, while titles and
     * secondTitls are created below. The setters replace whole lists and do not check that the
     * three lengths still match, and the rest of the class relies on index i pointing to the same
     * step in each list.
     */
    public PriMsgGuideBean() {
        imgs.add(R.drawable.private_guide_1_img);
        imgs.add(R.drawable.private_guide_2_img);
        imgs.add(R.drawable.private_guide_3_img);
        imgs.add(R.drawable.private_guide_4_img);
        imgs.add(R.drawable.private_guide_5_img);

        titles = new ArrayList<>();
        titles.add(R.string.msgguide_msg_value1);
        titles.add(R.string.msgguide_msg_value2);
        titles.add(R.string.msgguide_msg_value3);
        titles.add(R.string.msgguide_msg_value4);
        titles.add(R.string.msgguide_msg_value5);

        secondTitls = new ArrayList<>();
        secondTitls.add(R.string.msgguide_description_value1);
        secondTitls.add(R.string.msgguide_description_value2);
        secondTitls.add(R.string.msgguide_description_value3);
        secondTitls.add(R.string.msgguide_description_value4);
        secondTitls.add(R.string.msgguide_description_value5);
    }

    private List<Integer> imgs = new ArrayList<>();

    private List<Integer> titles;

    private List<Integer> secondTitls;

    public List<Integer> getImgs() {
        return imgs;
    }

    public void setImgs(List<Integer> imgs) {
        this.imgs = imgs;
    }

    public List<Integer> getTitles() {
        return titles;
    }

    public void setTitles(List<Integer> titles) {
        this.titles = titles;
    }

    public List<Integer> getSecondTitls() {
        return secondTitls;
    }

    public void setSecondTitls(List<Integer> secondTitls) {
        this.secondTitls = secondTitls;
    }
}
