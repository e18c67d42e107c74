/*
 * Lets the user buy a prepaid charge pin by choosing a carrier, an amount on a stepped seek bar
 * and one payment row, then submitting. onCreate reads the stored phone and email, shows the
 * enabled gateway rows, guesses the carrier from the phone prefix and calls selectCarrier. onClick
 * keeps carrier, paymentMethod and the per-carrier index fields current, and on submit
 * validateInput decides whether the order goes to one of the PurchaseFlow classes. When the online
 * purchase returns with request code 201, verifyOrder sends PurchaseFlow.orderHash to the server
 * and shows the DialogManager dialog built from the reply, behind a wait dialog that only the
 * request callbacks dismiss.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.MySeekBar;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinActivity extends ToolbarActivity implements View.OnClickListener {

    ScrollView scrollView;
    MySeekBar amountSeekBar;
    TextView seekBarToolTip, amountText;
    LinearLayout mciButton, mtnButton, rtlButton, submitButton, chargeDetailsLayout, zarinpalLayout, ussdLayout,
            internetLayout, mobileLayout;

    /**
     * paymentMethod holds "Zarinpal", "USSD", "Internet", "Mobile" or null, and the submit switch
     * dispatches on it; carrier is always one of "MCI", "MTN" or "RTL".
     */
    String phone, email, paymentMethod, carrier;
    /**
     * Seek bar progress indexes these labels directly, so each array's last index must equal the
     * max that selectCarrier sets: 4 for the five MCI and MTN entries, 3 for the four RTL entries.
     * The labels keep their commas for display and for the USSD amount, and the plan code strips
     * them.
     */
    String[] mciAmounts = new String[]{"1,000", "2,000", "5,000", "10,000", "20,000"};
    String[] mtnAmounts = new String[]{"1,000", "2,000", "5,000", "10,000", "20,000"};
    String[] rtlAmounts = new String[]{"2,000", "5,000", "10,000", "20,000"};
    /**
     * Each carrier keeps its own selected index, so switching carriers and back restores the
     * earlier amount; MTN starts at index 1, which shows "2,000".
     */
    int mciIndex = 0, mtnIndex = 1, rtlIndex = 0;
    ImageView infoImage;
    /**
     * Set from PurchaseFlow.orderHash when request 201 returns, and used as the last path segment
     * of the verify URL.
     */
    private String pendingToken;
    Dialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        setupActionBar();

        // When the "disable" flag is stored, the parent's exit dialog is shown with the stored
        // message, but the rest of the screen setup still runs.
        SharedPreferences isAppEnabledPref = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        boolean disablePref = isAppEnabledPref.getBoolean("disable", false);
        if (disablePref)
            showExitDialog(isAppEnabledPref.getString("error_message", ""));

        phone = G.userInfoPrefs.getString("phone", "");
        email = G.userInfoPrefs.getString("email", "");

        logoText.setText(G.appResources.getString(R.string.charge_pin));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        amountSeekBar = (MySeekBar) findViewById(R.id.SeekBar);
        seekBarToolTip = (TextView) findViewById(R.id.SeekBarToolTip);
        amountText = (TextView) findViewById(R.id.txtAmount);
        mciButton = (LinearLayout) findViewById(R.id.ButtonMCI);
        mtnButton = (LinearLayout) findViewById(R.id.ButtonMTN);
        rtlButton = (LinearLayout) findViewById(R.id.ButtonRTL);
        submitButton = (LinearLayout) findViewById(R.id.ButtonSubmit);
        chargeDetailsLayout = (LinearLayout) findViewById(R.id.layoutChargeDetails);
        zarinpalLayout = (LinearLayout) findViewById(R.id.BankZarinpal);
        ussdLayout = (LinearLayout) findViewById(R.id.BankUSSD);
        internetLayout = (LinearLayout) findViewById(R.id.BankInternet);
        mobileLayout = (LinearLayout) findViewById(R.id.BankMobile);
        infoImage = (ImageView) findViewById(R.id.imgInformation);

        mciButton.setOnClickListener(this);
        mtnButton.setOnClickListener(this);
        rtlButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        zarinpalLayout.setOnClickListener(this);
        ussdLayout.setOnClickListener(this);
        internetLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        infoImage.setOnClickListener(this);

        try {
            SharedPreferences sharedPreferences = getSharedPreferences("share_preferences", MODE_PRIVATE);
            // The gateway list is a JSON array of names, falling back to G.ussdTypesJson when
            // nothing is stored under "payment_gateways".
            String methods = sharedPreferences.getString("payment_gateways", G.ussdTypesJson);

            JSONArray jsonArray = new JSONArray(methods);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Only "USSD" and "Mobile" keep their own rows (BankUSSD, BankMobile); every other
                // name, "Zarinpal" included, is shown through the BankInternet row. For example
                // ["Zarinpal","USSD"] makes BankInternet and BankUSSD visible.
                String bankLinear = "Bank" + jsonArray.get(i);
                if (!jsonArray.get(i).equals("USSD") && !jsonArray.get(i).equals("Mobile"))
                    bankLinear = "BankInternet";

                // getIdentifier returns 0 for a name with no matching view id, and such entries
                // are skipped.
                int resid = getResources().getIdentifier(bankLinear, "id", getPackageName());
                if (resid != 0) {
                    LinearLayout bankLayout = (LinearLayout) findViewById(resid);
                    bankLayout.setVisibility(View.VISIBLE);
                    // The first entry is preselected: child 0 of a row is its unselected look and
                    // child 1 its selected look, the same pair onClick toggles. A first entry
                    // mapped to BankInternet is stored as "Internet", and if the first entry has
                    // no view, paymentMethod stays null and validateInput later asks the user to
                    // choose.
                    if (i == 0) {
                        bankLayout.getChildAt(0).setVisibility(View.GONE);
                        bankLayout.getChildAt(1).setVisibility(View.VISIBLE);

                        paymentMethod = jsonArray.get(i).toString();
                        if (bankLinear.equals("BankInternet"))
                            paymentMethod = "Internet";
                    }

                }

            }
        } catch (JSONException e) {
            // A malformed list is only logged; rows already made visible by the loop stay visible
            // and the others keep their layout state.
            e.printStackTrace();
            Log.i("LOG", "JSONException in pin payment gateways: " + e);
        }

        // The carrier guess uses the number prefix: "090", "093" or "094" give MTN, "092" gives
        // RTL, and anything else, an empty number included, stays MCI. For example 09351234567
        // selects MTN.
        String phoneSub = G.userInfoPrefs.getString("phone", "");
        carrier = "MCI";
        if (phoneSub.startsWith("093") || phoneSub.startsWith("090") || phoneSub.startsWith("094")) carrier = "MTN";
        if (phoneSub.startsWith("092")) carrier = "RTL";

        amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                String amount = "null";
                // The listener writes the progress into the index of whichever carrier is current,
                // so selectCarrier has to set carrier before it moves the bar.
                if (carrier.equals("MCI")) {
                    mciIndex = progressValue;
                    amount = mciAmounts[mciIndex];
                } else if (carrier.equals("MTN")) {
                    mtnIndex = progressValue;
                    amount = mtnAmounts[mtnIndex];
                } else if (carrier.equals("RTL")) {
                    rtlIndex = progressValue;
                    amount = rtlAmounts[rtlIndex];
                }

                //Location of the text view
                //First: get left distance of SeekBar thumb
                int seekLeftValue = amountSeekBar.getSeekBarThumb().getBounds().left;
                // Placing the tooltip at the thumb's left bound keeps the label above the thumb as
                // it moves.
                seekBarToolTip.setX(seekLeftValue);
                seekBarToolTip.setText(amount);
                amountText.setText(amount);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Called only after the listener is attached, so a progress change it causes also updates
        // the tooltip position and the carrier's index.
        selectCarrier(carrier);

        // When G.onlinePaymentEnabled is false the Zarinpal and Internet rows are hidden even if the gateway
        // list above made them visible, and paymentMethod no longer holds them if one was first.
        if (!G.onlinePaymentEnabled) {
            zarinpalLayout.setVisibility(View.GONE);
            internetLayout.setVisibility(View.GONE);
            if ("Internet".equals(paymentMethod)) paymentMethod = null;
        }
    }

    private void selectCarrier(String carrierName) {
        // Assigned first because setProgress and setMax below may fire onProgressChanged, which
        // stores the value into the current carrier's index.
        carrier = carrierName;

        int carrierDrawable = 0, seekMax = 0, progress = 0;
        String amountValue = "null";

        if (carrierName.equals("MCI")) {
            carrierDrawable = R.drawable.button_mci;
            seekMax = 4;
            progress = mciIndex;
            amountValue = mciAmounts[mciIndex];
        }

        if (carrierName.equals("MTN")) {
            carrierDrawable = R.drawable.button_mtn;
            seekMax = 4;
            progress = mtnIndex;
            amountValue = mtnAmounts[mtnIndex];
            // The index is copied now because setProgress and setMax below may fire the listener
            // and change mtnIndex before the posted Runnable runs on a later pass of the UI
            // thread.
            final int savedIndex = mtnIndex;
            //send seekbar progress to the saved MTN index once the max is set
            amountSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    amountSeekBar.setProgress(savedIndex);
                }
            });
        }

        if (carrierName.equals("RTL")) {
            carrierDrawable = R.drawable.button_rtl;
            seekMax = 3;
            progress = rtlIndex;
            amountValue = rtlAmounts[rtlIndex];
        }

        amountSeekBar.setProgress(progress);
        amountSeekBar.setMax(seekMax);
        amountText.setText(amountValue);
        seekBarToolTip.setText(amountValue);
        // The drawable chosen above becomes the background of the details panel, which is how the
        // selected carrier is marked.
        chargeDetailsLayout.setBackgroundResource(carrierDrawable);
    }

    /**
     * Checks run in order and stop at the first failure with a long toast, so the user sees one
     * message at a time; a true result also guarantees that paymentMethod is non-null and
     * non-empty for the switch in onClick.
     */
    private boolean validateInput() {
        // Null, empty or shorter than 11 characters all get the same request for a phone number.
        if (phone == null || TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(G.appContext, getString(R.string.give_number_for_support), Toast.LENGTH_LONG).show();
            return false;
        }

        // The whole string must be two leading characters, each '0' or '9', followed by nine ASCII
        // digits, 11 characters in all; 09121234567 passes.
        if (!phone.matches("([09]{2})([0-9]{9})")) {
            Toast.makeText(G.appContext, getString(R.string.not_valid_phone_number), Toast.LENGTH_LONG).show();
            return false;
        }

        // Email is optional: an empty value passes, and only a non-empty one must match Android's
        // EMAIL_ADDRESS pattern.
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(G.appContext, getString(R.string.enter_email_for_support), Toast.LENGTH_LONG).show();
            return false;
        }

        // Reached, for example, when the first gateway entry had no view and the user tapped no
        // payment row.
        if (paymentMethod == null || TextUtils.isEmpty(paymentMethod)) {
            Toast.makeText(G.appContext, getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Every click, whatever its target, first vibrates for 30 ms.
        Vibrator vibs = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibs.vibrate(30);
        // The checks below are separate ifs; a view id matches at most one of them, and finish()
        // does not end this method early.
        if (v.getId() == R.id.actionbarLogo) PinActivity.this.finish();

        if (v.getId() == R.id.ButtonMCI)
            selectCarrier("MCI");

        if (v.getId() == R.id.ButtonMTN)
            selectCarrier("MTN");

        if (v.getId() == R.id.ButtonRTL)
            selectCarrier("RTL");

        if (v.getId() == R.id.imgInformation)
            showSimChoiceDialog();


        // Any bank row click first resets all four rows to unselected, then the switch marks only
        // the clicked one, so exactly one row looks selected and paymentMethod names it.
        if (v.getId() == R.id.BankZarinpal || v.getId() == R.id.BankUSSD ||
                v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile) {
            zarinpalLayout.getChildAt(0).setVisibility(View.VISIBLE);
            zarinpalLayout.getChildAt(1).setVisibility(View.GONE);
            ussdLayout.getChildAt(0).setVisibility(View.VISIBLE);
            ussdLayout.getChildAt(1).setVisibility(View.GONE);
            internetLayout.getChildAt(0).setVisibility(View.VISIBLE);
            internetLayout.getChildAt(1).setVisibility(View.GONE);
            mobileLayout.getChildAt(0).setVisibility(View.VISIBLE);
            mobileLayout.getChildAt(1).setVisibility(View.GONE);

            switch (v.getId()) {
                case R.id.BankZarinpal:
                    zarinpalLayout.getChildAt(0).setVisibility(View.GONE);
                    zarinpalLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Zarinpal";
                    break;
                case R.id.BankUSSD:
                    ussdLayout.getChildAt(0).setVisibility(View.GONE);
                    ussdLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "USSD";
                    break;
                case R.id.BankInternet:
                    internetLayout.getChildAt(0).setVisibility(View.GONE);
                    internetLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Internet";
                    break;
                case R.id.BankMobile:
                    mobileLayout.getChildAt(0).setVisibility(View.GONE);
                    mobileLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Mobile";
                    break;
            }
        }

        if (v.getId() == R.id.ButtonSubmit) {
            PurchaseFlow.UssdPurchase pinUssdProcess = new PurchaseFlow.UssdPurchase();
            PurchaseFlow.OnlinePurchase pinOnlineProcess = new PurchaseFlow.OnlinePurchase();
            PurchaseFlow.WebservicePurchase pinWebservicePurchase = new PurchaseFlow.WebservicePurchase();

            // The plan code joins carrier and amount with the commas removed, e.g. MTN with
            // "10,000" gives "CC-MTN-10000"; the plan and the phone both pass through
            // G.toEnglishDigits before use.
            String plan = "CC-" + carrier + "-" + amountText.getText().toString().replaceAll(",", "");
            plan = G.toEnglishDigits(plan);
            String phoneNumber = G.toEnglishDigits(phone);
            // Unlike the plan, amount keeps its comma, e.g. "10,000", and only the USSD path uses
            // it.
            String amount = G.toEnglishDigits(amountText.getText().toString());

            //Validate inputs before process
            if (validateInput()) {
                // Zarinpal and Internet both go through onlinePinPurchase and differ only in the
                // gateway argument ("Zarinpal" against an empty string); Mobile uses the
                // web-service purchase with the stored "phone" preference as the operating number.
                switch (paymentMethod) {
                    case "Zarinpal":
                        pinOnlineProcess.onlinePinPurchase(phoneNumber, plan, email, paymentMethod);
                        break;
                    case "USSD":
                        pinUssdProcess.dialPin(phoneNumber, carrier, amount);
                        break;
                    case "Internet":
                        pinOnlineProcess.onlinePinPurchase(phoneNumber, plan, email, "");
                        break;
                    case "Mobile":
                        String operatingCellPhone = G.toEnglishDigits(G.userInfoPrefs.getString("phone", ""));

                        pinWebservicePurchase.buyProduct(plan, phoneNumber, operatingCellPhone, email);
                        break;
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 201 (the online pin purchase) with RESULT_OK verifies the order just paid.
        if (requestCode == 201) {
            // The token is read from PurchaseFlow.orderHash before the result code is checked;
            // other request codes are ignored here.
            pendingToken = PurchaseFlow.orderHash;
            if (resultCode == RESULT_OK) {
                verifyOrder(pendingToken);
            } else {
                Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    private void verifyOrder(String token) {
        // pendingType starts as the carrier and is replaced by the server's type once a reply
        // parses.
        DialogManager.pendingType = carrier;
        String verifyUrl = "https://api.example/services/v3/EasyCharge/verifyOrder/" + token;
        HashMap<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("X-REQUESTED-WITH", "XMLHttpRequest");

        // The wait dialog is created before the request is sent, so both callbacks dismiss the
        // same waitDialog instance.
        showWaitDialog();

        new HttpRequestBuilder(this)
                .setUrl(verifyUrl)
                .setTimeout(20)
                .setRetryCount(1)
                .setMethod(1)
                .setHeaders(requestHeaders)
                .send(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject headers, String response) {
                        Log.i("LOG", "Verify result success in pin activity: " + response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            DialogManager.pendingResponse = jsonResponse;
                            // getString throws when "status" is missing, which sends the reply to
                            // the catch branch and its error toast; the type comes from "Type", or
                            // else from products.type, and the DialogManager fields are all set
                            // before createDialog is called.
                            String pendingStatus = jsonResponse.getString("status");
                            DialogManager.pendingStatus = pendingStatus;
                            DialogManager.pendingMessage = jsonResponse.optString("errorMessage");
                            String type = jsonResponse.optString("Type", "unknown");
                            if (type.equals("unknown") && jsonResponse.has("products"))
                                type = jsonResponse.getJSONObject("products").getString("type");

                            DialogManager.pendingType = type;
                            Dialog verifyDialog = DialogManager.createDialog(PinActivity.this);
                            waitDialog.dismiss();
                            verifyDialog.show();

                        } catch (Exception e) {
                            waitDialog.dismiss();
                            Log.i("LOG", "Verify result exception in pin activity: ", e);
                            Toast.makeText(PinActivity.this, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onFailure(int errorCode, String response) {
                        // A failed request is logged and closes the wait dialog; no message is
                        // shown to the user.
                        Log.i("LOG", "Verify result failure in pin activity: " + response);
                        waitDialog.dismiss();
                    }
                });
    }

    private void showWaitDialog() {
        // The dialog cannot be cancelled by back or by an outside touch, so only the request
        // callbacks close it; each call replaces the waitDialog field with a new dialog.
        waitDialog = new Dialog(this, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }
}
