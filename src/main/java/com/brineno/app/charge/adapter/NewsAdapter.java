package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.model.NewsItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;

/**
 * List adapter for news titles; a tap marks the item read and shows its body in a dialog.
 */
public class NewsAdapter extends ArrayAdapter<NewsItem> {
    public NewsAdapter(ArrayList<NewsItem> items) {
        super(G.appContext, R.layout.adapter_news, items);
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NewsViewHolder holder;
        NewsItem item = getItem(position);

        if (view == null) {
            view = G.layoutInflater.inflate(R.layout.adapter_news, parent, false);
            holder = new NewsViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (NewsViewHolder) view.getTag();
        }

        holder.bindItem(this, item, position);
        return view;
    }

    private static class NewsViewHolder {
        LinearLayout titleLayout;
        TextView titleText;
        ImageView unreadMarker;

        public NewsViewHolder(View view) {
            titleLayout = (LinearLayout) view.findViewById(R.id.layoutNewsTitle);
            titleText = (TextView) view.findViewById(R.id.txtTitle);
            unreadMarker = (ImageView) view.findViewById(R.id.imgRead);
        }

        public void bindItem(final ArrayAdapter<NewsItem> adapter, final NewsItem item, int position) {
            titleText.setText(item.title);

            // show the unread marker when news is not read, hide it when news is read
            switch (item.isRead) {
                case "0": // when news not read, show unread marker
                    unreadMarker.setVisibility(View.VISIBLE);
                    break;
                case "1": // when news read, hide unread marker
                    unreadMarker.setVisibility(View.GONE);
                    break;
            }

            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // change news read flag
                    try {
                        // change news read flag to read
                        G.database.execSQL("UPDATE news SET is_read='1' WHERE id=?",
                                new Object[]{item.id});
                    } catch (Exception ex) {
                        G.logDebug("problem in updating table in news: " + ex.getMessage());
                    }

                    // hide the unread marker
                    unreadMarker.setVisibility(View.GONE);
                    item.isRead = "1";

                    // create the new dialog
                    final Dialog dialog =
                            new Dialog(G.currentActivity,
                                    R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_news);

                    // get the size of the current activity
                    DisplayMetrics metrics = new DisplayMetrics();
                    G.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int mainActivityHeight = metrics.heightPixels;

                    // change the width and height of dialog
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    // Half the screen height in pixels, e.g. 1920 gives a 960 px dialog, full
                    // width.
                    lp.height = mainActivityHeight / 2;
                    dialog.getWindow().setAttributes(lp);

                    // find view refs in new dialog
                    final WebView webView = (WebView) dialog.findViewById(R.id.webViewDescription);
                    TextView txtTitle = (TextView) dialog.findViewById(R.id.txtNewsTitle);
                    TextView txtDate = (TextView) dialog.findViewById(R.id.txtDate);

                    // change news title and date
                    txtTitle.setText(item.title);
                    txtDate.setText(item.date);

                    // show the news description in the web view with black text
                    final Runnable showBody = new Runnable() {
                        @Override
                        public void run() {
                            // Body is inserted as raw HTML into a right-to-left, justified block
                            // with black 14px text.
                            String html = "<html<body><div style='text-align:justify; direction: rtl;" +
                                    " line-height: 2.0em; font-size: 14px; color: #000'>" +
                                    item.content +
                                    "</div></body></html>";

                            // set web view as transparent
                            webView.setBackgroundColor(Color.TRANSPARENT);

                            // disable longClickable on webview
                            webView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // Returning true consumes long presses so the WebView shows no
                                    // text selection.
                                    return true;
                                }
                            });

                            // open clicked links with an ACTION_VIEW intent
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Any non-null link is handed to the system viewer instead of
                                    // loading inside the dialog.
                                    if (url != null) {
                                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        view.getContext().startActivity(webIntent);
                                        unreadMarker.setVisibility(View.GONE);
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            // Given with a base URL, so a '#' in the page (the colour, the body)
                            // is not taken as the start of a URL fragment that cuts the rest off.
                            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                        }
                    };

                    // post the web view setup to the main handler
                    G.mainHandler.post(showBody);
                    dialog.show();
                }
            });
        }
    }
}
