/*
 * Fills a list with package rows built from PackageItem objects and, when a row is tapped, sends
 * that row's package details as a local broadcast with the action "internet_package". getView
 * reuses recycled row views by keeping a PackageViewHolder in each view's tag, so each row's
 * layout is inflated and its child views found only once. bind then writes the item's fields into
 * those views and sets a new click listener. Receivers read the details back by the string keys
 * used in onClick.
 */
package com.brineno.app.charge.adapter;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.model.PackageItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;

public class PackageAdapter extends ArrayAdapter<PackageItem> {

    /**
     * Rows use the adapter_package layout and are built with G.appContext rather than an Activity
     * context.
     */
    public PackageAdapter(ArrayList<PackageItem> items) {
        super( G.appContext, R.layout.adapter_package, items );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        final PackageItem item = getItem( position );
        PackageViewHolder viewHolder;

        // A null convertView means no row is available for reuse, so a new one is inflated with
        // attachToRoot false and the list attaches it. The holder goes into the view's tag so
        // later reuses skip the findViewById lookups.
        if( convertView == null ) {
            convertView = G.layoutInflater.inflate( R.layout.adapter_package, parent, false );
            viewHolder = new PackageViewHolder( convertView );
            convertView.setTag( viewHolder );
        } else {
            viewHolder = (PackageViewHolder) convertView.getTag();
        }

        viewHolder.bind( this, item, position );

        return convertView;
    }

    private static class PackageViewHolder {

        private TextView durationText;
        private TextView priceText;
        private TextView dayVolumeText;
        private TextView nightVolumeText;
        private TextView otherText;
        private LinearLayout rootLayout;
        private LinearLayout otherLayout;

        public PackageViewHolder( View view ) {
            durationText = (TextView) view.findViewById( R.id.txtDialogDuration );
            priceText = (TextView) view.findViewById( R.id.txtDialogPrice );
            dayVolumeText = (TextView) view.findViewById( R.id.txtDialogDayVolume );
            nightVolumeText = (TextView) view.findViewById( R.id.txtDialogNightVolume );
            otherText = (TextView) view.findViewById( R.id.txtDialogOther );
            rootLayout = (LinearLayout) view.findViewById( R.id.layoutRoot );
            otherLayout = (LinearLayout) view.findViewById( R.id.layoutDialogOther );

        }

        public void bind( ArrayAdapter<PackageItem> adapter, final PackageItem item, int position ) {
            durationText.setText( item.duration );
            priceText.setText( G.formatWithCommas( item.price ) );
            dayVolumeText.setText( item.dayVolume );
            nightVolumeText.setText( item.nightVolume );
            otherText.setText( item.other );
            // otherVisibility is passed straight to setVisibility as a View visibility constant,
            // which hides or shows the extra section for each item.
            otherLayout.setVisibility( item.otherVisibility );

            // Broadcast the selected package to the local listeners
            rootLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Intent intent = new Intent( "internet_package" );
                    intent.putExtra( "duration", item.duration );
                    intent.putExtra( "price", item.price );
                    intent.putExtra( "day_volume", item.dayVolume );
                    intent.putExtra( "night_volume", item.nightVolume );
                    intent.putExtra( "other", item.other );
                    intent.putExtra( "package_id", item.packageId );
                    intent.putExtra( "ussd_code", item.ussdCode );
                    // LocalBroadcastManager delivers only inside this app's process, so a receiver
                    // must register for "internet_package" with this same manager.
                    LocalBroadcastManager.getInstance( G.appContext ).sendBroadcast( intent );
                }
            } );

        }
    }

}
