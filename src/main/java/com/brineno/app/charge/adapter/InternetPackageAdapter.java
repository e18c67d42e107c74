package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.ToolbarActivity;
import com.brineno.app.charge.model.TopUpItem;
import com.brineno.app.charge.util.PurchaseFlow.OnlinePurchase;
import com.brineno.app.charge.util.PurchaseFlow.UssdPurchase;
import com.brineno.app.charge.util.PurchaseFlow.WebservicePurchase;
import com.brineno.app.res_2082.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List adapter for past internet package purchases; each row opens a details dialog that can share
 * the record or start a new purchase through one of the configured gateways.
 */
public class InternetPackageAdapter extends ArrayAdapter<TopUpItem> {
    public InternetPackageAdapter(ArrayList<TopUpItem> items) {
        super(G.appContext, R.layout.adapter_top_up, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A holder is created only when a new row is inflated. Recycled rows reuse the holder
        // stored in the tag and are fully rebound for the new item.
        TopUpViewHolder holder;
        TopUpItem item = getItem(position);
        if (view == null) {
            view = G.layoutInflater.inflate(R.layout.adapter_top_up, parent, false);
            holder = new TopUpViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (TopUpViewHolder) view.getTag();
        }
        holder.bindItem(this, item, position);
        return view;
    }

    /**
     * Holds the row's views so a recycled row is rebound without repeated findViewById calls. One
     * holder lives as long as its row view, so its fields are shared by every item that view
     * shows.
     */
    private static class TopUpViewHolder {
        ImageView operatorImage;
        TextView phoneText;
        TextView amountText;
        TextView dateText;
        ImageView toomanImage;
        LinearLayout statusLayout;
        LinearLayout buttonRoot;
        CheckBox deleteCheckBox;

        /**
         * Tracks whether the gateway list in the details dialog is hidden. It lives on the holder,
         * not on the dialog, so it carries over between dialogs opened from the same recycled row.
         */
        boolean collapsed = true;
        /**
         * Formats with the default locale's grouping. Under an English locale, 15000 becomes
         * "15,000".
         */
        NumberFormat amountFormat = NumberFormat.getNumberInstance();

        public TopUpViewHolder(View view) {
            operatorImage = (ImageView) view.findViewById(R.id.ImageOperator);
            toomanImage = (ImageView) view.findViewById(R.id.imgTooman);
            phoneText = (TextView) view.findViewById(R.id.TextPhone);
            amountText = (TextView) view.findViewById(R.id.TextAmount);
            dateText = (TextView) view.findViewById(R.id.TextDate);
            statusLayout = (LinearLayout) view.findViewById(R.id.LayoutStatus);
            buttonRoot = (LinearLayout) view.findViewById(R.id.ButtonRoot);
            deleteCheckBox = (CheckBox) view.findViewById(R.id.chkDelete);
        }

        public void bindItem(final ArrayAdapter<TopUpItem> adapter, final TopUpItem item, int position) {
            // set operator image resource
            String operatorCode = "";
            // Operator is picked by a substring of item.packageName; anything that matches neither text
            // falls through to mtn, including an empty name. The chosen operator code is also the key
            // used for the package lookups below.
            if (item.packageName.contains("\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644")) {
                // The operator code picked here is also the key for the package id and price
                // lookups below.
                operatorImage.setImageResource(R.drawable.operator_mci);
                operatorCode = "mci";
            } else if (item.packageName.contains("\u0631\u0627\u06cc\u062a\u0644")) {
                operatorImage.setImageResource(R.drawable.operator_rtl);
                operatorCode = "rtl";
            } else {
                operatorImage.setImageResource(R.drawable.operator_mtn);
                operatorCode = "mtn";
            }

            // update internet package database when we don't have information about package or amount
            if (!item.packageIdAndCode.contains(";") || item.amount.isEmpty()) {
                try {
                    item.packageIdAndCode = G.getPackageId(item.packageName, operatorCode);
                    item.amount = G.getPackagePrice(item.packageName, operatorCode);
                    G.database.execSQL("UPDATE internet_package SET package_id=?, amount=? WHERE id=?",
                            new Object[]{
                                    item.packageIdAndCode,
                                    item.amount,
                                    item.id});
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.i("LOG", "exception in update internet package database in adapter: ", ex);
                }
            }

            // the item state decides whether the delete checkbox or the operator logo is shown
            switch (item.state) {
                case "0": // operator logo must be visible
                    deleteCheckBox.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheckBox.setChecked(false);
                    break;
                case "1": // delete checkbox must be visible
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(false);
                    break;
                case "2": // delete checkbox must be visible and checked
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(true);
                    break;
                case "3": // delete checkbox must be visible
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(false);
                    break;
                case "5": // delete checkbox must be visible
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    break;
                default: // operator logo must be visible
                    deleteCheckBox.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheckBox.setChecked(false);
                    break;
            }
            // For every state except "2", item.checked overrides the setChecked calls in the
            // switch above. State "5" relies on this line alone to set the box.
            if (!item.state.equals("2")) deleteCheckBox.setChecked(item.checked);

            deleteCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view;
                    // Item state becomes "5" after any tap, so a later rebind keeps the checkbox
                    // visible and follows item.checked.
                    item.checked = checkBox.isChecked();
                    item.state = "5";
                    // The shared list holds ids as strings. remove(Object) drops only the first
                    // equal entry, so ids added twice stay in the list once.
                    if (item.checked) G.markedIds.add(String.valueOf(item.id));
                    else G.markedIds.remove(String.valueOf(item.id));
                    // Ids are sorted as strings, so "10" comes before "9".
                    Collections.sort(G.markedIds);

                    // if all checkboxes checked show unmark all text and hide mark all text
                    if (G.markedIds.size() == adapter.getCount()) {
                        ToolbarActivity.markAllText.setVisibility(View.GONE);
                        ToolbarActivity.unmarkAllText.setVisibility(View.VISIBLE);
                    }

                    // if no one of checkboxes checked show mark all text and hide unmark all text
                    if (G.markedIds.isEmpty()) {
                        ToolbarActivity.markAllText.setVisibility(View.VISIBLE);
                        ToolbarActivity.unmarkAllText.setVisibility(View.GONE);
                    }
                }
            });

            // change the transaction information to show them to user
            final String[] values = item.packageName.split("[-]");
            phoneText.setText(item.phone);
            dateText.setText(item.date);
            // The currency icon is hidden because the amount text here is a slice of the package
            // name, not a formatted price.
            toomanImage.setVisibility(View.GONE);
            amountText.setText(values[0]);

            // if status is success, set background green, unless set it red
            int statusColor;
            // Only status "100" counts as success; any other value, including empty, is shown red.
            if (item.status.equals("100")) statusColor = R.color.green;
            else statusColor = R.color.red;
            // The row colour uses the same "100" rule as the dialog header, so the two always
            // agree.
            statusLayout.setBackgroundResource(statusColor);

            buttonRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // create the new dialog
                    final Dialog dialog =
                            new Dialog(G.currentActivity,
                                    R.style.BrineNoTranslucent);
                    // requestWindowFeature must come before setContentView, or Android throws.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_topup);
                    // Dialog views are looked up only after setContentView; before it findViewById
                    // would return null.
                    G.fitDialogWidth(dialog);

                    // find view refs in new dialog
                    final RelativeLayout statusLayout = (RelativeLayout) dialog.findViewById(R.id.layoutStatus);
                    final LinearLayout amountLayout = (LinearLayout) dialog.findViewById(R.id.layoutAmount);
                    final LinearLayout dividerLayout = (LinearLayout) dialog.findViewById(R.id.layoutDivider);
                    final LinearLayout banksLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);
                    final TextView statusText = (TextView) dialog.findViewById(R.id.TextStatus);
                    final TextView operatorName = (TextView) dialog.findViewById(R.id.TextOperator);
                    final TextView kind = (TextView) dialog.findViewById(R.id.txtOperator);
                    final TextView phone = (TextView) dialog.findViewById(R.id.TextPhone);
                    final TextView amount = (TextView) dialog.findViewById(R.id.TextAmount);
                    final TextView date = (TextView) dialog.findViewById(R.id.TextDate);
                    final TextView txtTransactionType = (TextView) dialog.findViewById(R.id.TextType);
                    final TextView value = (TextView) dialog.findViewById(R.id.txtType);
                    final TextView txtTransactionId = (TextView) dialog.findViewById(R.id.TextrefId);
                    value.setText(item.isOffline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online));
                    final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);
                    final ImageView shareButton = (ImageView) dialog.findViewById(R.id.imgShare);

                    // define transaction mode
                    String mode = item.isOffline ? G.appContext.getString(R.string.offline) :
                            G.appContext.getString(R.string.online);

                    // define text string for share modal
                    String shareStr;
                    // Offline records, and records whose amount is not known, hide the amount rows
                    // and leave the amount out of the share text.
                    if (item.isOffline || item.amount.isEmpty()) {
                        amountLayout.setVisibility(View.GONE);
                        dividerLayout.setVisibility(View.GONE);
                        // The share text reuses the dialog's label texts as field captions, so
                        // they must be read before the values below overwrite those same views.
                        shareStr = G.appResources.getString(R.string.internet_packages).replace("\u062e\u0631\u06cc\u062f", "").trim() +
                                "\n" +
                                G.appResources.getString(R.string.kind) + ": " + item.packageName +
                                "\n" +
                                phone.getText().toString() + ": " + item.phone +
                                "\n" +
                                date.getText().toString() + ": " + item.date +
                                "\n" +
                                txtTransactionType.getText().toString() + ": " + mode +
                                "\n" +
                                txtTransactionId.getText().toString() + ": " + item.referenceId;
                    } else {
                        // The amount must be plain digits. For example, "15000" becomes price
                        // 15000 and is shown as "15,000".
                        int price = Integer.parseInt(item.amount);
                        shareStr = G.appResources.getString(R.string.internet_packages).replace("\u062e\u0631\u06cc\u062f", "").trim() +
                                "\n" +
                                G.appResources.getString(R.string.kind) + ": " + item.packageName +
                                "\n" +
                                phone.getText().toString() + ": " + item.phone +
                                "\n" +
                                amount.getText().toString() + ": " + amountFormat.format(price) + " " + G.appResources.getString(R.string.tooman) +
                                "\n" +
                                date.getText().toString() + ": " + item.date +
                                "\n" +
                                txtTransactionType.getText().toString() + ": " + mode +
                                "\n" +
                                txtTransactionId.getText().toString() + ": " + item.referenceId;
                        // Only this branch fills the amount view. In the other branch its row is
                        // hidden, so it keeps its layout text.
                        amount.setText(amountFormat.format(price));
                    }

                    // Anonymous listeners can only capture effectively final locals, hence this
                    // copy of shareStr.
                    final String shareContent = shareStr;
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // create the new dialog
                            final Dialog shareDialog = new Dialog(G.currentActivity);
                            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            shareDialog.setCancelable(true);
                            shareDialog.setCanceledOnTouchOutside(true);
                            shareDialog.setContentView(R.layout.dialog_share);

                            // find view refs in new dialog
                            LinearLayout shareTextLayout = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                            LinearLayout shareImageLayout = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                            // share the text on share button click
                            shareTextLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // get the text for sharing and say what we want to do with text
                                    G.shareText("\u00ab" + G.appName + "\u00bb", shareContent);
                                }
                            });

                            // take a screenshot and then share it
                            shareImageLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // take a screenshot and then share it
                                    G.takeScreenshot(dialog, buyAgainButton.getVisibility(), banksLayout.getVisibility());
                                }
                            });

                            // show the dialog
                            shareDialog.show();
                        }
                    });

                    // if status is success, set background green, otherwise set red
                    int headerBackground;
                    int status_str_res;
                    if (item.status.equals("100")) {
                        headerBackground = R.drawable.dialog_header_green;
                        status_str_res = R.string.success;
                    } else {
                        headerBackground = R.drawable.dialog_header_red;
                        status_str_res = R.string.unsuccess;
                    }

                    // set some views values
                    statusLayout.setBackgroundResource(headerBackground);
                    statusText.setText(G.appResources.getString(status_str_res));
                    // The share text above takes the kind caption straight from resources, so
                    // setting it here does not affect that text.
                    kind.setText(G.appResources.getString(R.string.kind));
                    operatorName.setText(item.packageName);
                    // These three views were read as captions for the share text above. From here
                    // on they hold record values instead.
                    phone.setText(item.phone);
                    date.setText(item.date);
                    txtTransactionId.setText(item.referenceId);

                    // reset purchase options layout state
                    if (!dialog.isShowing()) collapsed = true;

                    // handle the vibrator
                    final Vibrator vibrator =
                            (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);

                    // The dialog is only shown at the end of this method, so isShowing() is still
                    // false when collapsed is reset above. Each new dialog therefore starts with
                    // collapsed true, and the first tap reveals the gateway list.
                    buyAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Vibrates for 30 ms. The vibrate call needs the VIBRATE permission in
                            // the manifest.
                            vibrator.vibrate(30);

                            // show or hide payment gateways layout
                            if (collapsed) {
                                banksLayout.setVisibility(View.VISIBLE);
                                buyAgainButton.setText(G.appResources.getString(R.string.closing));
                                collapsed = false;
                            } else {
                                banksLayout.setVisibility(View.GONE);
                                buyAgainButton.setText(G.appResources.getString(R.string.buy_again));
                                collapsed = true;
                            }
                        }
                    });

                    try {
                        // get the internet package gateways
                        final JSONArray gates;
                        // Gateways come from saved preferences, with ussdTypesJson as the
                        // fallback. A malformed value skips all gateway rows, but the dialog is
                        // still shown.
                        gates = new JSONArray(G.appContext
                                        .getSharedPreferences("share_preferences", Context.MODE_PRIVATE)
                                        .getString("payment_gateways", G.ussdTypesJson)
                        );

                        // find the layout of each gateway. if contains apply onclick listener to it
                        for (int i = 0; i < gates.length(); i++) {
                            // based on gateway ordinal, getting the right view id
                            String gate, gateName;
                            // Non-string entries in the array become their JSON text and then fall
                            // into the BankInternet branch.
                            gate = gates.get(i).toString();
                            // Only "USSD" and "Mobile" map to their own view ids; every other
                            // gateway name shares the BankInternet row, so several entries can
                            // bind the same row.
                            if (gate.equals("USSD") || gate.equals("Mobile")) gateName = "Bank" + gate;
                            else gateName = "BankInternet";
                            // getIdentifier returns 0 when no id of that name exists, and such
                            // gateways are skipped without a row.
                            final int identifier = G.appResources.
                                    getIdentifier(gateName, "id", G.appContext.getPackageName());
                            if (identifier != 0) {
                                LinearLayout linearLayout = (LinearLayout) dialog.findViewById(identifier);
                                linearLayout.setVisibility(View.VISIBLE);
                                linearLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        vibrator.vibrate(30);
                                        // The details dialog is closed before the purchase starts,
                                        // whichever gateway is taken.
                                        dialog.dismiss();

                                        // split into the package id and the USSD code. then call
                                        // appropriate service based on gateway
                                        String[] packageParts = item.packageIdAndCode.split(";");
                                        // The gateway key comes from the view id name with "Bank"
                                        // removed, so only USSD, Mobile and Internet can occur
                                        // here and the Zarinpal case cannot be reached from these
                                        // ids.
                                        String gateway = v.getResources().getResourceEntryName(identifier).replace("Bank", "");
                                        UssdPurchase ussdPurchase = new UssdPurchase();
                                        OnlinePurchase onlinePurchase = new OnlinePurchase();
                                        WebservicePurchase webservicePurchase = new WebservicePurchase();

                                        // start the purchase if the item has gateway info, otherwise
                                        // tell the user it is unavailable now
                                        if (item.packageIdAndCode.contains(";"))
                                            switch (gateway) {
                                                case "USSD":
                                                    // Only the USSD path uses the code part and the
                                                    // stored amount. The other paths send the package id
                                                    // with the user's saved email, plus the saved phone
                                                    // for Mobile.
                                                    ussdPurchase.dialInternetPackage(packageParts[1], item.phone, item.amount);
                                                    break;
                                                case "Zarinpal":
                                                    onlinePurchase.onlineInternetPackage(packageParts[0], item.phone,
                                                            G.userInfoPrefs.getString("email", ""), "Zarinpal");
                                                    break;
                                                case "Internet":
                                                    onlinePurchase.onlineInternetPackage(packageParts[0], item.phone,
                                                            G.userInfoPrefs.getString("email", ""), "");
                                                    break;
                                                case "Mobile":
                                                    webservicePurchase.buyInternetPackage(packageParts[0], item.phone,
                                                            G.userInfoPrefs.getString("email", ""),
                                                            G.userInfoPrefs.getString("phone", ""));
                                                    break;
                                            }
                                        else
                                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unavailable_now),
                                                    Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } catch (JSONException ex) {
                        // Only JSON errors are caught here. Gateway rows bound before a failing
                        // entry stay visible and active.
                        ex.printStackTrace();
                        Log.i("LOG", "payment gateway exception in internet package adapter: ", ex);
                    }

                    // show the dialog
                    dialog.show();
                }
            });
        }
    }
}
