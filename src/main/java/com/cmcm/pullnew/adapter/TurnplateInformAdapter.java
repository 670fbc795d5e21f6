/*
 * Shows the strings in the public items list, one TextView row each, as a BaseAdapter. When no
 * view is offered for reuse, getView inflates the row layout from the application context and
 * keeps its TextView in a ViewHolder tag; otherwise it reuses the tagged holder. Callers fill
 * items directly.
 */
package com.cmcm.pullnew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

import java.util.ArrayList;

public class TurnplateInformAdapter extends BaseAdapter {
    public ArrayList<String> items = new ArrayList<String>();



    @Override
    public Object getItem(int i) {
        return getItemText(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the id, so ids shift when items change.
        return i;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        String itemText = getItemText(i);
        // items.get throws for an out-of-range index, so this check only catches null entries
        // stored in the list.
        if (itemText == null) {
            return null;
        }
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the XML root's layout params are not applied.
            view = View.inflate(BloodEyeApplication.getInstance().getApplicationContext(), R.layout.wheel_turn_plate_info_item_layout, null);
            holder.nameText = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            holder.nameText.setText(itemText);
        }

        return view;
    }

    public class ViewHolder {
        public TextView nameText;
    }


    private String getItemText(int position) {
        return items.get(position);
    }
}
