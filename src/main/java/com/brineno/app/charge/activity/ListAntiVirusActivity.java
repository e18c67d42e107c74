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
import com.brineno.app.charge.adapter.AntiVirusAdapter;
import com.brineno.app.charge.model.PinItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.Collections;

public class ListAntiVirusActivity extends ToolbarActivity {

    TextView emptyText;

    ListView listView;

    ArrayAdapter<PinItem> adapter;

    ArrayList<PinItem> pins = new ArrayList<PinItem>();

    Vibrator vibrator;

    /**
     * Modes: "0" normal list, "1" selectable items, "2" mark all, "3" selectable after unmark or
     * delete. Each item copies the mode at load time, so the adapter must be rebuilt whenever the
     * mode changes.
     */
    String filterMode = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pin);
        setupActionBar();

        // create vibrator
        vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);

        // set title of toolbar
        logoText.setText(G.appResources.getString(R.string.antivirus_report));

        // set visibility of icons
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashImage.setVisibility(View.VISIBLE);


        // handle click on toolbar icons
        logoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                // exit current activity (go to previous)
                finish();
            }
        });


        // find listview id in layout file
        listView = (ListView) findViewById(R.id.ListView);

        // find emptytext id in layout file
        emptyText = (TextView) findViewById(R.id.txtNoList);

        // select font size of no list textview message depending on device physical screen size
        int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
            emptyText.setTextSize(G.appResources.getDimension(R.dimen.text_button_big));
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
            emptyText.setTextSize(32);


        // initialize and populate the listview
        adapter = new AntiVirusAdapter(pins);
        listView.setAdapter(adapter);
        adapter.clear();

        // when clicking on trash icon, list items become selectable and the delete menu appears
        trashImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // First clear list view

                adapter = new AntiVirusAdapter(pins);
                listView.setAdapter(adapter);
                adapter.clear();

                // set filter mode to 1 i.e. selectable items
                filterMode = "1";
                loadPins();


                // if there are items, show edit mode menu
                if (adapter.getCount() > 0) {
                    vibrator.vibrate(30);

                    // show top layout except logo, with related menu items
                    ToolbarActivity.logoLayout.setVisibility(View.GONE);
                    ToolbarActivity.trashLayout.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);


                    lParams.setMargins(10, 0, 0, 0);

                    // if device is big, include all menu items in one line boxes
                    if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {

                        ((LinearLayout) ToolbarActivity.markLayout.getParent()).removeView(ToolbarActivity.markLayout);
                        ToolbarActivity.trashLayout.addView(ToolbarActivity.markLayout, lParams);

                        ((LinearLayout) ToolbarActivity.deleteText.getParent()).removeView(ToolbarActivity.deleteText);
                        ToolbarActivity.trashLayout.addView(ToolbarActivity.deleteText, lParams);

                        ((LinearLayout) ToolbarActivity.backText.getParent()).removeView(ToolbarActivity.backText);
                        ToolbarActivity.trashLayout.addView(ToolbarActivity.backText, lParams);
                    }

                }

                // Clearing the background removes the tap highlight while edit mode is on; the
                // back button restores R.drawable.selector.
                ToolbarActivity.trashImage.setBackgroundResource(0);

            }

        });

        // handle click on button to mark all pins
        markAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                // First clear list view
                adapter = new AntiVirusAdapter(pins);
                listView.setAdapter(adapter);
                adapter.clear();

                // set filter mode to 2 i.e. mark all
                filterMode = "2";

                // hide markAll button, and show unmarkAll button
                ToolbarActivity.markAllText.setVisibility(View.GONE);
                ToolbarActivity.unmarkAllText.setVisibility(View.VISIBLE);

                loadPins();
            }

        });


        // handle click on button to unmark all pins
        unmarkAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                // First clear list view

                adapter = new AntiVirusAdapter(pins);
                listView.setAdapter(adapter);
                adapter.clear();

                filterMode = "3";


                // show markAll button, and hide unmarkAll button
                ToolbarActivity.markAllText.setVisibility(View.VISIBLE);
                ToolbarActivity.unmarkAllText.setVisibility(View.GONE);

                // clear all to-be-deleted items strings
                G.markedIds.removeAll(G.markedIds);

                loadPins();
            }

        });

        // handle click on button to delete marked pins
        deleteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                if (G.markedIds.isEmpty()) {
                    Toast.makeText(G.currentActivity, ListAntiVirusActivity.this.getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
                }
                // if there are checked items to be deleted
                else {

                    // make list from selected strings (to be deleted ones)
                    for (String item : G.markedIds)
                        G.idsToDelete.add(Integer.parseInt(item));


                    Collections.sort(G.idsToDelete);


                    // then delete related row in db

                    for (int i = 0; i < G.idsToDelete.size(); i++) {
                        try {
                            // The LIKE 'AN%' filter limits the delete to antivirus rows even if an
                            // id from another kind ends up in the list.
                            G.database.execSQL("DELETE FROM pin WHERE pin_product_kind LIKE 'AN%' AND id=" + String.valueOf(G.idsToDelete.get(i)));
                        } catch (Exception e) {
                            Log.i("LOG", "problem in updating table in antivirus list activity: ", e);
                        }
                    }
                    G.idsToDelete.clear();

                    // First clear list view
                    filterMode = "3";

                    adapter = new AntiVirusAdapter(pins);
                    listView.setAdapter(adapter);
                    adapter.clear();

                    loadPins();

                    // if there are no other pins, return to previous state and hide menu items
                    if (adapter.getCount() == 0) {
                        ToolbarActivity.trashLayout.setVisibility(View.GONE);
                        ToolbarActivity.trashImage.setVisibility(View.GONE);

                        // show no list message
                        listView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        ToolbarActivity.logoLayout.setVisibility(View.VISIBLE);
                    }

                    // if there are some pins left, change the state of buttons
                    else {
                        ToolbarActivity.markAllText.setVisibility(View.VISIBLE);
                        ToolbarActivity.unmarkAllText.setVisibility(View.GONE);
                    }

                }

            }

        });

        // handle click on back button to leave edit mode
        backText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                // First clear list view

                adapter = new AntiVirusAdapter(pins);
                listView.setAdapter(adapter);
                adapter.clear();


                // return to default filter mode

                filterMode = "0";

                // return to default state; show logo and hide menu items
                ToolbarActivity.logoLayout.setVisibility(View.VISIBLE);
                ToolbarActivity.trashLayout.setVisibility(View.GONE);

                // show markAll button, and hide unmarkAll button
                ToolbarActivity.markAllText.setVisibility(View.VISIBLE);
                ToolbarActivity.unmarkAllText.setVisibility(View.GONE);
                ToolbarActivity.trashImage.setBackgroundResource(R.drawable.selector);

                loadPins();


            }

        });


        // load pin items
        loadPins();

        // decide to show trash bin icon
        if (adapter.getCount() == 0) trashImage.setVisibility(View.GONE);
    }

    private void loadPins() {
        // load antivirus pin items from db
        Cursor cursor = null;

        try {

            // First clear the saved pins string array list
            G.markedIds = new ArrayList<String>();

            String query = "SELECT * FROM pin WHERE pin_product_kind LIKE 'AN%' " + "ORDER BY id DESC";

            cursor = G.database.rawQuery(query, null);

            // The list and empty message are switched only when a row exists; with zero rows the
            // earlier visibility is left as it was.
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

                // Only the text "1" counts as offline; a null isOffline counts as online.
                item.offline = "1".equals(cursor.getString(cursor.getColumnIndex("isOffline")));

                item.state = filterMode;

                // make auto mark and save all items if the mark mode is on
                if (filterMode.equals("2")) G.markedIds.add(String.valueOf(item.id));

                adapter.add(item);

            }

            cursor.close();

            adapter.notifyDataSetChanged();

            // The ids are sorted as strings, so "10" comes before "9"; the delete handler sorts
            // again as integers.
            Collections.sort(G.markedIds);
        }

        // On exception, show message indicating needing storage access permission
        catch (Exception e) {
            if (cursor != null) cursor.close();
            Log.i("LOG", "Exception in antivirus list activity: ", e);

            // The permission check only changes the empty message; other errors are logged and the
            // list stays as it was.
            if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                emptyText.setText(G.appResources.getString(R.string.access_denied_by_user));
            }
        }
    }

}
