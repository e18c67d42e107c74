/*
 * Handles an incoming link that begins with the app's schemaPrefix string followed by
 * "://purchase/?data=", whose data parameter is Base64-encoded JSON for a purchase result.
 * handlePurchaseUri extracts status, type and errorMessage and stores them with the JSON in
 * DialogManager's static pending fields. It then either shows the result here for offline
 * purchases or starts DialogActivity and finishes. Any exception, including a link with no data,
 * is only logged.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.brineno.app.charge.G;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.res_2082.R;

import org.json.JSONObject;

public class UriActivity extends Activity {
    /**
     * Set in onCreate from the launching intent and read by handlePurchaseUri. A null intent data
     * value throws in the prefix check and is caught and logged.
     */
    Uri uri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            /* Get intent data (URI) */
            Intent intent = getIntent();
            uri = intent.getData();

            Log.i("LOG", "uri is: " + uri);
            // Only links starting with the full purchase prefix reach handlePurchaseUri; every
            // other link is logged and ignored.
            String targetUriBase = getString(R.string.schemaPrefix) + "://purchase/?data=";
            if (uri.toString().startsWith(targetUriBase)) {
                handlePurchaseUri();
            } else {
                Log.i("LOG", "uri not matched !");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "exception in uri activity: ", e);
        }
    }

    private void handlePurchaseUri() {
        try {
            JSONObject jsonResponse;
            String encodedJson = uri.getQueryParameter("data");
            // A value ending in "=" is cut at its first "=", which drops Base64 padding before
            // decoding; for example "abc=" becomes "abc".
            if (encodedJson.endsWith("=")) {
                String[] encodedSplitted = encodedJson.split("=");
                encodedJson = encodedSplitted[0];
            }

            // Decoding is Base64 DEFAULT, then UTF-8 text, then JSON. Malformed input throws at
            // any of these steps and lands in the catch below.
            byte[] decodedBytes = Base64.decode(encodedJson, Base64.DEFAULT);
            encodedJson = new String(decodedBytes, "UTF-8");
            jsonResponse = new JSONObject(encodedJson);
            G.logDebug("json is: " + jsonResponse.toString());
            String status = "";
            // Status is read from "status" first and from "Status" only when the lowercase key is
            // missing; it stays "" when both are absent.
            if (jsonResponse.has("status")) {
                status = jsonResponse.optString("status");
            } else if (jsonResponse.has("Status")) {
                status = jsonResponse.optString("Status");
            }
            // Type comes from the top-level "Type" key. When that key is absent, the value is
            // taken from products.type if present and otherwise stays "unknown".
            String purchaseType = jsonResponse.optString("Type", "unknown");
            if (purchaseType.equals("unknown")) {
                if (jsonResponse.has("products")) {
                    JSONObject product = jsonResponse.getJSONObject("products");
                    purchaseType = product.getString("type");
                }
            }
            String message = jsonResponse.optString("errorMessage", "unknown");

            // The result is stored in DialogManager's static fields before either branch below
            // runs, so whichever screen builds the dialog reads it from there.
            DialogManager.pendingResponse = jsonResponse;
            DialogManager.pendingType = purchaseType;
            DialogManager.pendingStatus = status;
            DialogManager.pendingMessage = message;

            boolean isOffline = jsonResponse.optBoolean("isOffline", false);
            if (isOffline) {
                /* When purchase is done offline */
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    /* allow touch outside the dialog activity to break it */
                    setFinishOnTouchOutside(true);
                }

                // For an offline result, a stored G.pendingIntent is started once and cleared.
                // Without one, a dialog from DialogManager is shown here, and dismissing it
                // finishes this activity.
                if (G.pendingIntent != null) {
                    startActivity(G.pendingIntent);
                    G.pendingIntent = null;
                } else {
                    if (DialogManager.isReady()) {
                        Dialog dialog = DialogManager.createDialog(this);
                        if (dialog != null) {
                            dialog.show();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }
                    }
                }
            } else {
                /* Set pending intent to start DialogActivity and start it */
                G.pendingIntent = new Intent(G.appContext, DialogActivity.class).
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (G.pendingIntent != null) {
                    startActivity(new Intent(G.appContext, DialogActivity.class));
                }
                // G.pendingIntent stays set after this branch, so the next offline result starts
                // it instead of showing a dialog here.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "uri exception: ", e);
        }
    }
}
