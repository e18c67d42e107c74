/*
 * Turns a purchase result held in static fields into an Android Dialog. A caller fills
 * pendingResponse, pendingType and pendingStatus (and pendingMessage for failures), may check
 * isReady, then calls createDialog, which picks one builder from the status and the type text and
 * then clears those three fields. A status other than "Success" yields an error dialog. Each
 * product family (top-up, pin product, bill, internet package) has an online builder that reads a
 * nested refId/products response and writes a row to G.database, and an SMS builder that reads a
 * flat response with capitalised keys, records lastContext and writes nothing. Every receipt's
 * share button offers text sharing through G.shareText or a screenshot through G.takeScreenshot
 * after ensureStoragePermission; top-up receipts and some pin receipts also offer a buy-again
 * panel whose gateway rows start a new purchase through PurchaseFlow.
 */
package com.brineno.app.charge.util;

import static android.Manifest.permission.CALL_PHONE;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.res_2082.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogManager {

    /**
     * JSON body of the purchase result. Its shape must match the builder that pendingType selects:
     * online types read refId, date and a nested products object, while SMS types read flat keys
     * such as TranId and Date. createDialog sets it back to null after building.
     */
    public static JSONObject pendingResponse;
    /**
     * Chooses the builder through the substring tests in createDialog, and for pin products also
     * selects the CC, GC or AN layout. Only exact values ending in "-SMS", for example "Bill-SMS",
     * choose the SMS builders.
     */
    public static String pendingType;
    /**
     * Text shown by the error dialog when pendingStatus is not "Success". isReady does not require
     * it and createDialog does not clear it, so an earlier message stays here until a caller
     * overwrites it.
     */
    public static String pendingMessage;
    public static int pendingBillImageId;
    /**
     * Set by each SMS builder to the context it was given. ensureStoragePermission(true) builds
     * its permission dialog on this context, so an SMS builder must have run before that call.
     */
    public static Context lastContext;
    /**
     * Only the exact, case-sensitive value "Success" leads to a receipt. Any other non-null value,
     * including an empty string, leads to the error dialog.
     */
    public static String pendingStatus;

    /**
     * Tracks whether the gateway panel (layoutBanks) is hidden for the buy-again toggle. It is one
     * class-wide flag, not one per dialog, so the state an earlier dialog left decides the first
     * click on the next one. For example, after a dialog closed with its panel open the flag is
     * false, and the first click on a new dialog sets the panel to GONE and the button text to
     * buy_again.
     */
    private static boolean detailsHidden = true;
    /**
     * Code built from the pin by the pin builders. The call button and the permission hand-off
     * read it when tapped, not when the dialog is built, so they use whatever the most recent pin
     * builder left here.
     */
    private static String ussdCode = "";

    /**
     * True only when the three fields that createDialog reads are all set; pendingMessage is not
     * checked. Because createDialog nulls those fields, this turns false again after each dialog
     * is built until a caller sets a new result.
     */
    public static boolean isReady() {
        return pendingResponse != null && pendingType != null && pendingStatus != null;
    }

    /**
     * Precondition: pendingStatus and pendingType must be non-null, as isReady checks, because
     * pendingStatus.equals is called directly and a null throws NullPointerException. Returns null
     * when a builder fails on its JSON or when a "Success" type matches no branch.
     */
    public static Dialog createDialog(Context context) {
        Dialog dialog = null;
        Log.i("LOG", "Dialogs manager status: " + pendingStatus);
        Log.i("LOG", "Dialogs manager type: " + pendingType);
        Log.i("LOG", "Dialogs manager message: " + pendingMessage);
        // Compared with equals, so "success" or "SUCCESS" falls through to the error dialog.
        if (pendingStatus.equals("Success")) {
            // The tests are ordered substring checks, so a type containing "TopUp" always goes to
            // a top-up builder whatever else it contains. Only the exact "TopUp-SMS" selects the
            // SMS variant; a value such as "TopUp-SMS2" would reach the online one.
            if (pendingType.contains("TopUp")) {
                if (pendingType.equals("TopUp-SMS")) {
                    dialog = createTopUpSmsDialog(context);
                } else {
                    dialog = createTopUpDialog(context);
                }
            } else if (pendingType.contains("CC") || pendingType.contains("GC") || pendingType.contains("AN") || pendingType.contains("PinProduct")) {
                if (pendingType.equals("PinProduct-SMS")) {
                    dialog = createPinProductSmsDialog(context);
                } else {
                    dialog = createPinProductDialog(context);
                }
            } else if (pendingType.contains("Bill")) {
                if (pendingType.equals("Bill-SMS")) {
                    dialog = createBillSmsDialog(context);
                } else {
                    dialog = createBillDialog(context);
                }
            } else if (pendingType.startsWith("IN")) {
                if (pendingType.equals("IN-SMS")) {
                    dialog = createInternetPackageSmsDialog(context);
                } else {
                    dialog = createInternetPackageDialog(context);
                }
            }
        } else {
            Log.i("LOG", "error message in dialog manager is: " + pendingMessage);
            // Any status other than "Success" ends here without reading pendingResponse, so a
            // failure needs no response JSON.
            dialog = createErrorDialog(context, pendingMessage);
        }
        // These are cleared only after the builder returns, so builders can still read
        // pendingType, as the SMS top-up and pin dialogs do. pendingMessage, pendingBillImageId and
        // lastContext are left as they are.
        pendingResponse = null;
        pendingType = null;
        pendingStatus = null;
        // The dialog is returned without being shown; the caller decides when to call show().
        return dialog;
    }

    /**
     * Builds on G.currentActivity rather than the context argument, so a current activity is
     * required even when another context is passed. Back and an outside touch both dismiss it.
     */
    private static Dialog createErrorDialog(Context context, final String errorMessage) {
        final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_error);
        TextView error = (TextView) dialog.findViewById(R.id.txtError);
        Log.i("LOG", "in generate error dialog message");
        error.setText(errorMessage);
        return dialog;
    }

    /**
     * Reads an online internet-package response, records it in the internet_package table, then
     * shows it in the top-up layout with the buy-again button hidden. A missing key among refId,
     * date, products and its price, count, name, type, details and details.cellphone throws
     * JSONException, and the method returns null before anything is inserted.
     */
    private static Dialog createInternetPackageDialog(final Context context) {
        try {
            Log.i("LOG", "internet package");
            Log.i("LOG", "object: " + pendingResponse);
            // Every getString below requires its key to be present; the first missing one jumps to
            // the catch at the end.
            String refId = pendingResponse.getString("refId");
            String date = pendingResponse.getString("date");
            JSONObject products = pendingResponse.getJSONObject("products");
            final String amount = products.getString("price");
            String count = products.getString("count");
            final String packageName = products.getString("name");
            String type = products.getString("type");
            JSONObject details = products.getJSONObject("details");
            final String phoneNumber = details.getString("cellphone");

            String packageOperatorName = "";
            // Chooses the lower-case operator code passed to G.getPackageId from fixed texts in
            // the package name. The first fixed text gives the first code, the second gives the
            // second, and any other name falls back to the third, so an unrecognised name is never
            // rejected here.
            if (packageName.contains("\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644")) packageOperatorName = "mci";
            else if (packageName.contains("\u0631\u0627\u06cc\u062a\u0644")) packageOperatorName = "rtl";
            else packageOperatorName = "mtn";


            // The row keeps the response's own refId and date. status is stored as the text "100"
            // and isOffline as "0", the same pair that every online builder writes.
            ContentValues values = new ContentValues();
            values.put("tran_id", refId);
            values.put("status", "100");
            values.put("package_id", G.getPackageId(packageName, packageOperatorName));
            values.put("package_name", packageName);
            values.put("amount", amount);
            values.put("cell_phone", phoneNumber);
            values.put("date", date);
            values.put("isOffline", "0");

            G.logDebug("values: " + values);
            // A failure that throws during the insert is only logged, so the receipt is still
            // built even when the row was not saved.
            try {
                G.database.insert("internet_package", null, values);
            } catch (Exception e) {
                G.logDebug("problem in saving package on getDialog: " + e.getMessage());
            }

            // Uses G.currentActivity as the window context, unlike the SMS builders, which use the
            // context passed in.
            final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_topup);
            G.fitDialogWidth(dialog);

            TextView operatorView = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView operatorTitleView = (TextView) dialog.findViewById(R.id.txtOperator);
            TextView phoneView = (TextView) dialog.findViewById(R.id.TextPhone);
            TextView amountView = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView dateView = (TextView) dialog.findViewById(R.id.TextDate);
            TextView typeTitleView = (TextView) dialog.findViewById(R.id.TextType);
            TextView typeView = (TextView) dialog.findViewById(R.id.txtType);
            TextView refIdView = (TextView) dialog.findViewById(R.id.TextrefId);
            final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);
            ImageView shareView = (ImageView) dialog.findViewById(R.id.imgShare);


            // Internet packages offer no repurchase, so the button is hidden and no gateway rows
            // are wired for this dialog.
            buyAgainButton.setVisibility(View.GONE);

            // Built before the views receive their values. Each getText() here still returns the
            // text the layout gives that view, and the setText calls further down replace it;
            // moving those calls above this block would put receipt values where the layout text
            // now goes. The first line is the buy_internet_package string with one fixed substring
            // removed and the surrounding spaces trimmed.
            final String sharedText =
                    G.appResources.getString(R.string.buy_internet_package).replace("\u062e\u0631\u06cc\u062f", "").trim() + "\n" +
                            G.appResources.getString(R.string.kind) + ": " + packageName + "\n" +
                            phoneView.getText().toString() + ": " + phoneNumber + "\n" +
                            amountView.getText().toString() + ": " + amount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            dateView.getText().toString() + ": " + date + "\n" +
                            typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.online) + "\n" +
                            refIdView.getText().toString() + ": " + refId;

            // Each tap builds and shows a fresh share chooser dialog; nothing is cached between
            // taps.
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareButton) {
                    final Dialog shareDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shareDialog.setCancelable(true);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.setContentView(R.layout.dialog_share);

                    LinearLayout shareText = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                    LinearLayout shareImage = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The share title is G.appName placed between two fixed characters,
                            // with the receipt text prepared above as the body.
                            G.shareText("\u00ab" + G.appName + "\u00bb", sharedText);
                        }
                    });
                    shareImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // false because this receipt was built on G.currentActivity, so the
                            // permission dialog is built there too. The screenshot is taken only
                            // when permission is already granted; otherwise the user must tap
                            // again after granting it.
                            boolean hasPermission = ensureStoragePermission(false);
                            if (hasPermission)
                                G.takeScreenshot(dialog, buyAgainButton.getVisibility(), View.GONE);
                        }
                    });
                    shareDialog.show();
                }
            });

            // The operator row is reused for the package: its title becomes the kind string and
            // its value the package name.
            operatorTitleView.setText(G.appResources.getString(R.string.kind));
            operatorView.setText(packageName);
            phoneView.setText(phoneNumber);
            refIdView.setText(refId);
            // Only the displayed amount is comma-formatted; the shared text and the database row
            // keep the raw price.
            amountView.setText(G.formatWithCommas(amount));
            dateView.setText(date);
            typeView.setText(context.getString(R.string.online));


            return dialog;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows an internet package that arrived by SMS, read from the flat keys TranId, PackageName,
     * Amount, Cellphone, isOffline and Date. Unlike the online builder it saves nothing, hides the
     * amount row and its divider, and labels the purchase with the offline string. Any missing key
     * throws JSONException and the method returns null.
     */
    private static Dialog createInternetPackageSmsDialog(final Context context) {
        try {
            // Recorded first so that ensureStoragePermission(true), called from this dialog's
            // share chooser, has a context to build its dialog on.
            lastContext = context;
            Log.i("LOG", "Internet Package Sms");
            Log.i("LOG", "object is: " + pendingResponse);
            String refId = pendingResponse.getString("TranId");
            final String packageName = pendingResponse.getString("PackageName");
            String amount = pendingResponse.getString("Amount");
            final String phoneNumber = pendingResponse.getString("Cellphone");
            String isOffline = pendingResponse.getString("isOffline");
            final String date = pendingResponse.getString("Date");

            // Built on the given context rather than G.currentActivity, the same context stored in
            // lastContext.
            final Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_topup);
            G.fitDialogWidth(dialog);

            LinearLayout layoutAmount = (LinearLayout) dialog.findViewById(R.id.layoutAmount);
            LinearLayout layoutDivider = (LinearLayout) dialog.findViewById(R.id.layoutDivider);

            TextView operatorView = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView phoneView = (TextView) dialog.findViewById(R.id.TextPhone);

            TextView operatorTitleView = (TextView) dialog.findViewById(R.id.txtOperator);
            TextView dateView = (TextView) dialog.findViewById(R.id.TextDate);
            TextView typeTitleView = (TextView) dialog.findViewById(R.id.TextType);
            TextView typeView = (TextView) dialog.findViewById(R.id.txtType);
            TextView refIdView = (TextView) dialog.findViewById(R.id.TextrefId);
            final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);
            ImageView shareView = (ImageView) dialog.findViewById(R.id.imgShare);

            // Hides the amount row with its divider and the buy-again button; the shared text
            // below likewise carries no amount line.
            layoutAmount.setVisibility(View.GONE);
            layoutDivider.setVisibility(View.GONE);
            buyAgainButton.setVisibility(View.GONE);

            // Same ordering rule as the online builder: titles are read before the values are set
            // below, and the type line uses the offline string.
            final String sharedText =
                    G.appResources.getString(R.string.buy_internet_package).replace("\u062e\u0631\u06cc\u062f", "").trim() + "\n" +
                            G.appResources.getString(R.string.kind) + ": " + packageName + "\n" +
                            phoneView.getText().toString() + ": " + phoneNumber + "\n" +
                            dateView.getText().toString() + ": " + date + "\n" +
                            typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.offline) + "\n" +
                            refIdView.getText().toString() + ": " + refId;

            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareButton) {
                    final Dialog shareDialog = new Dialog(context, R.style.BrineNoTranslucent);
                    shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shareDialog.setCancelable(true);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.setContentView(R.layout.dialog_share);

                    LinearLayout shareText = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                    LinearLayout shareImage = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            G.shareText("\u00ab" + G.appName + "\u00bb", sharedText);
                        }
                    });
                    shareImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // true because this chooser was built on the passed context, which
                            // this builder also stored in lastContext.
                            boolean hasPermission = ensureStoragePermission(true);
                            if (hasPermission)
                                G.takeScreenshot(dialog, buyAgainButton.getVisibility(), View.GONE);
                        }
                    });
                    shareDialog.show();
                }
            });

            // These replace the layout texts that were read into sharedText above, so they must
            // stay after it.
            operatorTitleView.setText(R.string.kind);
            operatorView.setText(packageName);
            phoneView.setText(phoneNumber + "");
            refIdView.setText(refId + "");
            dateView.setText(date + "");
            typeView.setText(context.getApplicationContext().getString(R.string.offline));

            return dialog;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException is: " + e);
            return null;
        }
    }

    /**
     * Reads an online top-up response, saves a topup row, shows the receipt and wires a buy-again
     * panel that repeats the same top-up (same phone, operator and amount) through a chosen
     * gateway. The operator is the second dash-separated part of products.type and must name a
     * string resource. JSON errors in the response return null; a JSON error in the gateway list
     * only leaves the panel without rows.
     */
    private static Dialog createTopUpDialog(final Context context) {
        try {
            Log.i("LOG", "TopUp");
            Log.i("LOG", "object: " + pendingResponse);
            // All of these keys are required; a missing one returns null before the database
            // insert.
            final String refId = pendingResponse.getString("refId");
            final String date = pendingResponse.getString("date");
            JSONObject products = pendingResponse.getJSONObject("products");
            final String amount = products.getString("price");
            String count = products.getString("count");
            String type = products.getString("type");
            JSONObject details = products.getJSONObject("details");
            final String phoneNumber = details.getString("cellphone");

            // type must contain a dash. For example, "TopUp-MTN" gives operatorParts[1] = "MTN".
            // With no dash, indexing [1] throws ArrayIndexOutOfBoundsException, which the
            // JSONException catch does not handle.
            final String[] operatorParts = type.split("[-]");
            Log.i("LOG", "operator name is: " + operatorParts[1]);

            // The operator column stores the raw part taken from type, so a trailing "!" stays
            // attached, for example "Op!" from "TopUp-Op!".
            ContentValues values = new ContentValues();
            values.put("tran_id", "" + refId);
            values.put("operator", operatorParts[1]);
            values.put("status", "100");
            values.put("amount", "" + amount);
            values.put("cell_phone", "" + phoneNumber);
            values.put("date", date);
            values.put("isOffline", "0");

            Log.i("LOG", "values: " + values);
            // An insert failure that throws is only logged; the dialog is still built.
            try {
                G.database.insert("topup", null, values);
            } catch (Exception e) {
                Log.i("LOG", "problem in saving topup on getDialog: " + e.getMessage());
            }

            final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_topup);
            G.fitDialogWidth(dialog);

            // The gateway panel shown and hidden by the buy-again button; its visibility at tap
            // time is also passed to G.takeScreenshot.
            final LinearLayout banksLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

            TextView operatorTitleView = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView phoneTitleView = (TextView) dialog.findViewById(R.id.TextPhone);
            TextView amountTitleView = (TextView) dialog.findViewById(R.id.TextAmount);

            TextView dateTitleView = (TextView) dialog.findViewById(R.id.TextDate);
            TextView typeTitleView = (TextView) dialog.findViewById(R.id.TextType);
            TextView typeView = (TextView) dialog.findViewById(R.id.txtType);
            TextView refIdTitleView = (TextView) dialog.findViewById(R.id.TextrefId);
            ImageView shareView = (ImageView) dialog.findViewById(R.id.imgShare);
            final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);

            String operator = operatorParts[1];

            // Looks up a string resource named after the lower-cased operator. getIdentifier
            // returns 0 when none exists, and G.appResources.getString(0) then throws
            // Resources.NotFoundException, which the JSONException catch does not handle. When
            // type contains "!", the name is lower-cased with "!" replaced by "_amazing", so
            // "TopUp-Op!" gives "op_amazing".
            int operatorNameResId = G.appResources.getIdentifier(operator.toLowerCase(), "string", G.currentActivity.getPackageName());
            if (type.contains("!")) {
                operatorNameResId = G.appResources.getIdentifier(operator.toLowerCase().replace("!", "_amazing"), "string", G.appContext.getPackageName());
            }

            // Built before the setText calls near the end, so each getText() still returns that
            // view's layout text. The operator line uses the resolved operator string and the type
            // line the online string.
            final String topupMessage =
                    G.appResources.getString(R.string.charge_topup) + "\n" +
                            operatorTitleView.getText().toString() + ": " + G.appResources.getString(operatorNameResId) + "\n" +
                            phoneTitleView.getText().toString() + ": " + phoneNumber + "\n" +
                            amountTitleView.getText().toString() + ": " + amount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            dateTitleView.getText().toString() + ": " + date + "\n" +
                            typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.online) + "\n" +
                            refIdTitleView.getText().toString() + ": " + refId;

            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareButton) {
                    final Dialog shareDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shareDialog.setCancelable(true);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.setContentView(R.layout.dialog_share);

                    LinearLayout shareText = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                    LinearLayout shareImage = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            G.shareText("\u00ab" + G.appName + "\u00bb", topupMessage);
                        }
                    });
                    shareImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // false pairs with G.currentActivity; the two visibilities passed on
                            // are those of the button and the panel as they are at tap time.
                            boolean hasPermission = ensureStoragePermission(false);
                            if (hasPermission)
                                G.takeScreenshot(dialog, buyAgainButton.getVisibility(), banksLayout.getVisibility());
                        }
                    });
                    shareDialog.show();
                }
            });

            // The views read for titles above now receive the receipt values; only the amount is
            // comma-formatted.
            operatorTitleView.setText(G.appResources.getString(operatorNameResId));
            phoneTitleView.setText(phoneNumber);
            refIdTitleView.setText(refId);
            amountTitleView.setText(G.formatWithCommas(amount));
            dateTitleView.setText(date);
            typeView.setText(context.getString(R.string.online));


            // Fetched once and shared by the toggle and every gateway row; each tap gives a 30 ms
            // pulse.
            final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Toggles the panel and the button text from the class-wide detailsHidden flag, not
            // from the panel's own current visibility.
            buyAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vibrator.vibrate(30);
                    if (detailsHidden) {
                        banksLayout.setVisibility(View.VISIBLE);
                        buyAgainButton.setText(G.appResources.getString(R.string.closing));
                        detailsHidden = false;
                    } else {
                        banksLayout.setVisibility(View.GONE);
                        buyAgainButton.setText(G.appResources.getString(R.string.buy_again));
                        detailsHidden = true;
                    }
                }
            });


            // One button per enabled gateway; gateways other than USSD and Mobile share the internet button
            try {
                // The gateway list comes from the "payment_gateways" preference in
                // "share_preferences", falling back to G.ussdTypesJson. It must parse as a JSON
                // array; otherwise JSONException skips the whole panel setup, but the receipt is
                // still returned.
                String gatewaysJson = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).getString("payment_gateways", G.ussdTypesJson);
                JSONArray payment_gateways = new JSONArray(gatewaysJson);
                for (int i = 0; i < payment_gateways.length(); i++) {
                    // Maps each entry to a view id name: "USSD" gives "BankUSSD", "Mobile" gives
                    // "BankMobile", and any other entry, for example "Card", gives "BankInternet".
                    // Several such entries therefore target one row, and setting its listener
                    // again replaces the earlier one.
                    String id_string = "Bank" + payment_gateways.get(i);
                    if (payment_gateways.get(i).equals("USSD") || payment_gateways.get(i).equals("Mobile"))
                        id_string = "Bank" + payment_gateways.get(i);
                    else id_string = "BankInternet";

                    String package_name = G.appContext.getPackageName();
                    // getIdentifier returns 0 when no view id has that name, and such entries are
                    // skipped without error.
                    final int gatewayViewId = G.appResources.getIdentifier(id_string, "id", package_name);
                    if (gatewayViewId != 0) {
                        LinearLayout gatewayRow = (LinearLayout) dialog.findViewById(gatewayViewId);
                        gatewayRow.setVisibility(View.VISIBLE);
                        gatewayRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                vibrator.vibrate(30);
                                // The receipt closes before the new purchase starts.
                                dialog.dismiss();
                                // The tapped row's own id name with "Bank" removed selects the
                                // purchase path, so "BankInternet" becomes "Internet" and
                                // "BankUSSD" becomes "USSD".
                                String gatewayName = view.getResources().getResourceEntryName(gatewayViewId).replace("Bank", "");
                                PurchaseFlow.UssdPurchase ussdPurchase = new PurchaseFlow.UssdPurchase();
                                PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
                                PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();

                                switch (gatewayName) {
                                    case "USSD":
                                        // The operator is sent as the receipt names it, for example "MTN" or "WiMax".
                                        ussdPurchase.dialTopup(phoneNumber, operatorParts[1], amount);
                                        break;
                                    case "Internet":
                                        // The last argument to onlineTopup names the gateway; the
                                        // generic internet row passes an empty string.
                                        onlinePurchase.onlineTopup(phoneNumber, operatorParts[1], amount, G.userInfoPrefs.getString("email", ""), "");
                                        break;
                                    case "Zarinpal":
                                        onlinePurchase.onlineTopup(phoneNumber, operatorParts[1], amount, G.userInfoPrefs.getString("email", ""), "Zarinpal");
                                        break;
                                    case "Mobile":
                                        // The Mobile path also sends the user's own phone and
                                        // email from G.userInfoPrefs, while the top-up target
                                        // remains the receipt's phone number.
                                        webservicePurchase.topup(operatorParts[1], amount, phoneNumber, G.userInfoPrefs.getString("phone", ""), G.userInfoPrefs.getString("email", ""));
                                        break;
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "payment JSONException: " + e);
            }


            return dialog;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException in top up is: " + e);
            return null;
        }
    }

    /**
     * SMS counterpart of the online top-up: it reads the flat keys TranId, Operator, Amount,
     * Cellphone, isOffline and Date, saves nothing, builds on the given context and marks the
     * receipt offline. The operator is used as received, with no dash split, both for the string
     * resource lookup and for the repeat purchase.
     */
    private static Dialog createTopUpSmsDialog(final Context context) {
        try {
            // Stored first so the share chooser's ensureStoragePermission(true) can build on this
            // same context.
            lastContext = context;

            Log.i("LOG", "TopUp-SMS");
            Log.i("LOG", "object is: " + pendingResponse);
            String refId = pendingResponse.getString("TranId");
            String operator = pendingResponse.getString("Operator");
            final String amount = pendingResponse.getString("Amount");
            final String phoneNumber = pendingResponse.getString("Cellphone");
            String isOffline = pendingResponse.getString("isOffline");
            final String date = pendingResponse.getString("Date");

            final Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_topup);
            G.fitDialogWidth(dialog);


            final LinearLayout banksLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

            TextView operatorTitleView = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView phoneTitleView = (TextView) dialog.findViewById(R.id.TextPhone);
            TextView amountTitleView = (TextView) dialog.findViewById(R.id.TextAmount);

            TextView dateTitleView = (TextView) dialog.findViewById(R.id.TextDate);
            TextView typeTitleView = (TextView) dialog.findViewById(R.id.TextType);
            TextView typeView = (TextView) dialog.findViewById(R.id.txtType);
            TextView refIdTitleView = (TextView) dialog.findViewById(R.id.TextrefId);
            final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);
            ImageView shareView = (ImageView) dialog.findViewById(R.id.imgShare);

            // Same lookup rule as the online builder: the lower-cased operator must name a string
            // resource, and "!" becomes "_amazing". Here the "!" test runs on the operator itself
            // rather than on a type string.
            int operatorNameResId = G.appResources.getIdentifier(operator.toLowerCase(), "string", G.appContext.getPackageName());
            if (operator.contains("!")) {
                operatorNameResId = G.appResources.getIdentifier(operator.toLowerCase().replace("!", "_amazing"), "string", G.appContext.getPackageName());
            }

            // Unlike the online top-up, the operator line takes its title from the operator string
            // resource instead of the view's text. The other titles are still read before the
            // setText calls below.
            final String topupMessage =
                    G.appResources.getString(R.string.charge_topup) + "\n" +
                            G.appResources.getString(R.string.operator) + ": " + G.appResources.getString(operatorNameResId) + "\n" +
                            phoneTitleView.getText().toString() + ": " + phoneNumber + "\n" +
                            amountTitleView.getText().toString() + ": " + amount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            dateTitleView.getText().toString() + ": " + date + "\n" +
                            typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.offline) + "\n" +
                            refIdTitleView.getText().toString() + ": " + refId;

            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareButton) {
                    final Dialog shareDialog = new Dialog(context, R.style.BrineNoTranslucent);
                    shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shareDialog.setCancelable(true);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.setContentView(R.layout.dialog_share);

                    LinearLayout shareText = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                    LinearLayout shareImage = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            G.shareText("\u00ab" + G.appName + "\u00bb", topupMessage);
                        }
                    });
                    shareImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // true pairs with lastContext, which this builder set to the same
                            // context it built the receipt on.
                            boolean hasPermission = ensureStoragePermission(true);
                            if (hasPermission)
                                G.takeScreenshot(dialog, buyAgainButton.getVisibility(), banksLayout.getVisibility());
                        }
                    });
                    shareDialog.show();
                }
            });

            operatorTitleView.setText(G.appResources.getString(operatorNameResId));
            phoneTitleView.setText(phoneNumber);
            refIdTitleView.setText(refId);
            amountTitleView.setText(G.formatWithCommas(amount));
            dateTitleView.setText(date);
            typeView.setText(context.getApplicationContext().getString(R.string.offline));

            G.logDebug("");


            final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Same class-wide toggle as in the online top-up, so both kinds of top-up dialog share
            // one detailsHidden flag.
            buyAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vibrator.vibrate(30);
                    if (detailsHidden) {
                        banksLayout.setVisibility(View.VISIBLE);
                        buyAgainButton.setText(G.appResources.getString(R.string.closing));
                        detailsHidden = false;
                    } else {
                        banksLayout.setVisibility(View.GONE);
                        buyAgainButton.setText(G.appResources.getString(R.string.buy_again));
                        detailsHidden = true;
                    }
                }
            });


            // One button per enabled gateway; gateways other than USSD and Mobile share the internet button
            try {
                // Same gateway mapping as the online top-up; a missing or non-array preference
                // value skips the rows but keeps the receipt.
                String gatewaysJson = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).getString("payment_gateways", G.ussdTypesJson);
                JSONArray payment_gateways = new JSONArray(gatewaysJson);

                for (int i = 0; i < payment_gateways.length(); i++) {


                    String id_string = "Bank" + payment_gateways.get(i);
                    if (payment_gateways.get(i).equals("USSD") || payment_gateways.get(i).equals("Mobile"))
                        id_string = "Bank" + payment_gateways.get(i);
                    else id_string = "BankInternet";


                    String package_name = G.appContext.getPackageName();
                    final int gatewayViewId = G.appResources.getIdentifier(id_string, "id", package_name);
                    if (gatewayViewId != 0) {
                        LinearLayout gatewayRow = (LinearLayout) dialog.findViewById(gatewayViewId);
                        gatewayRow.setVisibility(View.VISIBLE);

                        gatewayRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                vibrator.vibrate(30);

                                dialog.dismiss();

                                String gatewayName = view.getResources().getResourceEntryName(gatewayViewId).replace("Bank", "");
                                PurchaseFlow.UssdPurchase ussdPurchase = new PurchaseFlow.UssdPurchase();
                                PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
                                PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();

                                switch (gatewayName) {
                                    case "USSD":
                                        // operator is the raw SMS value, so the USSD, online and
                                        // Mobile paths all receive it exactly as it arrived.
                                        ussdPurchase.dialTopup(phoneNumber, operator, amount);
                                        break;
                                    case "Internet":
                                        onlinePurchase.onlineTopup(phoneNumber, operator, amount, G.userInfoPrefs.getString("email", ""), "");
                                        break;
                                    case "Zarinpal":
                                        onlinePurchase.onlineTopup(phoneNumber, operator, amount, G.userInfoPrefs.getString("email", ""), "Zarinpal");
                                        break;
                                    case "Mobile":
                                        webservicePurchase.topup(operator, amount, phoneNumber, G.userInfoPrefs.getString("phone", ""), G.userInfoPrefs.getString("email", ""));
                                        break;
                                }
                            }

                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "payment JSONException: " + e);
            }

            return dialog;
        } catch (JSONException e) {
            e.printStackTrace();
            G.logDebug("JSONException in top up sms is: " + e);
            return null;
        }
    }

    /**
     * Reads an online pin product response carrying one pin in products.details, saves it to the
     * pin table and fills the pin layout in one of three ways chosen by pendingType. A CC type
     * shows and copies a USSD charge code and wires a call button; a GC type hides the pin and
     * serial rows; an AN type shows the pin and serial with calling disabled. JSON errors return
     * null.
     */
    private static Dialog createPinProductDialog(final Context context) {
        try {
            Dialog dialog = null;
            G.logDebug("PinProduct");

            G.logDebug("object: " + pendingResponse);
            String refId = pendingResponse.getString("refId");
            final String date = pendingResponse.getString("date");
            JSONObject products = pendingResponse.getJSONObject("products");
            String type = products.getString("type");
            // Upper-cased second dash-separated part of type, or "" when type has no dash; it
            // feeds the USSD code switch below.
            String operator = getOperatorName(type, false);
            String name = products.getString("name");
            // Underscores and one fixed substring are stripped from the product name, so "A_B"
            // becomes "AB"; the result is stored and displayed as is.
            name = name.replace("_", "").replace("\u06af\u06cc\u0641\u062a \u06a9\u0627\u0631\u062a", "");

            final String amount = products.getString("price");
            String count = products.getString("count");
            // details is an array here, unlike the other online types. Only its first element is
            // read, so an empty array throws JSONException and the method returns null; serial is
            // optional and becomes "" when absent.
            JSONArray details = products.getJSONArray("details");
            JSONObject object = details.getJSONObject(0);
            String pin = object.getString("pin");
            String serial = object.optString("serial");

            // Every value is turned into text with "" + before storing, so a missing serial is
            // saved as an empty string.
            ContentValues values = new ContentValues();
            values.put("status", "100");
            values.put("tran_id", "" + refId);
            values.put("pin_product_kind", "" + type);
            values.put("pin_product_name", "" + name);
            values.put("unit_amount", "" + amount);
            values.put("count", "" + count);
            values.put("pin", "" + pin);
            values.put("serial", "" + serial);
            values.put("date", date);
            values.put("isOffline", "0");
            try {
                G.database.insert("pin", null, values);
            } catch (Exception e) {
                G.logDebug("problem in saving pin on getDialog: " + e.getMessage());
            }


            // Built on G.currentActivity like the other online builders.
            dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_pin);
            G.fitDialogWidth(dialog);


            LinearLayout buttonCall = (LinearLayout) dialog.findViewById(R.id.ButtonCall);
            LinearLayout operatorDivider = (LinearLayout) dialog.findViewById(R.id.layoutOperatorDivider);
            LinearLayout pinDivider = (LinearLayout) dialog.findViewById(R.id.layoutPinDivider);
            LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.layoutPin);
            final LinearLayout serialLayout = (LinearLayout) dialog.findViewById(R.id.lnrSerial);
            final LinearLayout banksLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

            TextView operatorTitleView = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView operatorView = (TextView) dialog.findViewById(R.id.TextOperatorView);
            TextView pinView = (TextView) dialog.findViewById(R.id.TextPin);
            TextView serialView = (TextView) dialog.findViewById(R.id.TextSerial);
            TextView amountView = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView dateView = (TextView) dialog.findViewById(R.id.TextDate);
            TextView typeTitleView = (TextView) dialog.findViewById(R.id.TextType);
            TextView typeView = (TextView) dialog.findViewById(R.id.txtType);
            TextView refIdTitleView = (TextView) dialog.findViewById(R.id.TextRefId);
            ImageView phoneView = (ImageView) dialog.findViewById(R.id.imgPhone);
            final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);

            typeView.setText(context.getString(R.string.online));

            // USSD code that charges the pin on the operator's network
            ussdCode = "";
            // Only the three operator codes in the cases produce a code; any other value leaves
            // ussdCode empty, and the CC branch would then show and copy that empty code. Example:
            // pin "1234" gives "*140*#1234#" in the first case and "*141*1234#" in the other two.
            switch (operator) {
                case "MCI":
                    ussdCode = "*140*#" + pin + "#";
                    break;
                case "MTN":
                    ussdCode = "*141*" + pin + "#";
                    break;
                case "RTL":
                    ussdCode = "*141*" + pin + "#";
                    break;
            }

            // The same type is split again with its case kept, and the second part must name a
            // string resource. A type with no dash throws ArrayIndexOutOfBoundsException here,
            // which the JSONException catch does not handle.
            final String[] operatorParts = type.split("[-]");
            String operatorName = operatorParts[1];
            Log.i("LOG", "operator name is: " + operatorName);

            // Returns 0 when no string matches; only the CC branch reads it, and there
            // getString(0) would throw Resources.NotFoundException.
            int operatorNameResId = G.appResources.getIdentifier(operatorName.toLowerCase(), "string", G.appContext.getPackageName());


            final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Same class-wide toggle as the top-ups; GC and AN types hide the button below, so
            // only the other pin types can open the panel.
            buyAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vibrator.vibrate(30);
                    if (detailsHidden) {
                        banksLayout.setVisibility(View.VISIBLE);
                        buyAgainButton.setText(G.appResources.getString(R.string.closing));
                        detailsHidden = false;
                    } else {
                        banksLayout.setVisibility(View.GONE);
                        buyAgainButton.setText(G.appResources.getString(R.string.buy_again));
                        detailsHidden = true;
                    }
                }
            });

            // One button per enabled gateway; gateways other than USSD and Mobile share the internet button
            try {
                // These rows repeat a pin purchase of the same type for the user's own phone from
                // G.userInfoPrefs rather than a number from the receipt.
                String gatewaysJson = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).getString("payment_gateways", G.ussdTypesJson);
                JSONArray payment_gateways = new JSONArray(gatewaysJson);
                for (int i = 0; i < payment_gateways.length(); i++) {
                    String id_string = "Bank" + payment_gateways.get(i);
                    if (payment_gateways.get(i).equals("USSD") || payment_gateways.get(i).equals("Mobile"))
                        id_string = "Bank" + payment_gateways.get(i);
                    else id_string = "BankInternet";

                    String package_name = G.appContext.getPackageName();
                    final int gatewayViewId = G.appResources.getIdentifier(id_string, "id", package_name);
                    if (gatewayViewId != 0) {
                        // A final copy is needed because dialog is a local that was first assigned
                        // null and then reassigned, and anonymous listeners can capture only
                        // effectively final locals.
                        final Dialog finalDialog = dialog;
                        LinearLayout gatewayRow = (LinearLayout) dialog.findViewById(gatewayViewId);
                        gatewayRow.setVisibility(View.VISIBLE);
                        gatewayRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                vibrator.vibrate(30);
                                finalDialog.dismiss();
                                String gatewayName = view.getResources().getResourceEntryName(gatewayViewId).replace("Bank", "");
                                PurchaseFlow.UssdPurchase ussdPurchase = new PurchaseFlow.UssdPurchase();
                                PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
                                PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();

                                switch (gatewayName) {
                                    case "USSD":
                                        // The USSD path gets the upper-cased operator part and the
                                        // unit price; the online and Mobile paths get the full
                                        // type instead.
                                        ussdPurchase.dialPin(G.userInfoPrefs.getString("phone", ""), operatorParts[1].toUpperCase(), amount);
                                        break;
                                    case "Internet":
                                        onlinePurchase.onlinePinPurchase(G.userInfoPrefs.getString("phone", ""), type, G.userInfoPrefs.getString("email", ""), "");
                                        break;
                                    case "Zarinpal":
                                        onlinePurchase.onlinePinPurchase(G.userInfoPrefs.getString("phone", ""), type, G.userInfoPrefs.getString("email", ""), "Zarinpal");
                                        break;
                                    case "Mobile":
                                        String phone_number = G.userInfoPrefs.getString("phone", "");
                                        webservicePurchase.buyProduct(type, phone_number, phone_number, G.userInfoPrefs.getString("email", ""));
                                        break;
                                }
                            }

                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "payment JSONException: " + e);
            }


            String sharedText = "";

            // These branches test pendingType, not products.type. A pin type matching none of CC,
            // GC or AN skips all three, leaves sharedText empty and leaves the pin, serial and
            // operator views as the layout gives them.
            if (pendingType.contains("CC")) {
                Log.i("LOG", "cc operator name is: " + operator);

                operatorTitleView.setText(G.appResources.getString(operatorNameResId));
                pinView.setText(ussdCode);

                // The code is copied and announced while the dialog is being built, before it is
                // shown, even when ussdCode is empty.
                G.copyToClipboard(ussdCode);

                Toast.makeText(G.appContext, context.getString(R.string.charge_copied), Toast.LENGTH_LONG).show();

                serialView.setText(serial);

                // ACTION_CALL needs CALL_PHONE, so the button checks it first. Without it, an
                // explanation dialog hands the code to PermissionsResultActivity under the
                // "operatorsServices" service; with it, the code is dialled directly.
                buttonCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        String uri = "tel:" + ussdCode.replace("#", Uri.encode("#"));
                        int permissionCheck = ActivityCompat.checkSelfPermission(G.currentActivity, CALL_PHONE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            final Dialog permissionDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                            permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            permissionDialog.setContentView(R.layout.dialog_need_permission);
                            // Only an outside touch is blocked; the dialog is shown first and its
                            // text and button are wired right after.
                            permissionDialog.setCanceledOnTouchOutside(false);
                            permissionDialog.show();

                            TextView txtDesc = (TextView) permissionDialog.findViewById(R.id.txtDescription);
                            txtDesc.setText(G.appResources.getString(R.string.call_permission_description));

                            Button btnUnderstand = (Button) permissionDialog.findViewById(R.id.btnUnderstand);
                            btnUnderstand.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    permissionDialog.dismiss();

                                    // Started from the application context, which Android allows
                                    // only with FLAG_ACTIVITY_NEW_TASK. The "operator" extra
                                    // carries the USSD code itself, read at tap time.
                                    Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("service", "operatorsServices");
                                    intent.putExtra("operator", ussdCode);
                                    G.appContext.startActivity(intent);
                                }
                            });

                        } else {
                            // The flag lets the call start even when context is not an activity.
                            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                });

                // amountView, dateView and refIdTitleView still hold their layout text here
                // because their values are set only after the branches. The pin goes into the text
                // raw, not as the USSD code.
                sharedText =
                        G.appResources.getString(R.string.charge_pin) + "\n" +
                                G.appResources.getString(R.string.operator) + ": " + G.appResources.getString(operatorNameResId) + "\n" +
                                G.appResources.getString(R.string.pin) + ": " + pin + "\n" +
                                amountView.getText().toString() + ": " + amount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                                dateView.getText().toString() + ": " + date + "\n" +
                                typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.online) + "\n" +
                                refIdTitleView.getText().toString() + ": " + refId;


            } else if (pendingType.contains("GC")) {

                // Hides the repurchase button, the pin and serial rows and two dividers, so no
                // code or serial is shown for this type.
                buyAgainButton.setVisibility(View.GONE);

                // For GC and AN the roles of the two operator views swap: operatorView gets the
                // kind label and operatorTitleView the product name.
                operatorView.setText(G.appResources.getString(R.string.kind));
                operatorTitleView.setText(name);


                operatorDivider.setVisibility(View.GONE);
                pinLayout.setVisibility(View.GONE);
                pinDivider.setVisibility(View.GONE);
                serialLayout.setVisibility(View.GONE);
                sharedText =
                        G.appResources.getString(R.string.gift_card) + "\n" +
                                G.appResources.getString(R.string.kind) + ": " + name + "\n" +
                                amountView.getText().toString() + ": " + amount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                                dateView.getText().toString() + ": " + date + "\n" +
                                typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.online) + "\n" +
                                refIdTitleView.getText().toString() + ": " + refId;


            } else if (pendingType.contains("AN")) {

                buyAgainButton.setVisibility(View.GONE);

                // This type gets no call listener, and the button is also made non-clickable.
                buttonCall.setClickable(false);

                operatorView.setText(G.appResources.getString(R.string.kind));
                operatorTitleView.setText(name);

                serialView.setText(serial);
                pinView.setText(pin);
                phoneView.setVisibility(View.GONE);

                sharedText =
                        G.appResources.getString(R.string.antivirus) + "\n" +
                                G.appResources.getString(R.string.kind) + ": " + name + "\n" +
                                G.appResources.getString(R.string.pin) + ": " + pin + "\n" +
                                amountView.getText().toString() + ": " + amount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                                dateView.getText().toString() + ": " + date + "\n" +
                                serialView.getText().toString() + ": " + serial + "\n" +
                                typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.online) + "\n" +
                                refIdTitleView.getText().toString() + ": " + refId;

            }

            // Final copies let the share listeners capture values that were assigned more than
            // once above.
            final String finalSharedText = sharedText;
            ImageView shareView = (ImageView) dialog.findViewById(R.id.imgShare);
            final Dialog finalDialog = dialog;
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareButton) {
                    final Dialog shareDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shareDialog.setCancelable(true);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.setContentView(R.layout.dialog_share);

                    LinearLayout shareText = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                    LinearLayout shareImage = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            G.shareText("\u00ab" + G.appName + "\u00bb", finalSharedText);
                        }
                    });
                    shareImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // false pairs with G.currentActivity, on which this receipt was built.
                            boolean hasPermission = ensureStoragePermission(false);
                            if (hasPermission)
                                G.takeScreenshot(finalDialog, buyAgainButton.getVisibility(), banksLayout.getVisibility());
                        }
                    });
                    shareDialog.show();
                }
            });

            // Set last, after every text that read these views' layout text; the amount is shown
            // raw, without commas.
            amountView.setText(amount);
            dateView.setText(date);
            refIdTitleView.setText(refId);
            Log.i("LOG", date);

            return dialog;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException in pin product dialogs manager is: " + e);

            return null;
        }
    }

    /**
     * SMS pin receipt from the flat keys TranId, PinProductKind, PinProductName, UnitAmount, Date,
     * Pin and Serial. PinProductName acts as the operator: it names the string resource for the
     * title and selects the USSD code. The serial row and its top divider are always hidden, the
     * code is shown, copied and dialled as for an online CC pin, and nothing is saved.
     */
    private static Dialog createPinProductSmsDialog(final Context context) {
        Dialog dialog = null;

        try {
            // Stored so that ensureStoragePermission(true) from the share chooser can build on
            // this context.
            lastContext = context;
            Log.i("LOG", "Pin Product SMS");

            String refId = pendingResponse.getString("TranId");
            final String type = pendingResponse.getString("PinProductKind");
            String name = pendingResponse.getString("PinProductName");
            final String amount = pendingResponse.getString("UnitAmount");
            final String date = pendingResponse.getString("Date");
            final String pin = pendingResponse.getString("Pin");
            String serial = pendingResponse.getString("Serial");


            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_pin);
            G.fitDialogWidth(dialog);


            final LinearLayout serialLayout = (LinearLayout) dialog.findViewById(R.id.lnrSerial);
            LinearLayout buttonCall = (LinearLayout) dialog.findViewById(R.id.ButtonCall);
            final LinearLayout banksLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

            TextView operatorTitleView = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView pinView = (TextView) dialog.findViewById(R.id.TextPin);
            TextView serialView = (TextView) dialog.findViewById(R.id.TextSerial);
            TextView amountView = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView dateView = (TextView) dialog.findViewById(R.id.TextDate);

            TextView typeTitleView = (TextView) dialog.findViewById(R.id.TextType);
            TextView typeView = (TextView) dialog.findViewById(R.id.txtType);
            TextView refIdTitleView = (TextView) dialog.findViewById(R.id.TextRefId);
            final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);
            ImageView shareView = (ImageView) dialog.findViewById(R.id.imgShare);

            // The product name itself, lower-cased, must name a string resource; when it does not,
            // the id is 0 and the getString calls below throw Resources.NotFoundException.
            int operatorNameResId = G.appResources.getIdentifier(name.toLowerCase(), "string", G.appContext.getPackageName());

            // Built first, while amountView, dateView and refIdTitleView still show their layout
            // text; the operator title comes from the resource, not from a view.
            final String sharedText =
                    G.appResources.getString(R.string.charge_pin) + "\n" +
                            G.appResources.getString(R.string.operator) + ": " + G.appResources.getString(operatorNameResId) + "\n" +
                            G.appResources.getString(R.string.pin) + ": " + pin + "\n" +
                            amountView.getText().toString() + ": " + amount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            dateView.getText().toString() + ": " + date + "\n" +
                            typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.offline) + "\n" +
                            refIdTitleView.getText().toString() + ": " + refId;


            final Dialog finalDialog = dialog;
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareButton) {
                    final Dialog shareDialog = new Dialog(context, R.style.BrineNoTranslucent);
                    shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shareDialog.setCancelable(true);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.setContentView(R.layout.dialog_share);

                    LinearLayout shareText = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                    LinearLayout shareImage = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            G.shareText("\u00ab" + G.appName + "\u00bb", sharedText);
                        }
                    });
                    shareImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // true pairs with lastContext, which this builder set to the context
                            // the receipt was built on.
                            boolean hasPermission = ensureStoragePermission(true);
                            if (hasPermission)
                                G.takeScreenshot(finalDialog, buyAgainButton.getVisibility(), banksLayout.getVisibility());
                        }
                    });
                    shareDialog.show();
                }
            });
            Log.i("LOG", "pin product name is: " + name);


            operatorTitleView.setText(G.appResources.getString(operatorNameResId));

            // USSD code that charges the pin on the operator's network
            ussdCode = "";
            // Case-sensitive match on the raw product name; any other value leaves ussdCode empty,
            // and that empty code is still shown and copied below.
            switch (name) {
                case "MCI":
                    ussdCode = "*140*#" + pin + "#";
                    break;
                case "MTN":
                    ussdCode = "*141*" + pin + "#";
                    break;
                case "RTL":
                    ussdCode = "*141*" + pin + "#";
                    break;
            }

            pinView.setText(ussdCode);

            // Serial is required in the response but is not shown in this dialog.
            serialLayout.setVisibility(View.GONE);
            dialog.findViewById(R.id.lnrSerialTopDivider).setVisibility(View.GONE);

            // The copy and the toast happen at build time, not when the dialog is shown.
            G.copyToClipboard(ussdCode);
            Toast.makeText(G.appContext, context.getString(R.string.charge_copied), Toast.LENGTH_LONG).show();

            amountView.setText(amount);
            dateView.setText(date);
            typeView.setText(context.getString(R.string.offline));
            refIdTitleView.setText(refId + "");
            buttonCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Every '#' is percent-encoded, so the code dialled is the one shown and
                    // copied. For example, "*140*#1234#" becomes "tel:*140*%231234%23".
                    String uri = "tel:" + ussdCode.replace("#", Uri.encode("#"));
                    // Same permission flow as the online CC pin: without CALL_PHONE the code goes
                    // to PermissionsResultActivity, with it the code is dialled at once.
                    int permissionCheck = ActivityCompat.checkSelfPermission(G.currentActivity, CALL_PHONE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        final Dialog permissionDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        permissionDialog.setContentView(R.layout.dialog_need_permission);
                        permissionDialog.setCanceledOnTouchOutside(false);
                        permissionDialog.show();

                        TextView txtDesc = (TextView) permissionDialog.findViewById(R.id.txtDescription);
                        txtDesc.setText(G.appResources.getString(R.string.call_permission_description));

                        Button btnUnderstand = (Button) permissionDialog.findViewById(R.id.btnUnderstand);
                        btnUnderstand.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                permissionDialog.dismiss();

                                Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("service", "operatorsServices");
                                intent.putExtra("operator", ussdCode);
                                G.appContext.startActivity(intent);
                            }
                        });

                    } else {
                        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            });

            final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Same class-wide toggle, shared with every other dialog built here.
            buyAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vibrator.vibrate(30);
                    if (detailsHidden) {
                        banksLayout.setVisibility(View.VISIBLE);
                        buyAgainButton.setText(G.appResources.getString(R.string.closing));
                        detailsHidden = false;
                    } else {
                        banksLayout.setVisibility(View.GONE);
                        buyAgainButton.setText(G.appResources.getString(R.string.buy_again));
                        detailsHidden = true;
                    }
                }
            });


            // One button per enabled gateway; gateways other than USSD and Mobile share the internet button
            try {
                // Same gateway mapping as the other buy-again panels; a preference value that does
                // not parse skips the rows and keeps the receipt.
                String gatewaysJson = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE)
                        .getString("payment_gateways", G.ussdTypesJson);
                JSONArray payment_gateways = new JSONArray(gatewaysJson);
                for (int i = 0; i < payment_gateways.length(); i++) {


                    String id_string = "Bank" + payment_gateways.get(i);
                    if (payment_gateways.get(i).equals("USSD") || payment_gateways.get(i).equals("Mobile"))
                        id_string = "Bank" + payment_gateways.get(i);
                    else id_string = "BankInternet";


                    String package_name = G.appContext.getPackageName();
                    final int gatewayViewId = G.appResources.getIdentifier(id_string, "id", package_name);
                    if (gatewayViewId != 0) {
                        LinearLayout gatewayRow = (LinearLayout) dialog.findViewById(gatewayViewId);
                        gatewayRow.setVisibility(View.VISIBLE);
                        gatewayRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                vibrator.vibrate(30);
                                finalDialog.dismiss();
                                String gatewayName = view.getResources().getResourceEntryName(gatewayViewId).replace("Bank", "");
                                PurchaseFlow.UssdPurchase ussdPurchase = new PurchaseFlow.UssdPurchase();
                                PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
                                PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();

                                switch (gatewayName) {
                                    case "USSD":
                                        // The USSD path upper-cases the product name as the
                                        // operator; the online and Mobile paths pass the product
                                        // kind.
                                        ussdPurchase.dialPin(G.userInfoPrefs.getString("phone", ""), name.toUpperCase(), amount);
                                        break;
                                    case "Internet":
                                        onlinePurchase.onlinePinPurchase(G.userInfoPrefs.getString("phone", ""), type, G.userInfoPrefs.getString("email", ""), "");
                                        break;
                                    case "Zarinpal":
                                        onlinePurchase.onlinePinPurchase(G.userInfoPrefs.getString("phone", ""), type, G.userInfoPrefs.getString("email", ""), "Zarinpal");
                                        break;
                                    case "Mobile":
                                        webservicePurchase.buyProduct(type, G.userInfoPrefs.getString("phone", ""), G.userInfoPrefs.getString("phone", ""), G.userInfoPrefs.getString("email", ""));
                                        break;
                                }
                            }

                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "payment JSONException: " + e);
            }

            return dialog;
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Reads an online bill payment response, saves a bill row and shows it in the bill layout with
     * an image chosen by bill type. billType is optional and becomes "" when missing, while billId
     * and paymentId are required. There is no buy-again panel, so screenshots pass GONE for both
     * visibilities.
     */
    private static Dialog createBillDialog(final Context context) {
        try {
            G.logDebug("Bill");

            G.logDebug("object: " + pendingResponse);
            String refId = pendingResponse.getString("refId");
            String date = pendingResponse.getString("date");
            JSONObject products = pendingResponse.getJSONObject("products");
            final String amount = products.getString("price");
            String count = products.getString("count");
            JSONObject details = products.getJSONObject("details");
            String billType = details.optString("billType");
            String billId = details.getString("billId");
            String paymentId = details.getString("paymentId");

            Log.i("LOG", "bill type: " + billType);

            // refId is stored twice, as tran_id and as ref_id.
            ContentValues values = new ContentValues();
            values.put("status", "100");
            values.put("tran_id", "" + refId);
            values.put("bill_type", "" + billType);
            values.put("ref_id", "" + refId);
            values.put("bill_amount", "" + amount);
            values.put("bill_id", "" + billId);
            values.put("payment_id", "" + paymentId);
            values.put("date", date);
            values.put("isOffline", "0");
            try {
                G.database.insert("bill", null, values);
            } catch (Exception e) {
                G.logDebug("problem in saving bill on getDialog: " + e.getMessage());
            }

            final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_bill);
            G.fitDialogWidth(dialog);


            ImageView imageBillView = (ImageView) dialog.findViewById(R.id.ImageBill);

            TextView billIdTitleView = (TextView) dialog.findViewById(R.id.TextBillID);
            TextView paymentIdTitleView = (TextView) dialog.findViewById(R.id.TextPaymentID);
            TextView amountTitleView = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView dateTitleView = (TextView) dialog.findViewById(R.id.TextDate);

            TextView typeTitleView = (TextView) dialog.findViewById(R.id.TextType);
            TextView typeView = (TextView) dialog.findViewById(R.id.txtType);
            TextView refIdTitleView = (TextView) dialog.findViewById(R.id.TextRefId);
            ImageView imageShare= (ImageView) dialog.findViewById(R.id.imgShare);


            // Bill type selects resources by name: type "2" needs a string "BillType2" here and a
            // drawable "bill2" below. When the string is missing, getIdentifier gives 0 and
            // getString(0) throws Resources.NotFoundException, which escapes the JSONException
            // catch.
            int id = G.appResources.getIdentifier("BillType" + billType, "string", G.currentActivity.getPackageName());

            String bill = G.appResources.getString(R.string.pay_bill_regex) + " " + G.appResources.getString(id);
            // Built before the setText calls below, so each getText() still returns its view's
            // layout text; the amount stays raw.
            final String sharedText =
                    bill + "\n" +
                            billIdTitleView.getText().toString() + ": " + billId + "\n" +
                            paymentIdTitleView.getText().toString() + ": " + paymentId + "\n" +
                            amountTitleView.getText().toString() + ": " + amount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            dateTitleView.getText().toString() + ": " + date + "\n" +
                            typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.online) + "\n" +
                            refIdTitleView.getText().toString() + ": " + refId;

            imageShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareButton) {
                    final Dialog shareDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shareDialog.setCancelable(true);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.setContentView(R.layout.dialog_share);

                    LinearLayout shareText = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                    LinearLayout shareImage = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            G.shareText("\u00ab" + G.appName + "\u00bb", sharedText);
                        }
                    });
                    shareImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // false pairs with G.currentActivity, on which this receipt was built.
                            boolean hasPermission = ensureStoragePermission(false);
                            if (hasPermission)
                                G.takeScreenshot(dialog, View.GONE, View.GONE);
                        }
                    });
                    shareDialog.show();
                }
            });

            billIdTitleView.setText(billId);
            paymentIdTitleView.setText(paymentId);
            // Unlike the top-ups, the bill amount is shown without comma formatting.
            amountTitleView.setText(amount);
            dateTitleView.setText(date);
            typeView.setText(context.getString(R.string.online));
            refIdTitleView.setText(refId);

            // getIdentifier returns 0 when no "bill" drawable matches the type, and
            // setBackgroundResource(0) removes the background, so an unknown type shows no image
            // instead of failing.
            imageBillView.setBackgroundResource(context.getResources().getIdentifier("bill" + billType, "drawable", context.getPackageName()));

            return dialog;
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * SMS bill receipt from the flat keys TranId, BillType, BillAmount, BillId, PaymentId and
     * Date. All keys are required, and BillType is read with getInt, so it must be a number or
     * numeric text. Nothing is saved, the dialog is built on the given context, and the type line
     * uses the offline string.
     */
    private static Dialog createBillSmsDialog(final Context context) {
        try {
            lastContext = context;

            String tranId = pendingResponse.getString("TranId");
            int billType = pendingResponse.getInt("BillType");
            String billAmount = pendingResponse.getString("BillAmount");
            String billId = pendingResponse.getString("BillId");
            String paymentId = pendingResponse.getString("PaymentId");
            final String date = pendingResponse.getString("Date");
            Log.i("LOG", "bill sms type: " + billType);

            final Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_bill);
            G.fitDialogWidth(dialog);

            ImageView imageBillView = (ImageView) dialog.findViewById(R.id.ImageBill);

            TextView billIdTitleView = (TextView) dialog.findViewById(R.id.TextBillID);
            TextView paymentIdTitleView = (TextView) dialog.findViewById(R.id.TextPaymentID);
            TextView amountTitleView = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView dateTitleView = (TextView) dialog.findViewById(R.id.TextDate);

            TextView typeTitleView = (TextView) dialog.findViewById(R.id.TextType);
            TextView typeView = (TextView) dialog.findViewById(R.id.txtType);
            TextView refIdTitleView = (TextView) dialog.findViewById(R.id.TextRefId);
            ImageView imageShare= (ImageView) dialog.findViewById(R.id.imgShare);


            // Same name-based lookup as the online bill, with the integer type appended, so type 3
            // needs "BillType3" as a string and "bill3" as a drawable.
            int id = G.appResources.getIdentifier("BillType" + billType, "string", G.currentActivity.getPackageName());

            String bill = G.appResources.getString(R.string.pay_bill_regex) + " " + G.appResources.getString(id);
            // The reference line uses TranId, the same value set on refIdTitleView below.
            final String sharedText =
                    bill + "\n" +
                            billIdTitleView.getText().toString() + ": " + billId + "\n" +
                            paymentIdTitleView.getText().toString() + ": " + paymentId + "\n" +
                            amountTitleView.getText().toString() + ": " + billAmount + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            dateTitleView.getText().toString() + ": " + date + "\n" +
                            typeTitleView.getText().toString() + ": " + G.appResources.getString(R.string.offline) + "\n" +
                            refIdTitleView.getText().toString() + ": " + tranId;

            imageShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View shareButton) {
                    final Dialog shareDialog = new Dialog(context, R.style.BrineNoTranslucent);
                    shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shareDialog.setCancelable(true);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.setContentView(R.layout.dialog_share);

                    LinearLayout shareText = (LinearLayout) shareDialog.findViewById(R.id.layoutShareText);
                    LinearLayout shareImage = (LinearLayout) shareDialog.findViewById(R.id.layoutShareImage);

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            G.shareText("\u00ab" + G.appName + "\u00bb", sharedText);
                        }
                    });
                    shareImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // true pairs with lastContext, set by this builder to the context of
                            // the receipt.
                            boolean hasPermission = ensureStoragePermission(true);
                            if (hasPermission)
                                G.takeScreenshot(dialog, View.GONE, View.GONE);
                        }
                    });
                    shareDialog.show();
                }
            });

            billIdTitleView.setText(billId);
            paymentIdTitleView.setText(paymentId);
            amountTitleView.setText(billAmount + "");
            dateTitleView.setText(date + "");
            refIdTitleView.setText(tranId);

            imageBillView.setBackgroundResource(context.getResources().getIdentifier("bill" + billType, "drawable", context.getPackageName()));

            typeView.setText(context.getString(R.string.offline));

            return dialog;
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
    }

    // Returns true when storage may be written; otherwise shows a dialog that leads to the permission request.
    public static boolean ensureStoragePermission(boolean isSms) {
        // The application context's check returns PERMISSION_GRANTED or PERMISSION_DENIED, and
        // only the first skips the explanation dialog.
        int permissionCheck = G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Dialog dialog;
            // SMS receipts were built on their own context, kept in lastContext, so the permission
            // dialog uses it; other receipts use G.currentActivity. For isSms true an SMS builder
            // must therefore have set lastContext first.
            if (isSms) dialog = new Dialog(lastContext, R.style.BrineNoTranslucent);
            else dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_need_permission);

            TextView description = (TextView) dialog.findViewById(R.id.txtDescription);
            Button understandButton = (Button) dialog.findViewById(R.id.btnUnderstand);

            description.setText(G.appResources.getString(R.string.share_picture_permission));

            understandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The zero amount and empty operator, phoneNumber and price extras accompany the
                    // "simple_permission" service value.
                    Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("service", "simple_permission");
                    intent.putExtra("amount", 0);
                    intent.putExtra("operator", "");
                    intent.putExtra("phoneNumber", "");
                    intent.putExtra("price", "");
                    // The application context again needs the new-task flag added above; the
                    // explanation dialog closes once the activity is requested.
                    G.appContext.startActivity(intent);
                    dialog.dismiss();
                }
            });
            dialog.show();
            // Returns false even though the request was started, so the caller skips its action
            // and the user must trigger it again once permission is granted.
            return false;
        } else return true;
    }

    /**
     * Returns the second dash-separated part of type in the chosen case, so "PinProduct-Xy" gives
     * "XY" or "xy". Any exception, such as a type without a dash or a null type, is caught and
     * yields "", so callers get an empty operator instead of a crash.
     */
    public static String getOperatorName(String type, boolean toLower) {
        try {
            if (toLower)
                return type.split("-")[1].toLowerCase();
            else
                return type.split("-")[1].toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
