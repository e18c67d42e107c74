/*
 * Lets the user write a support ticket with a title and a message and send it to the server.
 * onCreate sets up the toolbar, records the message box's first laid-out height and wires the
 * focus listeners and the submit button. A submit runs validation, then a network check, then a
 * wait dialog and the HTTP request, in that order. The request sends a bearer token read from
 * shared preferences. Success opens MessengerActivity for the new ticket; an error response shows
 * a toast or logs the user out. The waitDialog field is shared between showWaitDialog and both
 * request callbacks, which dismiss it.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTicketActivity extends ToolbarActivity {

    private EditText titleInput;
    private EditText messageInput;
    /**
     * Pixel height of the message box, captured by the one-shot layout listener; it stays 0 until
     * the first layout pass, and adjustMessageHeight treats 0 as unknown and does nothing.
     */
    private int messageHeight;
    /**
     * Taken from the XML layout params at creation so that params rebuilt later keep the same
     * bottom gap.
     */
    private int messageBottomMargin;

    /**
     * Created anew on each submission that passes validation and has network; both request
     * callbacks dereference it, so it must be shown before the request is sent.
     */
    private Dialog waitDialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ticket);
        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.create_ticket));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        // Tapping the logo goes back to SupportOnlineActivity and finishes this screen, so it is
        // not left on the back stack.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CreateTicketActivity.this, SupportOnlineActivity.class));
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30L);
                finish();
            }
        });

        titleInput = (EditText) findViewById(R.id.edtTitle);
        messageInput = (EditText) findViewById(R.id.edtMessage);
        // The cast requires the message box's parent to be a LinearLayout; a different parent
        // would throw ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageInput.getLayoutParams();
        messageBottomMargin = layoutParams.bottomMargin;

        // Remember the message box height once it has been laid out
        messageInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                // The listener removes itself first so the height is read only once; below Jelly
                // Bean only the older removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    messageInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    messageInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                messageHeight = messageInput.getHeight();
            }
        });

        // Before the first layout, messageHeight is still 0, so this call has no effect until the
        // height has been recorded.
        adjustMessageHeight(G.getNavigationBarHeight(this) > 0);

        titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange (View v, boolean hasFocus) {
                // Gaining focus pins the height; losing focus passes false and leaves the current
                // params untouched.
                adjustMessageHeight(hasFocus);
            }
        });

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange (View v, boolean hasFocus) {
                adjustMessageHeight(hasFocus);
            }
        });

        ((RelativeLayout) findViewById(R.id.layoutCreate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                submitTicket();
            }
        });
    }

    /**
     * Replaces the message box params with full width, the saved height and the saved bottom
     * margin, so the box is no longer re-measured; for example, with messageHeight 480 and margin
     * 16 it stays 480 px high with a 16 px bottom gap. Left, top and right margins become 0.
     */
    private void adjustMessageHeight (boolean focused) {
        if (focused && messageHeight > 0) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, messageHeight);
            layoutParams.setMargins(0, 0, 0, messageBottomMargin);
            messageInput.setLayoutParams(layoutParams);
        }
    }

    private void submitTicket () {

        String title = titleInput.getText().toString();
        String message = messageInput.getText().toString();

        // Validation comes first, so an empty field shows its toast without touching the network
        // or the dialog.
        if (!validateTicketFields(title, message))
            return;

        if (G.isNetworkAvailable()) {
            showWaitDialog();

            // Falls back to an empty token when none is stored, which still yields the header
            // "Bearer " with nothing after it.
            String token = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE).getString("token", "");

            HashMap<String, String> params = new HashMap<>();
            params.put("title", title);
            params.put("message", message);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Accept", "application/json");

            new HttpRequestBuilder(this)
                    .setUrl("https://tickets.example/api/createTicket")
                    .setTimeout(20)
                    .setRetryCount(1)
                    .setMethod(1)
                    .setParams(params)
                    .setHeaders(headers)
                    .send(new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject, String response) {
                            waitDialog.dismiss();

                            // An empty body only closes the dialog: no toast and no navigation.
                            if (!response.equals("")) {
                                try {
                                    JSONObject jResponse = new JSONObject(response);
                                    // Result starts as "" so a response without a status goes to
                                    // the error branch, where a missing errorMessage throws a
                                    // JSONException that the catch below turns into the
                                    // unknown-error toast.
                                    String result = "";
                                    if (jResponse.has("status")) {
                                        result = jResponse.getString("status");
                                    }
                                    if (result.equals("Success")) {
                                        String ticketId = jResponse.getString("ticketId");

                                        Intent intent = new Intent(CreateTicketActivity.this, MessengerActivity.class);
                                        intent.putExtra("ticket_id", ticketId);
                                        // A new ticket has no status yet, so an empty string is
                                        // passed along with the ticket id and a fixed intro
                                        // message from resources.
                                        intent.putExtra("ticket_status", "");
                                        intent.putExtra("message",
                                                getResources().getString(R.string.ticket_message));
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        String errorMessage = jResponse.getString("errorMessage");
                                        // The server's error text is compared with the localized
                                        // undefined-user string; a match ends the session through
                                        // G.logout instead of showing a toast.
                                        if (errorMessage.equals(G.appResources.getString(R.string.undefined_user))) {
                                            G.logout(CreateTicketActivity.this);
                                        } else {
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.i("LOG", "onSuccessResponse: create ticket catch: ", e);
                                    Toast.makeText(G.currentActivity,
                                            G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error) {

                            // The failure path also dismisses the dialog first, because the dialog
                            // is not cancelable and would otherwise block the screen.
                            waitDialog.dismiss();
                            Log.i("LOG", "onFailureResponse: create ticket: " + error);
                            Toast.makeText(G.currentActivity,
                                    G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();

                        }
                    });

        } else {
            Toast.makeText(G.currentActivity,
                    G.appResources.getString(R.string.no_internet_access) + "\n" +
                            G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }

    }

    private boolean validateTicketFields (String title, String message) {
        if (title.equals("")) {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.fill_title), Toast.LENGTH_LONG).show();
            return false;
        } else if (message.equals("")) {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.fill_message_box), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void showWaitDialog () {
        waitDialog = new Dialog(G.currentActivity);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
        // With a navigation bar present, the message box is re-pinned to its saved height;
        // otherwise the app opens SupportOnlineActivity and finishes, like the logo tap.
        if (G.getNavigationBarHeight(this) > 0) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, messageHeight);
            layoutParams.setMargins(0, 0, 0, messageBottomMargin);
            messageInput.setLayoutParams(layoutParams);
        } else {
            startActivity(new Intent(this, SupportOnlineActivity.class));
            finish();
        }
    }

}
