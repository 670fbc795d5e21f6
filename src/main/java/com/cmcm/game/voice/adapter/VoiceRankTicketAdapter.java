/*
 * Lists vote-gift tickets, one row per Ticket showing its count and gold value. getView recycles
 * rows through ViewHolder and binds a TicketClickListener to each row. That listener hands the
 * row's Ticket to the public listener field when one is set. The list passed to the constructor is
 * stored as given and read on every getCount and getItem.
 */
package com.cmcm.game.voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.game.voice.model.Ticket;
import com.cmcm.shorts.R;

import java.util.ArrayList;

public class VoiceRankTicketAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<Ticket> tickets;
    private LayoutInflater inflater;

    public OnVoiceTicketItemClick listener;

    public VoiceRankTicketAdapter(Context context, ArrayList<Ticket> tickets) {
        this.context = context;
        this.tickets = tickets;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return tickets == null ? 0 : tickets.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null.
        return position < tickets.size() ? tickets.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Ticket item = (Ticket) getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_voice_rank_ticket_item, parent, false);
            holder = new ViewHolder();
            holder.ticketNumText = (TextView) convertView.findViewById(R.id.tv_voice_ticket_num);
            holder.goldNumText = (TextView) convertView.findViewById(R.id.tv_voice_gold_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Concatenating with "" gives setText a String; an int would be taken as a resource id.
        holder.ticketNumText.setText(item.getNum() + "");
        holder.goldNumText.setText(item.gold);

        // A fresh listener on each bind keeps the recycled row tied to its current ticket.
        convertView.setOnClickListener(new TicketClickListener(context, item));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(context, "hello world!!!!", Toast.LENGTH_SHORT).show();
    }

    static final class ViewHolder {
        TextView ticketNumText;
        TextView goldNumText;
    }

    /**
     * Callback for ticket row taps, registered through the public listener field.
     */
    public interface OnVoiceTicketItemClick {
        public void onTicketClick(Ticket data);
    }

    final class TicketClickListener implements View.OnClickListener {

        Context context;
        Ticket ticket;

        public TicketClickListener(Context c, Ticket t) {
            this.context = c;
            this.ticket = t;
        }

        @Override
        public final void onClick(View v) {
            // listener is read at tap time, so it can be assigned after the rows are built; with
            // none set, a tap does nothing.
            if (listener != null) {
                listener.onTicketClick(ticket);
            }
        }
    }
}
