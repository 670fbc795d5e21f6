/*
 * A list response with a status, a message and a Data page that holds a hasnext value and the
 * poster items.
 */
package com.cmcm.bean;

import java.util.ArrayList;
import java.util.List;

public class VideoPosterListBean {

    public int status;
    public String msg;
    public Data data = new Data();

    public class Data {
        public int hasnext;
        public List<VideoPosterEditBean> list = new ArrayList<VideoPosterEditBean>();
    }
}
