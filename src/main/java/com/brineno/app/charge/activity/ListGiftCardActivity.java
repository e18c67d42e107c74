/*
 * Lists the gift cards stored in the local pin table, meaning rows whose pin_product_kind starts
 * with "GC", and lets the user mark and delete them. It follows the same cycle as the bill list:
 * each handler puts a fresh GiftCardAdapter over cards, clears it, sets mode and calls
 * loadGiftCards, which reloads the rows and copies mode into each item's state. Selection lives in
 * the shared G.markedIds list, which loadGiftCards rebuilds on every call. Deletion parses those
 * ids into G.idsToDelete and runs one DELETE per id, limited to gift card rows.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.GiftCardAdapter;
import com.brineno.app.charge.model.PinItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Unlike the bill list, this class has no onClick of its own; the title bar closes it through an
 * anonymous listener.
 */
public class ListGiftCardActivity extends ToolbarActivity {

    ArrayAdapter<PinItem> adapter;
    ArrayList<PinItem> cards = new ArrayList<>();
    TextView emptyText;
    ListView listView;
    /**
     * Uses the same values as the bill list: "0" after back, "1" from trash, "2" from mark-all,
     * "3" from unmark-all or after a delete.
     */
    String mode = "0"; //0,1,2,3
    Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pin);
        setupActionBar();
        vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        logoText.setText(G.appResources.getString(R.string.gift_card_report));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashImage.setVisibility(View.VISIBLE);
        // Every click on the title bar vibrates and closes the activity, with no check on the view
        // id.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                finish();
            }
        });
        // Only the size bits of screenLayout are kept. Large screens then get the text_button_big
        // size for the empty message, and larger screens get 32.
        final int screenSize = G.appContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        listView = (ListView) findViewById(R.id.ListView);
        emptyText = (TextView) findViewById(R.id.txtNoList);

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
            emptyText.setTextSize(G.appResources.getDimension(R.dimen.text_button_big));
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
            emptyText.setTextSize(32);
        // The first adapter, filled by the loadGiftCards call at the end of onCreate.
        adapter = new GiftCardAdapter(cards);
        listView.setAdapter(adapter);
        adapter.clear();

        // Selection mode "1" starts only if loading finds at least one card; otherwise only the
        // icon's background is cleared.
        trashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter = new GiftCardAdapter(cards);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "1";
                loadGiftCards();
                if (adapter.getCount() > 0) {
                    vibrator.vibrate(30);
                    logoLayout.setVisibility(View.GONE);
                    trashLayout.setVisibility(View.VISIBLE);
                    // Zero width with weight 1 splits trashLayout evenly among the moved views,
                    // each with a 10-pixel left margin.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    param.setMargins(10, 0, 0, 0);
                    // Above normal screen size, the three controls are detached from their parents
                    // and added to trashLayout, since a view can have only one parent.
                    if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        LinearLayout parent = (LinearLayout) markLayout.getParent();
                        parent.removeView(markLayout);
                        trashLayout.addView(markLayout, param);
                        parent = (LinearLayout) deleteText.getParent();
                        parent.removeView(deleteText);
                        trashLayout.addView(deleteText, param);
                        parent = (LinearLayout) backText.getParent();
                        parent.removeView(backText);
                        trashLayout.addView(backText, param);
                    }
                }
                trashImage.setBackgroundResource(0);
            }
        });
        // Mode "2" makes loadGiftCards put every loaded id into G.markedIds.
        markAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                adapter = new GiftCardAdapter(cards);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "2";
                markAllText.setVisibility(View.GONE);
                unmarkAllText.setVisibility(View.VISIBLE);
                loadGiftCards();
            }
        });
        unmarkAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                adapter = new GiftCardAdapter(cards);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "3";
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                // Empties the shared selection before reloading; in mode "3" loadGiftCards leaves
                // the new list empty too.
                G.markedIds.removeAll(G.markedIds);
                loadGiftCards();
            }
        });

        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                // Deleting with no marked ids only shows a toast.
                if (G.markedIds.isEmpty()) {
                    Toast.makeText(G.currentActivity, getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
                } else {
                    for (String id : G.markedIds) {
                        G.idsToDelete.add(Integer.parseInt(id));
                    }
                    // Sorted ascending, then deleted one by one; an error on one id is logged and
                    // the rest still run.
                    Collections.sort(G.idsToDelete);
                    for (int i = 0; i < G.idsToDelete.size(); i++) {
                        try {
                            // The LIKE 'GC%' filter means a marked id only removes a row that is a
                            // gift card. For example, id 12 gives "... AND id=12".
                            String query = "DELETE FROM pin WHERE pin_product_kind LIKE 'GC%' AND id=" + String.valueOf(G.idsToDelete.get(i));
                            G.database.execSQL(query);
                        } catch (Exception e) {
                            Log.i("LOG", "problem in updating table in giftcard list activity: ", e);
                        }
                    }
                    // Emptied after use so ids from this delete are not carried into the next one.
                    G.idsToDelete.clear();
                    mode = "3";
                    adapter = new GiftCardAdapter(cards);
                    listView.setAdapter(adapter);
                    adapter.clear();
                    loadGiftCards();
                    // When no gift card remains, selection controls are hidden and the empty
                    // message and title bar shown; otherwise mark-all is offered again.
                    if (adapter.getCount() == 0) {
                        trashLayout.setVisibility(View.GONE);
                        trashImage.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        logoLayout.setVisibility(View.VISIBLE);
                    } else {
                        markAllText.setVisibility(View.VISIBLE);
                        unmarkAllText.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Back returns to mode "0" and restores the title bar, the mark-all toggle and the trash
        // icon's selector.
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                adapter = new GiftCardAdapter(cards);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "0";
                logoLayout.setVisibility(View.VISIBLE);
                trashLayout.setVisibility(View.GONE);
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                trashImage.setBackgroundResource(R.drawable.selector);
                loadGiftCards();
            }
        });

        loadGiftCards();
        // The trash icon stays hidden when there are no cards to delete.
        if (adapter.getCount() == 0)
            trashImage.setVisibility(View.GONE);
    }

    /**
     * Reloads gift card rows, newest id first. G.markedIds is rebuilt on every call and is filled
     * only in mode "2".
     */
    private void loadGiftCards() {
        Cursor cursor = null;
        try {
            // A new list on each call, so any selection made before this reload is dropped.
            G.markedIds = new ArrayList<>();
            // Same "GC" filter as the delete query, so the list and deletions cover the same rows.
            String query = "SELECT * FROM pin WHERE pin_product_kind LIKE 'GC%' ORDER BY id DESC";
            cursor = G.database.rawQuery(query, null);
            // Rows exist, so the list replaces the empty message; with no rows both views keep
            // their current visibility.
            while (cursor.moveToNext()) {
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                PinItem item = new PinItem();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.status = cursor.getString(cursor.getColumnIndex("status"));
                item.refId = cursor.getString(cursor.getColumnIndex("tran_id"));
                item.name = cursor.getString(cursor.getColumnIndex("pin_product_name"));
                item.productKind = cursor.getString(cursor.getColumnIndex("pin_product_kind"));
                item.amount = cursor.getString(cursor.getColumnIndex("unit_amount"));
                item.count = cursor.getString(cursor.getColumnIndex("count"));
                item.pin = cursor.getString(cursor.getColumnIndex("pin"));
                item.serial = cursor.getString(cursor.getColumnIndex("serial"));
                item.date = cursor.getString(cursor.getColumnIndex("date"));
                // Only the text "1" counts as offline; a null value counts as online.
                item.offline = "1".equals(cursor.getString(cursor.getColumnIndex("isOffline")));
                item.state = mode;
                // Only in mark-all mode is every loaded id added to the selection.
                if (mode.equals("2"))
                    G.markedIds.add(String.valueOf(item.id));
                adapter.add(item);
            }
            cursor.close();
            adapter.notifyDataSetChanged();
            // Sorted as text, so "100" sorts before "20".
            Collections.sort(G.markedIds);
        } catch (Exception e) {
            // Any failure, such as a missing column, closes the cursor and keeps the items added
            // so far. The access-denied message appears only without WRITE_EXTERNAL_STORAGE
            // permission.
            if (cursor != null)
                cursor.close();
            Log.i("LOG", "Exception in giftcard list activity: ", e);
            if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                emptyText.setText(G.appResources.getString(R.string.access_denied_by_user));
        }
    }
}
