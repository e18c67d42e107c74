package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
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

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.ToolbarActivity;
import com.brineno.app.charge.model.PinItem;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.charge.util.PurchaseFlow.OnlinePurchase;
import com.brineno.app.charge.util.PurchaseFlow.WebservicePurchase;
import com.brineno.app.res_2082.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

////////////////////////////////////// ANTIVIRUS ITEM ADAPTER ///////////////////////////////////////////////////////
public class AntiVirusAdapter extends ArrayAdapter<PinItem> {

    // Data
    public AntiVirusAdapter(ArrayList<PinItem> list){
        // The adapter is bound to the application context, so it holds no reference to an
        // activity; dialogs opened from rows use G.currentActivity instead.
        super(G.appContext, R.layout.adapter_pin,list);
    }

    /**
     * Rows are recycled, so bind must reset every widget and listener it touches, or a reused row
     * keeps the state of the item it showed before.
     */
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // Get data
        PinItem pinItem = getItem(i);

        // View
        PinViewHolder viewHolder;
        // A null view means a fresh row; otherwise the holder created for it earlier is read back
        // from its tag.
        if (view == null){

            // Inflate view
            view = G.layoutInflater.inflate(R.layout.adapter_pin,parent,false);

            // View holder
            viewHolder = new PinViewHolder(view);

            // Set view
            view.setTag(viewHolder);

        }else{

            // Set view holder from view
            viewHolder = (PinViewHolder) view.getTag();
        }

        // The adapter is passed on so the check listener can compare the selection size with the
        // row count.
        // Bind item data to view
        viewHolder.bind(this,pinItem,i);

        // When a recycled view was passed in, that same view is returned after rebinding.
        return view;
    }

    // Pin View Holder
    private static class PinViewHolder {

        // Layout widgets
        ImageView operatorIcon;
        /**
         * In this row pinText shows the item's name, not its pin; the pin appears only in the
         * detail dialog.
         */
        TextView pinText,kindLabelText,amountText,dateText;
        LinearLayout buttonRoot,operatorLayout;
        CheckBox deleteCheck;
        /**
         * Uses the default locale's grouping, so 25000 shows as "25,000" in an English locale.
         */
        NumberFormat amountFormat = NumberFormat.getNumberInstance();
        /**
         * Shared by every dialog opened from this row, since the holder lives as long as the
         * recycled view.
         */
        boolean banksHidden;

        // View holder
        public PinViewHolder(View view){

            // Layout widgets
            operatorIcon = view.findViewById(R.id.ImageOperator);
            pinText = view.findViewById(R.id.TextPin);
            kindLabelText = view.findViewById(R.id.TextPinView);
            amountText = view.findViewById(R.id.TextAmount);
            dateText = view.findViewById(R.id.TextDate);
            buttonRoot = view.findViewById(R.id.ButtonRoot);
            operatorLayout = view.findViewById(R.id.layoutOperator);
            deleteCheck = view.findViewById(R.id.chkDelete);
        }

        // Bind item data to view
        public void bind(ArrayAdapter<PinItem> adapter, PinItem item, int i){

            // Each state sets both the check and the icon visibility, so a recycled row never
            // keeps the look of its previous item.
            switch (item.state){
                // item.state must not be null, since a switch on a null String throws
                // NullPointerException.
                case "0":
                    // Set delete check invisible
                    deleteCheck.setVisibility(View.GONE);
                    // Set operator icon visibility
                    operatorIcon.setVisibility(View.VISIBLE);
                    // Set delete check
                    deleteCheck.setChecked(false);
                    break;
                case "1":
                    // Set delete check visible
                    deleteCheck.setVisibility(View.VISIBLE);
                    // Set operator icon visibility
                    operatorIcon.setVisibility(View.GONE);
                    // Set delete check
                    deleteCheck.setChecked(false);
                    break;
                // Forcing the box on here does not add the id to G.markedIds; bind never changes
                // that list.
                case "2":
                    // Set delete check visible
                    deleteCheck.setVisibility(View.VISIBLE);
                    // Set operator icon visibility
                    operatorIcon.setVisibility(View.GONE);
                    // Set delete check
                    deleteCheck.setChecked(true);
                    break;
                case "3":
                    // Set delete check visible
                    deleteCheck.setVisibility(View.VISIBLE);
                    // Set operator icon visibility
                    operatorIcon.setVisibility(View.GONE);
                    // Set delete check
                    deleteCheck.setChecked(false);
                    break;
                // State "5" leaves the checked value alone; the line after the switch sets it from
                // item.checked.
                case "5":
                    // Set delete check visible
                    deleteCheck.setVisibility(View.VISIBLE);
                    // Set operator icon visibility
                    operatorIcon.setVisibility(View.GONE);
                    break;
                // Any state not listed above, such as "4", looks like state "0": the icon is shown
                // and the checkbox hidden.
                default:
                    // Set delete check invisible
                    deleteCheck.setVisibility(View.GONE);
                    // Set operator icon visibility
                    operatorIcon.setVisibility(View.VISIBLE);
                    // Set delete check
                    deleteCheck.setChecked(false);
                    break;
            }

            // Only state "2" forces the box on; every other state takes item.checked, so a box
            // ticked by hand survives scrolling.
            if (!item.state.equals("2"))

                // Set checked
                deleteCheck.setChecked(item.checked);

            // On item check
            deleteCheck.setOnClickListener(new View.OnClickListener() {
                // The CheckBox toggles itself before calling onClick, so isChecked already gives
                // the new value. The id is removed as a String, so it goes by value, not by index.
                @Override
                public void onClick(View view) {

                    // Delete check
                    CheckBox checkBox = (CheckBox) view;

                    // Set check
                    item.checked = checkBox.isChecked();

                    // Marks the row as changed by hand, so a later bind shows item.checked instead
                    // of the state's default.
                    item.state = "5";

                    // Selected
                    if (item.checked)

                        // Add id to arraylist
                        G.markedIds.add(String.valueOf(item.id));

                    else

                        // Remove id from arraylist
                        G.markedIds.remove(String.valueOf(item.id));

                    // Sort list
                    Collections.sort(G.markedIds);

                    // Manage mark/unmark visibility
                    if (G.markedIds.size() == adapter.getCount()) {

                        // Set mark/unmark visibility
                        ToolbarActivity.markAllText.setVisibility(View.GONE);

                        // Set mark/unmark visibility
                        ToolbarActivity.unmarkAllText.setVisibility(View.VISIBLE);
                    }

                    // Not an else branch: with zero rows both tests hold, and this one runs last
                    // and shows mark-all.
                    if (G.markedIds.isEmpty()) {

                        // Set mark/unmark visibility
                        ToolbarActivity.markAllText.setVisibility(View.VISIBLE);

                        // Set mark/unmark visibility
                        ToolbarActivity.unmarkAllText.setVisibility(View.GONE);
                    }
                }
            });

            // Get online operator name
            String onlineOperatorName = DialogManager.getOperatorName(item.productKind,false);

            // Load online operator antivirus icon
            int antivirusId = G.appResources.getIdentifier("antivirus_"+onlineOperatorName.toLowerCase(), "drawable",G.currentActivity.getPackageName());

            // Load online operator icon
            int operatorId = G.appResources.getIdentifier(onlineOperatorName.toLowerCase(),"drawable",G.currentActivity.getPackageName());

            // Operator icon is visible
            if (operatorIcon.getVisibility() == View.VISIBLE) {

                // Set background
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)

                    // Set operator layout background
                    operatorLayout.setBackgroundDrawable(G.appResources.getDrawable(antivirusId));

                else

                        // Set operator layout background
                        operatorLayout.setBackground(G.appResources.getDrawable(antivirusId));
            } else {
                // A recycled row drops the background of the item it showed before
                operatorLayout.setBackgroundResource(0);
            }

            // Set operator icon drawable
            operatorIcon.setImageDrawable(G.appResources.getDrawable(operatorId));

            // Set pin identifier
            kindLabelText.setText(G.appResources.getString(R.string.kind));

            // Set pin name
            pinText.setText(item.name);

            // Get integer amount
            int intAmount = Integer.parseInt(item.amount);

            // Set amount text
            amountText.setText(amountFormat.format(intAmount));

            // Set buy date
            dateText.setText(item.date);

            // Open detail dialog
            buttonRoot.setOnClickListener(new View.OnClickListener() {
                // A new dialog and new listeners are built on every tap, so nothing from an
                // earlier dialog carries over.
                @Override
                public void onClick(View view) {

                    // Detail dialog
                    final Dialog pinDialog = new Dialog(G.currentActivity,R.style.BrineNoTranslucent);

                    // No title
                    pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    // Cancelable
                    pinDialog.setCancelable(true);

                    // Canceled on touch outside
                    pinDialog.setCanceledOnTouchOutside(true);

                    // Set dialog content
                    pinDialog.setContentView(R.layout.dialog_pin);

                    // Fit dialog width to screen
                    G.fitDialogWidth(pinDialog);

                    // Layouts
                    RelativeLayout statusPin = (RelativeLayout)pinDialog.findViewById(R.id.layoutStatus);
                    // Views are looked up in the dialog's layout, so ids such as TextPin refer to
                    // dialog_pin, not the row.
                    LinearLayout buttonCall = (LinearLayout)pinDialog.findViewById(R.id.ButtonCall);
                    // bankUSSD is hidden before the gateway loop, and the loop shows it again only
                    // when the list contains "USSD".
                    final LinearLayout bankUSSD = pinDialog.findViewById(R.id.BankUSSD);
                    // layoutBanks is read by the buy-again toggle and by the screenshot listener;
                    // until the first toggle it keeps the visibility dialog_pin gives it.
                    final LinearLayout layoutBanks = pinDialog.findViewById(R.id.layoutBanks);

                    // Text widgets
                    TextView textStatusPin = (TextView) pinDialog.findViewById(R.id.TextStatus);
                    // TextOperator gets the item's name and TextOperatorView the kind label, the
                    // same pair the row shows.
                    TextView textOperatorPin = (TextView) pinDialog.findViewById(R.id.TextOperator);
                    TextView textOperatorViewPin = (TextView) pinDialog.findViewById(R.id.TextOperatorView);
                    // textPin, textSerialPin, textAmountPin, textDatePin, textTypePin and
                    // textRefIdPin still hold dialog_pin's label text here; the share message
                    // reads them as captions, so their setText calls must stay below it.
                    TextView textPin = (TextView) pinDialog.findViewById(R.id.TextPin);
                    TextView textSerialPin = (TextView) pinDialog.findViewById(R.id.TextSerial);
                    TextView textAmountPin = (TextView) pinDialog.findViewById(R.id.TextAmount);
                    TextView textDatePin = (TextView) pinDialog.findViewById(R.id.TextDate);
                    TextView textTypePin = (TextView) pinDialog.findViewById(R.id.TextType);
                    // txtType holds the online or offline value, while TextType keeps its label
                    // and only supplies the caption in the share message.
                    TextView txtTypePin = (TextView) pinDialog.findViewById(R.id.txtType);
                    TextView textRefIdPin = (TextView) pinDialog.findViewById(R.id.TextRefId);

                    // Set type
                    txtTypePin.setText(item.offline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online));

                    // Phone & Share
                    ImageView phonePin = (ImageView) pinDialog.findViewById(R.id.imgPhone);
                    // sharePin opens a new share dialog on every tap.
                    ImageView sharePin = (ImageView) pinDialog.findViewById(R.id.imgShare);

                    // Buy again
                    Button buyAgainPin = (Button) pinDialog.findViewById(R.id.btnBuyAgain);

                    // Get pin type
                    String pinType = (item.offline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online));

                    // Final string to share
                    String pinShareMessage = G.appResources.getString(R.string.antivirus) + "\n" +
                            G.appResources.getString(R.string.kind) + ": " + item.name + "\n" +
                            textPin.getText().toString() + ": " + item.pin + "\n" +
                            textAmountPin.getText().toString() + ": " + amountFormat.format(intAmount) + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            textDatePin.getText().toString() + ": " + item.date + "\n" +
                            textSerialPin.getText().toString() + ": " + item.serial + "\n" +
                            textTypePin.getText().toString() + ": " + pinType + "\n" +
                            textRefIdPin.getText().toString() + ": " + item.refId;

                    // Share layout click listener
                    sharePin.setOnClickListener(new View.OnClickListener() {
                        // The share dialog uses the default theme rather than BrineNoTranslucent,
                        // and neither share choice dismisses it.
                        @Override
                        public void onClick(View view) {

                            // Share dialog
                            final Dialog shareDialog = new Dialog(G.currentActivity);

                            // No title
                            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            // Cancelable
                            shareDialog.setCancelable(true);

                            // Canceled on touch outside
                            shareDialog.setCanceledOnTouchOutside(true);

                            // Set share dialog content
                            shareDialog.setContentView(R.layout.dialog_share);

                            // Layouts
                            LinearLayout shareText = (LinearLayout)shareDialog.findViewById(R.id.layoutShareText);
                            LinearLayout shareImage = (LinearLayout)shareDialog.findViewById(R.id.layoutShareImage);

                            // Text share
                            shareText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The message was built from the dialog's labels before they
                                    // were overwritten with item values.
                                    G.shareText("«"+G.appName+"»",pinShareMessage);
                                }
                            });

                            // Image share
                            shareImage.setOnClickListener(new View.OnClickListener() {
                                // Visibilities are read at tap time, so the screenshot matches the
                                // bank list as it is currently toggled.
                                @Override
                                public void onClick(View view) {

                                    // Take screenshot, hide layouts
                                    G.takeScreenshot(pinDialog,buyAgainPin.getVisibility(),layoutBanks.getVisibility());
                                }
                            });

                            // Show dialog
                            shareDialog.show();
                        }
                    });

                    // Status holder
                    int statusHolder,status;

                    // Only status "100" counts as success; any other value, including an empty
                    // one, shows the red header.
                    if (item.status.equals("100")){

                        // Set status holder
                        statusHolder = R.drawable.dialog_header_green;

                        // Set status text
                        status = R.string.success;

                    }else{

                        // Set status holder
                        statusHolder = R.drawable.dialog_header_red;

                        // Set status text
                        status = R.string.unsuccess;
                    }

                    // Set call button inactive
                    buttonCall.setClickable(false);

                    // Load result background in dialog
                    statusPin.setBackgroundResource(statusHolder);

                    // Dialog message
                    textStatusPin.setText(G.appResources.getString(status));

                    // Dialog message
                    textOperatorPin.setText(item.name);

                    // Set pin identifier
                    textOperatorViewPin.setText(G.appResources.getString(R.string.kind));

                    // Dialog message
                    textPin.setText(item.pin);

                    // Dialog message
                    textSerialPin.setText(item.serial);

                    // Dialog message
                    textAmountPin.setText(amountFormat.format(intAmount));

                    // Dialog message
                    textDatePin.setText(item.date);

                    // Dialog message
                    textRefIdPin.setText(item.refId);

                    // Hide phone image
                    phonePin.setVisibility(View.GONE);

                    // The dialog is new and not yet shown, so this always resets the toggle and
                    // the first buy-again click opens the bank list.
                    if (!pinDialog.isShowing())

                        // Next click shows the bank list
                        banksHidden = true;

                    // Setup vibrator
                    final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);

                    // Toggle bank list
                    buyAgainPin.setOnClickListener(new View.OnClickListener() {
                        // vibrate(30) buzzes for 30 ms and needs the VIBRATE permission.
                        @Override
                        public void onClick(View view) {

                            // Vibrate
                            vibrator.vibrate(30);

                            // The flag belongs to the holder, so it is shared by every dialog
                            // opened from the same recycled row.
                            if (banksHidden){

                                // Show bank list
                                layoutBanks.setVisibility(View.VISIBLE);

                                // Set button text
                                buyAgainPin.setText(G.appResources.getString(R.string.closing));

                                // Next click hides the bank list
                                banksHidden = false;

                            }else {

                                // Hide bank list
                                layoutBanks.setVisibility(View.GONE);

                                // Set button text
                                buyAgainPin.setText(G.appResources.getString(R.string.buy_again));

                                // Next click shows the bank list
                                banksHidden = true;
                            }
                        }
                    });

                    // Invisible bank button by default
                    bankUSSD.setVisibility(View.GONE);

                    // A malformed gateway list is only logged; the dialog still opens, with no
                    // bank buttons shown.
                    try {

                        // Shared preferences
                        SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("share_preferences",Context.MODE_PRIVATE);

                        // Load payment gateways keys
                        String keys = sharedPreferences.getString("payment_gateways", G.ussdTypesJson);

                        // JSONArray of keys
                        JSONArray gateways = new JSONArray(keys);

                        // Total banks
                        for (int j = 0; j < gateways.length(); j++) {

                            // Gateway name
                            String gateway = "Bank" + gateways.get(j);

                            // Gateways other than USSD and Mobile use the internet bank button
                            if (!gateways.get(j).equals("USSD") && !gateways.get(j).equals("Mobile"))

                                // Set bank id
                                gateway = "BankInternet";

                            // Dynamic banks button
                            final int bankId = G.appResources.getIdentifier(gateway,"id", G.appContext.getPackageName());

                            // An id that is not in the layout resolves to 0 and gets no button;
                            // several gateways may map to the same BankInternet button.
                            if (bankId != 0) {

                                // Bank button
                                final LinearLayout bankButton = (LinearLayout) pinDialog.findViewById(bankId);

                                // Visible bank button
                                bankButton.setVisibility(View.VISIBLE);

                                // Set button click
                                bankButton.setOnClickListener(new View.OnClickListener() {
                                    // The detail dialog closes before the purchase call, whichever
                                    // gateway button was tapped.
                                    @Override
                                    public void onClick(View view) {

                                        // Vibrate
                                        vibrator.vibrate(30);

                                        // Dismiss menu dialog
                                        pinDialog.dismiss();

                                        // Purchase flow
                                        final OnlinePurchase onlinePurchase = new OnlinePurchase();
                                        // Both purchase helpers are created, but only the one the
                                        // gateway needs is used.
                                        final WebservicePurchase webservicePurchase = new WebservicePurchase();

                                        // Gateway name from button id
                                        String gatewayName = view.getResources().getResourceEntryName(bankId).replace("Bank", "");

                                        // The name is read back from the resource id, so
                                        // "BankUSSD" gives "USSD", which no case handles and so
                                        // does nothing.
                                        switch (gatewayName) {

                                            case "Mobile":

                                                // The stored phone number is passed twice; an unset
                                                // phone or email becomes an empty string.
                                                webservicePurchase.buyProduct(item.productKind,
                                                        G.userInfoPrefs.getString("phone", ""),
                                                        G.userInfoPrefs.getString("phone", ""),
                                                        G.userInfoPrefs.getString("email", ""));

                                                // There is no default case, so any name other than
                                                // these three only closes the dialog.
                                                break;

                                            case "Internet":

                                                // An empty gateway name is sent for the internet
                                                // bank button.
                                                onlinePurchase.onlinePinPurchase(G.userInfoPrefs.getString("phone", ""), item.productKind, G.userInfoPrefs.getString("email", ""), "");

                                                break;

                                            case "Zarinpal":

                                                // Only reached if a BankZarinpal id resolves; the
                                                // loop above maps Zarinpal to BankInternet.
                                                onlinePurchase.onlinePinPurchase(G.userInfoPrefs.getString("phone", ""), item.productKind, G.userInfoPrefs.getString("email", ""), "Zarinpal");

                                                break;
                                        }
                                    }
                                });
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("LOG","payment gateway exception in antivirus adapter: ",e);
                    }

                    // Show pin dialog
                    pinDialog.show();
                }
            });
        }
    }
}
