/*
 * Shows the signed-in user's support tickets in a paged list with two tabs: one for closed tickets
 * and one for all the rest. The tab's filter value is sent to the server as the request type.
 * onCreate wires the views and downloads the user's avatar if no saved image matches the
 * cellphone. It also posts the first loadTickets call 50 ms later. Tab taps go through
 * filterTickets, which empties the six parallel lists and resets paging before loading; scrolling
 * down to the last loaded row advances pageNumber and loads again. Each successful reply appends
 * rows to the shared lists, rebuilds the adapter over them and recolours the tabs from filterType.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.TicketAdapter;
import com.brineno.app.charge.util.ImageCache;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;

public class SupportOnlineActivity extends ToolbarActivity implements TicketAdapter.OnItemClickListener {

    private LinearLayout openTicketLayout;
    private LinearLayout closedTicketLayout;
    private LinearLayout openTicketDivider;
    private LinearLayout closedTicketDivider;
    private TextView openTicketText;
    private TextView closeTicketText;
    private RecyclerView ticketList;
    private TicketAdapter ticketAdapter;

    /**
     * The six lists are parallel: index i in each holds one field of the same ticket. They are
     * appended in the same loop in onSuccess and cleared together in filterTickets, so changing
     * one without the others would misalign the fields TicketAdapter receives.
     */
    private ArrayList<String> ticketDates;
    private ArrayList<String> ticketTypes;
    private ArrayList<String> ticketStatuses;
    private ArrayList<String> ticketIds;
    private ArrayList<String> ticketTitles;
    private ArrayList<Boolean> ticketHints;

    /**
     * pageNumber is the 1-based page to request next. totalPages holds the last totalPage the
     * server sent, and loadTickets does nothing once pageNumber passes it.
     */
    private int pageNumber = 1;
    private int totalPages = 1;
    /**
     * pageSize starts at 10 and is raised to itemCount by the scroll listener, so the "last row"
     * trigger follows the number of rows loaded so far. scrollPosition is the first visible row
     * saved before a further page is requested.
     */
    private int pageSize = 10;
    private int itemCount = 0;
    private int scrollPosition = 0;

    /**
     * Sent as the request's "type". "closed" selects the closed tab, and any other value, such as
     * the "" the open tab sends, selects the open tab.
     */
    private String filterType = "";
    /**
     * Replaced by showWaitDialog on each request and null until it first runs. The scroll listener
     * reads isShowing to avoid overlapping requests.
     */
    private Dialog loadingDialog;

    private LinearLayout noTicketLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_online);

        /* Initialize action bar for this activity */
        setupActionBar();

        /* Set appropriate title for this activity */
        logoText.setText(G.appContext.getString(R.string.support_info));

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Provide haptic feedback  */
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                // A 30 ms vibration precedes the switch to SupportActivity. finish removes this
                // screen so it is not left underneath.
                vibrator.vibrate(30);
                Intent intentSupport = new Intent(SupportOnlineActivity.this, SupportActivity.class);
                startActivity(intentSupport);
                finish();
            }
        });

        // The same preferences file loadTickets reads the token from. avatar_url and cellphone
        // default to "" when absent.
        SharedPreferences sessionUser = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        String avatarUrl = sessionUser.getString("avatar_url", "");
        String userCellphone = sessionUser.getString("cellphone", "").trim();

        /* Get backed up user avatars from local storage */
        ImageCache imageCache = new ImageCache();

        boolean isAvatarBackedUp = false;
        // Saved image names are compared after stripping ".png". For example, a file named
        // 5551234.png matches cellphone 5551234 and stops the loop.
        for (String eachAvatar : imageCache.listSavedImages()) {
            String avatar = eachAvatar.replace(".png", "").trim();
            if (avatar.equals(userCellphone)) {
                isAvatarBackedUp = true;
                break;
            } else {
                isAvatarBackedUp = false;
            }
        }

        // The download runs only when no saved image matched and a URL is stored. setFileName gets
        // the cellphone, which is the name the loop above compares against.
        if (!isAvatarBackedUp) {
            if (!avatarUrl.equals("")) {
                imageCache.setFileName(userCellphone);
                imageCache.execute(avatarUrl);
            }
        }

        /* Link layout components together to taking action on them */
        closeTicketText = (TextView) findViewById(R.id.txtCloseTicket);
        openTicketText = (TextView) findViewById(R.id.txtOpenTicket);
        closedTicketLayout = (LinearLayout) findViewById(R.id.layoutClosedTicket);
        openTicketLayout = (LinearLayout) findViewById(R.id.layoutOpenTicket);
        closedTicketDivider = (LinearLayout) findViewById(R.id.layoutClosedTicketDivider);
        openTicketDivider = (LinearLayout) findViewById(R.id.layoutOpenTicketDivider);
        noTicketLayout = (LinearLayout) findViewById(R.id.layoutNoTicket);
        RelativeLayout createNewTicketLayout = (RelativeLayout) findViewById(R.id.layoutCreateNewTicket);

        ticketDates = new ArrayList<>();
        ticketTypes = new ArrayList<>();
        ticketStatuses = new ArrayList<>();
        ticketIds = new ArrayList<>();
        ticketTitles = new ArrayList<>();
        ticketHints = new ArrayList<>();

        /* Show list of tickets related to current application user */
        ticketList = (RecyclerView) findViewById(R.id.rclTicket);
        ticketList.setLayoutManager(new LinearLayoutManager(this));
        ticketList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (dy > 0) can trigger a further page.
                if (dy > 0) {
                    // itemCount is the total loaded across pages. After one page of 10 rows it is
                    // 10, not above 10, so the trigger stays at index 9. After a second page it is
                    // 20, pageSize becomes 20 and the trigger moves to index 19.
                    if (itemCount > pageSize) {
                        pageSize = itemCount;
                    }

                    int lastItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // A fling scrolls on while the next page loads: that page is asked for once.
                    if ((lastItemPosition == (pageSize - 1)) && !loadingDialog.isShowing()) {
                        pageNumber++;
                        // The reply replaces the adapter, so the first visible row is saved here;
                        // loadTickets scrolls back to it instead of to the top whenever pageNumber
                        // is above 1.
                        scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                                .findFirstVisibleItemPosition();
                        loadTickets();
                    }
                }
            }
        });

        /* Load default tickets (having open status) on launch */
        openTicketLayout.setClickable(false);
        // Tapping the closed tab refilters with "closed". The listener is disabled while that tab
        // is active, through setClickable in loadTickets.
        closedTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String type = "closed";
                filterTickets(type);
            }
        });
        openTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The open tab sends an empty type, which the server receives as the default
                // filter.
                String type = "";
                filterTickets(type);
            }
        });

        // The first page, with filterType still "" and pageNumber 1, is requested 50 ms after
        // onCreate through G.mainHandler rather than directly here.
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTickets();
            }
        }, 50);

        /* Launch ticket creator activity when user hits button */
        createNewTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentCreateTicket = new Intent(SupportOnlineActivity.this, CreateTicketActivity.class);
                startActivity(intentCreateTicket);
                finish();
            }
        });
    }

    /**
     * The tab's earlier rows are cleared, and paging restarts at page 1 with pageSize 10 and
     * itemCount 0. The next reply then fills the lists from empty instead of appending to the
     * other tab's rows. totalPages keeps its previous value until that reply arrives.
     */
    private void filterTickets(String type) {
        /* Clear ticket properties */
        ticketDates.clear();
        ticketTypes.clear();
        ticketStatuses.clear();
        ticketIds.clear();
        ticketTitles.clear();
        ticketHints.clear();

        pageNumber = 1;
        pageSize = 10;
        itemCount = 0;
        filterType = type;
        loadTickets();
    }

    /**
     * Nothing happens when pageNumber exceeds totalPages, for example page 3 of 2. Offline, only a
     * toast appears and no dialog opens. Otherwise the wait dialog is shown, and the filter type
     * and page number are posted with the stored bearer token; the reply is handled asynchronously
     * in the callback.
     */
    private void loadTickets() {
        if (pageNumber <= totalPages) {
            if (G.isNetworkAvailable()) {
                /* Show please wait dialog */
                showWaitDialog();

                /* Get session prefs of user to take out token */
                SharedPreferences sessionUser = G.appContext
                        .getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                String savedToken = sessionUser.getString("token", "");

                /* Request ticket list to server */
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("type", filterType);
                dataMap.put("pageNumber", String.valueOf(pageNumber));

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer" + " " + savedToken);
                headers.put("Accept", "application/json");

                HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(this);
                httpRequestBuilder
                        .setUrl("https://ticket-service.example/api/getTicketList")
                        .setTimeout(20)
                        .setRetryCount(1)
                        .setMethod(1)
                        .setParams(dataMap)
                        .setHeaders(headers)
                        .send(new ResponseCallback() {
                            @Override
                            public void onSuccess(org.json.JSONObject response, String rawResponse) {
                                // Dismissing first, on every success, lets the scroll listener's
                                // isShowing check allow the next page again.
                                loadingDialog.dismiss();
                                // An empty raw body leaves the list, tabs and paging state
                                // untouched.
                                if (!rawResponse.equals("")) {
                                    try {
                                        /* Parse JSON response */
                                        org.json.JSONObject httpRespObj = new org.json.JSONObject(rawResponse);

                                        // A missing status counts as failure and falls through to
                                        // the errorMessage branch.
                                        String status = httpRespObj.has("status") ? httpRespObj.getString("status") : "";
                                        if (status.equals("Success")) {
                                            JSONArray ticketsJsonArray = httpRespObj.getJSONArray("tickets");

                                            if (httpRespObj.has("totalPage")) {
                                                // totalPages is refreshed only when the reply
                                                // includes totalPage; otherwise the previous bound
                                                // stays in force.
                                                totalPages = httpRespObj.getInt("totalPage");
                                            }

                                            // An empty tickets array hides the list and shows the
                                            // no-ticket layout. Any non-empty array shows the list
                                            // again.
                                            if (ticketsJsonArray.length() == 0) {
                                                ticketList.setVisibility(View.GONE);
                                                noTicketLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                ticketList.setVisibility(View.VISIBLE);
                                                noTicketLayout.setVisibility(View.GONE);
                                            }

                                            if (ticketsJsonArray.length() > 0) {
                                                // Each element is read as a string and parsed again.
                                                // A missing id, type, title, status, date or
                                                // showHint throws JSONException, which the catch
                                                // below reports; rows appended earlier in the same
                                                // loop remain in the lists.
                                                for (int i = 0; i < ticketsJsonArray.length(); i++) {
                                                    org.json.JSONObject eachTicket = new org.json.JSONObject(ticketsJsonArray.getString(i));
                                                    ticketIds.add(String.valueOf(eachTicket.getInt("id")));
                                                    ticketTypes.add(eachTicket.getString("type"));
                                                    ticketTitles.add(eachTicket.getString("title"));
                                                    ticketStatuses.add(eachTicket.getString("status"));
                                                    ticketDates.add(eachTicket.getString("date"));
                                                    ticketHints.add(eachTicket.getBoolean("showHint"));
                                                }
                                                // This count spans all pages loaded since the last
                                                // filterTickets, and the scroll listener uses it to
                                                // size the page trigger.
                                                itemCount = ticketIds.size();

                                                /* Setup array adapter of tickets */
                                                ticketAdapter = new TicketAdapter(G.currentActivity,
                                                        ticketDates, ticketTypes, ticketStatuses, ticketIds, ticketTitles, ticketHints);
                                                ticketList.setAdapter(ticketAdapter);

                                                // Page 1 starts at the top. Later pages return to
                                                // the first row that was visible when the scroll
                                                // listener requested them.
                                                if (pageNumber == 1) {
                                                    ticketList.scrollToPosition(0);
                                                } else {
                                                    ticketList.scrollToPosition(scrollPosition);
                                                }

                                                ticketAdapter.setOnItemClickListener(SupportOnlineActivity.this);
                                            }

                                            // The active tab is made non-clickable and pink, and
                                            // the other becomes clickable and grey, so tapping the
                                            // active tab cannot reload it.
                                            if (filterType.equals("closed")) {
                                                closedTicketLayout.setClickable(false);
                                                openTicketLayout.setClickable(true);

                                                activateTab(closedTicketDivider, closeTicketText);
                                                deactivateTab(openTicketDivider, openTicketText);
                                            } else {
                                                openTicketLayout.setClickable(false);
                                                closedTicketLayout.setClickable(true);

                                                deactivateTab(closedTicketDivider, closeTicketText);
                                                activateTab(openTicketDivider, openTicketText);
                                            }

                                        } else {
                                            // errorMessage is read without a has check; if it is
                                            // absent, the JSONException handler shows the generic
                                            // error instead.
                                            String strError = httpRespObj.getString("errorMessage");
                                            Log.i("LOG", "onSuccessResponse: ticket list error: " + strError);
                                            // An error text equal to the undefined_user resource
                                            // string logs the user out; any other text is shown as
                                            // a long toast.
                                            if (strError.equals(G.appResources.getString(R.string.undefined_user))) {
                                                G.logout(SupportOnlineActivity.this);
                                            } else {
                                                Toast.makeText(G.currentActivity, strError, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.i("LOG", "onSuccessResponse: ticket list catch: ", e);
                                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int code, String rawResponse) {
                                // Failure dismisses the dialog and shows the generic unknown_error
                                // message, logging the raw body.
                                loadingDialog.dismiss();
                                Log.i("LOG", "onFailureResponse: ticket list: " + rawResponse);
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }
                        });

            } else {
                String error = G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection);
                Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The tab label and its divider strip are coloured together. Every successful reply calls
     * activateTab for one tab and deactivateTab for the other, so one tab is pink at a time.
     */
    private void activateTab(LinearLayout divider, TextView text) {
        text.setTextColor(getResources().getColor(R.color.pink));
        divider.setBackgroundColor(getResources().getColor(R.color.pink));
    }

    private void deactivateTab(LinearLayout divider, TextView text) {
        text.setTextColor(getResources().getColor(R.color.grey));
        divider.setBackgroundColor(getResources().getColor(R.color.grey));
    }

    /**
     * A new dialog is built on every call and replaces the stored reference. It cannot be
     * cancelled by back or an outside touch, so only the success or failure callback closes it.
     */
    private void showWaitDialog() {
        /* Show please wait dialog */
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(R.layout.dialog_wait);
        loadingDialog.show();
    }

    /**
     * Back opens SupportActivity explicitly and finishes this screen, whatever was below it in the
     * stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intentSupport = new Intent(this, SupportActivity.class);
        startActivity(intentSupport);
        finish();
    }

    @Override
    public void onItemClick(View view, int position) {
    }
}
