/*
 * Shows the conversation of one support ticket and lets the user send a reply or close the ticket.
 * onCreate reads the ticket id, status and an optional message from the launching intent, sets up
 * the header and scroll paging, schedules the first page load and removes the ticket id from a
 * stored set. loadTicketMessages, sendTicketMessage and closeTicket each read a bearer token from
 * the "user_identifier_variable" preferences, send a request through HttpRequestBuilder and parse
 * a JSON body whose "status" of "Success" lets them go on; any other status shows "errorMessage"
 * as a toast or calls G.logout. Fetched messages are handled on a background thread, which may
 * download and cache sender avatars before passing each message to addMessageView, and
 * addMessageView builds the bubble on the UI thread. currentPage, totalPages and waitDialog are
 * shared by the scroll listener, the loader and the request callbacks.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.util.ImageCache;
import com.brineno.app.charge.util.RequestManager;
import com.brineno.app.charge.customview.BrinenoScrollView;
import com.brineno.app.charge.customview.ImageUtils;
import com.brineno.app.charge.customview.NaskhTextView;
import com.brineno.app.res_2082.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerActivity extends ToolbarActivity {

    /**
     * Set from the "ticket_id" extra in onCreate, sent as the ticketId parameter and appended to
     * the close URL; it stays empty when the extra is missing, and removeStoredTicket matches
     * stored ids against it.
     */
    private String ticketId = "";
    /**
     * Set from the "ticket_status" extra; the close control compares it with a fixed status text
     * to choose between a toast and the confirm dialog.
     */
    private String ticketStatus = "";
    /**
     * Each showWaitDialog call replaces it, and every request callback dismisses whichever dialog
     * the field holds when the callback runs.
     */
    private Dialog waitDialog;

    private BrinenoScrollView scrollView;
    private LinearLayout messagesLayout;
    private EditText messageInput;
    /**
     * The 1-based page number sent as "pageNumber"; the scroll-to-top listeners increment it
     * before each further load, so page 1 is requested first and page 2 on the first scroll to the
     * top.
     */
    private int currentPage = 1;
    /**
     * The upper bound for currentPage. It starts at 1, so only page 1 loads until a response
     * supplies "totalPage". For example, a totalPage of 3 allows pages 1, 2 and 3, and after the
     * next increment currentPage is 4 and loadTicketMessages sends nothing.
     */
    private int totalPages = 1;
    /**
     * The scroll listeners raise maxMessageCount to messageCount when messageCount is larger;
     * otherwise both keep their starting values.
     */
    private int maxMessageCount = 10;
    private int messageCount = 0;

    /**
     * Created on the main thread by showLoadingDialog and dismissed by the loader thread once the
     * fixed avatar wait has passed.
     */
    private Dialog loadingDialog;
    /**
     * Written by the loader thread while it scans saved image files; true means a file matching
     * the current sender id was found and the avatar download is skipped. When the saved-image
     * list is empty the scan loop does not run, and the value left by the previous message
     * remains.
     */
    private boolean avatarCached = false;
    /**
     * Holds the most recent background thread; each successful page response starts a new one and
     * stores it here.
     */
    private Thread loadThread;

    /**
     * Work happens in a fixed order: the layout and header views first, then the intent extras,
     * then the click and scroll listeners. After that comes a delayed first load, and last the
     * stored-ticket cleanup, which needs ticketId to be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        setupActionBar();

        int fontSize;
        // Masking screenLayout keeps only the screen size bucket: small screens get 15, large and
        // xlarge screens get 19, and normal or undefined sizes get 17.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                fontSize = 15;
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                fontSize = 19;
                break;

            default:
                fontSize = 17;
                break;
        }

        // COMPLEX_UNIT_DIP makes the size density independent, so a normal screen shows the title
        // at 17dp whatever its density.
        logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        logoText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // These header views are not declared in this class and come from ToolbarActivity. This
        // screen shows the time line, the close control and the back icon and hides the drawer
        // icon.
        logoTimeText.setVisibility(View.VISIBLE);
        drawerIcon.setVisibility(View.GONE);
        closeText.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);

        // Tapping the header opens SupportOnlineActivity, gives a 30 ms vibration and finishes
        // this screen, so this screen is removed from the back stack.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MessengerActivity.this, SupportOnlineActivity.class);
                startActivity(intent);

                final Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);

                finish();
            }
        });

        String message = "";
        Bundle extras = getIntent().getExtras();
        // Without extras, or without one of these keys, ticketId, ticketStatus and message stay
        // empty strings.
        if (extras != null) {
            ticketId = extras.getString("ticket_id", "");
            ticketStatus = extras.getString("ticket_status", "");
            message = extras.getString("message", "");
        }

        // A non-empty "message" extra only triggers the ticket_message toast; the extra's own text
        // is not displayed.
        if (!message.equals("")) {
            Toast.makeText(G.currentActivity, getResources().getString(R.string.ticket_message), Toast.LENGTH_LONG).show();
        }

        // The status check runs before any dialog, so a ticket already in the closed status only
        // gets the closed_before toast. Any other status, including an empty one, opens the
        // confirm dialog.
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ticketStatus.equals("بسته شده")) {
                    Toast.makeText(G.currentActivity, getResources().getString(R.string.closed_before), Toast.LENGTH_LONG).show();
                } else {
                    showCloseTicketDialog();
                }
            }
        });

        scrollView = findViewById(R.id.scrollTicket);

        // View.setOnScrollChangeListener exists since API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reaching the very top (scrollY 0) asks for the next, older page. Once currentPage
            // passes totalPages, loadTicketMessages itself returns without a request, though
            // currentPage keeps growing on each scroll to the top.
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollY == 0) {
                        if (messageCount > maxMessageCount) {
                            maxMessageCount = messageCount;
                        }
                        currentPage += 1;
                        loadTicketMessages();
                    }
                }
            });
        } else {
            // Below API 23 the tree observer's callback carries no coordinates, so the vertical
            // offset is read from the view itself; the paging rule is the same as in the branch
            // above.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    scrollView.getScrollX();
                    int scrollY = scrollView.getScrollY();

                    if (scrollY == 0) {
                        if (messageCount > maxMessageCount) {
                            maxMessageCount = messageCount;
                        }
                        currentPage += 1;
                        loadTicketMessages();
                    }
                }
            });
        }

        messageInput = findViewById(R.id.edtMessage);
        ImageView sendMessage = findViewById(R.id.imgSendMessage);
        messagesLayout = findViewById(R.id.layoutMessage);

        // The first load is posted 50 ms later on G.mainHandler. By then onCreate has assigned
        // messagesLayout and the other views that the response callbacks and addMessageView use.
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTicketMessages();
            }
        }, 50);

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTicketMessage();
            }
        });

        // This must follow the extras read above, because it compares stored ids with ticketId.
        removeStoredTicket();
    }

    /**
     * Removes ticketId from the "values" string set in preferences and lowers "ticket_count" by
     * one. A stored count of 0 is treated as 1, so the written value does not go below 0: a count
     * of 3 becomes 2, and 0 stays 0. The missing-key default of 1 also writes 0. When ticketId is
     * not in the set, nothing is written. Any exception is logged and swallowed.
     */
    private void removeStoredTicket() {
        try {
            SharedPreferences sharedPref = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
            Set<String> defaultTickets = new HashSet<>();
            // Work on a copy; the set returned by SharedPreferences must not be modified
            Set<String> tickets = new HashSet<>(sharedPref.getStringSet("values", defaultTickets));
            // A second copy is used for iteration, so removing the id from tickets inside the loop
            // does not change the set being iterated.
            defaultTickets.addAll(tickets);
            for (String preTicketId : defaultTickets) {
                if (ticketId.equals(preTicketId)) {
                    tickets.remove(ticketId);
                    int ticketCount = sharedPref.getInt("ticket_count", 1);
                    if (ticketCount == 0) {
                        ticketCount = 1;
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putStringSet("values", tickets);
                    editor.putInt("ticket_count", ticketCount - 1);
                    editor.apply();
                }
            }
            defaultTickets.addAll(tickets);
        } catch (Exception ex) {
            Log.i("LOG", "deleteTicketCount: exception: ", ex);
        }
    }

    /**
     * The confirm dialog uses G.currentActivity and the translucent style. Yes calls closeTicket
     * and leaves the dialog open, while No, the back key or a touch outside dismisses it; a
     * successful close finishes the whole activity.
     */
    private void showCloseTicketDialog() {
        final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_close_ticket);

        TextView txtYes = dialog.findViewById(R.id.txtYes);
        TextView txtNo = dialog.findViewById(R.id.txtNo);

        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTicket();
            }
        });

        txtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Works only with a network; otherwise it shows the two-line connectivity toast. The request
     * carries no params, because the ticket id is part of the URL path. A "Success" status reopens
     * SupportOnlineActivity and finishes this screen.
     */
    private void closeTicket() {
        if (G.isNetworkAvailable()) {
            showWaitDialog();

            SharedPreferences sharedPref = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
            final String token = sharedPref.getString("token", "");

            String apiUrl = "https://app-backend.example/api/closeTicket/" + ticketId;

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Accept", "application/json");

            new HttpRequestBuilder(this)
                    .setUrl(apiUrl)
                    .setTimeout(20)
                    .setMethod(0)
                    .setResponseType((byte) 1)
                    .setHeaders(headers)
                    .send(new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response, String message) {
                            // Dismissing first closes the wait dialog on every outcome, including
                            // an empty body or a parse error.
                            waitDialog.dismiss();
                            String status;
                            // The body is parsed from the string argument and the JSONObject
                            // argument is not read; an empty string leads to no toast and no
                            // navigation.
                            if (!message.equals("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(message);
                                    status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                    if (status.equals("Success")) {
                                        Intent intent = new Intent(MessengerActivity.this, SupportOnlineActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // getString throws JSONException when "errorMessage" is
                                        // absent; the catch below then shows unknown_error
                                        // instead.
                                        String errorMessage = jsonObject.getString("errorMessage");
                                        Log.i("LOG", "onSuccessResponse: close ticket error: " + errorMessage);
                                        // An error text equal to the undefined_user resource ends
                                        // the session through G.logout instead of showing a toast.
                                        if (errorMessage.equals(G.appResources.getString(R.string.undefined_user))) {
                                            G.logout(MessengerActivity.this);
                                        } else {
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Log.i("LOG", "onSuccessResponse: close ticket catch: ", ex);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String message) {
                            // A transport or HTTP failure always ends in the generic unknown_error
                            // toast; statusCode is not read here.
                            waitDialog.dismiss();
                            Log.i("LOG", "onFailureResponse: close ticket: " + message);
                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" +
                    G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the text typed in messageInput as a reply to the ticket and, on success, appends it as
     * a user bubble at the bottom.
     */
    private void sendTicketMessage() {
        final String message = messageInput.getText().toString();

        // Only an exactly empty input returns early; text that is only spaces is still sent.
        if (message.equals("")) {
            return;
        }

        if (G.isNetworkAvailable()) {
            showWaitDialog();

            SharedPreferences sharedPref = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
            // The stored cellphone is used both as the displayed sender name and as the ImageCache
            // file name for the new bubble, so the bubble's avatar comes from a saved image under
            // that name, if one exists.
            final String senderCellphone = sharedPref.getString("cellphone", "");
            final String token = sharedPref.getString("token", "");

            String apiUrl = "https://app-backend.example/api/sendTicketMessage";

            // The server receives "ticketId" and "message"; the text is sent as typed, without
            // trimming.
            HashMap<String, String> params = new HashMap<>();
            params.put("ticketId", ticketId);
            params.put("message", message);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Accept", "application/json");

            new HttpRequestBuilder(this)
                    .setUrl(apiUrl)
                    .setTimeout(20)
                    .setMethod(1)
                    .setResponseType((byte) 1)
                    .setParams(params)
                    .setHeaders(headers)
                    .send(new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response, String stringResponse) {
                            waitDialog.dismiss();
                            String status;
                            if (!stringResponse.equals("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(stringResponse);
                                    status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                    if (status.equals("Success")) {
                                        ImageCache clientCache = new ImageCache();
                                        clientCache.setFileName(senderCellphone);
                                        // On success the input is cleared and the bubble is
                                        // appended with isRecent true, which adds it at the
                                        // bottom. It gets the a_moment_ago label and seen false,
                                        // so it shows the single tick.
                                        messageInput.setText("");
                                        addMessageView(message, "user", senderCellphone, getResources().getString(R.string.a_moment_ago), false, true, clientCache);
                                        Toast.makeText(G.currentActivity, getResources().getString(R.string.ticket_message), Toast.LENGTH_LONG).show();
                                        // Posting with a short delay lets the scroll run in a
                                        // later pass of the message loop, after the added bubble
                                        // has been laid out, so fullScroll reaches the new bottom.
                                        scrollView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.fullScroll(View.FOCUS_DOWN);
                                            }
                                        }, 10);
                                    } else {
                                        String errorMessage = jsonObject.getString("errorMessage");
                                        Log.i("LOG", "onSuccessResponse: send ticket message error: " + errorMessage);
                                        if (errorMessage.equals(G.appResources.getString(R.string.undefined_user))) {
                                            G.logout(MessengerActivity.this);
                                        } else {
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Log.i("LOG", "onSuccessResponse: send ticket message catch: ", ex);
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String message) {
                            waitDialog.dismiss();
                            Log.i("LOG", "onFailureResponse: send ticket message: " + message);
                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" +
                    G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests page currentPage of the ticket while currentPage is at most totalPages; when it is
     * larger, the method returns silently with no toast. On success it sets the header title and
     * date, updates totalPages and hands the messages array to a new background thread.
     */
    private void loadTicketMessages() {
        if (currentPage <= totalPages) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();

                SharedPreferences sharedPref = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                final String token = sharedPref.getString("token", "");

                String apiUrl = "https://app-backend.example/api/getTicketMessages";

                HashMap<String, String> params = new HashMap<>();
                params.put("ticketId", ticketId);
                params.put("pageNumber", String.valueOf(currentPage));

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                headers.put("Accept", "application/json");

                new HttpRequestBuilder(this)
                        .setUrl(apiUrl)
                        .setTimeout(20)
                        .setMethod(1)
                        .setResponseType((byte) 1)
                        .setParams(params)
                        .setHeaders(headers)
                        .send(new ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String stringResponse) {
                                // The wait dialog is dismissed here, before the loader thread
                                // starts, so the avatar downloads show their own loadingDialog
                                // instead.
                                waitDialog.dismiss();
                                String status;
                                if (!stringResponse.equals("")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(stringResponse);
                                        status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            // A missing "ticket" object, "title" or "date" throws
                                            // into the catch below; the messages of that page are
                                            // then not shown, and the unknown_error toast appears.
                                            String ticketTitle = jsonObject.getJSONObject("ticket").getString("title");
                                            String ticketDate = jsonObject.getJSONObject("ticket").getString("date");

                                            logoText.setText(ticketTitle);
                                            logoTimeText.setText(getResources().getString(R.string.created_in) + ticketDate);

                                            final JSONArray messages = jsonObject.getJSONArray("messages");

                                            // "totalPage" is optional; without it totalPages keeps
                                            // its previous value, which starts at 1.
                                            if (jsonObject.has("totalPage")) {
                                                totalPages = jsonObject.getInt("totalPage");
                                            }

                                            // Runs off the UI thread so the per-message avatar
                                            // waits do not block the screen. A JSONException in
                                            // one element skips only that message, and the loop
                                            // goes on with the next one.
                                            loadThread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    for (int i = 0; i < messages.length(); i++) {
                                                        try {
                                                            // Each element is read as a string and parsed again
                                                            // into its own object, so an element stored either
                                                            // as a nested object or as a JSON-encoded string is
                                                            // accepted.
                                                            String message = messages.getString(i);
                                                            JSONObject messageObject = new JSONObject(message);
                                                            // The id value is read and then discarded; a message
                                                            // without "id" still throws and is skipped.
                                                            messageObject.getString("id");
                                                            String senderType = messageObject.getString("sender_type");
                                                            String senderName = messageObject.getString("sender_name");
                                                            String content = messageObject.getString("content");
                                                            String avatar = messageObject.getString("avatar");
                                                            String date = messageObject.getString("date");
                                                            String senderId = messageObject.getString("sender_id");
                                                            // org.json's getBoolean accepts a boolean or the
                                                            // strings "true"/"false"; any other value throws,
                                                            // and the message is skipped.
                                                            boolean seen = messageObject.getBoolean("seen");
                                                            final ImageCache imageCache = new ImageCache();
                                                            // A non-empty sender id names the avatar file and
                                                            // may trigger a download. An empty id falls to the
                                                            // else branch, which names the file after the
                                                            // sender's name and never downloads.
                                                            if (!senderId.equals("")) {
                                                                imageCache.setFileName(senderId);
                                                                // A saved file matches when its name, with ".png"
                                                                // removed and trimmed, equals the trimmed sender id:
                                                                // "42.png" matches the ids "42" and " 42 ". The
                                                                // first match stops the scan, and a non-matching
                                                                // file before it sets the flag to false.
                                                                for (String file : imageCache.listSavedImages()) {
                                                                    String trimmedFile = file.replace(".png", "").trim();
                                                                    if (trimmedFile.equals(senderId.trim())) {
                                                                        avatarCached = true;
                                                                        break;
                                                                    } else {
                                                                        avatarCached = false;
                                                                    }
                                                                }

                                                                if (!avatarCached) {
                                                                    if (!avatar.equals("")) {
                                                                        // The avatar is fetched only when it is not cached
                                                                        // and the message carries a non-empty avatar URL.
                                                                        // The thread queues the request, sleeps 2 s and
                                                                        // closes the loading dialog; the bubble is built
                                                                        // right after that wait and uses whatever file
                                                                        // exists at that moment.
                                                                        showLoadingDialog();

                                                                        // Passing 0 for both maximum sizes asks Volley for
                                                                        // the image without downscaling; the bitmap is
                                                                        // resized afterwards in the listener.
                                                                        final ImageRequest imageRequest = new ImageRequest(avatar,
                                                                                new Response.Listener<Bitmap>() {
                                                                                    @Override
                                                                                    public void onResponse(Bitmap bitmap) {
                                                                                        // The downloaded bitmap is resized to 32dp in
                                                                                        // pixels, for example 96 px at density 3.0, and
                                                                                        // saved under the file name set above. On error the
                                                                                        // response is only logged, so the default avatar
                                                                                        // remains.
                                                                                        Bitmap resized = ImageUtils.resize(bitmap, dpToPx(32));
                                                                                        imageCache.saveBitmap(resized);
                                                                                    }
                                                                                },
                                                                                0,
                                                                                0,
                                                                                null,
                                                                                new Response.ErrorListener() {
                                                                                    @Override
                                                                                    public void onErrorResponse(VolleyError error) {
                                                                                        Log.i("LOG", "onErrorResponse");
                                                                                    }
                                                                                });

                                                                        RequestManager.getInstance(MessengerActivity.this)
                                                                                .addToRequestQueue(imageRequest);

                                                                        Thread.sleep(2000);

                                                                        loadingDialog.dismiss();

                                                                    }
                                                                }
                                                            } else {
                                                                imageCache.setFileName(senderName);
                                                            }

                                                            // isRecent false inserts the bubble at the top of
                                                            // the list. Within a page, array entries [A, B, C]
                                                            // therefore end up ordered C, B, A from the top, and
                                                            // a later page goes above everything already shown.
                                                            addMessageView(content, senderType, senderName, date, seen, false, imageCache);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });

                                            loadThread.start();

                                            // Only page 1 scrolls to the bottom; older pages are
                                            // inserted above, and the current position is left
                                            // unchanged.
                                            if (currentPage < 2) {
                                                scrollView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                                    }
                                                }, 50);
                                            }
                                        } else {
                                            // A non-"Success" status on a page load is handled
                                            // like the other requests: undefined_user logs out,
                                            // and any other text is shown as a toast.
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Log.i("LOG", "onSuccessResponse: get ticket messages error: " + errorMessage);
                                            if (errorMessage.equals(G.appResources.getString(R.string.undefined_user))) {
                                                G.logout(MessengerActivity.this);
                                            } else {
                                                Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                        Log.i("LOG", "onSuccessResponse: get ticket messages catch: ", ex);
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                waitDialog.dismiss();
                                Log.i("LOG", "onFailureResponse: get ticket messages: " + message);
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" +
                        G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds one message bubble and adds it to messagesLayout. The work runs inside runOnUiThread,
     * so the loader thread may call it. isRecent true appends the bubble at the bottom, and false
     * inserts it at index 0. The sender type "user" places the bubble on the right; any other
     * value places it on the left.
     */
    private void addMessageView(final String content, final String senderType, final String senderName, final String date, final boolean seen, final boolean isRecent, final ImageCache imageCache) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout horizontalLayout = new LinearLayout(MessengerActivity.this);
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins and setPadding take raw pixels, so these 20-pixel gaps look smaller
                // on denser screens.
                horizontalParams.setMargins(0, 0, 0, 20);
                horizontalLayout.setLayoutParams(horizontalParams);

                LinearLayout verticalLayout = new LinearLayout(MessengerActivity.this);
                verticalLayout.setPadding(20, 20, 20, 20);
                verticalLayout.setOrientation(LinearLayout.VERTICAL);
                verticalLayout.setGravity(Gravity.CENTER);
                // A width of 0 with weight 3 against the spacer's weight 2 splits the row 3:2, so
                // the bubble takes 60% of the width and the spacer 40%.
                LinearLayout.LayoutParams verticalParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                verticalParams.weight = 3.0f;
                if (senderType.equals("user")) {
                    verticalLayout.setBackground(getResources().getDrawable(R.drawable.client_message_background));
                    verticalParams.gravity = Gravity.RIGHT;
                } else {
                    verticalLayout.setBackground(getResources().getDrawable(R.drawable.server_message_background));
                    verticalParams.gravity = Gravity.LEFT;
                }
                verticalLayout.setLayoutParams(verticalParams);

                LinearLayout empty = new LinearLayout(MessengerActivity.this);
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                emptyParams.weight = 2.0f;
                empty.setLayoutParams(emptyParams);

                // For "user" the spacer comes first, which pushes the bubble to the right edge;
                // otherwise the bubble comes first and the spacer fills the right side.
                if (senderType.equals("user")) {
                    horizontalLayout.addView(empty);
                    horizontalLayout.addView(verticalLayout);
                } else {
                    horizontalLayout.addView(verticalLayout);
                    horizontalLayout.addView(empty);
                }

                LinearLayout userHorizontalLayout = new LinearLayout(MessengerActivity.this);
                userHorizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                userHorizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams userHorizontalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                userHorizontalLayout.setLayoutParams(userHorizontalParams);

                NaskhTextView userTextView = new NaskhTextView(MessengerActivity.this);
                userTextView.setTextSize(15);
                userTextView.setText(senderName);
                userTextView.setTextColor(getResources().getColor(R.color.grey));
                // Weight 1 with a width of 0 lets the name take all row width left beside the
                // fixed-size avatar.
                LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                if (senderType.equals("user")) {
                    userTextView.setGravity(Gravity.RIGHT);
                    userParams.setMargins(0, 0, 10, 0);
                } else {
                    userTextView.setGravity(Gravity.LEFT);
                    userParams.setMargins(10, 0, 0, 0);
                }
                userTextView.setLayoutParams(userParams);

                ImageView avatar = new ImageView(MessengerActivity.this);
                // A non-null bitmap loaded from the cache under the configured file name replaces
                // the default user_avatar drawable.
                if (imageCache.loadBitmap(imageCache.getFileName()) != null) {
                    avatar.setImageBitmap(imageCache.loadBitmap(imageCache.getFileName()));
                } else {
                    avatar.setImageResource(R.drawable.user_avatar);
                }
                // The avatar is 35dp square, for example 105 px at density 3.0 (35 × 3 + 0.5 =
                // 105.5, truncated).
                LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dpToPx(35), dpToPx(35));
                avatar.setLayoutParams(avatarParams);

                if (senderType.equals("user")) {
                    userHorizontalLayout.addView(userTextView);
                    userHorizontalLayout.addView(avatar);
                } else {
                    userHorizontalLayout.addView(avatar);
                    userHorizontalLayout.addView(userTextView);
                }

                NaskhTextView contentTextView = new NaskhTextView(MessengerActivity.this);
                // Message text is right-aligned on both sides, while the name and the time follow
                // the sender's side.
                contentTextView.setGravity(Gravity.RIGHT);
                contentTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                contentTextView.setTextSize(18);
                contentTextView.setText(content);
                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contentTextView.setLayoutParams(contentParams);

                LinearLayout timeHorizontalLayout = new LinearLayout(MessengerActivity.this);
                timeHorizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                timeHorizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams timeHorizontalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                timeHorizontalLayout.setLayoutParams(timeHorizontalParams);

                ImageView doubleTick = new ImageView(MessengerActivity.this);
                doubleTick.setImageResource(R.drawable.double_tick);
                LinearLayout.LayoutParams doubleTickParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                doubleTick.setLayoutParams(doubleTickParams);
                // The tick shows only on "user" messages. seen picks the double tick, and
                // otherwise the single tick replaces the image set above.
                if (senderType.equals("user")) {
                    doubleTick.setVisibility(View.VISIBLE);
                } else {
                    doubleTick.setVisibility(View.GONE);
                }
                if (seen) {
                    doubleTick.setImageResource(R.drawable.double_tick);
                } else {
                    doubleTick.setImageResource(R.drawable.tick);
                }

                NaskhTextView timeTextView = new NaskhTextView(MessengerActivity.this);
                if (senderType.equals("user")) {
                    timeTextView.setGravity(Gravity.RIGHT);
                } else {
                    timeTextView.setGravity(Gravity.LEFT);
                }
                timeTextView.setTextSize(12);
                timeTextView.setText(date);
                timeTextView.setTextColor(getResources().getColor(R.color.grey));
                LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                timeTextView.setLayoutParams(timeParams);

                timeHorizontalLayout.addView(doubleTick);
                timeHorizontalLayout.addView(timeTextView);

                verticalLayout.addView(userHorizontalLayout);
                verticalLayout.addView(contentTextView);
                verticalLayout.addView(timeHorizontalLayout);

                // Appending keeps newly sent messages at the bottom, and inserting at 0 puts older
                // loaded messages above the ones already shown.
                if (isRecent) {
                    messagesLayout.addView(horizontalLayout);
                } else {
                    messagesLayout.addView(horizontalLayout, 0);
                }
            }
        });
    }

    /**
     * Creates a new wait dialog on each call and stores it in waitDialog. The back key and outside
     * touches cannot close it; only the request callbacks dismiss it.
     */
    private void showWaitDialog() {
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    /**
     * The loader thread calls this method, so the dialog is built and shown through G.mainHandler
     * on the main thread. loadingDialog is assigned only when that posted runnable runs.
     */
    private void showLoadingDialog() {
        G.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingDialog = new Dialog(MessengerActivity.this);
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setContentView(R.layout.dialog_wait);
                loadingDialog.show();
            }
        });
    }

    // Converts density independent pixels to device pixels.
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    /**
     * After the default back handling, this opens SupportOnlineActivity and finishes, which is
     * also where the header tap and a successful close lead.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, SupportOnlineActivity.class);
        startActivity(intent);
        finish();
    }

}
