/*
 * Shows the stored news rows, highest id first, and, when the starting intent carries extras,
 * opens a half-screen dialog that renders one item's title, date and HTML content. onCreate sets
 * up the toolbar, builds and shows the dialog if extras exist, then fills the NewsAdapter list
 * from a cursor over the news table. If reading the table throws and WRITE_EXTERNAL_STORAGE is not
 * granted, the empty-list text is replaced by a permission panel whose button opens
 * PermissionsResultActivity in its "simple_permission" mode. onResume redraws the list each time
 * the screen returns to the foreground.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.NewsAdapter;
import com.brineno.app.charge.model.NewsItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;

public class NewsActivity extends ToolbarActivity
{
    /**
     * Created in onCreate over the items list; onResume checks it for null before asking it to
     * redraw.
     */
    ArrayAdapter<NewsItem> adapter;
    ArrayList<NewsItem> items = new ArrayList<>();

    /**
     * Each resume stores this activity in G.currentActivity before the superclass call and
     * refreshes the list rows.
     */
    @Override
    protected void onResume() {
        G.currentActivity = this;
        super.onResume();
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_top_up);

        setupActionBar();

        // txtNoList shows the "no news yet" text by default; it is hidden only when the cursor
        // yields a row or when the permission panel takes its place.
        TextView txtNoList = (TextView)findViewById( R.id.txtNoList );
        final LinearLayout permissionLayout = (LinearLayout)findViewById(R.id.layoutPermission);
        final Button accessButton = (Button)findViewById(R.id.btnAccess);
        txtNoList.setText(R.string.no_news_yet);

        // Sub-screen toolbar: the title is the news string, the drawer icon is hidden and the back
        // icon is shown.
        logoText.setText(G.appResources.getString(R.string.news));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        //====================set on click listener for logo icon (when it is clicked, exit from this activity)=============
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 30 ms vibration gives touch feedback before finish() returns to the previous
                // screen.
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                finish();
            }
        });
        //==============================================================================================================

        if( getIntent().getExtras() != null )
        {
            String title = getIntent().getExtras().getString("title");
            final String content = getIntent().getExtras().getString("content");
            String date = getIntent().getExtras().getString("date");

            // The dialog can be dismissed both with the back key and by touching outside it.
            final Dialog newsDialog = new Dialog( NewsActivity.this , R.style.BrineNoTranslucent);
            newsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            newsDialog.setCancelable(true);
            newsDialog.setCanceledOnTouchOutside(true);
            newsDialog.setContentView(R.layout.dialog_news);

            final WebView webView = (WebView)newsDialog.findViewById(R.id.webViewDescription);
            TextView txtNewsTitle = (TextView)newsDialog.findViewById(R.id.txtNewsTitle);
            TextView txtDate = (TextView)newsDialog.findViewById(R.id.txtDate);

            txtNewsTitle.setText( title );
            txtDate.setText( date );

            // The WebView setup and load are posted to G.mainHandler, so they run when that
            // handler processes the message rather than inline in onCreate.
            final Runnable showNewsRunnable = new Runnable() {
                @Override
                public void run()
                {
                    // content is inserted as-is into a right-to-left, justified div, so any HTML
                    // markup it contains is rendered as markup.
                    String htmlContent = "<html" +
                            "<body>" +
                            "<div style='text-align:justify; direction: rtl; line-height: 2.0em; font-size: 14px; color: #000'>" +
                            content +
                            "</div></body></html>";
                    // A transparent background lets the dialog's own background show behind the
                    // text.
                    webView.setBackgroundColor(Color.TRANSPARENT);

                    // Returning true consumes every long press, so the WebView's default
                    // long-press handling, such as text selection, never starts.
                    webView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return true;
                        }
                    });

                    // Any tapped link with a non-null URL is handed to an ACTION_VIEW intent and
                    // opened by another app; returning true stops the WebView from loading it
                    // itself.
                    webView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if(url != null)
                            {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                view.getContext().startActivity(i);
                                return true;
                            }
                            return false;
                        }
                    });

                    webView.loadData(htmlContent, "text/html; charset=utf-8", "utf-8");
                }
            };
            G.mainHandler.post( showNewsRunnable );

            // The dialog is as wide as the screen and half as tall, e.g. heightPixels 1920 gives a
            // 960-pixel dialog; the metrics come from G.currentActivity's window manager.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            G.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int currentDeviceHeight = displayMetrics.heightPixels;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // copyFrom keeps the dialog window's existing attributes so that only width and height
            // change.
            lp.copyFrom(newsDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = currentDeviceHeight / 2;
            newsDialog.getWindow().setAttributes(lp);

            newsDialog.show();
        }

        ListView listView = (ListView)findViewById( R.id.ListView );
        adapter = new NewsAdapter(items);
        listView.setAdapter(adapter);
        // Empties the list before the query refills it.
        adapter.clear();

        try
        {
            // Rows are ordered by id descending, so the highest id is the first row shown.
            Cursor cursor = G.database.rawQuery("SELECT * FROM news ORDER BY id DESC", null);

            while (cursor.moveToNext()) {

                // The first row switches the list on and the empty text off; with zero rows both
                // keep the visibility set by the layout.
                txtNoList.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                NewsItem newsItem = new NewsItem();

                // Column names must match the news table; is_read is kept as a string, not a
                // boolean.
                newsItem.id = cursor.getInt( cursor.getColumnIndex("id") );
                newsItem.title = cursor.getString( cursor.getColumnIndex("title") );
                newsItem.content = cursor.getString( cursor.getColumnIndex("content") );
                newsItem.isRead = cursor.getString( cursor.getColumnIndex("is_read") );
                newsItem.date = cursor.getString( cursor.getColumnIndex("date") );

                adapter.add(newsItem);
            }
            // The cursor is closed only after every row is read; the adapter then redraws once for
            // the whole batch.
            cursor.close();
            adapter.notifyDataSetChanged();
        }
        catch(Exception ex)
        {
            // Any exception from the query or row reads lands here; the permission panel appears
            // only when storage write access is missing, otherwise the exception is only logged.
            if( ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
            {
                txtNoList.setVisibility( View.GONE );
                permissionLayout.setVisibility( View.VISIBLE );

                accessButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The NEW_TASK flag is added to the intent; "service" =
                        // "simple_permission" selects the storage-permission branch in
                        // PermissionsResultActivity, and "operator" carries "news".
                        Intent intent = new Intent(G.appContext , PermissionsResultActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("service" , "simple_permission");
                        intent.putExtra("operator" , "news");

                        G.currentActivity.startActivity(intent);
                    }
                });
            }

            // Logged at info level whether or not the permission panel was shown.
            Log.i("LOG" , "Exception in news activity: ", ex);
        }



    } // end onCreate

}
