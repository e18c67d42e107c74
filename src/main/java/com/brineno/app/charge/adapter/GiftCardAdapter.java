/*
 * Binds gift card purchase records into list rows and opens a details dialog for a tapped row.
 * getView reuses rows through a PinViewHolder stored in the view tag. bind sets the delete
 * checkbox from the item's state and checked flag, fills the operator artwork, PIN, amount and
 * date, and attaches click handlers. Check taps update the shared G.markedIds list and the static
 * ToolbarActivity mark and unmark labels. A row tap builds a dialog whose share option sends text
 * or a screenshot, and whose buy-again button reveals payment layouts chosen from a JSON gateway
 * list in shared preferences.
 */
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
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List adapter for purchased gift card rows, with a multi-select delete mode and a details dialog per
 * row that offers sharing and buying again through the configured payment gateways.
 */
public class GiftCardAdapter extends ArrayAdapter<PinItem> {

    public GiftCardAdapter(ArrayList<PinItem> pinList) {
        super(G.appContext, R.layout.adapter_pin, pinList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PinItem pinItem = getItem(position);
        PinViewHolder viewHolder;
        // A row is inflated only when no recycled view is given; otherwise the holder saved in the
        // tag is reused, so bind must reset every view it touches.
        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_pin, parent, false);
            viewHolder = new PinViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (PinViewHolder) convertView.getTag();
        viewHolder.bind(this, pinItem, position);
        return convertView;
    }

    /**
     * Holds the row's child views and a NumberFormat, and remembers across clicks whether the
     * dialog's bank list is collapsed; one holder lives as long as its recycled row, so
     * banksHidden is shared by every dialog opened from that row.
     */
    private static class PinViewHolder {
        // true while the bank list in the details dialog is collapsed
        boolean banksHidden = true;
        /**
         * Uses the default locale's number format, so in an English locale an amount of 20000
         * shows as 20,000.
         */
        NumberFormat format = NumberFormat.getNumberInstance();
        CheckBox deleteCheck;
        ImageView operatorIcon;
        LinearLayout rootLayout, operatorLayout;
        TextView pinText, kindText, amountText, dateText;

        public PinViewHolder(View view) {
            operatorIcon = (ImageView) view.findViewById(R.id.ImageOperator);
            pinText = (TextView) view.findViewById(R.id.TextPin);
            kindText = (TextView) view.findViewById(R.id.TextPinView);
            amountText = (TextView) view.findViewById(R.id.TextAmount);
            dateText = (TextView) view.findViewById(R.id.TextDate);
            rootLayout = (LinearLayout) view.findViewById(R.id.ButtonRoot);
            operatorLayout = (LinearLayout) view.findViewById(R.id.layoutOperator);
            deleteCheck = (CheckBox) view.findViewById(R.id.chkDelete);
        }

        public void bind(ArrayAdapter<PinItem> adapter, final PinItem item, int position) {

            // The state string picks the row mode: "0" and any unlisted value show the operator
            // icon and hide and clear the checkbox; "1" and "3" show an unchecked checkbox; "2"
            // shows it checked; "5" shows it without touching the check, which the next step then
            // takes from item.checked.
            switch (item.state) {
                case "0":
                    deleteCheck.setVisibility(View.GONE);
                    operatorIcon.setVisibility(View.VISIBLE);
                    deleteCheck.setChecked(false);
                    break;
                case "1":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorIcon.setVisibility(View.GONE);
                    deleteCheck.setChecked(false);
                    break;
                case "2":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorIcon.setVisibility(View.GONE);
                    deleteCheck.setChecked(true);
                    break;
                case "3":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorIcon.setVisibility(View.GONE);
                    deleteCheck.setChecked(false);
                    break;
                case "5":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorIcon.setVisibility(View.GONE);
                    break;
                default:
                    deleteCheck.setVisibility(View.GONE);
                    operatorIcon.setVisibility(View.VISIBLE);
                    deleteCheck.setChecked(false);
                    break;
            }

            // Every state except "2" ends with the check copied from item.checked, so for "0", "1"
            // and "3" the setChecked(false) above is overridden whenever checked is true.
            if (!item.state.equals("2"))
                deleteCheck.setChecked(item.checked);

            // The listener is replaced on every bind so that it always refers to the item this
            // recycled row now shows.
            deleteCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    item.checked = checkBox.isChecked();
                    // After any manual tap the item moves to state "5", so later rebinds take the
                    // check from item.checked rather than from a forced state.
                    item.state = "5";
                    if (item.checked)
                        G.markedIds.add(String.valueOf(item.id));
                    else
                        G.markedIds.remove(String.valueOf(item.id));
                    // Ids are added as strings, so the sort orders them as text; for example "10"
                    // comes before "9".
                    Collections.sort(G.markedIds);
                    // Comparing the selected count with the row count switches the toolbar to
                    // "unmark all" once every row is checked. This relies on G.markedIds holding
                    // only ids from this adapter, with no duplicates.
                    if (G.markedIds.size() == adapter.getCount()) {
                        ToolbarActivity.markAllText.setVisibility(View.GONE);
                        ToolbarActivity.unmarkAllText.setVisibility(View.VISIBLE);
                    }
                    if (G.markedIds.isEmpty()) {
                        ToolbarActivity.markAllText.setVisibility(View.VISIBLE);
                        ToolbarActivity.unmarkAllText.setVisibility(View.GONE);
                    }
                }
            });

            // Drawable names come from the lowercased operator name: an operator name "Abc" looks
            // up giftcard_abc for the row background and abc for the icon, and getIdentifier
            // returns 0 when no drawable has that name.
            String operator = DialogManager.getOperatorName(item.productKind, false);
            int backgroundId = G.appResources.getIdentifier("giftcard_" + operator.toLowerCase(), "drawable", G.currentActivity.getPackageName());
            int operatorIconId = G.appResources.getIdentifier(operator.toLowerCase(), "drawable", G.currentActivity.getPackageName());
            // The background is only set while the icon is shown. Rows in delete mode have none,
            // so a recycled view drops the background of the item it showed before.
            if (operatorIcon.getVisibility() == View.VISIBLE) {
                // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    operatorLayout.setBackgroundDrawable(G.appResources.getDrawable(backgroundId));
                else
                    operatorLayout.setBackground(G.appResources.getDrawable(backgroundId));
            } else
                operatorLayout.setBackgroundResource(0);
            operatorIcon.setImageDrawable(G.appResources.getDrawable(operatorIconId));
            kindText.setText(G.appResources.getString(R.string.kind));
            pinText.setText(item.pin);
            // The amount is parsed as an int before formatting, so an amount string that is not a
            // whole number throws NumberFormatException while the row binds; the same parsed value
            // is reused in the dialog and in the share text.
            int amount = Integer.parseInt(item.amount);
            amountText.setText(format.format(amount));
            dateText.setText(item.date);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each row tap builds a fresh dialog and looks up its views again, so nothing
                    // from a previous dialog carries over except the holder's banksHidden flag.
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_pin);
                    G.fitDialogWidth(dialog);

                    RelativeLayout layoutStatus = (RelativeLayout) dialog.findViewById(R.id.layoutStatus);
                    LinearLayout operatorDivider = (LinearLayout) dialog.findViewById(R.id.layoutOperatorDivider);
                    LinearLayout pinDivider = (LinearLayout) dialog.findViewById(R.id.layoutPinDivider);
                    LinearLayout layoutPin = (LinearLayout) dialog.findViewById(R.id.layoutPin);
                    LinearLayout layoutSerial = (LinearLayout) dialog.findViewById(R.id.lnrSerial);
                    final LinearLayout layoutBanks = (LinearLayout) dialog.findViewById(R.id.layoutBanks);
                    LinearLayout ussdBankLayout = (LinearLayout) dialog.findViewById(R.id.BankUSSD);
                    TextView textStatus = (TextView) dialog.findViewById(R.id.TextStatus);
                    TextView operatorText = (TextView) dialog.findViewById(R.id.TextOperator);
                    TextView kindLabelText = (TextView) dialog.findViewById(R.id.TextOperatorView);
                    TextView amountText = (TextView) dialog.findViewById(R.id.TextAmount);
                    TextView dateText = (TextView) dialog.findViewById(R.id.TextDate);
                    TextView typeText = (TextView) dialog.findViewById(R.id.TextType);
                    TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
                    TextView txtRef = (TextView) dialog.findViewById(R.id.TextRefId);
                    txtType.setText(item.offline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online));

                    final Button buyAgain = (Button) dialog.findViewById(R.id.btnBuyAgain);
                    ImageView imgShare = (ImageView) dialog.findViewById(R.id.imgShare);
                    String type = item.offline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online);
                    // The share text reads the current text of the amount, date, type and
                    // reference views before the steps below overwrite the amount, date and
                    // reference views with the item's values; building it after those setText
                    // calls would put the values in place of that text.
                    final String shareBody = G.appResources.getString(R.string.gift_card) + "\n" +
                            G.appResources.getString(R.string.kind) + ": " + item.pin + "\n" +
                            amountText.getText().toString() + ": " + format.format(amount) + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            dateText.getText().toString() + ": " + item.date + "\n" +
                            typeText.getText().toString() + ": " + type + "\n" +
                            txtRef.getText().toString() + ": " + item.refId;

                    imgShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The share choice is a second dialog opened on top of the details
                            // dialog, which stays open behind it.
                            final Dialog shareDialog = new Dialog(G.currentActivity);
                            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            shareDialog.setCancelable(true);
                            shareDialog.setCanceledOnTouchOutside(true);
                            shareDialog.setContentView(R.layout.dialog_share);

                            LinearLayout textShareButton = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                            LinearLayout imageShareButton = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                            textShareButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String title = "«" + G.appName + "»";
                                    G.shareText(title, shareBody);
                                }
                            });
                            imageShareButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The screenshot call receives the details dialog together
                                    // with the visibility that the buy-again button and the bank
                                    // list have at the moment of the tap, not when the share
                                    // dialog was built.
                                    G.takeScreenshot(dialog, buyAgain.getVisibility(), layoutBanks.getVisibility());
                                }
                            });
                            shareDialog.show();
                        }
                    });

                    int headerResource, messageResource;
                    // Only a status of exactly "100" gives the green header and the success text;
                    // any other value gets the red header and the failure text.
                    if (item.status.equals("100")) {
                        headerResource = R.drawable.dialog_header_green;
                        messageResource = R.string.success;
                    } else {
                        headerResource = R.drawable.dialog_header_red;
                        messageResource = R.string.unsuccess;
                    }
                    layoutStatus.setBackgroundResource(headerResource);
                    textStatus.setText(G.appResources.getString(messageResource));
                    operatorText.setText(item.pin);
                    kindLabelText.setText(G.appResources.getString(R.string.kind));
                    // The operator, PIN and serial rows of the dialog layout are hidden, and the
                    // operator line shows the PIN instead.
                    operatorDivider.setVisibility(View.GONE);
                    layoutPin.setVisibility(View.GONE);
                    pinDivider.setVisibility(View.GONE);
                    layoutSerial.setVisibility(View.GONE);
                    amountText.setText(format.format(amount));
                    dateText.setText(item.date);
                    txtRef.setText(item.refId);

                    // The dialog was just created and cannot be showing here, so the flag is reset
                    // and every new dialog starts with banksHidden set to true.
                    if (!dialog.isShowing()) {
                        banksHidden = true;
                    }

                    final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // The button toggles the bank list and swaps its label between the closing and
                    // buy-again texts, using the holder flag to remember which state is shown;
                    // each tap gives a 30 ms vibration.
                    buyAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            vibrator.vibrate(30);
                            if (banksHidden) {
                                layoutBanks.setVisibility(View.VISIBLE);
                                buyAgain.setText(G.appResources.getString(R.string.closing));
                                banksHidden = false;
                            } else {
                                layoutBanks.setVisibility(View.GONE);
                                buyAgain.setText(G.appResources.getString(R.string.buy_again));
                                banksHidden = true;
                            }
                        }
                    });

                    // The USSD bank layout starts hidden and is shown again only if the gateway
                    // list contains "USSD".
                    ussdBankLayout.setVisibility(View.GONE);
                    try {
                        SharedPreferences settings = G.appContext.getSharedPreferences(
                                "share_preferences", Context.MODE_PRIVATE);
                        // The gateway list is read as a JSON array string, falling back to
                        // G.ussdTypesJson when the preference is absent; a JSONException is
                        // logged, and the dialog is still shown with whatever layouts were made
                        // visible before it.
                        String gateway = settings.getString("payment_gateways", G.ussdTypesJson);
                        final JSONArray jsonArray = new JSONArray(gateway);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each entry becomes a view id name: "USSD" gives BankUSSD, "Mobile"
                            // gives BankMobile, and any other value gives BankInternet, so several
                            // such entries all reveal the same layout.
                            String s = "Bank" + jsonArray.get(i);
                            if (!jsonArray.get(i).equals("USSD") && !jsonArray.get(i).equals("Mobile"))
                                s = "BankInternet";
                            final int layoutId = G.appResources.getIdentifier(s, "id", G.appContext.getPackageName());
                            // An id of 0 means no resource has that name, and the entry is
                            // skipped.
                            if (layoutId != 0) {
                                LinearLayout layoutBank = (LinearLayout) dialog.findViewById(layoutId);
                                layoutBank.setVisibility(View.VISIBLE);
                                layoutBank.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        vibrator.vibrate(30);
                                        // The dialog is dismissed before the purchase starts. The
                                        // switch strips "Bank" from the view's entry name, so
                                        // BankInternet selects the online purchase with an empty
                                        // gateway argument, BankMobile selects the web-service
                                        // purchase with the saved phone passed twice, and any
                                        // other name, such as BankUSSD, only closes the dialog.
                                        dialog.dismiss();
                                        PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
                                        PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();
                                        switch (v.getResources().getResourceEntryName(layoutId).replace("Bank", "")) {
                                            case "Mobile":
                                                webservicePurchase.buyProduct(item.productKind, G.userInfoPrefs.getString("phone", ""), G.userInfoPrefs.getString("phone", ""), G.userInfoPrefs.getString("email", ""));
                                                break;
                                            case "Internet":
                                                onlinePurchase.onlinePinPurchase(G.userInfoPrefs.getString("phone", ""), item.productKind, G.userInfoPrefs.getString("email", ""), "");
                                                break;
                                            case "Zarinpal":
                                                onlinePurchase.onlinePinPurchase(G.userInfoPrefs.getString("phone", ""), item.productKind, G.userInfoPrefs.getString("email", ""), "Zarinpal");
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("LOG", "payment gateway exception giftcard adapter: ", e);
                    }
                    // The dialog is shown after the gateway loop, including when parsing failed
                    // partway.
                    dialog.show();
                }
            });
        }
    }
}
