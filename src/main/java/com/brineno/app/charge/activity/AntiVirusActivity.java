/*
 * Shows the antivirus brands held in G.antivirusProducts as up to four tiles, each opening
 * AntiVirusDetailsActivity with that brand's product array. onCreate checks the stored disable
 * flag, then either shows the no-internet panel with a retry button or calls loadProducts
 * directly. loadProducts walks the JSON keys and gives each non-empty array to addProductView
 * under the tile id "btn" plus productIndex, the counter both methods share. When the data is
 * still null, showConnectionStatus starts G.fetchProducts and reruns loadProducts two seconds
 * later; isFirstLoad makes the first miss fetch at once and later misses wait for the retry
 * button.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class AntiVirusActivity extends ToolbarActivity
{
    /**
     * Status panels that are toggled against productsScroll; the last four are assigned only in
     * loadProducts, so showConnectionStatus may run only after loadProducts.
     */
    LinearLayout noProductLayout, noInternetLayout, connectionErrorLayout, pleaseWaitLayout, row3Layout, row4Layout;
    ScrollView productsScroll;
    TextView needInternetText, noProductText;
    Button retryButton, noInternetRetryButton;

    /**
     * Number of the next free tile, starting at 1; it selects btn1 to btn4, and addProductView
     * steps it back when a brand name is not recognised so that slot is reused.
     */
    int productIndex = 1;
    /**
     * True until the first null-data miss, which fetches automatically; after that, a miss shows
     * the connection-error panel and waits for retry.
     */
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        setupActionBar();
        // When the disable flag is set, showExitDialog gets the stored message, or an empty string
        // if none is stored; setup of the screen continues either way.
        SharedPreferences disablePrefs = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        if (disablePrefs.getBoolean("disable", false))
        {
            showExitDialog(disablePrefs.getString("error_message", ""));
        }
        logoText.setText(G.appContext.getString(R.string.antivirus));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A 30 ms vibration gives tap feedback before the screen closes.
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                finish();
            }
        });


        needInternetText = (TextView) findViewById(R.id.txtNeedInternetAccess);
        noProductText = (TextView) findViewById(R.id.txtNoProduct);
        row3Layout = (LinearLayout) findViewById(R.id.layoutRow3);
        row4Layout = (LinearLayout) findViewById(R.id.layoutRow4);

        needInternetText.setText(R.string.need_internet_access_antivirus);
        noProductText.setText(R.string.no_antivirus);
        // Rows 3 and 4 of the shared products layout are not used on this screen.
        row3Layout.setVisibility(View.GONE);
        row4Layout.setVisibility(View.GONE);

        noInternetLayout = (LinearLayout) findViewById(R.id.layoutNoInternetAccess);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        noInternetRetryButton = (Button) findViewById(R.id.btnTryAgain);

        // Offline: the list is hidden and the retry button checks the network again; while still
        // offline, a tap does nothing.
        if (!G.isNetworkAvailable())
        {
            productsScroll.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            noInternetRetryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (G.isNetworkAvailable())
                    {
                        loadProducts();
                        // The list is shown again only if loadProducts found data; otherwise it
                        // stays hidden.
                        if (G.antivirusProducts != null)
                        {
                            productsScroll.setVisibility(View.VISIBLE);
                            noInternetLayout.setVisibility(View.GONE);
                        }
                        noInternetLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
        else
        {
            loadProducts();
        }
    }

    /**
     * Looks up the views again on every call because the status views and the retry button are
     * assigned only here. Each non-empty brand array takes the next tile. With null data it hands
     * off to showConnectionStatus, which calls back here after a delay.
     */
    public void loadProducts()
    {
        noProductLayout = (LinearLayout) findViewById(R.id.layoutNoProduct);
        connectionErrorLayout = (LinearLayout) findViewById(R.id.layoutConnectionError);
        pleaseWaitLayout = (LinearLayout) findViewById(R.id.layoutPleaseWait);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        retryButton = (Button) findViewById(R.id.tryAgain);

        try
        {
            if (G.antivirusProducts != null)
            {
                // Keys come in the JSONObject's own iteration order, and that order decides which
                // brand takes which tile.
                Iterator<String> keys = G.antivirusProducts.keys();
                while (keys.hasNext())
                {
                    String antivirusName = keys.next();
                    JSONArray antivirusProductArray = G.antivirusProducts.getJSONArray(antivirusName);
                    // Example: keys A with an empty array and B with three products: A shows the
                    // no-product panel because no tile exists yet, and B hides it again and fills
                    // btn1.
                    if (antivirusProductArray.length() > 0)
                    {
                        productsScroll.setVisibility(View.VISIBLE);
                        noProductLayout.setVisibility(View.GONE);
                        addProductView("btn" + productIndex, antivirusName, antivirusProductArray);
                        // If addProductView did not recognise the name, it has already decreased
                        // productIndex, so this increment leaves the count unchanged.
                        productIndex++;
                    }
                    else
                    {
                        // Equal to zero only while no tile has been filled yet, so an empty brand
                        // after a filled one leaves the list visible.
                        if (productIndex - 1 == 0)
                        {
                            productsScroll.setVisibility(View.GONE);
                            noProductLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else
            {
                showConnectionStatus();
            }
        }
        catch (JSONException e)
        {
            // A key whose value is not an array ends the loop here; tiles already filled stay on
            // screen.
            e.printStackTrace();
        }
    }

    /**
     * Fills one tile with the brand's background and icon, makes it square once it is measured,
     * and on tap opens the details screen with the brand name and its product array as JSON text.
     */
    public void addProductView(String btnID, final String antiVirusName, final JSONArray products)
    {
        LinearLayout btn = null;
        ImageView icon = null;
        Drawable drawable = null;
        Drawable backgroundDrawable = null;
        final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.layoutRoot);
        final LinearLayout target;

        // An id other than btn1 to btn4 leaves btn and icon null, so a fifth recognised brand gets
        // no tile.
        switch (btnID)
        {
            case "btn1":
                btn = (LinearLayout) findViewById(R.id.btn1);
                icon = (ImageView) findViewById(R.id.img1);
                break;
            case "btn2":
                btn = (LinearLayout) findViewById(R.id.btn2);
                icon = (ImageView) findViewById(R.id.img2);
                break;
            case "btn3":
                btn = (LinearLayout) findViewById(R.id.btn3);
                icon = (ImageView) findViewById(R.id.img3);
                break;
            case "btn4":
                btn = (LinearLayout) findViewById(R.id.btn4);
                icon = (ImageView) findViewById(R.id.img4);
                break;
        }
        // A final copy of btn so the layout listener below can reach the tile.
        target = btn;

        // Exactly four brand names are matched, case-sensitively; any other name leaves both
        // drawables null.
        switch (antiVirusName)
        {
            case "Eset":
                backgroundDrawable = this.getResources().getDrawable(R.drawable.antivirus_eset);
                drawable = this.getResources().getDrawable(R.drawable.eset);
                break;
            case "BitDefender":
                backgroundDrawable = this.getResources().getDrawable(R.drawable.antivirus_bitdefender);
                drawable = this.getResources().getDrawable(R.drawable.bitdefender);
                break;
            case "Norton":
                backgroundDrawable = this.getResources().getDrawable(R.drawable.antivirus_norton);
                drawable = this.getResources().getDrawable(R.drawable.norton);
                break;
            case "Kaspersky":
                backgroundDrawable = this.getResources().getDrawable(R.drawable.antivirus_kaspersky);
                drawable = this.getResources().getDrawable(R.drawable.kaspersky);
                break;
        }

        if (backgroundDrawable == null)
        {
            // An unrecognised brand steps the counter back so the caller's increment cancels out.
            // Example: unknown X then known Y: X tries btn1, the index goes 1 to 0 to 1, and Y
            // gets btn1.
            productIndex--;
        }
        else
        {
            if (btn != null)
            {
                btn.setVisibility(View.VISIBLE);
                // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    btn.setBackgroundDrawable(backgroundDrawable);
                else btn.setBackground(backgroundDrawable);
                icon.setImageDrawable(drawable);

                // Waits for a layout pass so the tile has a measured width, then sets its height
                // equal to that width.
                rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout()
                    {

                        // The listener removes itself first, so it runs once; otherwise the new
                        // layout params would start another layout pass and call it again.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int width = target.getWidth();
                        // A width of 0 means the tile has not been measured, so its params are
                        // left as they are.
                        if (width != 0)
                        {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                            target.setLayoutParams(layoutParams);
                        }
                    }
                });

                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(30);
                        Intent i = new Intent(getBaseContext(), AntiVirusDetailsActivity.class);
                        i.putExtra("antiVirusName", antiVirusName);
                        // The array goes as JSON text, and AntiVirusDetailsActivity parses it back
                        // into spinner items.
                        i.putExtra("antiVirusValue", products.toString());
                        startActivity(i);
                    }
                });

            }
        }
    }

    /**
     * On the first miss, starts a fetch, shows the wait panel and reruns loadProducts after 2000
     * ms. On later misses, shows the error panel, and its retry button runs the same
     * fetch-and-wait sequence. If the data is still null after the wait, loadProducts comes back
     * here with isFirstLoad false.
     */
    private void showConnectionStatus()
    {
        if (!isFirstLoad)
        {
            productsScroll.setVisibility(View.GONE);
            connectionErrorLayout.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    G.fetchProducts();
                    connectionErrorLayout.setVisibility(View.GONE);
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    // The rerun does not wait for the fetch to finish; it runs after a fixed 2000
                    // ms on the main handler.
                    G.mainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            productsScroll.setVisibility(View.VISIBLE);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            loadProducts();
                        }
                    }, 2000);
                }
            });
        }
        else
        {
            G.fetchProducts();
            productsScroll.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            G.mainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    productsScroll.setVisibility(View.VISIBLE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    loadProducts();
                }
            }, 2000);
            // Cleared after the first automatic fetch is posted, so the next miss waits for the
            // user instead of fetching in a loop.
            isFirstLoad = false;
        }
    }
}
