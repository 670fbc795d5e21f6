package com.cmcm.sticker.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cm.show.pages.photo.camera.face.StickerManager;

import java.util.ArrayList;
import java.util.List;

public class StickersGridAdapter extends BaseAdapter {

    List<StickersItem> items;
    String selectedId;
    private Context context;

    public StickersGridAdapter(Context context) {
        items = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled views keep their previous status, which feeds the checks below.
        if(convertView == null){
            convertView = new StickersItemView2(context);
        }

        StickersItem stickersItem = items.get(position);
        StickersItemView2 itemView2 = (StickersItemView2)convertView;
        boolean sameItem = itemView2.getData() != null && TextUtils.equals(itemView2.getData().stickerId, stickersItem.stickerId);
        itemView2.setupView(stickersItem);

        // Status codes as assigned here: 5 for the selected id, and 1 for a view that was 5 for the
        // same sticker or for a downloaded sticker or id "0". A downloading sticker, or a view already
        // at 4 for the same sticker, gets 4. A view at 3 for the same sticker stays 3, and any other gets 2.
        if(TextUtils.equals(stickersItem.stickerId, selectedId)){
            itemView2.setStatus((byte) 5);
        } else {
            // A view that was selected for this same sticker drops to 1 before any download check.
            if(sameItem && 5 == itemView2.getStatus()){
                itemView2.setStatus((byte) 1);
            } else {
                if(StickerManager.getInstance().isStickerDownloaded(stickersItem.bean)
                        || TextUtils.equals("0", stickersItem.stickerId)) {
                    itemView2.setStatus((byte) 1);
                } else {
                    if((sameItem && 4 == itemView2.getStatus()) || StickerManager.getInstance().isDownloading(stickersItem.stickerId)){
                        itemView2.setStatus((byte) 4);
                    } else {
                        if(sameItem && 3 == itemView2.getStatus()){
                            itemView2.setStatus((byte) 3);
                        } else {
                            itemView2.setStatus((byte) 2);
                        }
                    }
                }
            }
        }

        return convertView;
    }


}
