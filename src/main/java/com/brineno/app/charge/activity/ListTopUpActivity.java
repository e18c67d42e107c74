/*
 * Shows the saved rows of the topup table as a list and lets the user select and delete them. Each
 * control handler sets the mode field, swaps in a fresh TopUpAdapter and calls loadRecords.
 * loadRecords stamps that mode onto every item and, in mode "2", fills the shared G.markedIds with
 * every id. The delete handler turns G.markedIds into one DELETE per id through G.database, then
 * reloads in mode "3". On large and xlarge screens, entering selection mode moves the mark, delete
 * and back controls into the trash bar.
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.TopUpAdapter;
import com.brineno.app.charge.model.TopUpItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles only the logo-bar click itself, through onClick below; the trash, mark, unmark, delete
 * and back controls use their own listeners.
 */
public class ListTopUpActivity extends ToolbarActivity implements View.OnClickListener {

    ListView listView;
    TextView emptyText;
    ArrayAdapter<TopUpItem> adapter;
    /**
     * The list given to every new TopUpAdapter; loadRecords adds one TopUpItem per table row.
     */
    ArrayList<TopUpItem> records = new ArrayList<>();
    // "0": normal list, "1": selection mode, "2": all marked, "3": all unmarked
    String mode = "0";
    Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_top_up);
        setupActionBar();
        vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        logoText.setText(G.appResources.getString(R.string.charge_topup_report));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashImage.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.ListView);
        emptyText = (TextView) findViewById(R.id.txtNoList);

        // Masks screenLayout down to its size bucket. Large screens get the text_button_big
        // dimension, xlarge gets 32, and normal and small keep the layout's size.
        int screenSize = G.appContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            emptyText.setTextSize(G.appResources.getDimension(R.dimen.text_button_big));
        } else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            emptyText.setTextSize(32);
        }

        // The first adapter is cleared before the first load in mode "0", so the list starts with
        // no rows.
        adapter = new TopUpAdapter(records);
        listView.setAdapter(adapter);
        adapter.clear();
        trashImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Every handler rebuilds and clears the adapter this way, so loadRecords starts
                // from no rows and every item gets the new mode.
                adapter = new TopUpAdapter(records);
                listView.setAdapter(adapter);
                adapter.clear();

                // Must be set before loadRecords, since each item copies mode when it is built.
                mode = "1";

                loadRecords();

                // With no records, selection mode shows no bar and only the trash icon's
                // background is dropped.
                if (adapter.getCount() > 0) {
                    vibrator.vibrate(30);
                    logoLayout.setVisibility(View.GONE);
                    trashLayout.setVisibility(View.VISIBLE);

                    // Width 0 with weight 1 gives each of the three moved views an equal share of
                    // the trash bar.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    );
                    param.setMargins(10, 0, 0, 0);

                    // On large and xlarge screens
                    // the mark, delete and back controls are moved into the trash bar with equal
                    // weight; removeView first is required because a view cannot have two parents.
                    if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        ((LinearLayout) markLayout.getParent()).removeView(markLayout);
                        trashLayout.addView(markLayout, param);
                        ((LinearLayout) deleteText.getParent()).removeView(deleteText);
                        trashLayout.addView(deleteText, param);
                        ((LinearLayout) backText.getParent()).removeView(backText);
                        trashLayout.addView(backText, param);
                    }
                }
                // Removes the trash icon's background; the back handler puts R.drawable.selector
                // back.
                trashImage.setBackgroundResource(0);
            }
        });
        markAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                adapter = new TopUpAdapter(records);
                listView.setAdapter(adapter);
                adapter.clear();

                // In mode "2" loadRecords adds every row id to G.markedIds, and the mark/unmark
                // pair swaps so the next tap unmarks.
                mode = "2";
                markAllText.setVisibility(View.GONE);
                unmarkAllText.setVisibility(View.VISIBLE);
                loadRecords();
            }
        });

        unmarkAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                adapter = new TopUpAdapter(records);
                listView.setAdapter(adapter);
                adapter.clear();

                mode = "3";
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                // Emptied here, and loadRecords then replaces it with a new empty list, so mode
                // "3" starts with nothing selected.
                G.markedIds.removeAll(G.markedIds);
                loadRecords();
            }
        });

        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                vibrator.vibrate(30);

                // With no selection it only shows a toast and returns before any SQL runs.
                if (G.markedIds.isEmpty()) {
                    Toast.makeText(G.currentActivity, getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ids are stored as strings, so they are parsed and sorted as numbers: marked
                // ["12", "3"] becomes idsToDelete [3, 12]. A non-numeric string would throw here,
                // before any row is deleted.
                for (String string : G.markedIds)
                    G.idsToDelete.add(Integer.parseInt(string));
                Collections.sort(G.idsToDelete);

                // Each id gets its own statement. A failure is logged and the loop goes on, so the
                // other rows are still deleted.
                for (int i = 0; i < G.idsToDelete.size(); i++) {
                    try {
                        G.database.execSQL("DELETE FROM topup WHERE id=" + G.idsToDelete.get(i));
                    } catch (Exception e) {
                        Log.i("LOG", "problem in updating table in topup list activity: ", e);
                    }
                }
                // Cleared so the next delete does not issue these ids again.
                G.idsToDelete.clear();


                // After a delete the reload runs unmarked, and loadRecords leaves G.markedIds
                // empty.
                mode = "3";

                adapter = new TopUpAdapter(records);
                listView.setAdapter(adapter);
                adapter.clear();
                loadRecords();

                // If the last rows were deleted, selection mode ends here: the bar and trash icon
                // hide and the empty text and logo return.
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
        });

        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                adapter = new TopUpAdapter(records);
                listView.setAdapter(adapter);
                adapter.clear();

                // Returns to the plain list. Controls moved into the trash bar on larger screens
                // stay there, hidden with the bar.
                mode = "0";
                logoLayout.setVisibility(View.VISIBLE);
                trashLayout.setVisibility(View.GONE);
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                trashImage.setBackgroundResource(R.drawable.selector);
                loadRecords();
            }
        });

        // The first load runs in mode "0"; with no rows the trash icon is hidden, so selection
        // mode cannot start.
        loadRecords();

        if (adapter.getCount() == 0)
            trashImage.setVisibility(View.GONE);

    }

    /**
     * Rebuilds G.markedIds and refills the adapter from the topup table, newest id first; every
     * item carries the current mode, so mode must be set before calling this.
     */
    private void loadRecords() {

        Cursor cursor = null;
        try {

            // G.markedIds is replaced on every load, so in mode "3" and after a delete the
            // selection always starts empty; only mode "2" fills it with every id.
            G.markedIds = new ArrayList<>();

            // Newest first: with ids 3, 7 and 12 the list shows 12, 7, 3.
            cursor = G.database.rawQuery("SELECT * FROM topup ORDER BY id DESC", null);

            // The empty text is hidden and the list shown only once a row exists; with zero rows
            // both keep their earlier visibility.
            while (cursor.moveToNext()) {
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                TopUpItem item = new TopUpItem();
                item.id = (cursor.getInt(cursor.getColumnIndex("id")));
                item.status = (cursor.getString(cursor.getColumnIndex("status")));
                item.referenceId = (cursor.getString(cursor.getColumnIndex("tran_id")));
                item.operatorName = (cursor.getString(cursor.getColumnIndex("operator")));
                item.amount = (cursor.getString(cursor.getColumnIndex("amount")));
                item.phone = (cursor.getString(cursor.getColumnIndex("cell_phone")));
                item.date = (cursor.getString(cursor.getColumnIndex("date")));
                // isOffline is true only for the exact string "1"; a null column value is false.
                item.isOffline = "1".equals(cursor.getString(cursor.getColumnIndex("isOffline")));
                item.state = mode;
                if (mode.equals("2"))
                    G.markedIds.add("" + item.id);
                adapter.add(item);
            }
            // Closed here on success; the catch closes it if reading a row failed after the query
            // opened it.
            cursor.close();
            adapter.notifyDataSetChanged();
            // Sorts as strings, so "12" comes before "9".
            Collections.sort(G.markedIds);

        } catch (Exception e) {

            if (cursor != null) cursor.close();
            Log.i("LOG", "Exception in topup list activity: ", e);
            // Any failure only logs, except that without storage write permission the empty text
            // switches to the access-denied message.
            if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                emptyText.setText(G.appResources.getString(R.string.access_denied_by_user));
            }
        }
    }

    /**
     * Every click routed here vibrates, but only the view with id actionbarLogo closes the screen.
     */
    @Override
    public void onClick(View view) {
        vibrator.vibrate(30);
        if (view.getId() == R.id.actionbarLogo) {
            finish();
        }

    }
}
