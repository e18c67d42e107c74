package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardDetailsActivity extends ToolbarActivity implements View.OnClickListener {

    private String orderId;

    Dialog waitDialog;


    String phone, paymentMethod,email;


    LinearLayout zarinpalLayout, ussdLayout, internetLayout, mobileLayout, submitLayout;

    ScrollView scrollView;

    private String selectedGiftCardId = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        // method to initialize actionbar with toolbar
        setupActionBar();

        // get user phone and email from preference manager
        phone = G.userInfoPrefs.getString("phone", "");
        email = G.userInfoPrefs.getString("email", "");

        String giftCardName = "";

        // get giftcard names and related options
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            giftCardName = bundle.getString("giftcardName");

            String giftCardValueString = bundle.getString("giftcardValue");

            try {

                JSONArray giftCardValueArray = new JSONArray(giftCardValueString);

                GiftCardOption[] options = new GiftCardOption[giftCardValueArray.length()];

                // organize options prices, ids, etc in Gift Card Options data class
                for (int i = 0; i < giftCardValueArray.length(); i++) {

                    JSONObject giftCardObject = giftCardValueArray.getJSONObject(i);


                    String giftCardPrice = giftCardObject.getString("price");

                    String giftCardId = giftCardObject.getString("id");

                    String optionName = giftCardObject.getString("name");

                    // The spinner, adapter and listener are rebuilt on every pass, so only the
                    // adapter from the last pass, which holds the full options array, stays in
                    // effect.
                    Spinner spinner = (Spinner) findViewById(R.id.spinner);


                    // The option value packs id and price as "id|price" so the selection listener
                    // can split them apart again; an id containing "|" would shift the price to
                    // the wrong index.
                    options[i] = new GiftCardOption(optionName, giftCardId + "|" + giftCardPrice);

                    // send indexes and organized options to spinner adapter
                    ArrayAdapter<GiftCardOption> adapter = new ArrayAdapter<GiftCardOption>(GiftCardDetailsActivity.this, R.layout.spinner_layout, R.id.txtSpinner, options);

                    spinner.setAdapter(adapter);

                    // set listener to selection event of spinner items
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                            // get the selected item(gift card option) string
                            String optionString = options[position].getValue();

                            // The "|" is wrapped in a character class because split takes a regex
                            // and a bare "|" would match the empty string between every character.
                            String[] splitString = optionString.split("[|]");

                            // set selected item price to product amount textview
                            DecimalFormat formatter = new DecimalFormat("#,###,###");

                            // Integer.parseInt throws on a non-integer or out-of-range price, and
                            // nothing here catches it. With "#,###,###" a price of 1250000 shows
                            // as "1,250,000".
                            String formattedPrice = formatter.format(Integer.parseInt(splitString[1]));

                            TextView txtAmount = (TextView) findViewById(R.id.txtAmount);

                            txtAmount.setText(formattedPrice);

                            // save its id to be sent to web service
                            selectedGiftCardId = splitString[0];

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {

                        }

                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "json exception in giftcard details activity: ", e);
            }

        }

        // set giftcard name to toolbar title
        logoText.setText(giftCardName);

        // set drawer and back icon
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        // set on click listener for toolbar back icon and title text
        logoLayout.setOnClickListener(this);

        // set scrollview for tablets for easier scrolling
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        // get views for bank list
        ussdLayout = (LinearLayout) findViewById(R.id.BankUSSD);

        internetLayout = (LinearLayout) findViewById(R.id.BankInternet);

        mobileLayout = (LinearLayout) findViewById(R.id.BankMobile);

        zarinpalLayout = (LinearLayout) findViewById(R.id.BankZarinpal);

        submitLayout = (LinearLayout) findViewById(R.id.ButtonSubmit);

        // set click listener for the payment buttons and submit button
        submitLayout.setOnClickListener(this);

        zarinpalLayout.setOnClickListener(this);

        ussdLayout.setOnClickListener(this);

        internetLayout.setOnClickListener(this);

        mobileLayout.setOnClickListener(this);

        // show payment options saved in shared preferences
        try {

            SharedPreferences sharedPref = getSharedPreferences("share_preferences", Context.MODE_PRIVATE);

            String paymentGateways = sharedPref.getString("payment_gateways", G.ussdTypesJson);


            JSONArray paymentGatewaysArray = new JSONArray(paymentGateways);

            for (int i = 0; i < paymentGatewaysArray.length(); i++) {

                // create id strings and find in xml file
                String bankID = "Bank" + paymentGatewaysArray.get(i);

                // Only "USSD" and "Mobile" map to their own layouts; every other gateway name,
                // including "Zarinpal", falls back to BankInternet.
                if (paymentGatewaysArray.get(i).equals("USSD") || paymentGatewaysArray.get(i).equals("Mobile"))
                    bankID = "Bank" + paymentGatewaysArray.get(i);

                else
                    bankID = "BankInternet";

                // getIdentifier returns 0 when no view id matches, so the lookup is skipped for
                // unknown names.
                int resourceId = getResources().getIdentifier(bankID, "id", getPackageName());


                if (resourceId != 0) {

                    LinearLayout bankLayout = (LinearLayout) findViewById(resourceId);

                    // make methods enabled
                    if (resourceId != R.id.BankUSSD) {

                        bankLayout.setVisibility(View.VISIBLE);

                        // set default selected bank
                        if (i == 0) {
                            // Child 0 is the inactive look and child 1 the active look of each
                            // bank layout; the click handler relies on this same order.
                            bankLayout.getChildAt(0).setVisibility(View.GONE);
                            bankLayout.getChildAt(1).setVisibility(View.VISIBLE);

                            // set selected bank
                            paymentMethod = paymentGatewaysArray.get(i).toString();

                            if (bankID.equals("BankInternet"))
                                paymentMethod = "Internet";
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "payment gateway exception in giftcard details activity: ", e);
        }

        // hide the USSD payment option
        ussdLayout.setVisibility(View.GONE);

        // hide online payment options when they are disabled, and leave them unselected
        if (!G.onlinePaymentEnabled) {
            zarinpalLayout.setVisibility(View.GONE);
            internetLayout.setVisibility(View.GONE);
            if ("Internet".equals(paymentMethod)) paymentMethod = null;
        }
    }

    @Override
    public void onClick(View v) {

        // vibrate on clicking on any button and show related feature
        Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(30);

        // if click on toolbar title, back to previous view
        if (v.getId() == R.id.actionbarLogo) {
            GiftCardDetailsActivity.this.finish();
        }

        // if clicked on a bank layout
        if (v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile || v.getId() == R.id.BankZarinpal) {

            // make bank layout inactive
            zarinpalLayout.getChildAt(0).setVisibility(View.VISIBLE);

            zarinpalLayout.getChildAt(1).setVisibility(View.GONE);

            internetLayout.getChildAt(0).setVisibility(View.VISIBLE);

            internetLayout.getChildAt(1).setVisibility(View.GONE);

            mobileLayout.getChildAt(0).setVisibility(View.VISIBLE);

            mobileLayout.getChildAt(1).setVisibility(View.GONE);

            // make currently clicked bank active
            switch (v.getId()) {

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

                case R.id.BankZarinpal:
                    zarinpalLayout.getChildAt(0).setVisibility(View.GONE);
                    zarinpalLayout.getChildAt(1).setVisibility(View.VISIBLE);

                    paymentMethod = "Zarinpal";

                    break;
                default:
                    break;
            }
        }

        // if submit button is pressed, do purchase by invoking related class
        if (v.getId() == R.id.ButtonSubmit) {

            // initialize purchase classes
            PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
            PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();

            String englishPhone = G.toEnglishDigits(phone);
            // if a payment method is selected, do the purchase
            if (validatePaymentMethod()) {

                // purchase with the selected payment method
                switch (paymentMethod) {
                    case "Mobile":
                        webservicePurchase.buyProduct(selectedGiftCardId, englishPhone, englishPhone,email);
                        break;
                    case "Internet":
                        // An empty last argument is passed for the internet gateway, while
                        // Zarinpal passes its method name.
                        onlinePurchase.onlinePinPurchase(englishPhone, selectedGiftCardId, email, "");

                        break;

                    case "Zarinpal":
                        onlinePurchase.onlinePinPurchase(englishPhone, selectedGiftCardId, email, paymentMethod);

                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // if payment is ok, then verify order to get its full transaction info and show it to the user
        if (requestCode == 201) {
            orderId = PurchaseFlow.orderHash;

            // if payment is completed successfully
            if (resultCode == RESULT_OK) {
                verifyOrder(orderId);
            }

            else
                Toast.makeText(GiftCardDetailsActivity.this, this.getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
        }
    }

    private void verifyOrder(String orderId) {

        // create url to verify order using web service v3
        String verifyUrl = "https://payment-api.example/services/v3/EasyCharge/verifyOrder/" + orderId;

        // create header for verifying order
        HashMap<String, String> headersVerify = new HashMap<String, String>();

        headersVerify.put("X-REQUESTED-WITH", "XMLHttpRequest");

        showWaitDialog();

        // request web service to verify payment
        new HttpRequestBuilder(GiftCardDetailsActivity.this).setUrl(verifyUrl).setTimeout(20).setMethod(1).setResponseType((byte) 1).setHeaders(headersVerify).send(new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject jObject, String result) {

                Log.i("LOG", "Verify result : __________ " + result);

                try {

                    JSONObject response = new JSONObject(result);
                    // The response, status and type are stored in static fields of DialogManager
                    // before createDialog, which reads them, so this order must be kept.
                    DialogManager.pendingResponse = response;
                    String status = response.getString("status");
                    DialogManager.pendingStatus = status;
                    DialogManager.pendingMessage = response.optString("errorMessage");

                    // Get main purchase type from response
                    String type = response.optString("Type", "unknown");

                    // Fallback to nested products.type if needed
                    if (type.equals("unknown") && response.has("products")) {
                        type = response.getJSONObject("products").getString("type");

                    }
                    DialogManager.pendingType = type;
                    Dialog verifyDialog = DialogManager.createDialog(GiftCardDetailsActivity.this);
                    // The wait dialog is dismissed on success, on a parse error and in onFailure,
                    // so the non-cancelable wait dialog never stays showing.
                    waitDialog.dismiss();
                    verifyDialog.show();
                }

                catch (Exception e) {
                    waitDialog.dismiss();
                    Log.i("LOG", "Verify result exception in giftcard details activity: ", e);
                    Toast.makeText(GiftCardDetailsActivity.this, GiftCardDetailsActivity.this.getString(R.string.app_error), Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onFailure(int errorCode, String response) {
                Log.i("LOG", "Verify result failure in giftcard details activity: " + response);
                waitDialog.dismiss();
            }

        });
    }


    // check that a payment method has been selected
    private boolean validatePaymentMethod() {
        // TextUtils.isEmpty already returns true for null, so the first check only repeats it.
        if (paymentMethod == null || TextUtils.isEmpty(paymentMethod)) {
            Toast.makeText(G.appContext, this.getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
            return false;
        }
        else return true;
    }


    // Private Method to show wait dialog
    private void showWaitDialog() {

        // The dialog cannot be dismissed by back or an outside touch; only the verify callbacks
        // close it.
        waitDialog = new Dialog(this, R.style.BrineNoTranslucent);

        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        waitDialog.setCancelable(false);

        waitDialog.setCanceledOnTouchOutside(false);

        waitDialog.setContentView(R.layout.dialog_wait);

        waitDialog.show();
    }


    // gift card option object class; value holds "id|price"
    class GiftCardOption {

        String name, value;

        public GiftCardOption(String name, String value) {

            this.name = name;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
