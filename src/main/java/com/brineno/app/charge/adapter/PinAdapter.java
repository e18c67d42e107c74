/*
 * Lists purchased charge pins, one row per PinItem, showing an operator icon, the pin, amount,
 * date and a delete checkbox whose look follows the item's state string. getView reuses row views
 * through a holder stored in the view tag, and the holder's bind wires all row behaviour. Checking
 * a row updates the shared G.markedIds list and switches the toolbar's mark-all and unmark-all
 * texts. Tapping a row builds a detail dialog that copies the operator's USSD charge code, shares
 * a text receipt or a screenshot, dials the code after a CALL_PHONE check, and opens a buy-again
 * panel of payment gateways read from preferences. The holder fields ussdCode and banksHidden
 * carry state between that dialog's listeners.
 */
package com.brineno.app.charge.adapter;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ToolbarActivity;
import com.brineno.app.charge.model.PinItem;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class PinAdapter extends ArrayAdapter<PinItem> {

    public PinAdapter( ArrayList<PinItem> items ) {
        super( G.appContext, R.layout.adapter_pin, items );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // Final so the item can be read by the listeners that bind attaches to this row.
        final PinItem item = getItem( position );
        PinViewHolder viewHolder;

        // A recycled row already carries its holder in the tag, so views are inflated and looked
        // up only for new rows.
        if( convertView == null ) {
            convertView = G.layoutInflater.inflate( R.layout.adapter_pin, parent, false );
            viewHolder = new PinViewHolder( convertView );
            convertView.setTag( viewHolder );
        } else {
            viewHolder = (PinViewHolder) convertView.getTag();
        }

        viewHolder.bind( this, item, position );

        return convertView;
    }

    private static class PinViewHolder {

        /**
         * Kept on the holder, so it is shared by every detail dialog opened from this row; bind
         * resets it before each dialog is shown.
         */
        boolean banksHidden = true;
        ImageView operatorIcon;
        TextView pinText;
        TextView amountText;
        TextView dateText;
        LinearLayout statusLayout;
        LinearLayout buttonRoot;
        CheckBox deleteCheck;
        NumberFormat amountFormat = NumberFormat.getNumberInstance();
        /**
         * Written while a detail dialog is built and read later by the call button and the
         * permission intent, so it must be set before those listeners run.
         */
        String ussdCode;

        public PinViewHolder( View view ) {
            operatorIcon = (ImageView) view.findViewById( R.id.ImageOperator );
            pinText = (TextView) view.findViewById( R.id.TextPin );
            amountText = (TextView) view.findViewById( R.id.TextAmount );
            dateText = (TextView) view.findViewById( R.id.TextDate );
            statusLayout = (LinearLayout) view.findViewById( R.id.LayoutStatus );
            buttonRoot = (LinearLayout) view.findViewById( R.id.ButtonRoot );
            deleteCheck = (CheckBox) view.findViewById( R.id.chkDelete );
        }

        /**
         * Rows are reused, so each bind must reset checkbox visibility and check state and replace
         * both click listeners, or values from the previous item would remain.
         */
        public void bind( final ArrayAdapter<PinItem> adapter, final PinItem item, int position ) {
            // States "0" and any unknown value show the icon and hide the checkbox; "1", "2" and
            // "3" show the checkbox; "5" only sets visibility and leaves the check to
            // item.checked.
            switch( item.state ) {
                case "0":
                    deleteCheck.setVisibility( View.GONE );
                    operatorIcon.setVisibility( View.VISIBLE );
                    deleteCheck.setChecked( false );
                    break;
                case "1":
                    deleteCheck.setVisibility( View.VISIBLE );
                    operatorIcon.setVisibility( View.GONE );
                    deleteCheck.setChecked( false );
                    break;
                case "2":
                    deleteCheck.setVisibility( View.VISIBLE );
                    operatorIcon.setVisibility( View.GONE );
                    deleteCheck.setChecked( true );
                    break;
                case "3":
                    deleteCheck.setVisibility( View.VISIBLE );
                    operatorIcon.setVisibility( View.GONE );
                    deleteCheck.setChecked( false );
                    break;
                case "5":
                    deleteCheck.setVisibility( View.VISIBLE );
                    operatorIcon.setVisibility( View.GONE );
                    break;
                default:
                    deleteCheck.setVisibility( View.GONE );
                    operatorIcon.setVisibility( View.VISIBLE );
                    deleteCheck.setChecked( false );
                    break;
            }

            // For every state but "2" the box ends up showing item.checked, which overrides the
            // setChecked(false) from the switch; only "2" forces it checked.
            if( !item.state.equals( "2" ) )
                deleteCheck.setChecked( item.checked );

            deleteCheck.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    CheckBox checkBox = (CheckBox) v;
                    item.checked = checkBox.isChecked();
                    // Moving to state "5" makes later rebinds of this row keep the user's choice
                    // instead of a forced value.
                    item.state = "5";
                    if( item.checked )
                        G.markedIds.add( String.valueOf( item.id ) );
                    else
                        G.markedIds.remove( String.valueOf( item.id ) );
                    // Ids are stored as strings, so the sort is by characters: "10" comes before
                    // "9".
                    Collections.sort( G.markedIds );

                    // The two checks change the toolbar only at the extremes; with some but not
                    // all rows marked, the texts keep their current visibility. Example: 3 rows,
                    // marking the third of them brings the size to 3 and shows unmark-all.
                    if( G.markedIds.size() == adapter.getCount() ) {
                        ToolbarActivity.markAllText.setVisibility( View.GONE );
                        ToolbarActivity.unmarkAllText.setVisibility( View.VISIBLE );
                    }
                    if( G.markedIds.isEmpty() ) {
                        ToolbarActivity.markAllText.setVisibility( View.VISIBLE );
                        ToolbarActivity.unmarkAllText.setVisibility( View.GONE );
                    }
                }
            } );

            // The returned name is lowercased to find both resources: a name such as "MCI" gives
            // the drawable "operator_mci" and the string "mci".
            final String op_name = DialogManager.getOperatorName( item.productKind, false );

            int operatorIconId = G.appResources.getIdentifier(
                    "operator_" + op_name.toLowerCase(),
                    "drawable",
                    G.currentActivity.getPackageName() );
            operatorIcon.setImageResource( operatorIconId );

            pinText.setText( item.pin );

            // Parsed once and shared by the row text, the dialog and the receipt; a non-integer
            // amount throws NumberFormatException here.
            final int amount = Integer.parseInt( item.amount );
            amountText.setText( amountFormat.format( amount ) );

            dateText.setText( item.date );

            // Builds a new dialog on each tap, so nothing from an earlier dialog is reused except
            // the holder fields.
            buttonRoot.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    final Dialog dialog = new Dialog(
                            G.currentActivity, R.style.BrineNoTranslucent );
                    dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                    dialog.setCancelable( true );
                    dialog.setCanceledOnTouchOutside( true );
                    dialog.setContentView( R.layout.dialog_pin );
                    G.fitDialogWidth( dialog );

                    RelativeLayout layout_status = (RelativeLayout) dialog.findViewById( R.id.layoutStatus );
                    LinearLayout layout_serial = (LinearLayout) dialog.findViewById( R.id.lnrSerial );
                    LinearLayout layout_pin_divider = (LinearLayout) dialog.findViewById( R.id.layoutPinDivider );
                    LinearLayout button_call = (LinearLayout) dialog.findViewById( R.id.ButtonCall );
                    final LinearLayout layout_banks = (LinearLayout) dialog.findViewById( R.id.layoutBanks );

                    TextView text_status = (TextView) dialog.findViewById( R.id.TextStatus );
                    TextView text_operator = (TextView) dialog.findViewById( R.id.TextOperator );
                    TextView text_pin = (TextView) dialog.findViewById( R.id.TextPin );
                    TextView text_serial = (TextView) dialog.findViewById( R.id.TextSerial );
                    TextView text_amount = (TextView) dialog.findViewById( R.id.TextAmount );
                    TextView text_date = (TextView) dialog.findViewById( R.id.TextDate );
                    TextView text_type = (TextView) dialog.findViewById( R.id.TextType );
                    TextView text_type_value = (TextView) dialog.findViewById( R.id.txtType );
                    TextView text_refId = (TextView) dialog.findViewById( R.id.TextRefId );
                    final Button button_buy_again = (Button) dialog.findViewById( R.id.btnBuyAgain );
                    ImageView img_share = (ImageView) dialog.findViewById( R.id.imgShare );

                    String type = item.offline ?
                            G.appContext.getString( R.string.offline ) :
                            G.appContext.getString( R.string.online );

                    int operator_res_id = G.appResources.getIdentifier(
                            op_name.toLowerCase(), "string", G.currentActivity.getPackageName() );

                    // Built before the dialog fields are filled, so each label comes from the
                    // layout's initial text of that view; moving the setText calls below above
                    // this line would put values where labels are expected.
                    final String receipt = G.appResources.getString( R.string.charge_pin ) + "\n" +
                            text_operator.getText().toString() + ": " + G.appResources.getString( operator_res_id ) + "\n" +
                            text_pin.getText().toString() + ": " + item.pin + "\n" +
                            text_amount.getText().toString() + ": " + amountFormat.format( amount ) + " " + G.appResources.getString( R.string.tooman ) + "\n" +
                            text_date.getText().toString() + ": " + item.date + "\n" +
                            text_type.getText().toString() + ": " + type + "\n" +
                            text_refId.getText().toString() + ": " + item.refId;

                    img_share.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View view ) {
                            final Dialog shareDialog = new Dialog( G.currentActivity );
                            shareDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                            shareDialog.setCancelable( true );
                            shareDialog.setCanceledOnTouchOutside( true );
                            shareDialog.setContentView( R.layout.dialog_share );

                            LinearLayout layout_share_text = (LinearLayout) shareDialog.findViewById( R.id.layoutShareText );
                            LinearLayout layout_share_image = (LinearLayout) shareDialog.findViewById( R.id.layoutShareImage );

                            layout_share_text.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    G.shareText( "«" + G.appName + "»", receipt );
                                }
                            } );
                            // The screenshot is taken of the pin dialog, not of the share dialog
                            layout_share_image.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    // Passes the buy-again button and bank panel visibility as
                                    // they are at the moment of the tap, not as they were when the
                                    // dialog opened.
                                    G.takeScreenshot( dialog, button_buy_again.getVisibility(), layout_banks.getVisibility() );
                                }
                            } );

                            shareDialog.show();
                        }
                    } );

                    text_type_value.setText( item.offline ?
                            G.appContext.getString( R.string.offline ) :
                            G.appContext.getString( R.string.online ) );

                    // Only a status of exactly "100" gets the green header and success text; every
                    // other value gets red and unsuccess.
                    int headerBackground = item.status.equals( "100" ) ? R.drawable.dialog_header_green : R.drawable.dialog_header_red;
                    int status_res_id = item.status.equals( "100" ) ? R.string.success : R.string.unsuccess;

                    layout_status.setBackgroundResource( headerBackground );
                    text_status.setText( G.appResources.getString( status_res_id ) );

                    text_operator.setText( G.appResources.getString( operator_res_id ) );

                    // Build the operator's USSD code for charging with this pin
                    if( op_name.equals( "MCI" ) )
                        ussdCode = "*140*#" + item.pin + "#";
                    else if( op_name.equals( "MTN" ) )
                        ussdCode = "*141*" + item.pin + "#";
                    else if( op_name.equals( "RTL" ) )
                        ussdCode = "*141*" + item.pin + "#";

                    // Showing and copying the code relies on the operator check above having set
                    // ussdCode.
                    text_pin.setText( ussdCode );
                    G.copyToClipboard( ussdCode );
                    Toast.makeText( G.appContext, "رمز شارژ کپی شد", Toast.LENGTH_LONG ).show();

                    // An empty serial hides both the serial row and its divider; otherwise the
                    // serial is shown.
                    if( item.serial.equals( "" ) ) {
                        layout_serial.setVisibility( View.GONE );
                        layout_pin_divider.setVisibility( View.GONE );
                    } else
                        text_serial.setText( item.serial );

                    text_amount.setText( amountFormat.format( amount ) );

                    text_date.setText( item.date );

                    text_refId.setText( item.refId );

                    button_call.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View view ) {
                            // The hash sign is encoded as %23 because a raw '#' would start a URI
                            // fragment; for example "*141*1234#" becomes "tel:*141*1234%23".
                            String telUri = "tel:" + ussdCode.replace( "#", Uri.encode( "#" ) );
                            // Without CALL_PHONE the code is not dialled; the explanation dialog
                            // cannot be closed by an outside touch and leads to
                            // PermissionsResultActivity instead.
                            if( ActivityCompat.checkSelfPermission( G.currentActivity, Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED ){
                                final Dialog needPermissionDialog = new Dialog( G.currentActivity, R.style.BrineNoTranslucent );
                                needPermissionDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                                needPermissionDialog.setContentView( R.layout.dialog_need_permission );
                                needPermissionDialog.setCanceledOnTouchOutside( false );
                                needPermissionDialog.show();
                                TextView description = (TextView) needPermissionDialog.findViewById( R.id.txtDescription );
                                description.setText( G.appResources.getString( R.string.call_permission_description ) );
                                Button understand = (Button) needPermissionDialog.findViewById( R.id.btnUnderstand );
                                understand.setOnClickListener( new View.OnClickListener() {
                                    @Override
                                    public void onClick( View v ) {
                                        needPermissionDialog.dismiss();
                                        Intent intent = new Intent( G.appContext, PermissionsResultActivity.class );
                                        // The activity is started from the application context,
                                        // which needs FLAG_ACTIVITY_NEW_TASK.
                                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                        intent.putExtra( "service", "operatorsServices" );
                                        intent.putExtra( "operator", ussdCode );
                                        G.appContext.startActivity( intent );
                                    }
                                } );
                            } else {
                                G.currentActivity.startActivity( new Intent( Intent.ACTION_CALL, Uri.parse( telUri ) ) );
                            }
                        }
                    } );

                    // dialog.show() runs only at the end of this listener, so the dialog is not
                    // showing yet and the flag is reset to hidden for every new dialog.
                    if( !dialog.isShowing() )
                        banksHidden = true;
                    final Vibrator vibrator = (Vibrator) G.appContext.getSystemService( Context.VIBRATOR_SERVICE );
                    button_buy_again.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View view ) {
                            vibrator.vibrate( 30 );
                            // Each tap toggles the bank panel and swaps the button text between
                            // closing and buy again, keeping banksHidden in step.
                            if( banksHidden ) {
                                layout_banks.setVisibility( View.VISIBLE );
                                button_buy_again.setText( G.appResources.getString( R.string.closing ) );
                                banksHidden = false;
                            } else {
                                layout_banks.setVisibility( View.GONE );
                                button_buy_again.setText( G.appResources.getString( R.string.buy_again ) );
                                banksHidden = true;
                            }
                        }
                    } );

                    try {
                        // The gateway list comes from preferences, falling back to G.ussdTypesJson
                        // when none is stored.
                        String gateways = G.appContext.getSharedPreferences( "share_preferences", Context.MODE_PRIVATE ).getString( "payment_gateways", G.ussdTypesJson );
                        JSONArray jsonArray = new JSONArray( gateways );
                        for( int i = 0; i < jsonArray.length(); i++ ) {
                            String bank_name = "Bank" + jsonArray.get( i );
                            // "USSD" and "Mobile" map to their own views; every other entry maps
                            // to BankInternet, so several entries can show the same view. Example:
                            // ["USSD","Card"] shows BankUSSD and BankInternet.
                            if( jsonArray.get( i ).equals( "USSD" ) || jsonArray.get( i ).equals( "Mobile" ) )
                                bank_name = "Bank" + jsonArray.get( i );
                            else
                                bank_name = "BankInternet";

                            final int bankViewId = G.appResources.getIdentifier(
                                    bank_name,
                                    "id",
                                    G.appContext.getPackageName() );

                            // getIdentifier returns 0 when no such id exists, so entries without a
                            // matching view are skipped.
                            if( bankViewId != 0 ) {
                                LinearLayout bankItem = (LinearLayout) dialog.findViewById( bankViewId );
                                bankItem.setVisibility( View.VISIBLE );
                                bankItem.setOnClickListener( new View.OnClickListener() {
                                    @Override
                                    public void onClick( View view ) {
                                        vibrator.vibrate( 30 );
                                        // The detail dialog is closed before the chosen purchase
                                        // flow starts.
                                        dialog.dismiss();
                                        // The gateway is recovered from the view's resource name,
                                        // so "BankMobile" gives "Mobile"; views reached through
                                        // BankInternet give "Internet".
                                        String gatewayName = view.getResources().getResourceEntryName( bankViewId ).replace( "Bank", "" );
                                        final PurchaseFlow.UssdPurchase ussdPurchase = new PurchaseFlow.UssdPurchase();
                                        final PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
                                        final PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();
                                        switch( gatewayName ){
                                            case "USSD":
                                                // Missing phone or email preferences are passed as
                                                // empty strings.
                                                ussdPurchase.dialPin( G.userInfoPrefs.getString( "phone", "" ), op_name, item.amount );
                                                break;
                                            case "Mobile":
                                                webservicePurchase.buyProduct( item.productKind, G.userInfoPrefs.getString( "phone", "" ), G.userInfoPrefs.getString( "phone", "" ), G.userInfoPrefs.getString( "email", "" ) );
                                                break;
                                            case "Internet":
                                                onlinePurchase.onlinePinPurchase( G.userInfoPrefs.getString( "phone", "" ), item.productKind, G.userInfoPrefs.getString( "email", "" ), "" );
                                                break;
                                            case "Zarinpal":
                                                onlinePurchase.onlinePinPurchase( G.userInfoPrefs.getString( "phone", "" ), item.productKind, G.userInfoPrefs.getString( "email", "" ), "Zarinpal" );
                                                break;
                                        }
                                    }
                                } );
                            }
                        }
                    } catch( JSONException e ) {
                        // A malformed gateway list stops the loop; views already set up stay
                        // visible and the dialog is still shown below.
                        e.printStackTrace();
                        Log.i( "LOG", "payment gateway exception in pin adapter: ", e );
                    }

                    dialog.show();
                }
            } );

        }
    }

}
