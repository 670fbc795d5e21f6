/*
 * Shared base for the list adapters below: it holds a context and an item list. The list stays
 * null until the first non-null addItems call creates it, and each later call appends to it.
 */
package com.cmcm.letter.adapter;

import android.content.Context;

import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：大众匹配适配器
 */
public abstract  class MajorityAdapter <T>extends AbsRecyclerViewAdapter {

    protected Context context;

    protected List<T> items;

    public MajorityAdapter(Context context){
        this.context = context;
    }


    /**
     * A null argument is ignored. Otherwise the items are appended after any existing ones, and
     * the list is created on first use.
     */
    public final void addItems(List<T> items){
        if(items == null){
            return;
        }
        if(this.items == null){
            this.items = new ArrayList<>();
        }
        this.items.addAll(items);
    }


}
