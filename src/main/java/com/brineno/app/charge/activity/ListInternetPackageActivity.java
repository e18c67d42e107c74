/*
 * Shows the internet_package rows as a list and lets the user switch into a selection mode to
 * delete some or all of them. Every button handler follows the same order: it builds a fresh
 * InternetPackageAdapter over the shared items list, clears it, sets mode, then calls loadItems.
 * loadItems stamps that mode onto each row and rebuilds G.markedIds. The mode string links the
 * handlers: "0" is plain viewing, "1" is entering selection, "2" is mark all, and "3" follows an
 * unmark or a delete. Deletion copies G.markedIds into G.idsToDelete as integers and removes those
 * ids from the database.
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
import com.brineno.app.charge.adapter.InternetPackageAdapter;
import com.brineno.app.charge.model.TopUpItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Report screen for the internet_package table. It can switch to a selection mode in which rows
 * are marked and deleted. The shared selection is held in G.markedIds as id strings.
 */
public class ListInternetPackageActivity extends ToolbarActivity implements View.OnClickListener
{
	ListView						listView;
	TextView						noListText;
	ArrayList<TopUpItem>			items		= new ArrayList<TopUpItem>();
	ArrayAdapter<TopUpItem>		adapter;
	/**
	 * Current list mode, copied into every loaded row's state; loadItems also treats "2" as the
	 * signal to mark every id.
	 */
	String							mode		= "0";
	android.os.Vibrator				vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_top_up);

		vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		setupActionBar();
		logoText.setText(G.appResources.getString(R.string.internet_package_report));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);
		trashImage.setVisibility(View.VISIBLE);
		logoLayout.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.ListView);
		noListText = (TextView) findViewById(R.id.txtNoList);

		// Keeps only the size bits of screenLayout so the value can be compared with the
		// SCREENLAYOUT_SIZE_* constants; it is final because the trash handler reads it later.
		final int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			noListText.setTextSize(G.appResources.getDimension(R.dimen.text_button_big));
		}
		else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			noListText.setTextSize(32);
		}

		adapter = new InternetPackageAdapter(items);
		listView.setAdapter(adapter);
		// Starts from an empty adapter so the first loadItems call shows only database rows.
		adapter.clear();

		trashImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each handler swaps in a new adapter and clears it before loadItems, because
				// loadItems only appends and rows from an earlier load would otherwise remain.
				adapter = new InternetPackageAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				mode = "1";
				loadItems();
				// Selection controls appear only when the reload found at least one row; with
				// none, only the trash icon's background is removed.
				if (adapter.getCount() > 0)
				{
					vibrator.vibrate(30);
					logoLayout.setVisibility(View.GONE);
					trashLayout.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
					layoutParams.setMargins(10, 0, 0, 0);
					// On screens larger than normal, the mark, delete and back controls move into
					// trashLayout with equal weight and a 10 px left margin; each is removed from
					// its current parent first because a view can have only one parent.
					if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL)
					{
						((LinearLayout) markLayout.getParent()).removeView(markLayout);
						trashLayout.addView(markLayout, layoutParams);
						((LinearLayout) deleteText.getParent()).removeView(deleteText);
						trashLayout.addView(deleteText, layoutParams);
						((LinearLayout) backText.getParent()).removeView(backText);
						trashLayout.addView(backText, layoutParams);
					}
				}
				// The background stays off while selecting; the back handler restores
				// R.drawable.selector.
				trashImage.setBackgroundResource(0);
			}
		});

		markAllText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrator.vibrate(30);
				adapter = new InternetPackageAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				// Mode "2" makes loadItems put every loaded id into G.markedIds.
				mode = "2";
				markAllText.setVisibility(View.GONE);
				unmarkAllText.setVisibility(View.VISIBLE);
				loadItems();
			}
		});

		unmarkAllText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrator.vibrate(30);
				adapter = new InternetPackageAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				mode = "3";
				markAllText.setVisibility(View.VISIBLE);
				unmarkAllText.setVisibility(View.GONE);
				// loadItems replaces G.markedIds anyway and, in mode "3", leaves the new list
				// empty.
				G.markedIds.removeAll(G.markedIds);
				loadItems();
			}
		});

		deleteText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrator.vibrate(30);
				// With no marked ids, nothing is deleted and the mode is left unchanged.
				if (G.markedIds.isEmpty())
				{
					Toast.makeText(G.currentActivity, getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					for (String idString : G.markedIds)
					{
						// Marks are stored as strings, so they are parsed here; for example "12",
						// "3", "7" become 12, 3, 7 and, after sorting, are deleted in the order 3,
						// 7, 12.
						G.idsToDelete.add(Integer.parseInt(idString));
					}
				}
				Collections.sort(G.idsToDelete);

				for (int i = 0; i < G.idsToDelete.size(); i++)
				{
					try
					{
						// Each id gets its own statement, so one failing delete is logged and the
						// rest still run.
						G.database.execSQL("DELETE FROM internet_package WHERE id=" + G.idsToDelete.get(i));
					}
					catch (Exception e)
					{
						Log.i("LOG", "problem in updating table in internet package list: ", e);
					}
				}
				// Emptied so the next delete does not repeat these ids.
				G.idsToDelete.clear();
				mode = "3";
				adapter = new InternetPackageAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				loadItems();
				// If the last rows were deleted, the screen returns to the empty state with
				// selection and trash hidden; otherwise mark-all is offered again because the
				// marks were dropped by the reload.
				if (adapter.getCount() == 0)
				{
					trashLayout.setVisibility(View.GONE);
					trashImage.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					noListText.setVisibility(View.VISIBLE);
					logoLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					markAllText.setVisibility(View.VISIBLE);
					unmarkAllText.setVisibility(View.GONE);
				}
			}
		});

		backText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrator.vibrate(30);
				adapter = new InternetPackageAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				// Mode "0" leaves selection and reloads the rows in their viewing state.
				mode = "0";
				logoLayout.setVisibility(View.VISIBLE);
				trashLayout.setVisibility(View.GONE);
				markAllText.setVisibility(View.VISIBLE);
				unmarkAllText.setVisibility(View.GONE);
				trashImage.setBackgroundResource(R.drawable.selector);
				loadItems();
			}
		});

		loadItems();
		// The trash icon stays only when there is something to delete.
		if (adapter.getCount() == 0)
		{
			trashImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads all internet_package rows, newest id first, into the adapter. It replaces
	 * G.markedIds on every call. In mode "2" it adds every loaded id to that list, which is how
	 * "mark all" works.
	 */
	private void loadItems()
	{
		TopUpItem item;
		String sql;
		Cursor cursor = null;
		try
		{
			// A fresh list on each call drops earlier marks; only mode "2" refills it.
			G.markedIds = new ArrayList<String>();
			sql = "SELECT * FROM internet_package " + "ORDER BY id DESC";
			cursor = G.database.rawQuery(sql, null);
			// The empty-state text is hidden only once a row exists; with no rows, the current
			// visibility is kept.
			while (cursor.moveToNext())
			{
				noListText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				item = new TopUpItem();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.status = cursor.getString(cursor.getColumnIndex("status"));
				item.referenceId = cursor.getString(cursor.getColumnIndex("tran_id"));
				item.packageIdAndCode = cursor.getString(cursor.getColumnIndex("package_id"));
				item.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
				item.amount = cursor.getString(cursor.getColumnIndex("amount"));
				item.phone = cursor.getString(cursor.getColumnIndex("cell_phone"));
				item.date = cursor.getString(cursor.getColumnIndex("date"));
				// Only the exact string "1" counts as offline; a null column counts as online.
				item.isOffline = "1".equals(cursor.getString(cursor.getColumnIndex("isOffline")));
				item.state = mode;
				if (mode.equals("2"))
				{
					G.markedIds.add(String.valueOf(item.id));
				}
				adapter.add(item);
			}
			cursor.close();
			adapter.notifyDataSetChanged();
			// Sorting is by string, so "12" comes before "3".
			Collections.sort(G.markedIds);
		}
		catch (Exception e)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			Log.i("LOG", "Exception in internet package list activity: ", e);
			// After a query failure, a missing WRITE_EXTERNAL_STORAGE permission is reported in
			// the empty-state text; otherwise the failure is only logged.
			if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				noListText.setText(G.appResources.getString(R.string.access_denied_by_user));
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Every click vibrates, but only the action bar logo closes the screen.
		vibrator.vibrate(30);
		if (v.getId() == R.id.actionbarLogo)
		{
			this.finish();
			return;
		}
	}
}
