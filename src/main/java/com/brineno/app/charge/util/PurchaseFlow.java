/*
 * Starts paid top-ups, PIN products, bill payments and internet packages in three ways, one nested
 * class each. OnlinePurchase and WebservicePurchase post form parameters to the same four server
 * endpoints and keep a non-cancelable wait dialog open until a callback runs. On a "Success"
 * status they either open the returned gateway URL or start ResultsActivity with the order hash
 * and a token. UssdPurchase instead builds a USSD dial string in one of two layouts, chosen by a
 * stored service code, and dials it or defers to PermissionsResultActivity. The two network
 * classes share the static waitDialog and orderHash.
 */
package com.brineno.app.charge.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.res_2082.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Has no instance members of its own; the flows live in its three nested static classes, which
 * callers construct and then call one method on.
 */
public class PurchaseFlow {

    /**
     * Shared by OnlinePurchase and WebservicePurchase. Each showWaitDialog call replaces it with a
     * new dialog, and every callback path of the request sent right after it dismisses whatever
     * this field holds at that moment. It is null until the first showWaitDialog call, so
     * showWaitDialog has to run before any request whose callbacks dismiss it.
     */
    private static Dialog waitDialog;
    /**
     * Set from the "orderHash" key of each successful reply in either network class; optString
     * gives an empty string when the key is absent. Each later success overwrites it, and
     * WebservicePurchase also forwards it to ResultsActivity as the "OrderHash" extra.
     */
    public static String orderHash;
    /**
     * Read from string resources once, when PurchaseFlow is initialized, so G.appResources must
     * already be set by then. Every request body built in this file sends this value under
     * "webserviceId".
     */
    private static String webserviceId = G.appResources.getString(R.string.WebserviceID);

    /**
     * Starts an online purchase and opens the gateway URL the server returns. Each method has a
     * "Zarinpal" branch and a branch for any other issuer. They differ in the issuer sent and how
     * the URL is launched.
     */
    public static class OnlinePurchase {

        /**
         * Posts a top-up to the topup endpoint and, on a "Success" status, opens the URL found at
         * paymentInfo.url. The issuer argument picks the branch. The matched issuer value is
         * replaced by one of two fixed issuer strings, depending on the wallet package check, and
         * its URL is opened for a result with request code 202. Any other issuer is sent unchanged
         * and its URL is opened with startActivity and FLAG_ACTIVITY_NEW_TASK. A null issuer
         * throws NullPointerException from issuer.equals once the network check has passed.
         */
        public void onlineTopup(final String cellphone, final String type, final String amount, final String email, String issuer) {

            // When this returns false, the only effect is a toast joining the no_internet_access
            // and check_connection strings with a newline. No dialog is opened, nothing is sent
            // and orderHash is left unchanged.
            if (G.isNetworkAvailable()) {

                // Both branches strip commas from the amount and convert the amount and phone to
                // English digits.
                if (issuer.equals("Zarinpal")) {

                    // Shown before the request is built, so waitDialog already refers to this
                    // dialog when any callback dismisses it. Back press and outside touches cannot
                    // close it, so only the callbacks below close it.
                    showWaitDialog();

                    // Form parameters for the topup endpoint. Of these keys, only type and amount
                    // are specific to top-up; the other online methods send their own item keys
                    // alongside the same shared keys.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", type);
                    map.put("amount", G.toEnglishDigits(amount.replace(",", "")));
                    // cellphone goes through G.toEnglishDigits but keeps any leading zero; only
                    // the 733 USSD layouts drop it.
                    map.put("cellphone", G.toEnglishDigits(cellphone));
                    map.put("webserviceId", webserviceId);
                    // email is put in the map as given. A HashMap accepts a null value here, and
                    // no check is made before sending.
                    map.put("email", email);
                    // redirectUrl is G.purchaseUrlPrefix in every request built in this file.
                    map.put("redirectUrl", G.purchaseUrlPrefix);
                    // the Zarinpal wallet app is used when it is installed
                    if (G.isPackageInstalled("com.zarinpal.ewallets"))
                        map.put("issuer", "ZarinpalApp");
                    else
                        map.put("issuer", "Zarinpal");

                    // firstOutputType and redirectToPage are fixed. secondOutputType is "get" in
                    // every OnlinePurchase request and "json" in every WebservicePurchase request,
                    // whose replies are read for a paymentGateway authority instead of being
                    // opened as a URL.
                    map.put("firstOutputType", "json");
                    map.put("secondOutputType", "get");  //"json" or "get"
                    map.put("redirectToPage", "True");
                    // scriptVersion is "Android-" followed by G.getAppVersionName(), and every
                    // request here sends it.
                    map.put("scriptVersion", "Android-" + G.getAppVersionName());
                    // The same single header, with the same value, is attached to all twelve
                    // requests built in this file.
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    // The timeout, method and response-type settings are identical across all
                    // twelve requests in this file. The outcome is handled only in the two
                    // callback methods passed to send.
                    new HttpRequestBuilder(G.appContext)
                            .setUrl("https://api.service.example/services/v3/EasyCharge/topup")
                            .setTimeout(20)
                            .setMethod(1)
                            .setResponseType((byte) 1)
                            .setParams(map)
                            .setHeaders(headers)
                            .send(new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String result) {
                                    // The raw reply is logged before parsing. The JSONObject
                                    // response argument is not read; the result string is parsed
                                    // again into object.
                                    Log.i("LOG", "online topup zarinpal purchase success: " + result);
                                    try {
                                        // A reply that is not a JSON object makes this throw
                                        // JSONException, which the catch below turns into the
                                        // generic app_error toast.
                                        JSONObject object = new JSONObject(result);

                                        // A missing status key becomes an empty string rather than
                                        // an exception, so such a reply takes the error branch.
                                        // Only the exact, case-sensitive "Success" counts as
                                        // success.
                                        String status = object.has("status") ? object.getString("status") : "";
                                        if (status.equals("Success")) {
                                            // getJSONObject throws when paymentInfo is absent,
                                            // which sends control to the catch. A url key missing
                                            // inside paymentInfo only yields an empty string from
                                            // optString.
                                            String url = object.getJSONObject("paymentInfo").optString("url");
                                            // Saved into the shared static before the activity
                                            // starts. A later successful reply in any flow of
                                            // either network class replaces it.
                                            orderHash = object.optString("orderHash");

                                            Uri data = Uri.parse(url);
                                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, data);
                                            // In every success path of this file, the dialog is
                                            // dismissed before the next activity is started.
                                            waitDialog.dismiss();
                                            // Opened for a result with request code 202, which
                                            // appears only in this branch. The result is delivered
                                            // to G.currentActivity's onActivityResult; the other
                                            // online branches use 200 or 201.
                                            G.currentActivity.startActivityForResult(openUrlIntent, 202);

                                        } else {
                                            // In the error branch, errorMessage is read with
                                            // getString, so a reply without it throws. The catch
                                            // then shows app_error instead of any server text.
                                            waitDialog.dismiss();
                                            String error = object.getString("errorMessage");
                                            // Shows the server's errorMessage text as it is, on
                                            // whatever G.currentActivity holds when the callback
                                            // runs.
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online topup zarinpal purchase error: " + error);
                                        }

                                    } catch (Exception e) {
                                        // Any exception from parsing or launching ends here after
                                        // the dialog is dismissed. This includes
                                        // ActivityNotFoundException when no app can handle the
                                        // URL.
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online topup zarinpal purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int httpResponseCode, String errorInfo) {
                                    // For transport or HTTP failures, only errorInfo is logged;
                                    // httpResponseCode is ignored, and the user sees the generic
                                    // app_error text.
                                    Log.i("LOG", "online topup zarinpal purchase failure: " + errorInfo);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });

                } else {
                    // This branch takes any issuer other than the matched value. The issuer is
                    // sent exactly as passed, with no installed-package check.
                    showWaitDialog();

                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", type);
                    // Commas removed and digits converted to English, as in the Zarinpal branch.
                    map.put("amount", G.toEnglishDigits(amount.replace(",", "")));
                    map.put("cellphone", G.toEnglishDigits(cellphone));
                    map.put("webserviceId", webserviceId);
                    map.put("email", email);
                    map.put("redirectUrl", G.purchaseUrlPrefix);
                    map.put("issuer", issuer);
                    map.put("firstOutputType", "json");
                    map.put("secondOutputType", "get");  //"json" or "get"
                    map.put("redirectToPage", "True");
                    map.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl("https://api.service.example/services/v3/EasyCharge/topup")
                            .setTimeout(20)
                            .setMethod(1)
                            .setResponseType((byte) 1)
                            .setParams(map)
                            .setHeaders(headers)
                            .send(new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String result) {
                                    Log.i("LOG", "online topup purchase success: " + result);
                                    try {
                                        JSONObject object = new JSONObject(result);

                                        // Status, paymentInfo and errorMessage are handled exactly
                                        // as in the other branch; only the way the URL is launched
                                        // differs.
                                        String status = object.has("status") ? object.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = object.getJSONObject("paymentInfo").optString("url");
                                            orderHash = object.optString("orderHash");

                                            Uri data = Uri.parse(url);
                                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, data);
                                            // The intent carries FLAG_ACTIVITY_NEW_TASK and is
                                            // started with plain startActivity. Unlike the other
                                            // branch, no request code is given, so no
                                            // onActivityResult call follows from this launch.
                                            openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            waitDialog.dismiss();
                                            G.currentActivity.startActivity(openUrlIntent);

                                        } else {
                                            waitDialog.dismiss();
                                            String error = object.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online topup purchase error: " + error);
                                        }

                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Log.i("LOG", "online topup purchase exception: ", e);
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(int httpResponseCode, String errorInfo) {
                                    Log.i("LOG", "online topup purchase failure: " + errorInfo);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                }
            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }

        /**
         * Follows the same flow as onlineTopup, but against the BuyProduct endpoint, sending
         * productId in place of type and amount. Both branches open the URL for a result with
         * request code 201. Only the non-matching-issuer branch also sets FLAG_ACTIVITY_NEW_TASK
         * on that intent.
         */
        public void onlinePinPurchase(final String cellphone, final String productId, final String email, String issuer) {

            if (G.isNetworkAvailable()) {

                if (issuer.equals("Zarinpal")) {

                    showWaitDialog();

                    HashMap<String, String> map = new HashMap<>();
                    // productId is passed through untouched, while cellphone goes through
                    // G.toEnglishDigits.
                    map.put("productId", productId);
                    map.put("cellphone", G.toEnglishDigits(cellphone));
                    map.put("webserviceId", webserviceId);
                    map.put("email", email);
                    map.put("redirectUrl", G.purchaseUrlPrefix);
                    // The same installed-package check as in onlineTopup decides which of the two
                    // fixed issuer strings is sent.
                    if (G.isPackageInstalled("com.zarinpal.ewallets")) {
                        map.put("issuer", "ZarinpalApp");
                    } else {
                        map.put("issuer", "Zarinpal");
                    }
                    map.put("firstOutputType", "json");
                    map.put("secondOutputType", "get");  //"json" or "get"
                    map.put("redirectToPage", "True");
                    map.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl("https://api.service.example/services/v3/EasyCharge/BuyProduct")
                            .setTimeout(20)
                            .setMethod(1)
                            .setResponseType((byte) 1)
                            .setParams(map)
                            .setHeaders(headers)
                            .send(new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String result) {
                                    Log.i("LOG", "online pin zarinpal purchase success: " + result);
                                    try {
                                        JSONObject object = new JSONObject(result);

                                        String status = object.has("status") ? object.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = object.getJSONObject("paymentInfo").optString("url");
                                            orderHash = object.optString("orderHash");

                                            Uri data = Uri.parse(url);
                                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, data);
                                            waitDialog.dismiss();

                                            // Request code 201 is also used by the other pin
                                            // branch, by the matched-issuer bill branch and by the
                                            // other-issuer internet-package branch.
                                            G.currentActivity.startActivityForResult(openUrlIntent, 201);

                                        } else {
                                            waitDialog.dismiss();
                                            String error = object.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online pin zarinpal purchase error: " + error);
                                        }

                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online pin zarinpal purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int httpResponseCode, String errorInfo) {
                                    Log.i("LOG", "online pin zarinpal purchase failure: " + errorInfo);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                } else {
                    showWaitDialog();

                    HashMap<String, String> map = new HashMap<>();
                    map.put("productId", productId);
                    map.put("cellphone", G.toEnglishDigits(cellphone));
                    map.put("webserviceId", webserviceId);
                    map.put("email", email);
                    map.put("redirectUrl", G.purchaseUrlPrefix);
                    map.put("issuer", issuer);
                    map.put("firstOutputType", "json");
                    map.put("secondOutputType", "get");  //"json" or "get"
                    map.put("redirectToPage", "True");
                    map.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl("https://api.service.example/services/v3/EasyCharge/BuyProduct")
                            .setTimeout(20)
                            .setMethod(1)
                            .setResponseType((byte) 1)
                            .setParams(map)
                            .setHeaders(headers)
                            .send(new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String result) {
                                    Log.i("LOG", "online pin purchase success: " + result);
                                    try {
                                        JSONObject object = new JSONObject(result);

                                        String status = object.has("status") ? object.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = object.getJSONObject("paymentInfo").optString("url");
                                            orderHash = object.optString("orderHash");

                                            Uri data = Uri.parse(url);
                                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, data);
                                            // This branch adds FLAG_ACTIVITY_NEW_TASK before
                                            // launching for a result; the matched-issuer pin
                                            // branch launches without it.
                                            openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            waitDialog.dismiss();

                                            G.currentActivity.startActivityForResult(openUrlIntent, 201);

                                        } else {
                                            waitDialog.dismiss();
                                            String error = object.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online pin purchase error: " + error);
                                        }

                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online pin purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int httpResponseCode, String errorInfo) {
                                    Log.i("LOG", "online pin purchase failure: " + errorInfo);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();

                                }
                            });
                }

            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();

        }

        /**
         * Follows the same flow against the bill endpoint, sending billId and paymentId. The
         * matched-issuer branch launches the URL for a result with code 201. The other branch uses
         * plain startActivity with neither a request code nor a new-task flag.
         */
        public void onlineBillPayment(final String cellphone, final String billId, final String paymentId, final String email, String issuer) {

            if (G.isNetworkAvailable()) {

                if (issuer.equals("Zarinpal")) {

                    showWaitDialog();

                    HashMap<String, String> map = new HashMap<>();
                    // Unlike cellphone, billId and paymentId are sent exactly as passed, with no
                    // digit conversion and no comma removal.
                    map.put("billId", billId);
                    map.put("paymentId", paymentId);
                    map.put("cellphone", G.toEnglishDigits(cellphone));
                    map.put("webserviceId", webserviceId);
                    map.put("email", email);
                    map.put("redirectUrl", G.purchaseUrlPrefix);
                    if (G.isPackageInstalled("com.zarinpal.ewallets")) {
                        map.put("issuer", "ZarinpalApp");
                    } else {
                        map.put("issuer", "Zarinpal");
                    }
                    map.put("firstOutputType", "json");
                    map.put("secondOutputType", "get");  //"json" or "get"
                    map.put("redirectToPage", "True");
                    map.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl("https://api.service.example/services/v3/EasyCharge/bill")
                            .setTimeout(20)
                            .setMethod(1)
                            .setResponseType((byte) 1)
                            .setParams(map)
                            .setHeaders(headers)
                            .send(new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String result) {
                                    // Only this log text differs from the other success callbacks;
                                    // the parsing and branching below are the same.
                                    Log.i("LOG", "online bill zarinpla purchase success: " + result);
                                    try {
                                        JSONObject object = new JSONObject(result);

                                        String status = object.has("status") ? object.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = object.getJSONObject("paymentInfo").optString("url");
                                            orderHash = object.optString("orderHash");

                                            Uri data = Uri.parse(url);
                                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, data);
                                            waitDialog.dismiss();

                                            G.currentActivity.startActivityForResult(openUrlIntent, 201);

                                        } else {
                                            waitDialog.dismiss();
                                            String error = object.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online bill zarinpal purchase error: " + error);
                                        }

                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online bill zarinpal purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int httpResponseCode, String errorInfo) {
                                    Log.i("LOG", "online bill zarinpal purchase failure: " + errorInfo);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                } else {
                    // This branch sends the caller's issuer unchanged, like the other-issuer
                    // branches of the remaining online methods.
                    showWaitDialog();

                    HashMap<String, String> map = new HashMap<>();
                    map.put("billId", billId);
                    map.put("paymentId", paymentId);
                    map.put("cellphone", G.toEnglishDigits(cellphone));
                    map.put("webserviceId", webserviceId);
                    map.put("email", email);
                    map.put("redirectUrl", G.purchaseUrlPrefix);
                    map.put("issuer", issuer);
                    map.put("firstOutputType", "json");
                    map.put("secondOutputType", "get");  //"json" or "get"
                    map.put("redirectToPage", "True");
                    map.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl("https://api.service.example/services/v3/EasyCharge/bill")
                            .setTimeout(20)
                            .setMethod(1)
                            .setResponseType((byte) 1)
                            .setParams(map)
                            .setHeaders(headers)
                            .send(new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String result) {
                                    Log.i("LOG", "online bill purchase success: " + result);
                                    try {
                                        JSONObject object = new JSONObject(result);

                                        String status = object.has("status") ? object.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = object.getJSONObject("paymentInfo").optString("url");
                                            orderHash = object.optString("orderHash");

                                            Uri data = Uri.parse(url);
                                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, data);
                                            waitDialog.dismiss();

                                            // Started from the current activity without a request
                                            // code or new-task flag, so no result is routed back
                                            // for this flow.
                                            G.currentActivity.startActivity(openUrlIntent);

                                        } else {
                                            waitDialog.dismiss();
                                            String error = object.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online bill purchase error: " + error);
                                        }

                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        // A parse or launch failure is handled as in the other
                                        // branches: dismiss the dialog, show app_error, log the
                                        // exception.
                                        Log.i("LOG", "online bill purchase eception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int httpResponseCode, String errorInfo) {
                                    Log.i("LOG", "online bill purchase error: " + errorInfo);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();

                                }
                            });
                }

            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();

        }

        /**
         * Follows the same flow against the internetRecharge endpoint, sending packageId. Request
         * codes are 200 for the matched issuer and 201 otherwise, and neither branch sets
         * FLAG_ACTIVITY_NEW_TASK.
         */
        public void onlineInternetPackage(final String packageId, final String cellphone, final String email, String issuer) {

            if (G.isNetworkAvailable()) {

                if (issuer.equals("Zarinpal")) {

                    showWaitDialog();

                    HashMap<String, String> map = new HashMap<>();
                    // packageId is sent as given; only cellphone is converted.
                    map.put("packageId", packageId);
                    map.put("cellphone", G.toEnglishDigits(cellphone));
                    map.put("webserviceId", webserviceId);
                    map.put("email", email);
                    map.put("redirectUrl", G.purchaseUrlPrefix);
                    if (G.isPackageInstalled("com.zarinpal.ewallets")) {
                        map.put("issuer", "ZarinpalApp");
                    } else {
                        map.put("issuer", "Zarinpal");
                    }
                    map.put("firstOutputType", "json");
                    map.put("secondOutputType", "get");  //"json" or "get"
                    map.put("redirectToPage", "True");
                    map.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl("https://api.service.example/services/v3/EasyCharge/internetRecharge")
                            .setTimeout(20)
                            .setMethod(1)
                            .setResponseType((byte) 1)
                            .setParams(map)
                            .setHeaders(headers)
                            .send(new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String result) {
                                    Log.i("LOG", "online internet package zarinpal purchase success: " + result);
                                    try {
                                        JSONObject object = new JSONObject(result);

                                        String status = object.has("status") ? object.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = object.getJSONObject("paymentInfo").optString("url");
                                            orderHash = object.optString("orderHash");

                                            Uri data = Uri.parse(url);
                                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, data);
                                            waitDialog.dismiss();

                                            // Request code 200 appears only here among the
                                            // launches in this file.
                                            G.currentActivity.startActivityForResult(openUrlIntent, 200);

                                        } else {
                                            waitDialog.dismiss();
                                            String error = object.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online internet package zarinpal purchase error: " + error);
                                        }

                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online internet package zarinpal purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int httpResponseCode, String errorInfo) {
                                    Log.i("LOG", "online internet package zarinpal purchase failure: " + errorInfo);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                } else {
                    showWaitDialog();

                    HashMap<String, String> map = new HashMap<>();
                    map.put("packageId", packageId);
                    map.put("cellphone", G.toEnglishDigits(cellphone));
                    map.put("webserviceId", webserviceId);
                    map.put("email", email);
                    map.put("redirectUrl", G.purchaseUrlPrefix);
                    map.put("issuer", issuer);
                    map.put("firstOutputType", "json");
                    map.put("secondOutputType", "get");  //"json" or "get"
                    map.put("redirectToPage", "True");
                    map.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl("https://api.service.example/services/v3/EasyCharge/internetRecharge")
                            .setTimeout(20)
                            .setMethod(1)
                            .setResponseType((byte) 1)
                            .setParams(map)
                            .setHeaders(headers)
                            .send(new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String result) {
                                    Log.i("LOG", "online internet package purchase success: " + result);
                                    try {
                                        JSONObject object = new JSONObject(result);

                                        String status = object.has("status") ? object.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = object.getJSONObject("paymentInfo").optString("url");
                                            orderHash = object.optString("orderHash");

                                            Uri data = Uri.parse(url);
                                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, data);
                                            waitDialog.dismiss();

                                            // Uses 201, unlike the 200 of the matched-issuer
                                            // branch above, so the two internet-package branches
                                            // report back under different codes.
                                            G.currentActivity.startActivityForResult(openUrlIntent, 201);

                                        } else {
                                            waitDialog.dismiss();
                                            String error = object.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online internet package purchase error: " + error);
                                        }

                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online internet package purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int httpResponseCode, String errorInfo) {
                                    Log.i("LOG", "online internet package purchase failure: " + errorInfo);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();

                                }
                            });
                }

            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();

        }

        /**
         * Builds a new untitled dialog on G.currentActivity from the dialog_wait layout and stores
         * it in the shared waitDialog. Any earlier reference is replaced without being dismissed
         * here. WebservicePurchase has an identical private copy that writes the same field.
         */
        private void showWaitDialog() {
            waitDialog = new Dialog(G.currentActivity);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setContentView(R.layout.dialog_wait);
            waitDialog.show();
        }
    }

    /**
     * Builds USSD dial strings for the four purchase kinds and dials them through ACTION_CALL.
     * Each instance reads its service code once, at construction. A stored "733" selects one
     * layout, and any other value selects the 788 layout. Dialing needs both CALL_PHONE and
     * RECEIVE_SMS. Without both, the user sees an explanation dialog, and its button hands the
     * details to PermissionsResultActivity.
     */
    public static class UssdPurchase {

        /**
         * Field initializers run when the instance is created, so G.appContext must be set before
         * any UssdPurchase is constructed.
         */
        SharedPreferences preferences = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);

        /**
         * Read once per instance, so changing the "ussd" preference later affects only instances
         * created afterwards. When the key is absent, G.defaultUssdCode is used.
         */
        String serviceCode = preferences.getString("ussd", G.defaultUssdCode);

        /**
         * Top-up dial string: a fixed prefix, the six-character numeric id, kind digit 1 and the
         * operator code, then phone and amount fields whose order and padding depend on the
         * service code. No amount ceiling is checked here, unlike in dialBill and
         * dialInternetPackage.
         */
        public void dialTopup(String phoneNumber, String operator, String amount) {

            String ussdCode = null;

            // Only the exact string "733" selects this layout. Every other stored code, including
            // one that is neither 733 nor 788, falls to the else layout.
            if (serviceCode.equals("733")) {

                // The test is made on the converted number, but the first character is dropped
                // from the number as passed. For example, "0123456789" becomes "123456789".
                if (G.toEnglishDigits(phoneNumber).startsWith("0"))
                    phoneNumber = phoneNumber.substring(1);

                // For the amount field, padLeft adds six minus the digit count of the parsed
                // amount. So 5000, with 4 digits, gets two zeros and becomes "005000", while an
                // amount of 7 or more digits gets no padding and lengthens the string. The phone
                // follows directly, then 13 zeros and "*1".
                ussdCode = "*733*4*97*"
                        + getNumericId()
                        + "1"
                        + mapOperatorCode(operator, "733")
                        + padLeft("" + G.parseDigitsToLong(amount), 6 - G.parseDigitsToLong(amount).toString().length())
                        + G.toEnglishDigits(phoneNumber)
                        + padLeft("", 13)
                        + "*1"
                        + Uri.encode("#");

            } else {

                // In the 788 layout, the operator code comes first, then 19 zeros, then the phone
                // with its leading zero kept. After it comes "*", the parsed amount with a literal
                // "0" appended (5000 becomes "50000"), and "*1". Uri.encode turns "#" into "%23",
                // since a raw # would begin the fragment of the tel: URI.
                ussdCode = "*788*97*"
                        + getNumericId()
                        + "1"
                        + mapOperatorCode(operator, "788")
                        + padLeft("", 19)
                        + G.toEnglishDigits(phoneNumber)
                        + "*"
                        + G.parseDigitsToLong(amount)
                        + "0"
                        + "*1"
                        + Uri.encode("#");
            }

            // The full dial string is logged before any permission check, whether or not it is
            // dialled.
            Log.i("LOG", "topup ussd: " + ussdCode);

            // Copies the possibly trimmed number into a final local so that the click listener
            // below can capture it. The pending dial therefore gets the trimmed form, not the
            // original argument.
            final String phoneNumberTmp = phoneNumber;
            // A direct dial requires both CALL_PHONE and RECEIVE_SMS to be granted. If either is
            // missing, the explanation dialog is shown instead and this method dials nothing.
            if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                // ACTION_CALL places the call without a dialer confirmation step. Request code 1
                // is the same code WebservicePurchase uses when it starts ResultsActivity.
                G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)), 1);
            } else {
                // The dialog ignores outside touches but does not call setCancelable, so back
                // press can still close it. In that case startPendingDial is not reached.
                final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_need_permission);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                TextView description = (TextView) dialog.findViewById(R.id.txtDescription);
                description.setText(G.appResources.getString(R.string.call_permission_description));
                Button btnUnderstand = (Button) dialog.findViewById(R.id.btnUnderstand);
                btnUnderstand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The pending dial carries "topup", the operator, the trimmed number and
                        // the amount string as "price"; the int amount extra is 0.
                        startPendingDial("topup", operator, phoneNumberTmp, amount, 0);
                    }
                });
            }
        }

        /**
         * Has the same structure as dialTopup, with kind digit 2. In the 788 layout the phone
         * number is not part of the string at all, and the trimmed number is used only for the
         * pending dial.
         */
        public void dialPin(String phoneNumber, String operator, String amount) {

            String ussdCode = null;

            if (serviceCode.equals("733")) {

                // Only the 733 branch strips the leading zero. The phone is then appended in
                // English digits, as in dialTopup.
                if (G.toEnglishDigits(phoneNumber).startsWith("0"))
                    phoneNumber = phoneNumber.substring(1);

                // Uses the same 733 field layout as the top-up string, with the same six-wide
                // amount padding; only the kind digit differs.
                ussdCode = "*733*4*97*"
                        + getNumericId()
                        + "2"
                        + mapOperatorCode(operator, "733")
                        + padLeft("" + G.parseDigitsToLong(amount), 6 - G.parseDigitsToLong(amount).toString().length())
                        + G.toEnglishDigits(phoneNumber)
                        + padLeft("", 13)
                        + "*1"
                        + Uri.encode("#");

            } else {
                // This layout has no phone field. The operator code is followed by 30 zeros, then
                // "*" and the amount with a trailing 0, so 20000 becomes "200000".
                ussdCode = "*788*97*"
                        + getNumericId()
                        + "2"
                        + mapOperatorCode(operator, "788")
                        + padLeft("", 30)
                        + "*"
                        + G.parseDigitsToLong(amount)
                        + "0"
                        + "*1"
                        + Uri.encode("#");
            }

            Log.i("LOG", "pin ussd: " + ussdCode);
            final String phoneNumberTmp = phoneNumber;
            // Uses the same permission rule as dialTopup: both permissions are needed, or the
            // explanation dialog opens.
            if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)), 1);
            } else {
                final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_need_permission);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                TextView description = (TextView) dialog.findViewById(R.id.txtDescription);
                description.setText(G.appResources.getString(R.string.call_permission_description));
                Button btnUnderstand = (Button) dialog.findViewById(R.id.btnUnderstand);
                btnUnderstand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Forwards the number trimmed in the 733 branch when that branch ran.
                        // Otherwise it forwards the number as passed.
                        startPendingDial("pin", operator, phoneNumberTmp, amount, 0);
                    }
                });
            }
        }

        /**
         * Dials a bill payment with kind digit 3, taking the amount as an int. Amounts above
         * 200000 get the prevent_ussd_high_purchase toast and nothing is dialled, while exactly
         * 200000 is allowed.
         */
        public void dialBill(final String billId, final String paymentId, final int amount) {

            if (amount <= 200000) {
                String ussdCode = null;

                if (serviceCode.equals("733")) {

                    // Bill and payment ids are each zero-padded to 13 characters, so a
                    // 10-character bill id gets three zeros. An id of 13 or more characters stays
                    // as it is, because padLeft ignores a count of zero or less. Seven zeros
                    // follow the ids.
                    ussdCode = "*733*4*97*"
                            + getNumericId()
                            + "3"
                            + padLeft(G.toEnglishDigits(billId), 13 - G.toEnglishDigits(billId).length())
                            + padLeft(G.toEnglishDigits(paymentId), 13 - G.toEnglishDigits(paymentId).length())
                            + padLeft("", 7)
                            + "*1"
                            + Uri.encode("#");

                } else {

                    // In the 788 layout, three zeros come before the ids and four after. Then
                    // comes "*" and the int amount with a literal 0 appended, so 12000 is written
                    // as "120000".
                    ussdCode = "*788*97*"
                            + getNumericId()
                            + "3"
                            + padLeft("", 3)
                            + padLeft(G.toEnglishDigits(billId), 13 - G.toEnglishDigits(billId).length())
                            + padLeft(G.toEnglishDigits(paymentId), 13 - G.toEnglishDigits(paymentId).length())
                            + padLeft("", 4)
                            + "*"
                            + amount
                            + "0"
                            + "*1"
                            + Uri.encode("#");
                }

                Log.i("LOG", "bill ussd: " + ussdCode);
                // This path uses the same two-permission test as the other dial methods, with no
                // phone number involved.
                if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                    G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)), 1);
                } else {
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_need_permission);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    TextView description = (TextView) dialog.findViewById(R.id.txtDescription);
                    description.setText(G.appResources.getString(R.string.call_permission_description));
                    Button btnUnderstand = (Button) dialog.findViewById(R.id.btnUnderstand);
                    btnUnderstand.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Here the operator and phoneNumber slots of startPendingDial carry
                            // billId and paymentId. The price is empty, and the int amount is
                            // passed through.
                            startPendingDial("bill", billId, paymentId, "", amount);
                        }
                    });
                }
            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.prevent_ussd_high_purchase), Toast.LENGTH_LONG).show();
        }

        /**
         * Dials an internet-package purchase with kind digit 4. The amount string, parsed by
         * G.parseDigitsToLong, must be at most 200000 or a toast is shown instead. In both layouts
         * the package id is zero-padded to four characters.
         */
        public void dialInternetPackage(final String packageId, String phoneNumber, final String amount) {

            if (G.parseDigitsToLong(amount) <= 200000) {
                String ussdCode = null;
                if (serviceCode.equals("733")) {

                    // As in dialPin, the stripped phone is appended in English digits in the 733
                    // layout.
                    if (G.toEnglishDigits(phoneNumber).startsWith("0"))
                        phoneNumber = phoneNumber.substring(1);

                    // In the 733 layout, the padded package id (for example "7" becomes "0007") is
                    // followed by the phone without its leading zero, then 19 zeros. The amount is
                    // not part of this string.
                    ussdCode = "*733*4*97*"
                            + getNumericId()
                            + "4"
                            + padLeft(G.toEnglishDigits(packageId), 4 - G.toEnglishDigits(packageId).length())
                            + G.toEnglishDigits(phoneNumber)
                            + padLeft("", 19)
                            + "*1"
                            + Uri.encode("#");
                } else {
                    // In the 788 layout, the padded package id is followed by 18 zeros and the
                    // phone with its leading zero kept, then "*" and the amount with a trailing 0.
                    ussdCode = "*788*97*"
                            + getNumericId()
                            + "4"
                            + padLeft(G.toEnglishDigits(packageId), 4 - G.toEnglishDigits(packageId).length())
                            + padLeft("", 18)
                            + G.toEnglishDigits(phoneNumber)
                            + "*"
                            + G.parseDigitsToLong(amount)
                            + "0"
                            + "*1"
                            + Uri.encode("#");
                }

                Log.i("LOG", "internet package ussd: " + ussdCode);
                final String phoneNumberTmp = phoneNumber;
                if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                    G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)), 1);
                } else {
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_need_permission);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    TextView description = (TextView) dialog.findViewById(R.id.txtDescription);
                    description.setText(G.appResources.getString(R.string.call_permission_description));
                    Button btnUnderstand = (Button) dialog.findViewById(R.id.btnUnderstand);
                    btnUnderstand.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // packageId travels in the operator slot, the possibly trimmed phone
                            // in phoneNumber, and the amount string as price; the int amount is 0.
                            startPendingDial("internetPackage", packageId, phoneNumberTmp, amount, 0);
                        }
                    });
                }
            } else
                Toast.makeText(G.currentActivity, R.string.prevent_ussd_high_purchase, Toast.LENGTH_LONG).show();
        }

        // prefixes the string with zeroCount zeros
        private String padLeft(String string, int zeroCount) {
            // Does nothing when zeroCount is zero or negative, so callers that pass "width minus
            // current length" leave longer input unpadded.
            for (int i = 0; i < zeroCount; i++) {
                // Each pass prepends one zero, so padLeft("42", 4) returns "000042".
                string = "0" + string;
            }
            return string;
        }

        /**
         * Pads the NumericId string resource to six characters, so "1234" becomes "001234". A
         * resource of six or more characters is returned unchanged. Every dial string places this
         * value right after its fixed prefix.
         */
        private String getNumericId() {
            String numericId = G.appResources.getString(R.string.NumericId);
            return padLeft(numericId, 6 - numericId.length());
        }

        // operator code inside the USSD string, which differs between the 788 and 733 services
        private String mapOperatorCode(String networkName, String serviceCode) {

            // The network name is matched exactly and case-sensitively. Each 733 code is the 788
            // code with a zero appended, for example "210" and "2100" for the same name. A null
            // networkName throws NullPointerException from the string switch.
            if (serviceCode.equals("788")) {

                switch (networkName) {
                    case "MCI":
                        return "100";
                    case "MTN":
                        return "200";
                    case "MTN!":
                        return "210";
                    case "MTN#":
                        return "220";
                    case "RTL":
                        return "300";
                    case "RTL!":
                        return "310";
                    case "TAL":
                        return "400";
                    case "WiMax":
                        return "230";
                }
            }
            if (serviceCode.equals("733")) {
                switch (networkName) {
                    case "MCI":
                        return "1000";
                    case "WiMax":
                        return "2300";
                    case "MTN":
                        return "2000";
                    case "MTN!":
                        return "2100";
                    case "MTN#":
                        return "2200";
                    case "RTL":
                        return "3000";
                    case "RTL!":
                        return "3100";
                    case "TAL":
                        return "4000";
                }
            }
            // Returned for any name not listed, or for a service code other than 788 or 733. The
            // literal "undefined" is then concatenated into the dial string as it is.
            return "undefined";
        }

        /**
         * Starts PermissionsResultActivity from the application context, which is why
         * FLAG_ACTIVITY_NEW_TASK is added. The five arguments become the "service", "operator",
         * "phoneNumber", "price" and int "amount" extras, and each caller fills the slots
         * differently, as noted at the call sites.
         */
        private void startPendingDial(String service, String operator, String phoneNumber, String price, int amount) {
            Intent i = new Intent(G.appContext, PermissionsResultActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("service", service);
            i.putExtra("amount", amount);
            i.putExtra("operator", operator);
            i.putExtra("phoneNumber", phoneNumber);
            i.putExtra("price", price);
            G.appContext.startActivity(i);
        }
    }

    /**
     * Sends the same four purchase kinds to the same endpoints, but with one fixed issuer string,
     * secondOutputType "json", paymentDetails "True" and an operatingCellphone value. All four
     * requests share handleResponse, which opens ResultsActivity instead of a URL.
     */
    public static class WebservicePurchase {

        /**
         * Unlike in OnlinePurchase, there is no issuer argument. amount loses its commas and goes
         * through G.toEnglishDigits, while operatingCellPhone and email are sent as passed.
         */
        public void topup(final String type, final String amount, final String cellphone, final String operatingCellPhone, String email) {

            if (G.isNetworkAvailable()) {

                showWaitDialog();

                HashMap<String, String> map = new HashMap<>();

                map.put("type", type);
                map.put("amount", G.toEnglishDigits(amount.replace(",", "")));
                map.put("cellphone", G.toEnglishDigits(cellphone));

                // operatingCellphone is sent without the digit conversion that is applied to
                // cellphone.
                map.put("operatingCellphone", operatingCellPhone);
                map.put("email", email);
                map.put("webserviceId", webserviceId);
                map.put("redirectUrl", G.purchaseUrlPrefix);
                map.put("issuer", "PecMplNew");
                map.put("firstOutputType", "json");
                map.put("secondOutputType", "json");  //"json" or "get"
                map.put("redirectToPage", "True");
                map.put("paymentDetails", "True");
                map.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(G.appContext)
                        .setUrl("https://api.service.example/services/v3/EasyCharge/topup")
                        .setTimeout(20)
                        .setMethod(1)
                        .setResponseType((byte) 1)
                        .setParams(map)
                        .setHeaders(headers)
                        .send(new ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String result) {
                                // Parsing, dismissing the dialog and navigation all happen in
                                // handleResponse, for every WebservicePurchase request.
                                handleResponse(result);
                            }

                            @Override
                            public void onFailure(int httpResponseCode, String errorInfo) {
                                // Failure handling matches OnlinePurchase: a generic app_error
                                // toast, then dismissal of the shared dialog. The log text is
                                // joined to errorInfo with no separator.
                                Log.i("LOG", "in app topup purchase failure" + errorInfo);
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }

        /**
         * Posts productId to BuyProduct with the same fixed issuer. Keys are added in a different
         * order than in topup, which does not change the resulting HashMap.
         */
        public void buyProduct(final String productId, final String cellphone, final String operatingCellPhone, String email) {

            if (G.isNetworkAvailable()) {

                showWaitDialog();

                HashMap<String, String> map = new HashMap<>();

                map.put("productId", productId);
                map.put("cellphone", G.toEnglishDigits(cellphone));
                map.put("webserviceId", webserviceId);
                map.put("email", email);
                map.put("redirectUrl", G.purchaseUrlPrefix);
                map.put("firstOutputType", "json");
                map.put("redirectToPage", "True");
                map.put("scriptVersion", "Android-" + G.getAppVersionName());
                map.put("operatingCellphone", operatingCellPhone);
                map.put("issuer", "PecMplNew");
                map.put("secondOutputType", "json");  //"json" or "get"
                map.put("paymentDetails", "True");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(G.appContext)
                        .setUrl("https://api.service.example/services/v3/EasyCharge/BuyProduct")
                        .setTimeout(20)
                        .setMethod(1)
                        .setResponseType((byte) 1)
                        .setParams(map)
                        .setHeaders(headers)
                        .send(new ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String result) {
                                handleResponse(result);
                            }

                            @Override
                            public void onFailure(int httpResponseCode, String errorInfo) {
                                Log.i("LOG", "in app pin purchase failure" + errorInfo);
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }

        /**
         * In this method and in buyInternetPackage, email comes before operatingCellPhone in the
         * parameter list; in topup and buyProduct it comes after. billId and paymentId are sent
         * unconverted.
         */
        public void payBill(final String billId, final String paymentId, final String cellphone, String email, String operatingCellPhone) {
            if (G.isNetworkAvailable()) {

                showWaitDialog();

                HashMap<String, String> map = new HashMap<>();

                map.put("billId", billId);
                map.put("paymentId", paymentId);
                map.put("cellphone", G.toEnglishDigits(cellphone));
                map.put("webserviceId", webserviceId);
                map.put("email", email);
                map.put("redirectUrl", G.purchaseUrlPrefix);
                map.put("operatingCellphone", operatingCellPhone);
                map.put("issuer", "PecMplNew");
                map.put("firstOutputType", "json");
                map.put("secondOutputType", "json");  //"json" or "get"
                map.put("redirectToPage", "True");
                map.put("paymentDetails", "True");
                map.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(G.appContext)
                        .setUrl("https://api.service.example/services/v3/EasyCharge/bill")
                        .setTimeout(20)
                        .setMethod(1)
                        .setResponseType((byte) 1)
                        .setParams(map)
                        .setHeaders(headers)
                        .send(new ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String result) {
                                handleResponse(result);
                            }

                            @Override
                            public void onFailure(int httpResponseCode, String errorInfo) {
                                Log.i("LOG", "in app bill purchase failure" + errorInfo);
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();

        }

        /**
         * Posts packageId to internetRecharge. Only cellphone is converted, and the parameter
         * order matches payBill, with email before operatingCellPhone.
         */
        public void buyInternetPackage(final String packageId, final String cellphone, String email, String operatingCellPhone) {

            if (G.isNetworkAvailable()) {

                showWaitDialog();

                HashMap<String, String> map = new HashMap<>();

                map.put("packageId", packageId);
                map.put("cellphone", G.toEnglishDigits(cellphone));
                map.put("webserviceId", webserviceId);
                map.put("email", email);
                map.put("redirectUrl", G.purchaseUrlPrefix);
                map.put("operatingCellphone", operatingCellPhone);
                map.put("issuer", "PecMplNew");
                map.put("firstOutputType", "json");
                map.put("secondOutputType", "json");  //"json" or "get"
                map.put("redirectToPage", "True");
                map.put("paymentDetails", "True");
                map.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(G.appContext)
                        .setUrl("https://api.service.example/services/v3/EasyCharge/internetRecharge")
                        .setTimeout(20)
                        .setMethod(1)
                        .setResponseType((byte) 1)
                        .setParams(map)
                        .setHeaders(headers)
                        .send(new ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String result) {
                                handleResponse(result);
                            }

                            @Override
                            public void onFailure(int httpResponseCode, String errorInfo) {
                                Log.i("LOG", "in app internet package purchase failure" + errorInfo);
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            } else
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();


        }

        /**
         * On a "Success" status, saves orderHash and dismisses the dialog. It then reads
         * paymentInfo.paymentGateway.authority as the token and starts ResultsActivity for a
         * result with request code 1, passing "Token" and "OrderHash" extras. Any other status
         * shows the server's errorMessage.
         */
        private void handleResponse(String result) {
            Log.i("LOG", "in app purchase success" + result);
            try {
                JSONObject object = new JSONObject(result);

                String status = object.has("status") ? object.getString("status") : "";
                if (status.equals("Success")) {
                    String gatewayUrl = object.getJSONObject("paymentInfo").optString("url");
                    orderHash = object.optString("orderHash");
                    waitDialog.dismiss();
                    // authority falls back to an empty string through optString. The two
                    // getJSONObject calls, however, throw when paymentInfo or paymentGateway is
                    // missing, and control then goes to the catch after the earlier dismissal.
                    String token = object.getJSONObject("paymentInfo").getJSONObject("paymentGateway").optString("authority");
                    Intent i = new Intent(G.currentActivity, ResultsActivity.class);
                    i.putExtra("Token", token);
                    i.putExtra("OrderHash", orderHash);
                    // Request code 1 is the same code that UssdPurchase uses for its direct
                    // ACTION_CALL dials.
                    G.currentActivity.startActivityForResult(i, 1);

                } else {
                    waitDialog.dismiss();
                    // As in the online callbacks, a non-Success reply without errorMessage throws
                    // here and is shown as app_error.
                    String error = object.getString("errorMessage");
                    Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                    Log.i("LOG", "in app purchase error" + error);
                }

            } catch (Exception e) {
                // Reached for malformed JSON and for missing paymentInfo, paymentGateway or
                // errorMessage. The dialog is dismissed before the toast is shown.
                waitDialog.dismiss();
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                Log.i("LOG", "in app purchase exception", e);
            }
        }

        /**
         * Identical to OnlinePurchase.showWaitDialog and writes the same static field. A dialog
         * created by either class is therefore the one that the next callback of either class
         * dismisses.
         */
        private void showWaitDialog() {
            waitDialog = new Dialog(G.currentActivity);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setContentView(R.layout.dialog_wait);
            waitDialog.show();
        }
    }
}
