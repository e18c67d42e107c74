/*
 * Feeds a RecyclerView an effectively endless run of bank logos: each position is mapped back into
 * the logos list, so the same drawables repeat in order as the list scrolls.
 */
package ir.normebex.mpl.pecpayment.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.normebex.mpl.pecpayment.R;

import java.util.ArrayList;

public final class BankGridAdapter extends RecyclerView.Adapter{

    /**
     * Drawable resource ids, shown in this order.
     */
    private ArrayList<Integer> logos;

    public BankGridAdapter(ArrayList<Integer> logos) {
        this.logos = logos;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new BankLogoHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ctc_banklist_item,viewGroup,false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        BankLogoHolder bankLogoHolder=((BankLogoHolder)viewHolder);

        // Wraps the position into the list, e.g. position 50 with 45 logos shows logos.get(5); an
        // empty list makes this modulo throw ArithmeticException.
        i=i%logos.size();
        bankLogoHolder.logo.setImageResource(logos.get(i));
    }

    @Override
    public final int getItemCount() {
        // practically endless list; positions wrap around the logos
        return Integer.MAX_VALUE;
    }

    public final class BankLogoHolder extends RecyclerView.ViewHolder
    {
        public ImageView logo;

        public BankLogoHolder(View itemView){
            super(itemView);
            logo=(ImageView)itemView.findViewById(R.id.bankImg);
        }
    }
}
