/*
 * Gift card product grid, filled from G.giftCardProducts, a JSON object whose keys are product
 * names and whose values are arrays. loadProducts walks the keys and gives each non-empty array
 * the next numbered slot through addProductCard. addProductCard maps the slot to fixed views and
 * the name to drawables, and wires a tap that opens GiftCardDetailsActivity. When the products are
 * null, showConnectionStatus asks G to fetch them and reruns loadProducts after 2 seconds; from
 * the second null onward it shows an error layout with a retry button instead. productIndex and
 * firstLoad are state shared by these methods.
 */
package com.brineno.app.charge.activity;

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

import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class GiftCardActivity extends ToolbarActivity {

    LinearLayout noInternetLayout;
    LinearLayout connectionErrorLayout;
    LinearLayout pleaseWaitLayout;
    LinearLayout noProductLayout;
    ScrollView productsScroll;
    Button tryAgainButton;
    Button retryButton;
    /**
     * One-based number of the next free card slot; it is not reset between loadProducts calls, so
     * a later call continues from where the previous one stopped.
     */
    int productIndex = 1;
    /**
     * Makes the first null result trigger an automatic fetch and wait; later null results show the
     * error layout.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        setupActionBar();

        // A stored disable flag shows the exit dialog with the saved message, but onCreate still
        // goes on to build the screen.
        SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("disable", false)) {
            String errorMessage = sharedPreferences.getString("error_message", "");
            showExitDialog(errorMessage);
        }

        logoText.setText(G.appContext.getString(R.string.gift_card));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30L);
                finish();
            }
        });

        noInternetLayout = (LinearLayout) findViewById(R.id.layoutNoInternetAccess);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        tryAgainButton = (Button) findViewById(R.id.btnTryAgain);
        // Without network, the no-internet layout replaces the grid; its button reloads only if
        // the network has come back by the time it is tapped.
        if (!G.isNetworkAvailable()) {
            productsScroll.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    if (G.isNetworkAvailable()) {
                        loadProducts();

                        if (G.giftCardProducts != null) {
                            productsScroll.setVisibility(View.VISIBLE);
                            noInternetLayout.setVisibility(View.GONE);
                        }
                        noInternetLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            loadProducts();
        }
    }

    /**
     * Views are looked up again on every call because showConnectionStatus and the retry paths use
     * them even when onCreate took the no-network branch.
     */
    public void loadProducts () {
        noProductLayout = (LinearLayout) findViewById(R.id.layoutNoProduct);
        connectionErrorLayout = (LinearLayout) findViewById(R.id.layoutConnectionError);
        pleaseWaitLayout = (LinearLayout) findViewById(R.id.layoutPleaseWait);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        retryButton = (Button) findViewById(R.id.tryAgain);
        try {
            if (G.giftCardProducts != null) {
                // Slots are assigned in the iteration order of the JSON object's keys.
                for (Iterator<String> iter = G.giftCardProducts.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    JSONArray value = G.giftCardProducts.getJSONArray(key);

                    if (value.length() > 0) {
                        productsScroll.setVisibility(View.VISIBLE);
                        noProductLayout.setVisibility(View.GONE);

                        // For example, the first non-empty key gets "btn1" and productIndex
                        // becomes 2, so the next non-empty key gets "btn2".
                        addProductCard("btn" + productIndex, key, value);
                        productIndex++;
                    } else {
                        // productIndex - 1 == 0 means no card has been placed yet, so an empty
                        // array shows the no-product layout only while the grid is still empty.
                        if ((productIndex-1) == 0) {
                            productsScroll.setVisibility(View.GONE);
                            noProductLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                showConnectionStatus();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in three lookups: slot id to its layout and image view, product name to a card number,
     * and card number to a background and a logo. The layout defines eleven slots; any other id
     * leaves productLayout null.
     */
    public void addProductCard (String buttonId, final String productName, final JSONArray productValues) {

        LinearLayout productLayout = null;
        ImageView productImage = null;

        switch (buttonId) {
            case "btn1":
                productLayout = (LinearLayout) findViewById(R.id.btn1);
                productImage = (ImageView) findViewById(R.id.img1);
                break;
            case "btn2":
                productLayout = (LinearLayout) findViewById(R.id.btn2);
                productImage = (ImageView) findViewById(R.id.img2);
                break;
            case "btn3":
                productLayout = (LinearLayout) findViewById(R.id.btn3);
                productImage = (ImageView) findViewById(R.id.img3);
                break;
            case "btn4":
                productLayout = (LinearLayout) findViewById(R.id.btn4);
                productImage = (ImageView) findViewById(R.id.img4);
                break;
            case "btn5":
                productLayout = (LinearLayout) findViewById(R.id.btn5);
                productImage = (ImageView) findViewById(R.id.img5);
                break;
            case "btn6":
                productLayout = (LinearLayout) findViewById(R.id.btn6);
                productImage = (ImageView) findViewById(R.id.img6);
                break;
            case "btn7":
                productLayout = (LinearLayout) findViewById(R.id.btn7);
                productImage = (ImageView) findViewById(R.id.img7);
                break;
            case "btn8":
                productLayout = (LinearLayout) findViewById(R.id.btn8);
                productImage = (ImageView) findViewById(R.id.img8);
                break;
            case "btn9":
                productLayout = (LinearLayout) findViewById(R.id.btn9);
                productImage = (ImageView) findViewById(R.id.img9);
                break;
            case "btn10":
                productLayout = (LinearLayout) findViewById(R.id.btn10);
                productImage = (ImageView) findViewById(R.id.img10);
                break;
            case "btn11":
                productLayout = (LinearLayout) findViewById(R.id.btn11);
                productImage = (ImageView) findViewById(R.id.img11);
                break;
        }

        // Stays -1 for an unknown name; no drawable case matches -1, so background stays null.
        int cardNumber = -1;

        switch (productName) {
            case "Amazon":
                cardNumber = 3;
                break;
            case "GooglePlay":
                cardNumber = 0;
                break;
            case "iTunes":
                cardNumber = 1;
                break;
            case "Microsoft":
                cardNumber = 4;
                break;
            case "PlayStation":
                cardNumber = 5;
                break;
            case "PlayStationNetwork":
                cardNumber = 6;
                break;
            case "PlayStationPlus":
                cardNumber = 7;
                break;
            case "Steam":
                cardNumber = 8;
                break;
            case "Spotify":
                cardNumber = 9;
                break;
            case "Skype":
                cardNumber = 10;
                break;
            case "XBox":
                cardNumber = 2;
                break;
        }

        Drawable background = null;
        Drawable img = null;

        switch (cardNumber) {
            case 0:
                background = getResources().getDrawable(R.drawable.giftcard_googleplay);
                img = getResources().getDrawable(R.drawable.google_play);
                break;
            case 1:
                background = getResources().getDrawable(R.drawable.giftcard_itunes);
                img = getResources().getDrawable(R.drawable.itunes);
                break;
            case 2:
                background = getResources().getDrawable(R.drawable.giftcard_xbox);
                img = getResources().getDrawable(R.drawable.xbox);
                break;
            case 3:
                background = getResources().getDrawable(R.drawable.giftcard_amazon);
                img = getResources().getDrawable(R.drawable.amazon);
                break;
            case 4:
                background = getResources().getDrawable(R.drawable.giftcard_microsoft);
                img = getResources().getDrawable(R.drawable.microsoft);
                break;
            case 5:
                background = getResources().getDrawable(R.drawable.giftcard_playstation);
                img = getResources().getDrawable(R.drawable.playstation);
                break;
            // PlayStationNetwork uses the same background and logo as PlayStation.
            case 6:
                background = getResources().getDrawable(R.drawable.giftcard_playstation);
                img = getResources().getDrawable(R.drawable.playstation);
                break;
            case 7:
                background = getResources().getDrawable(R.drawable.giftcard_playstationplus);
                img = getResources().getDrawable(R.drawable.playstation_plus);
                break;
            case 8:
                background = getResources().getDrawable(R.drawable.giftcard_googleplay);
                img = getResources().getDrawable(R.drawable.steam);
                break;
            case 9:
                background = getResources().getDrawable(R.drawable.giftcard_spotify);
                img = getResources().getDrawable(R.drawable.spotify);
                break;
            case 10:
                background = getResources().getDrawable(R.drawable.giftcard_skype);
                img = getResources().getDrawable(R.drawable.skype);
                break;
        }

        if (background == null) {
            // Undoes the increment loadProducts makes after this call returns, so an unknown
            // product does not use up a slot; for example, an unknown name given "btn3" takes
            // productIndex from 3 to 2, and the ++ makes it 3 again for the next product.
            productIndex = productIndex - 1;
        } else {
            // If a slot id has no matching view, nothing is shown, and unlike the unknown-name
            // case, the slot number is still used up.
            if (productLayout != null) {
                productLayout.setVisibility(View.VISIBLE);
                // setBackground exists only from Jelly Bean; older versions need the
                // setBackgroundDrawable call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    productLayout.setBackgroundDrawable(background);
                } else {
                    productLayout.setBackground(background);
                }
                productImage.setImageDrawable(img);

                final LinearLayout productsLayout = (LinearLayout) findViewById(R.id.layoutProducts);
                final LinearLayout finalProductLayout = productLayout;

                // Make the card square once its width is known
                findViewById(R.id.layoutProducts).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            productsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else
                            productsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int width = finalProductLayout.getWidth();
                        if (width != 0) {
                            // The new params are built from width and height only, so any margins
                            // or weight set in XML for the card are dropped.
                            LinearLayout.LayoutParams squareParams = new LinearLayout.LayoutParams(width, width);
                            finalProductLayout.setLayoutParams(squareParams);
                        }
                    }
                });

                productLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30L);
                        Intent intent = new Intent(getBaseContext(), GiftCardDetailsActivity.class);
                        // The product name and its whole array, serialized to a JSON string, are
                        // passed to the details screen.
                        intent.putExtra("giftcardName", productName);
                        intent.putExtra("giftcardValue", productValues.toString());
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Both branches call G.fetchProducts and then, after a fixed 2000 ms on G.mainHandler, run
     * loadProducts again; if the products are still null, the call returns here with firstLoad
     * false and the error layout appears. The first branch waits for the retry tap before doing
     * this.
     */
    private void showConnectionStatus () {
        if (!firstLoad) {
            productsScroll.setVisibility(View.GONE);
            connectionErrorLayout.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    G.fetchProducts();

                    connectionErrorLayout.setVisibility(View.GONE);
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run () {
                            productsScroll.setVisibility(View.VISIBLE);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            loadProducts();
                        }
                    }, 2000);

                }
            });
        } else {
            G.fetchProducts();
            productsScroll.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            G.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run () {
                    productsScroll.setVisibility(View.VISIBLE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    loadProducts();
                }
            }, 2000);
            // Cleared after the first automatic attempt so that a second null result shows the
            // retry layout.
            firstLoad = false;
        }
    }

}
