/*
 * Asks for a phone number and requests a verification code for it from a web service. The field is
 * prefilled from the "phone" value in G.userInfoPrefs. sendVerificationCode first checks the
 * number with isPhoneValid and network availability, then shows a non-cancelable wait dialog while
 * the request runs. A "Success" status opens VerificationActivity with the number and closes this
 * screen; otherwise the server's errorMessage or a generic error is toasted. Both the back button
 * and the logo bar leave for SupportActivity.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends ToolbarActivity {

    private EditText phoneInput;
    /**
     * Replaced by each showWaitDialog call; the timeout runnable and both callbacks dismiss
     * whichever dialog is stored here.
     */
    private Dialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupActionBar();
        logoText.setText(G.appContext.getString(R.string.login));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                // Tapping the logo bar leaves for SupportActivity and finishes, the same as the
                // back button.
                startActivity(new Intent(LoginActivity.this, SupportActivity.class));
                finish();

            }
        });

        Button nextStep = (Button) findViewById(R.id.btnNextStep);
        phoneInput = (EditText) findViewById(R.id.edtPhoneNumber);
        String savedPhone = G.userInfoPrefs.getString("phone", "");
        phoneInput.setText(savedPhone);
        // Puts the cursor after the prefilled number so typing appends to it.
        phoneInput.setSelection(savedPhone.length());
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVerificationCode();
            }
        });

    }

    private void sendVerificationCode() {

        // An invalid number has already been toasted by isPhoneValid, so this just stops.
        if (!isPhoneValid()) return;

        if (G.isNetworkAvailable()) {

            showWaitDialog();

            // dismiss the wait dialog if the request takes too long
            G.mainHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The callbacks may already have dismissed the dialog, so it is only
                            // dismissed if still showing after 10 seconds.
                            if (waitDialog != null && waitDialog.isShowing())
                                waitDialog.dismiss();
                        }
                    }
                    , 10000);

            // Final so the callback can send this same number to VerificationActivity, even if the
            // field is edited while the request runs.
            final String phoneNumber = phoneInput.getText().toString();

            HashMap<String, String> params = new HashMap<>();
            params.put("cellphone", phoneNumber);
            params.put("webserviceId", G.appResources.getString(R.string.WebserviceID));

            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-REQUESTED-WITH", "XMLHttpRequest");

            // Sends cellphone and webserviceId as parameters with an X-REQUESTED-WITH header, with
            // a retry count of 1. Both callbacks dismiss the wait dialog.
            new HttpRequestBuilder(this)
                    .setUrl("https://mobile-api.example/api/sendVerificationCode")
                    .setTimeout(20)
                    .setTimeout(10)
                    .setRetryCount(1)
                    .setResponseType((byte) 1)
                    .setParams(params)
                    .setHeaders(headers)
                    .send(new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response, String stringResponse) {

                            Log.i("LOG", "next step content response: " + stringResponse);
                            // Dismissed before parsing, so the dialog closes even when the body
                            // cannot be parsed.
                            waitDialog.dismiss();

                            try {

                                // Defaults to "" so a response without a status field goes to the
                                // error branch.
                                String status = "";
                                JSONObject object = new JSONObject(stringResponse);
                                if (object.has("status"))
                                    status = object.getString("status");

                                Log.i("LOG", "status: " + status);

                                if (status.equals("Success")) {
                                    Intent intent = new Intent(LoginActivity.this, VerificationActivity.class);
                                    intent.putExtra("phone_number", phoneNumber);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                                    finish();
                                } else {
                                    // getString throws if errorMessage is absent; the catch below
                                    // then shows the generic app_error toast instead.
                                    String errorMessage = object.getString("errorMessage");
                                    Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String response) {

                            Log.i("LOG", "error___________________________________________" + response);

                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            waitDialog.dismiss();
                        }
                    });
        } else
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so only the timeout runnable or
     * a callback can close it.
     */
    private void showWaitDialog() {

        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();

    }

    /**
     * Returns false after toasting the reason, so callers only need to stop.
     */
    private boolean isPhoneValid() {
        String phoneNumber = phoneInput.getText().toString();

        // Too-short input gets its own message before the pattern check. Exactly 11 characters
        // pass here, and so do longer ones.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            Toast.makeText(G.appContext, G.appResources.getString(R.string.more_than_11_character), Toast.LENGTH_LONG).show();
            return false;
        }

        // The whole string must match: "0", then "9", then one of 0, 1, 2, 3, 4 or 9, then eight
        // digits, 11 in all. "09121234567" passes, "09512345678" fails on its third digit, and a
        // 12-digit string passes the length check but fails here.
        if (!phoneNumber.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
            Toast.makeText(G.appContext, G.appResources.getString(R.string.not_valid_phone_number), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * super finishes this screen, and SupportActivity is started in its place.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        startActivity(new Intent(this, SupportActivity.class));
        finish();
    }
}
