/*
 * Shows support tickets in a RecyclerView from six parallel lists indexed by position. A tap on a
 * row first tells an optional item listener, then opens MessengerActivity for that ticket and
 * finishes the current activity. The holder is an inner class so that its onClick can reach the
 * adapter's listener.
 */
package com.brineno.app.charge.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.MessengerActivity;
import com.brineno.app.res_2082.R;

import java.util.List;

/**
 * The item count comes from titles, so the other five lists must hold at least as many entries, or
 * get would fail on the same position.
 */
public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {
    private LayoutInflater inflater;
    private List<String> dates, types, situations, numbers, titles;
    private List<Boolean> unreadFlags;
    private OnItemClickListener itemClickListener;

    /**
     * The lists are stored, not copied, so they stay shared with the caller.
     */
    public TicketAdapter(Context context, List<String> dates, List<String> types, List<String> situations,
                         List<String> numbers, List<String> titles, List<Boolean> unreadFlags) {
        this.inflater = LayoutInflater.from(context);
        this.dates = dates;
        this.types = types;
        this.situations = situations;
        this.numbers = numbers;
        this.titles = titles;
        this.unreadFlags = unreadFlags;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.adapter_ticket, viewGroup, false);

        return new TicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TicketViewHolder viewHolder, int position) {
        String currentDate = dates.get(position);
        String currentType = types.get(position);
        // Kept final because the click listener built below captures them.
        final String currentSituation = situations.get(position);
        final String currentNumber = numbers.get(position);
        String currentTitle = titles.get(position);
        boolean unreadMessage = unreadFlags.get(position);

        viewHolder.dateText.setText(currentDate);
        viewHolder.typeText.setText(currentType);
        viewHolder.situationText.setText(currentSituation);
        viewHolder.numberText.setText(currentNumber);
        viewHolder.titleText.setText(currentTitle);

        viewHolder.ticketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's item click listener hears of the tap first.
                viewHolder.onClick(view);
                // The ticket number goes as ticket_id, its situation as ticket_status, and an
                // empty message; the list activity then finishes.
                Intent messengerIntent = new Intent(G.currentActivity, MessengerActivity.class);
                messengerIntent.putExtra("ticket_id", currentNumber);
                messengerIntent.putExtra("ticket_status", currentSituation);
                messengerIntent.putExtra("message", "");
                G.currentActivity.startActivity(messengerIntent);
                G.currentActivity.finish();
            }
        });

        // Both branches set visibility, because a recycled holder may still show the icon from an
        // earlier ticket.
        if (unreadMessage) {
            viewHolder.newMessageIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newMessageIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    /**
     * The listener stored here is called from TicketViewHolder.onClick, which the row's click
     * listener calls on every tap.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    /**
     * An inner class rather than a static one, so onClick can read the adapter's
     * itemClickListener.
     */
    public class TicketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView dateText, typeText, situationText, numberText, titleText;
        LinearLayout ticketLayout;
        ImageView newMessageIcon;

        TicketViewHolder(View view) {
            super(view);
            dateText = ((TextView) view.findViewById(R.id.txtTicketDate));
            typeText = ((TextView) view.findViewById(R.id.txtTicketType));
            situationText = ((TextView) view.findViewById(R.id.txtTicketSituation));
            numberText = ((TextView) view.findViewById(R.id.txtTicketNumber));
            titleText = ((TextView) view.findViewById(R.id.txtTicketTitle));
            ticketLayout = ((LinearLayout) view.findViewById(R.id.layoutTicket));
            newMessageIcon = ((ImageView) view.findViewById(R.id.imgNewMessage));
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // Nothing happens when no listener is set; getLayoutPosition gives the row's
                // position as of the latest layout.
                itemClickListener.onItemClick(view, getLayoutPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
