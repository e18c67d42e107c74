/*
 * Lists operator services, one row per item, and reuses inflated rows by keeping a view holder in
 * each row's tag. Binding puts the service title in the row and picks a bordered background by
 * operator code. Tapping the row gives a short vibration and opens ServiceDetailsActivity, passing
 * the item's value, title and operator as extras.
 */
package com.brineno.app.charge.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.charge.model.OperatorServiceItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;

/**
 * this is the adapter that shows the list of operator services.
 */
public class OperatorServicesAdapter extends ArrayAdapter<OperatorServiceItem> {
    /**
     * ArrayAdapter serves the passed list by position; rows come from the
     * adapter_operator_services layout.
     */
    public OperatorServicesAdapter(ArrayList<OperatorServiceItem> items) {
        super(G.appContext, R.layout.adapter_operator_services, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        OperatorServiceViewHolder holder;
        OperatorServiceItem item = getItem(position);

        // A null view means nothing is being recycled, so a row is inflated with attachToRoot
        // false (the list attaches it) and its holder is stored in the tag.
        if (view == null) {
            view = G.layoutInflater.inflate(R.layout.adapter_operator_services, parent, false);
            holder = new OperatorServiceViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no findViewById lookups are repeated.
            holder = (OperatorServiceViewHolder) view.getTag();
        }

        holder.bindItem(this, item, position);
        return view;
    }

    /**
     * inner class OperatorServiceViewHolder. keep view handler
     */
    private static class OperatorServiceViewHolder {
        public TextView kindText;
        public LinearLayout contentLayout;
        /**
         * Rebuilt on every tap, so it only ever holds the intent of the latest click from this
         * row.
         */
        Intent detailsIntent;

        public OperatorServiceViewHolder(View view) {
            kindText = (TextView) view.findViewById(R.id.txtServiceKind);
            contentLayout = (LinearLayout) view.findViewById(R.id.layoutContent);
        }

        public void bindItem(final ArrayAdapter<OperatorServiceItem> adapter, final OperatorServiceItem item, int position) {
            Drawable background = null;

            kindText.setText(item.title);

            // An operator other than mci, mtn or rtl leaves it null, which clears the background.
            switch (item.operator) {
                case "mci":
                    background = G.appResources.getDrawable(
                            R.drawable.button_mci_collapse_border);
                    break;
                case "mtn":
                    background = G.appResources.getDrawable(
                            R.drawable.button_mtn_collapse_border);
                    break;
                case "rtl":
                    background = G.appResources.getDrawable(
                            R.drawable.button_rtl_collapse_border);
                    break;
            }

            // handle background api incompatibility
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) contentLayout.setBackgroundDrawable(background);
            else contentLayout.setBackground(background);

            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context
                            .VIBRATOR_SERVICE);
                    // A 30 ms pulse as tap feedback.
                    vibrator.vibrate(30);

                    detailsIntent = new Intent(G.baseContext, ServiceDetailsActivity.class);
                    // Extras are looked up by plain string keys, so any reader must use exactly
                    // "values", "title" and "operatorName".
                    detailsIntent.putExtra("values", item.value);
                    detailsIntent.putExtra("title", item.title);
                    detailsIntent.putExtra("operatorName", item.operator);
                    // FLAG_ACTIVITY_NEW_TASK is what Android requires to start an activity from a
                    // context that is not an Activity.
                    detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    G.baseContext.startActivity(detailsIntent);
                }
            });
        }
    }
}
