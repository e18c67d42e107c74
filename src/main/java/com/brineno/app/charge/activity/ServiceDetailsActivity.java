/*
 * Shows one mobile operator's service codes as a list, either inside a dialog or on its own
 * toolbar screen, depending on the intent extras. onCreate reads operatorName, activityName,
 * values and title, picks the container and points servicesList at its list, then calls
 * loadServices. loadServices parses values as a JSON object. The guide key becomes a collapsible
 * header holding a WebView, and every other key becomes an OperatorServiceItem row shown through
 * ServiceDetailsAdapter. Operator keys "rtl", "mci" and "mtn" choose the colours and borders.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.ServiceDetailsAdapter;
import com.brineno.app.charge.model.OperatorServiceItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailsActivity extends ToolbarActivity {

    ListView servicesList;
    TextView headerText;
    LinearLayout titleLayout;
    WebView guideWebView;

    LinearLayout guideLayout;
    public ArrayAdapter adapter;
    /**
     * Filled by loadServices with one item per non-guide key, in the order json.names() returns
     * them; the adapter is built over this list.
     */
    ArrayList<OperatorServiceItem> services = new ArrayList<>();
    String html;
    String operatorName = "";
    String values = "";
    String title = "";

    /**
     * Static, so it stays reachable after this activity finishes itself in the dialog path.
     */
    public static Dialog currentDialog;

    @Override
    protected void onResume() {
        // Published before super.onResume so that code reading the global G.currentActivity sees
        // this screen while it is in front.
        G.currentActivity = this;

        super.onResume();

        // Redraws the rows when returning to the screen; adapter is only null if loadServices has
        // not run yet.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            operatorName = extras.getString("operatorName");
            String activityName = extras.getString("activityName");
            values = extras.getString("values");
            title = extras.getString("title");

            // Dialog mode: the activity closes at once and only uses its onCreate to build a
            // dialog. Any other value, or a missing one, takes the full-screen branch.
            if (activityName != null && activityName.equals("dialog")) {
                finish();

                // onResume of this activity has not run yet, so G.currentActivity still refers to
                // whichever activity set it earlier, and the dialog is shown over that one.
                currentDialog = new Dialog(G.currentActivity);
                currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                currentDialog.setCancelable(true);
                currentDialog.setCanceledOnTouchOutside(true);
                currentDialog.setContentView(R.layout.dialog_insert_number);
                currentDialog.show();

                servicesList = (ListView) currentDialog.findViewById(R.id.lstServices);
                ScrollView scrollView = (ScrollView) currentDialog.findViewById(R.id.scrollDialog);
                LinearLayout listLayout = (LinearLayout) currentDialog.findViewById(R.id.layoutListView);
                TextView dialogTitle = (TextView) currentDialog.findViewById(R.id.txtFillBlank);

                // The shared dialog layout is switched from its scroll content to its list part,
                // so loadServices fills the list inside the dialog.
                scrollView.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                dialogTitle.setText(title);

                // Tints the dialog title per operator; any other operatorName leaves the layout's
                // own colour.
                switch (operatorName) {
                    case "rtl":
                        dialogTitle.setBackgroundColor(G.appResources.getColor(R.color.charge_rtl_default));
                        break;
                    case "mci":
                        dialogTitle.setBackgroundColor(G.appResources.getColor(R.color.charge_mci_default));
                        break;
                    case "mtn":
                        dialogTitle.setBackgroundColor(G.appResources.getColor(R.color.charge_mtn_default));
                        break;
                }

            } else {
                setContentView(R.layout.activity_operators_services);
                setupActionBar();

                servicesList = (ListView) findViewById(R.id.lstServices);

                logoText.setText(title);
                drawerIcon.setVisibility(View.GONE);
                backIcon.setVisibility(View.VISIBLE);

                // Tapping the toolbar logo area acts as back: a 30 ms vibration, then the screen
                // closes.
                logoLayout.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("ResourceType")
                    @Override
                    public void onClick(View v) {
                        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(30L);
                        finish();
                    }
                });
            }
        } else
            Log.i("LOG", "extras in services details activity is null");

        // Runs on both paths; servicesList was set just above to whichever list is on show.
        loadServices();
    }

    public void loadServices() {
        adapter = new ServiceDetailsAdapter(services);

        try {
            // An empty or malformed values string throws here, the catch below logs it, and the
            // empty adapter is still attached.
            JSONObject json = new JSONObject(values);

            // Each key of the "values" JSON object becomes one row; an empty object gives no rows,
            // and the list adapter is still attached below.
            for (int i = 0; i < json.length(); i++) {
                // Only an exact match of this key is treated as the guide; every other key becomes
                // a row.
                boolean isInfo = (json.names().getString(i).equals("راهنما"));
                // A value starting with "*" or "#" sets dialsCode on the row; the two flags are
                // not kept apart.
                boolean isBalance = json.get(json.names().getString(i)).toString().startsWith("*");
                boolean isMessage = json.get(json.names().getString(i)).toString().startsWith("#");

                OperatorServiceItem service = new OperatorServiceItem();

                // The guide entry is shown as a collapsible list header instead of a list item
                if (isInfo) {
                    // Inflated with no parent; its layout params are taken from the header layout
                    // itself.
                    View headerView = getLayoutInflater().inflate(R.layout.operator_services_header, null);
                    servicesList.addHeaderView(headerView);

                    guideWebView = (WebView) headerView.findViewById(R.id.webViewGuide);
                    titleLayout = (LinearLayout) headerView.findViewById(R.id.layoutTitle);
                    guideLayout = (LinearLayout) headerView.findViewById(R.id.layoutGuide);
                    headerText = (TextView) headerView.findViewById(R.id.txtHeader);

                    // Both stay null for an unknown operator, so the title loses its background.
                    Drawable collapseGradient = null;
                    Drawable expandGradient = null;
                    switch (operatorName) {
                        case "rtl":
                            collapseGradient = G.appResources.getDrawable(R.drawable.button_rtl_collapse_border);
                            expandGradient = G.appResources.getDrawable(R.drawable.button_rtl_expand_border);
                            break;
                        case "mci":
                            collapseGradient = G.appResources.getDrawable(R.drawable.button_mci_collapse_border);
                            expandGradient = G.appResources.getDrawable(R.drawable.button_mci_expand_border);
                            break;
                        case "mtn":
                            collapseGradient = G.appResources.getDrawable(R.drawable.button_mtn_collapse_border);
                            expandGradient = G.appResources.getDrawable(R.drawable.button_mtn_expand_border);
                            break;
                    }

                    // setBackground exists only from Jelly Bean (API 16), so older devices use the
                    // deprecated setBackgroundDrawable; the same split is repeated in the click
                    // handler.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        titleLayout.setBackgroundDrawable(collapseGradient);
                    } else {
                        titleLayout.setBackground(collapseGradient);
                    }

                    headerText.setText(json.names().getString(i));

                    final int index = i;

                    // Captures json and the index of the guide key so the WebView is filled later,
                    // when the posted runnable runs, not inline in this loop.
                    final Runnable helpRunnable = new Runnable() {
                        public void run() {
                            try {
                                // Wraps the guide's JSON value in a right-to-left, justified div;
                                // if reading it fails, html keeps its previous value.
                                html = "<html<body><div style='text-align:justify; direction: rtl; line-height: 2.0em; font-size: 14px; color: #000; src: url('font/mitra.ttf') format('ttf')'>" + json.get(json.names().getString(index)).toString() + "</div></body></html>";
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("LOG", "JSONException in services details activity load in web view");
                            }

                            guideWebView.setBackgroundColor(Color.TRANSPARENT);

                            // Consuming long presses stops the WebView's default long-press
                            // handling, such as text selection.
                            guideWebView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    return true;
                                }
                            });

                            // Any link tapped in the guide opens in an external app through
                            // ACTION_VIEW instead of inside the WebView; a null URL is left to the
                            // WebView.
                            guideWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    if (url != null) {
                                        Intent showLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        view.getContext().startActivity(showLinkIntent);
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            // Loaded with a base URL so that a "#" in the markup is not read as the
                            // start of a fragment, which would drop the rest of the guide.
                            guideWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
                        }
                    };
                    // Posting queues the WebView set-up on G.mainHandler, so it runs after
                    // loadServices has returned.
                    G.mainHandler.post(helpRunnable);

                    // Final copies for the click listener. bottomMargin is read once here, so
                    // collapsing always restores the margin the layout had at set-up.
                    final Drawable collapseBackground = collapseGradient;
                    final Drawable expandBackground = expandGradient;
                    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
                    final int bottomMargin = layoutParams.bottomMargin;

                    titleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(30L);

                            // Toggles the guide. Expanding removes the title's bottom margin so it
                            // joins the guide below, and collapsing puts the margin back. Only
                            // VISIBLE and GONE are handled, so an INVISIBLE guide is left
                            // unchanged.
                            switch (guideLayout.getVisibility()) {
                                case View.VISIBLE:
                                    guideLayout.setVisibility(View.GONE);
                                    layoutParams.setMargins(0, 0, 0, bottomMargin);
                                    titleLayout.setLayoutParams(layoutParams);

                                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        titleLayout.setBackgroundDrawable(collapseBackground);
                                    } else {
                                        titleLayout.setBackground(collapseBackground);
                                    }
                                    break;
                                case View.GONE:
                                    guideLayout.setVisibility(View.VISIBLE);
                                    layoutParams.setMargins(0, 0, 0, 0);
                                    titleLayout.setLayoutParams(layoutParams);

                                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        titleLayout.setBackgroundDrawable(expandBackground);
                                    } else {
                                        titleLayout.setBackground(expandBackground);
                                    }
                                    break;
                            }
                        }
                    });
                } else {
                    // Example: key "Balance" with value "*140#" gives title "Balance", value
                    // "*140#" and dialsCode true; a value "5000" gives dialsCode false.
                    service.title = json.names().getString(i);
                    service.value = json.get(json.names().getString(i)).toString();
                    service.operator = operatorName;
                    service.dialsCode = isBalance || isMessage;

                    services.add(service);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", " JSONException in services details activity: ", e);
        }

        // Headers were added in the loop before this call; before KitKat, ListView accepts header
        // views only until setAdapter is called.
        servicesList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
