/*
 * Lists the bill payments stored in the local bill table and lets the user mark rows and delete
 * them. Each handler builds a new BillAdapter over bills, clears it, sets mode and then calls
 * loadBills, which queries the table again and stamps the current mode on every item it adds. Mode
 * must be set before loadBills runs, because items copy it while they load. Selected ids are
 * shared through G.markedIds, which loadBills replaces on each call. The delete handler turns
 * those ids into integers in G.idsToDelete and runs one DELETE per id before reloading.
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
import com.brineno.app.charge.adapter.BillAdapter;
import com.brineno.app.charge.model.BillItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Bill report
 */
public class ListBillActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Reassigned by every click handler, so code that runs later must read this field rather than
     * keep an earlier adapter.
     */
    ArrayAdapter<BillItem> adapter;
    ArrayList<BillItem> bills = new ArrayList<>();
    ListView listView;
    /**
     * Set to "0" by back, "1" by the trash icon, "2" by mark-all and "3" by unmark-all or after a
     * delete; copied into each loaded item's selectionState.
     */
    String mode = "0"; // 0,1,2,3
    TextView emptyText;
    Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_bill);
        setupActionBar();
        // Masking screenLayout leaves only the size class, so it can be compared below as ordered
        // constants: small < normal < large < xlarge.
        final int screenSize = G.appContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        logoText.setText(G.appResources.getString(R.string.pay_bill_report));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashImage.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.ListView);
        emptyText = (TextView) findViewById(R.id.txtNoList);

        // Large screens take the text_button_big dimension, and any larger class gets a fixed size
        // of 32; normal and small screens keep the layout's size.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
            emptyText.setTextSize(G.appResources.getDimension(R.dimen.text_button_big));
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
            emptyText.setTextSize(32);
        // Attached before the first loadBills call at the end of onCreate, which fills it.
        adapter = new BillAdapter(bills);
        listView.setAdapter(adapter);
        adapter.clear();

        // The trash icon enters selection mode "1" and swaps the title bar for the trash bar, but
        // only when at least one bill exists.
        trashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter = new BillAdapter(bills);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "1";
                loadBills();
                if (adapter.getCount() > 0) {
                    vibrator.vibrate(30);
                    logoLayout.setVisibility(View.GONE);
                    trashLayout.setVisibility(View.VISIBLE);
                    // Width 0 with weight 1 makes each moved view take an equal share of
                    // trashLayout's width.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    param.setMargins(10, 0, 0, 0);
                    // On screens above normal size, the mark, delete and back views move into
                    // trashLayout. Each is removed from its current parent first, because Android
                    // rejects adding a view that still has a parent.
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
                // Resource id 0 removes the icon's background; the back handler restores the
                // selector.
                trashImage.setBackgroundResource(0);
            }
        });

        // Mode "2" makes loadBills put every loaded id into G.markedIds, so a later delete
        // removes them all.
        markAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                adapter = new BillAdapter(bills);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "2";
                markAllText.setVisibility(View.GONE);
                unmarkAllText.setVisibility(View.VISIBLE);
                loadBills();
            }
        });
        unmarkAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                adapter = new BillAdapter(bills);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "3";
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                // Removing a list from itself empties it; loadBills then replaces it with a new
                // list, which stays empty because mode is "3".
                G.markedIds.removeAll(G.markedIds);
                loadBills();
            }
        });

        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                // With no marked ids, a toast asks for at least one item and the table is left
                // unchanged.
                if (G.markedIds.isEmpty()) {
                    Toast.makeText(G.currentActivity, getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
                } else {
                    // Ids are kept as strings in G.markedIds and parsed here, so a non-numeric
                    // entry throws NumberFormatException out of this handler.
                    for (String id : G.markedIds) {
                        G.idsToDelete.add(Integer.parseInt(id));
                    }
                    // Ids are sorted ascending and deleted one statement at a time. A failing
                    // statement is logged, and the loop moves on to the next id.
                    Collections.sort(G.idsToDelete);
                    for (int i = 0; i < G.idsToDelete.size(); i++) {
                        try {
                            // The id is appended as an integer, so id 7 gives "DELETE FROM bill
                            // WHERE id=7".
                            String query = "DELETE FROM bill WHERE id=" + String.valueOf(G.idsToDelete.get(i));
                            G.database.execSQL(query);
                        } catch (Exception e) {
                            Log.i("LOG", "problem in updating table in bill list activity: ", e);
                        }
                    }
                    // Cleared so the next delete does not run again for ids already removed.
                    G.idsToDelete.clear();
                    mode = "3";
                    adapter = new BillAdapter(bills);
                    listView.setAdapter(adapter);
                    adapter.clear();
                    loadBills();
                    // If no bills remain, the selection bar and trash icon are hidden and the
                    // empty message and title bar come back.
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
        // Back leaves selection and reloads in mode "0", which resets both the mark-all toggle and
        // the trash icon's background.
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                adapter = new BillAdapter(bills);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "0";
                logoLayout.setVisibility(View.VISIBLE);
                trashLayout.setVisibility(View.GONE);
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                trashImage.setBackgroundResource(R.drawable.selector);
                loadBills();
            }
        });

        loadBills();
        // With no bills there is nothing to delete, so the trash icon is hidden from the start.
        if (adapter.getCount() == 0)
            trashImage.setVisibility(View.GONE);
    }

    /**
     * Reloads every bill row, newest id first, into the current adapter and stamps each item with
     * the current mode. G.markedIds is replaced with a new list on every call, so any earlier
     * selection is dropped unless mode is "2".
     */
    private void loadBills() {
        Cursor cursor = null;
        try {
            G.markedIds = new ArrayList<>();
            String query = "SELECT * FROM bill ORDER BY id DESC";
            cursor = G.database.rawQuery(query, null);
            // The empty text is hidden and the list shown only when a row exists; with zero rows
            // their visibility is not changed here.
            while (cursor.moveToNext()) {
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                BillItem item = new BillItem();
                // A column missing from the table gives index -1; the getter then throws, and the
                // catch below ends the load.
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.status = cursor.getString(cursor.getColumnIndex("status"));
                item.refId = cursor.getString(cursor.getColumnIndex("tran_id"));
                item.billType = cursor.getString(cursor.getColumnIndex("bill_type"));
                item.amount = cursor.getString(cursor.getColumnIndex("bill_amount"));
                item.billId = cursor.getString(cursor.getColumnIndex("bill_id"));
                item.paymentId = cursor.getString(cursor.getColumnIndex("payment_id"));
                item.date = cursor.getString(cursor.getColumnIndex("date"));
                // isOffline is stored as text; only "1" counts as true, and a null value as false.
                item.offline = "1".equals(cursor.getString(cursor.getColumnIndex("isOffline")));
                item.selectionState = mode;
                // Only mark-all fills the selection here, so in every other mode the fresh list
                // from above stays empty.
                if (mode.equals("2"))
                    G.markedIds.add(String.valueOf(item.id));
                adapter.add(item);
            }
            cursor.close();
            // Called once after all rows are added, so the list view redraws a single time.
            adapter.notifyDataSetChanged();
            // The ids are strings, so the sort is by text: "10" comes before "9".
            Collections.sort(G.markedIds);
        } catch (Exception e) {
            // On any failure the cursor is closed and items already added remain. The
            // access-denied text is shown only if WRITE_EXTERNAL_STORAGE is not granted.
            if (cursor != null)
                cursor.close();
            Log.i("LOG", "Exception in bill list activity: ", e);
            if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                emptyText.setText(G.appResources.getString(R.string.access_denied_by_user));
        }
    }

    /**
     * Registered on logoLayout. Every click vibrates, but the activity finishes only when the
     * clicked view's id is actionbarLogo.
     */
    @Override
    public void onClick(View v) {
        vibrator.vibrate(30);
        if (v.getId() == R.id.actionbarLogo)
            finish();
    }
}
