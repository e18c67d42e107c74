/*
 * Builds the rows of an expandable question list, where each row has a title button and a
 * description that a tap on the button shows or hides. getView reuses a recycled row through the
 * holder kept in its tag, and bind copies the title, the text and the open state from the FaqItem.
 * The item's selected flag, not the view, carries the open state across recycling and scrolling.
 */
package com.brineno.app.charge.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.model.FaqItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;

public class FaqAdapter extends ArrayAdapter<FaqItem> {

    public FaqAdapter(ArrayList<FaqItem> faqItems) {
        super(G.appContext, R.layout.adapter_frequently_questions, faqItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FaqItem chargeItem = getItem(position);
        FaqViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered; the holder stored as its
        // tag saves repeating the findViewById lookups when the row is reused.
        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_frequently_questions, parent, false);
            viewHolder = new FaqViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FaqViewHolder) convertView.getTag();
        }
        viewHolder.bind(this, chargeItem, position);
        return convertView;
    }

    private static class FaqViewHolder {
        public TextView descriptionView;
        public Button titleButton;

        public FaqViewHolder(View view) {
            descriptionView = (TextView) view.findViewById(R.id.txtDescription);
            titleButton = (Button) view.findViewById(R.id.btnTitle);
        }

        public void bind(ArrayAdapter<FaqItem> adapter, final FaqItem item, int position) {
            titleButton.setText(item.title);
            descriptionView.setText(item.value);

            // Visibility and background are reset from item.selected on every bind, because a
            // recycled view may still show the open or closed state of another item.
            if (item.selected) {
                descriptionView.setVisibility(View.VISIBLE);
                titleButton.setBackgroundResource(R.drawable.button_background_expand);
            } else {
                descriptionView.setVisibility(View.GONE);
                titleButton.setBackgroundResource(R.drawable.button_background_collapse);

            }

            titleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The toggle reads the current visibility and also writes item.selected, so a
                    // row that scrolls away and is rebound keeps the state the user chose;
                    // INVISIBLE is treated like VISIBLE and collapses the row.
                    switch (descriptionView.getVisibility()) {
                        case View.VISIBLE:
                        case View.INVISIBLE:
                            item.selected = false;
                            descriptionView.setVisibility(View.GONE);
                            titleButton.setBackgroundResource(R.drawable.button_background_collapse);
                            break;
                        case View.GONE:
                            item.selected = true;
                            descriptionView.setVisibility(View.VISIBLE);
                            titleButton.setBackgroundResource(R.drawable.button_background_expand);
                            break;
                    }
                }
            });
        }
    }
}
