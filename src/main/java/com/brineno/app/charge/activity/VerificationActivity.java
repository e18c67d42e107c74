/*
 * Screen where the user enters the code sent to the phone number that arrives as the phone_number
 * extra. A countdown starts on creation and shows the resend link when it ends. Tapping the link
 * hides it and asks the server for a new code, and a successful reply starts a new countdown.
 * Typing the sixth character or pressing confirm validates the code and posts it with device
 * details. A Success reply stores the token, uid, login flag, number and avatar in shared
 * preferences and opens SupportOnlineActivity. Both requests show the dialog held in waitDialog
 * and dismiss it on every reply path.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.BrinenoProgress;
import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

import java.util.HashMap;

import org.json.JSONObject;

public class VerificationActivity extends ToolbarActivity {

    /**
     * Found in onCreate and later updated from the timer and request callbacks on the UI.
     */
    private TextView resendText, timeText;
    private EditText codeInput;
    /**
     * Replaced by each showWaitDialog call; the callbacks dismiss whichever dialog was created
     * last.
     */
    private Dialog waitDialog;
    /**
     * Stays null when the starting intent carries no extras, and is passed as is to both requests
     * and to the LoginActivity intent.
     */
    private String phoneNumber;
    private BrinenoProgress secondsProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // Must run after super.onCreate has stored the action bar; the static views used on the
        // next lines are set only by this call.
        setupActionBar();
        logoText.setText(G.appContext.getString(R.string.login));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibrate for 30 milliseconds
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30);
                // Back goes to LoginActivity and passes the same number back; finish removes this
                // screen from the stack.
                Intent intent = new Intent(VerificationActivity.this, LoginActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("phone_number");
        }
        resendText = (TextView) findViewById(R.id.txtResend);
        timeText = (TextView) findViewById(R.id.txtTime);
        Button confirmButton = (Button) findViewById(R.id.btnConfirm);
        codeInput = (EditText) findViewById(R.id.edtVerificationCode);
        secondsProgress = (BrinenoProgress) findViewById(R.id.prgSeconds);
        startCountdown();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCode();
            }
        });
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendText.setVisibility(View.GONE);
                resendCode();
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Fires on every change that leaves exactly six characters, so pasting or typing
                // the sixth digit submits at once; longer input needs the button.
                if (charSequence.length() == 6)
                    confirmCode();
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    /**
     * 61000 ms with 1000 ms ticks: the first tick reports about 61 seconds, and integer division
     * truncates, so 59999 ms remaining displays 59.
     */
    private void startCountdown(){
        new CountDownTimer(61000, 1000) {
            public void onTick(long millisUntilFinished) {
                secondsProgress.setProgress((int) millisUntilFinished / 1000);
                timeText.setText(String.valueOf((int) millisUntilFinished / 1000));
            }

            // The ticks stop above zero, so here the display is forced to 0 before the resend link
            // appears.
            public void onFinish() {
                secondsProgress.setProgress(0);
                timeText.setText("0");
                resendText.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    private void confirmCode() {
        // With no network nothing is sent and no dialog opens; only the toast below is shown.
        if (G.isNetworkAvailable()) {
            // isCodeValid shows its own toast when it fails, so nothing else happens on that path.
            if (isCodeValid()) {
                final SharedPreferences sp = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
                showWaitDialog();
                HashMap<String, String> params = new HashMap<>();
                params.put("cellphone", phoneNumber);
                // When no FCM token has been stored yet, G.defaultFcmToken is sent in its place.
                params.put("fcmToken", sp.getString("fcm_token", G.defaultFcmToken));
                params.put("webserviceId", G.appResources.getString(R.string.WebserviceID));
                params.put("verificationCode", codeInput.getText().toString());
                params.put("refererCode", "");
                // ANDROID_ID identifies the device, and the Build fields describe its maker, model
                // and OS release.
                params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("osType", "Android");
                params.put("deviceManufacturer", Build.MANUFACTURER);
                params.put("deviceModel", Build.MODEL);
                params.put("osVersion", Build.VERSION.RELEASE);
                params.put("appVersion", G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                // The reply is read from responseString and parsed again, not from the response
                // object.
                new HttpRequestBuilder(this).setUrl("https://backend.example/api/checkVerificationCode").setTimeout(20).setMethod(1).setResponseType((byte) 1).setParams(params).setHeaders(headers).send(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response, String responseString) {
                        // Dismissed before parsing, so the dialog closes even when parsing throws.
                        waitDialog.dismiss();
                        try {
                            JSONObject jObj = new JSONObject(responseString);
                            // A missing status stays empty and takes the error branch, where a
                            // missing errorMessage throws into the catch and shows the generic
                            // error.
                            String status = "";
                            if (jObj.has("status"))
                                status = jObj.getString("status");
                            if (status.equals("Success")) {
                                // optString gives an empty string for an absent key, so a Success
                                // reply without these fields still logs in, with empty values.
                                String token = jObj.optString("token");
                                String uid = jObj.optString("uid");
                                String avatarUrl = jObj.optString("avatar");
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("token", token);
                                editor.putString("uid", uid);
                                editor.putBoolean("is_login", true);
                                editor.putString("cellphone", phoneNumber);
                                editor.putString("avatar_url", avatarUrl);
                                // apply writes to disk in the background, but later reads of the
                                // same preferences see the new values at once.
                                editor.apply();
                                // Go to Support Online activity
                                Intent intent = new Intent(VerificationActivity.this, SupportOnlineActivity.class);
                                // CLEAR_TOP removes activities above an existing
                                // SupportOnlineActivity; the number and avatar also travel as
                                // extras.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("avatar", avatarUrl);
                                intent.putExtra("cellphone", phoneNumber);
                                startActivity(intent);
                                finish();
                            } else {
                                // The server's message is shown as it is; the code stays in the
                                // field so the user can correct it.
                                String error = jObj.getString("errorMessage");
                                Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                Log.i("LOG", "verification confirm code error: " + error);
                            }
                        } catch (Exception e) {
                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            Log.i("LOG", "verification confirm code exception: ", e);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String error) {
                        Log.i("LOG", "verification confirm code failure: " + error);
                        // Transport failures get the generic error text, and the dialog is closed
                        // so the user can try again.
                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        waitDialog.dismiss();
                    }
                });
            }
        } else {
            String noAccess = G.appResources.getString(R.string.no_internet_access);
            String checkInternet = G.appResources.getString(R.string.check_connection);
            Toast.makeText(G.currentActivity, noAccess + "\n" + checkInternet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server to send a new code. When it can't be sent, the resend link comes back.
     */
    private void resendCode() {
        // The click handler has already hidden the link, so every path here that does not start a
        // new countdown shows it again.
        if (G.isNetworkAvailable()) {
            showWaitDialog();
            HashMap<String, String> params = new HashMap<>();
            params.put("cellphone", phoneNumber);
            params.put("webserviceId", G.appResources.getString(R.string.WebserviceID));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
            // Only the number and the service id are sent for a resend.
            new HttpRequestBuilder(this).setUrl("https://backend.example/api/sendVerificationCode").setTimeout(20).setMethod(1).setResponseType((byte) 1).setParams(params).setHeaders(headers).send(new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, String responseString) {
                    try {
                        JSONObject jObj = new JSONObject(responseString);
                        String status = "";
                        if (jObj.has("status"))
                            status = jObj.getString("status");
                        if (status.equals("Success")) {
                            waitDialog.dismiss();
                            resendText.setVisibility(View.GONE);
                            // This timer runs 60000 ms, so its first tick shows about 60, and its
                            // finish brings the link back in the same way as the first countdown.
                            new CountDownTimer(60000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    secondsProgress.setProgress((int) millisUntilFinished / 1000);
                                    timeText.setText(String.valueOf((int) millisUntilFinished / 1000));
                                }

                                public void onFinish() {
                                    secondsProgress.setProgress(0);
                                    timeText.setText("0");
                                    resendText.setVisibility(View.VISIBLE);
                                }
                            }.start();
                        } else {
                            String error = jObj.getString("errorMessage");
                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                            waitDialog.dismiss();
                            resendText.setVisibility(View.VISIBLE);
                            Log.i("LOG", "verification resend error: " + error);
                        }
                    } catch (Exception e) {
                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        waitDialog.dismiss();
                        resendText.setVisibility(View.VISIBLE);
                        Log.i("LOG", "verification resend exception: ", e);
                    }
                }

                @Override
                public void onFailure(int errorCode, String error) {
                    Log.i("LOG", "verification resend failure: " + error);
                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    waitDialog.dismiss();
                    resendText.setVisibility(View.VISIBLE);
                }
            });
        } else {
            String noAccess = G.appResources.getString(R.string.no_internet_access);
            String checkInternet = G.appResources.getString(R.string.check_connection);
            Toast.makeText(G.currentActivity, noAccess + "\n" + checkInternet, Toast.LENGTH_LONG).show();
            resendText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty field and a code shorter than six characters each get their own toast; any length
     * of six or more passes. For example, "12345" fails with the short-code message.
     */
    private boolean isCodeValid() {
        boolean state = true;
        String codeNumber = codeInput.getText().toString();
        if (codeNumber.equals("")) {
            state = false;
            Toast.makeText(G.appContext, R.string.insert_verification_code, Toast.LENGTH_LONG).show();
        } else if (codeNumber.length() < 6) {
            state = false;
            Toast.makeText(G.appContext, R.string.fewer_code_number, Toast.LENGTH_LONG).show();
        }
        return state;
    }

    /**
     * Built on G.currentActivity, which is this screen while it is resumed. The user cannot cancel
     * it, so every reply path has to dismiss it.
     */
    private void showWaitDialog() {
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }
}
