/*
 * Runs the card-to-card payment step and its server check. onResume launches CardToCardInitiator
 * only while G.currentActivity is not yet this activity, and takes that field over first.
 * onActivityResult branches on the returned result code: code 1 sends a verify request for
 * orderHash, while codes 2 to 6 log the returned extras and finish. A parsed verify reply fills
 * the DialogManager fields, and then either G.pendingIntent is started and cleared or the
 * DialogManager dialog is shown, whose dismissal finishes the activity. State is shared with other
 * screens through the static fields of G and DialogManager.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.res_2082.R;

import ir.normebex.mpl.pecpayment.view.CardToCardInitiator;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * Hands a payment token to the PEC CardToCardInitiator, then verifies the order with the server and
 * shows the result.
 */
public class ResultsActivity extends Activity {

    /**
     * token is sent to the initiator as "Token", and orderHash becomes the last segment of the
     * verify URL; both stay empty when the starting intent has no extras.
     */
    String token = "", orderHash = "";     // Pec payment params
    private Dialog waitDialog;
    /**
     * Holds the result dialog so that its dismiss listener can finish the activity.
     */
    Dialog dialog;

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again when the payment screen returns; G.currentActivity already points
        // here by then, so the guard keeps the payment screen from being launched a second time.
        if (G.currentActivity != this) {
            G.currentActivity = this;   //important in onActivityResult
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                token = extra.getString("Token");
                orderHash = extra.getString("OrderHash");
            }

            // nextInt(80001) gives 0 to 80000, so OrderID lies between 10000 and 90000; a draw of
            // 5 sends 10005. It is drawn anew on each launch and is not derived from orderHash.
            Random random = new Random();
            int orderId = random.nextInt(80000 + 1);
            orderId += 10000;
            Intent paymentIntent = new Intent(G.currentActivity, CardToCardInitiator.class);
            paymentIntent.putExtra("Type", "1");
            paymentIntent.putExtra("Token", token);
            paymentIntent.putExtra("OrderID", orderId);
            // Started from G.currentActivity, which is this activity after the assignment above,
            // so the result comes back to onActivityResult here with request code 1.
            G.currentActivity.startActivityForResult(paymentIntent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no result intent the activity closes, whatever the result code.
        if (data == null) {
            finish();
            return;
        }

        // Only code 1 starts verification, codes 2 to 6 log and finish, and any other code leaves
        // the activity open.
        switch (resultCode) {
            case 5:

                Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n" + String.valueOf(data.getIntExtra("OrderID", 0)));
                finish();
                break;
            case 1:

                Log.i("LOG", "In Merchant Side " + data.getStringExtra("enData") + "\n\n" + data.getStringExtra("message") + "\n" + String.valueOf(data.getIntExtra("status", 0)));

                // The wait dialog is created before the request, so both callbacks dismiss the
                // same instance.
                showWaitDialog();

                //send request to verify payment
                String verifyUrl = "https://api.example/services/v3/EasyCharge/verify/" + orderHash;

                //add request headers
                HashMap<String, String> requestHeaders = new HashMap<>();
                requestHeaders.put("X-REQUESTED-WITH", "XMLHttpRequest");

                new HttpRequestBuilder(ResultsActivity.this)
                        .setUrl(verifyUrl)
                        .setTimeout(20)
                        .setRetryCount(1)
                        .setMethod(1)
                        .setHeaders(requestHeaders)
                        .send(new ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject headers, String content) {
                                Log.i("LOG", "pec content response: " + content);
                                try {
                                    JSONObject jsonObj = new JSONObject(content);
                                    Log.i("LOG", "pec json is: " + jsonObj.toString());

                                    // The status is read from "status", or else from "Status", and
                                    // is empty when both are missing; the type comes from "Type"
                                    // or else products.type, and getString there throws into the
                                    // catch branch if products has no "type".
                                    String status = "";
                                    if (jsonObj.has("status"))
                                        status = jsonObj.optString("status");
                                    else if (jsonObj.has("Status"))
                                        status = jsonObj.optString("Status");

                                    String type = jsonObj.optString("Type", "unknown");
                                    if (type.equals("unknown") && jsonObj.has("products"))
                                        type = jsonObj.getJSONObject("products").getString("type");

                                    String errorMessage = jsonObj.optString("errorMessage", "unknown");

                                    //Assign returned response to dialog
                                    DialogManager.pendingResponse = jsonObj;
                                    DialogManager.pendingType = type;
                                    DialogManager.pendingStatus = status;
                                    DialogManager.pendingMessage = errorMessage;

                                    //Just tap out of dialog to exit
                                    setFinishOnTouchOutside(true);

                                    Log.i("LOG", "has Dialog pec: " + DialogManager.isReady());

                                    //Open the pending intent if one was prepared earlier
                                    if (G.pendingIntent != null) {
                                        // A pending intent takes priority over the dialog and is
                                        // consumed once by setting it back to null; this branch
                                        // does not finish the activity.
                                        ResultsActivity.this.startActivity(G.pendingIntent);
                                        G.pendingIntent = null; //We do not need this anymore
                                        waitDialog.dismiss();
                                    } else if (DialogManager.isReady()) {
                                        // createDialog may return null, hence the null checks; the
                                        // wait dialog closes only after the result dialog is
                                        // shown.
                                        dialog = DialogManager.createDialog(ResultsActivity.this);
                                        if (dialog != null) dialog.show();
                                        waitDialog.dismiss();

                                        // Dismissing the result dialog finishes this activity.
                                        if (dialog != null)
                                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    ResultsActivity.this.finish();
                                                }
                                            });
                                    }

                                } catch (Exception e) {
                                    // Any parse error closes the wait dialog and shows a generic
                                    // error toast through G.currentActivity.
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "pec exception: ", e);
                                }

                            }

                            @Override
                            public void onFailure(int errorCode, String content) {
                                Log.i("LOG", "pec failure: " + content);
                                // A failed request shows the same error toast and closes the wait
                                // dialog, leaving the activity open.
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });

                break;

            case 3:

                Log.i("LOG", "In Merchant Side " + data.getStringExtra("enData") + "\n\n" + data.getStringExtra("message") + "\n" + String.valueOf(data.getIntExtra("status", 0)));
                finish();

                break;

            case 2:

                Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n" + String.valueOf(data.getIntExtra("OrderID", 0)));
                finish();

                break;


            case 6:

                Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n");
                finish();

                break;
            case 4:

                Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n");
                finish();

                break;

        }
    }

    private void showWaitDialog() {
        // Built on G.currentActivity, which onResume set to this activity; it cannot be cancelled,
        // so only the verify callbacks close it.
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }
}
