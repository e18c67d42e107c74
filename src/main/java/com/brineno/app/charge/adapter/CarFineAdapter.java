package com.brineno.app.charge.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.charge.model.CarFineItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;

///////////////////////////////////////////// CAR FINE ITEM ADAPTER ///////////////////////////////////////////////////////
public class CarFineAdapter extends ArrayAdapter<CarFineItem> {

    // Data
    public CarFineAdapter(ArrayList<CarFineItem> list){
        // Built on the application context; the click handler uses G.currentActivity to start the
        // activity.
        super(G.appContext, R.layout.adapter_car_fine,list);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // Get data
        CarFineItem fineItem = getItem(i);

        // View
        CarFineViewHolder viewHolder;
        // A null view means a fresh row; a recycled row's holder comes back from its tag.
        if (view == null){

            // Inflate view
            view = G.layoutInflater.inflate(R.layout.adapter_car_fine,parent,false);

            // View holder
            viewHolder = new CarFineViewHolder(view);
            view.setTag(viewHolder);

        }else{

            // Set view holder from view
            viewHolder = (CarFineViewHolder) view.getTag();
        }

        // Bind item data to view
        viewHolder.bind(this,fineItem,i);

        return view;
    }

    // Car Fine View Holder
    private static class CarFineViewHolder {

        // Layout widgets
        TextView locationText,kindText,amountText,dateTimeText,fineTypeText;
        /**
         * Root row layout; tapping it opens the bill screen for that fine.
         */
        LinearLayout layout;

        // View holder
        public CarFineViewHolder(View view){

            // Layout widgets
            locationText = view.findViewById(R.id.txtFineLocation);
            kindText = view.findViewById(R.id.txtFineKind);
            amountText = view.findViewById(R.id.txtAmount);
            dateTimeText = view.findViewById(R.id.txtDateTime);
            fineTypeText = view.findViewById(R.id.txtFineType);
            layout = view.findViewById(R.id.layoutCarFine);
        }

        // Bind item data to view
        public void bind(ArrayAdapter<CarFineItem> adapter, CarFineItem item, int i){

            // Set location
            locationText.setText(item.location+" - "+item.locationDetail+" - "+item.fineType);

            // Set kind
            kindText.setText(item.kind);

            // Set fine type
            fineTypeText.setText(item.fineType);

            // Set amount without its last character
            amountText.setText(G.toPersianDigits(G.formatWithCommas(item.amount.substring(0,item.amount.length()-1))));

            // Set date and time
            dateTimeText.setText(G.toPersianDigits(item.dateTime));

            // Open bill activity for this fine
            layout.setOnClickListener(new View.OnClickListener() {
                // Details go through static fields of G, so the latest tap replaces those of any
                // earlier one.
                @Override
                public void onClick(View view) {

                    // Pass selected fine data to bill activity
                    G.retryCount = item.retryCount;
                    G.billId = item.billId;
                    G.paymentId = item.paymentId;

                    // Start bill activity
                    Intent activityIntent = new Intent(G.currentActivity, BillActivity.class);
                    activityIntent.putExtra("activity_name", G.appResources.getString(R.string.pay_car_fine));
                    // The car fine dialog is dismissed only after the activity is started.
                    G.currentActivity.startActivity(activityIntent);

                    // Dismiss car fine dialog
                    G.currentDialog.dismiss();
                }
            });
        }
    }
}
