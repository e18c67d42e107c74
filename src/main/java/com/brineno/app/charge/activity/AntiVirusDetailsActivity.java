/*
 * Shows the products of one antivirus brand in a spinner, lets the user pick a payment method, and
 * starts the purchase through PurchaseFlow. onCreate parses the product array passed as JSON text
 * and fills the spinner; each selection sets selectedProductId and the shown price. It then shows
 * the configured gateway rows and preselects the first. onClick keeps paymentMethod in step with
 * the highlighted row and, on submit, routes to the webservice or the online purchase. When the
 * payment screen returns with code 201, verifyOrder sends the order from PurchaseFlow.orderHash to
 * the server and passes the parsed reply to DialogManager for the result dialog.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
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

public class AntiVirusDetailsActivity extends ToolbarActivity implements View.OnClickListener
{

    /**
     * Gateway rows: child 0 is the unselected look and child 1 the selected one, and selection
     * swaps which one is visible.
     */
    LinearLayout zarinpalLayout, internetLayout, ussdLayout, mobileLayout, submitButton;
    TextView paymentText;
    ScrollView scrollView;

    /**
     * Read from the saved user info, or empty when nothing is saved; the phone is converted to
     * ASCII digits and sent as the pin code.
     */
    String phone;
    String email;
    /**
     * Holds the tag of the highlighted gateway, which the submit switch matches; null or empty
     * means none is chosen, and validatePaymentMethod then blocks the purchase.
     */
    String paymentMethod;
    Dialog waitDialog;
    /**
     * Stays empty until the spinner reports a selection.
     */
    private String selectedProductId = "";
    private String orderId;


    /**
     * Builds the product spinner and the gateway rows, as described above.
     */
    @Override
     protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_details);

        setupActionBar();
        paymentText = (TextView) findViewById(R.id.txtPayment);
        paymentText.setText(R.string.buy_antivirus);

        phone = G.userInfoPrefs.getString("phone", "");
        email = G.userInfoPrefs.getString("email", "");

        String antiVirusName = "";
        String antiVirusValue = "";

        // Without extras, the title stays empty and the spinner gets no adapter.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            antiVirusName = extras.getString("antiVirusName");
            antiVirusValue = extras.getString("antiVirusValue");

            try
            {
                JSONArray jsonArray = new JSONArray(antiVirusValue);

                final ProductItem[] items = new ProductItem[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject product = jsonArray.getJSONObject(i);
                    String price = product.getString("price");
                    String id = product.getString("id");
                    String name = product.getString("name");

                    Spinner spinner = (Spinner) findViewById(R.id.spinner);

                    // The value packs id and price as "id|price", for example "12|50000", while
                    // toString returns the name, so the spinner shows only the name.
                    items[i] = new ProductItem(name,id + "|" + price);
                    // The adapter is set again on each pass; the one set on the last pass holds
                    // every item.
                    spinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_layout, R.id.txtSpinner, items));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            // split takes a regex, so the bar sits in a character class to mean a
                            // literal bar. "12|50000" gives id "12" and price 50000, shown with
                            // grouping as 50,000 where the locale groups with a comma. The price
                            // must parse as an int.
                            String[] itemValue = items[position].getValue().split("[|]");
                            DecimalFormat format = new DecimalFormat("#,###,###");
                            String formatPrice = format.format(Integer.parseInt(itemValue[1]));
                            ((TextView) findViewById(R.id.txtAmount)).setText(formatPrice);
                            selectedProductId = itemValue[0];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });

                }

                Log.d("wstest",jsonArray.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        logoText.setText(antiVirusName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The scrollbar is drawn on the left side.
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);


        //Payment Buttons
        internetLayout = (LinearLayout) findViewById(R.id.BankInternet);
        ussdLayout = (LinearLayout) findViewById(R.id.BankUSSD);
        mobileLayout = (LinearLayout) findViewById(R.id.BankMobile);
        zarinpalLayout = (LinearLayout) findViewById(R.id.BankZarinpal);
        submitButton = (LinearLayout) findViewById(R.id.ButtonSubmit);


        //Payment Buttons click listener
        submitButton.setOnClickListener(this);
        zarinpalLayout.setOnClickListener(this);
        internetLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);


        // Show the configured payment gateways; the first one is preselected
        SharedPreferences sharedPreferences = getSharedPreferences("share_preferences", MODE_PRIVATE);
        // Each gateway name maps to the row "Bank" plus the name, and any name other than USSD and
        // Mobile maps to BankInternet. Example: ["Mobile","Card"] shows BankMobile and
        // BankInternet and preselects Mobile.
        try
        {
            JSONArray payTypeArray = new JSONArray(sharedPreferences.getString("payment_gateways", G.ussdTypesJson));
            for (int i = 0; i < payTypeArray.length(); i++)
            {
                String layoutName = "Bank" + payTypeArray.get(i);
                if (!payTypeArray.get(i).equals("USSD") && !payTypeArray.get(i).equals("Mobile"))
                {
                    layoutName = "BankInternet";
                }
                int identifier = getResources().getIdentifier(layoutName, "id", getPackageName());
                if (identifier != 0)
                {
                    LinearLayout layout = (LinearLayout) findViewById(identifier);
                    // A USSD entry skips both showing the row and preselection, so a USSD entry
                    // first in the list leaves nothing preselected.
                    switch (identifier)
                    {
                        case R.id.BankUSSD:
                            continue;
                    }
                    layout.setVisibility(View.VISIBLE);
                    if (i == 0)
                    {
                        // Swapping the two children marks the row as selected, the same way
                        // onClick does.
                        layout.getChildAt(0).setVisibility(View.GONE);
                        layout.getChildAt(1).setVisibility(View.VISIBLE);
                        paymentMethod = payTypeArray.get(i).toString();
                        if (layoutName.equals("BankInternet"))
                        {
                            paymentMethod = "Internet";
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.i("LOG", "JSONException in antivirus details activity: " + e);
        }
        // The USSD row is always hidden, whatever the configured list holds.
        ussdLayout.setVisibility(View.GONE);

        // When disabled, the online gateways are hidden, and not left preselected
        if (!G.onlinePaymentEnabled)
        {
            zarinpalLayout.setVisibility(View.GONE);
            internetLayout.setVisibility(View.GONE);
            // A preselected Mobile method is kept, since only the online rows are hidden.
            if ("Internet".equals(paymentMethod)) paymentMethod = null;
        }
    }

    /**
     * Every click vibrates first. After finish() the method goes on, but the logo id matches none
     * of the later branches.
     */
    @Override
    public void onClick(View v)
    {
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        if (v.getId() == R.id.actionbarLogo)
        {
            finish();
        }

        //Bank payment button selected or not
        if (v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile || v.getId() == R.id.BankZarinpal)
        {
            // All three rows are reset to unselected before the tapped one is marked, so at most
            // one row looks selected.
            zarinpalLayout.getChildAt(0).setVisibility(View.VISIBLE);
            zarinpalLayout.getChildAt(1).setVisibility(View.GONE);
            internetLayout.getChildAt(0).setVisibility(View.VISIBLE);
            internetLayout.getChildAt(1).setVisibility(View.GONE);
            mobileLayout.getChildAt(0).setVisibility(View.VISIBLE);
            mobileLayout.getChildAt(1).setVisibility(View.GONE);
            switch (v.getId())
            {
                case R.id.BankZarinpal:
                    zarinpalLayout.getChildAt(0).setVisibility(View.GONE);
                    zarinpalLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Zarinpal";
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

        if (v.getId() == R.id.ButtonSubmit)
        {
            PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
            PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();
            // Both purchase paths use the digit-converted phone, and the Mobile path passes it for
            // two arguments.
            String pinCode = G.toEnglishDigits(phone);

            // validatePaymentMethod guarantees a non-empty paymentMethod, so the string switch
            // never sees null.
            if (validatePaymentMethod())
            {
                switch (paymentMethod)
                {
                    case "Mobile":
                        webservicePurchase.buyProduct(selectedProductId, pinCode, pinCode, email);
                        break;

                    case "Internet":
                        // The Internet path passes an empty string as the last argument; the other
                        // online gateway passes its own tag.
                        onlinePurchase.onlinePinPurchase(pinCode, selectedProductId, email, "");
                        break;

                    case "Zarinpal":
                        onlinePurchase.onlinePinPurchase(pinCode, selectedProductId, email, paymentMethod);
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 201 is the payment result of the online purchase; orderId is the order
        // just paid.
        if (requestCode == 201)
        {
            // The order comes from PurchaseFlow's static field, not from data, so it is whatever
            // the last online purchase stored there.
            orderId = PurchaseFlow.orderHash;
            if (resultCode == Activity.RESULT_OK)
            {
                verifyOrder(orderId);
            }
            else
            {
                // A cancelled or failed payment only shows a toast, and no verification is sent.
                Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the non-cancelable wait dialog before sending, and both callbacks dismiss it. On
     * success, the reply is stored in DialogManager's pending fields and the result dialog is
     * shown on G.currentActivity.
     */
    private void verifyOrder(String orderId)
    {
        final String url = "https://api.example/services/v3/EasyCharge/verifyOrder/" + orderId;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
        showWaitDialog();
        new HttpRequestBuilder(G.appContext)
                .setUrl(url)
                .setTimeout(20)
                .setMethod(1)
                .setResponseType((byte) 1)
                .setHeaders(headers)
                .send(new ResponseCallback()
                {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String response)
                    {
                        Log.i("LOG", "Verify result: " + response);
                        try
                        {
                            // The raw response text is parsed again. A missing status throws and
                            // falls into the catch, which shows the generic error toast.
                            JSONObject responseObject = new JSONObject(response);
                            DialogManager.pendingResponse = responseObject;
                            String pendingStatus = responseObject.getString("status");
                            DialogManager.pendingStatus = pendingStatus;
                            DialogManager.pendingMessage = responseObject.optString("errorMessage");
                            // The type comes from "Type" and falls back to products.type only when
                            // "Type" is absent and a products object exists; otherwise it stays
                            // "unknown".
                            String pendingType = responseObject.optString("Type", "unknown");
                            if (pendingType.equals("unknown") && responseObject.has("products"))
                            {
                                pendingType = responseObject.getJSONObject("products").getString("type");
                            }
                            DialogManager.pendingType = pendingType;
                            // createDialog is called only after all pending fields are set, so the
                            // dialog is built from this reply.
                            final Dialog dialog = DialogManager.createDialog(G.currentActivity);
                            // The wait dialog is closed before the result dialog opens, so the two
                            // are never shown together.
                            waitDialog.dismiss();
                            dialog.show();
                        }
                        catch (Exception e)
                        {
                            waitDialog.dismiss();
                            Log.i("LOG", e.getMessage());
                            Toast.makeText(G.currentActivity, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int i, String s)
                    {
                        // On a request failure the response is logged and the wait dialog closed.
                        Log.i("LOG", "Verify result: " + s);
                        waitDialog.dismiss();
                    }
                });
    }

    /**
     * Returns false and tells the user to choose a method when paymentMethod is null or empty.
     */
    private boolean validatePaymentMethod()
    {
        if (paymentMethod != null && !TextUtils.isEmpty(paymentMethod))
        {
            return true;
        }
        Toast.makeText(G.appContext, getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Each call replaces waitDialog, and verifyOrder's callbacks dismiss the latest one. Back and
     * outside touches cannot close it.
     */
    private void showWaitDialog()
    {
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    /**
     * Pairs a product's display name with its "id|price" value. ArrayAdapter shows toString in
     * R.id.txtSpinner, so the spinner lists names only.
     */
    class ProductItem
    {
        String name, value;

        public ProductItem(String name, String itemValue)
        {
            this.name = name;
            this.value = itemValue;
        }

        public String getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }


}
