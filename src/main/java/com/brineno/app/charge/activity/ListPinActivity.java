/*
 * Lists the pin rows whose pin_product_kind begins with "CC" and supports marking and deleting
 * them. Each control first swaps in a new PinAdapter over the shared items list and clears it,
 * then sets mode and calls loadItems to rebuild the rows and G.markedIds. Mode "0" is viewing, "1"
 * is entering selection, "2" is mark all, and "3" follows an unmark or a delete. The delete
 * handler turns the marked id strings into integers in G.idsToDelete and removes only matching
 * "CC" rows.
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
import com.brineno.app.charge.adapter.PinAdapter;
import com.brineno.app.charge.model.PinItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Report screen for pin rows whose pin_product_kind starts with "CC". It can switch to a selection
 * mode in which rows are marked and deleted. Marked ids are held in G.markedIds as strings.
 */
public class ListPinActivity extends ToolbarActivity implements View.OnClickListener
{
	ListView			listView;
	TextView			noListText;
	ArrayList<PinItem>	items		= new ArrayList<PinItem>();
	ArrayAdapter<PinItem> adapter;
	/**
	 * Mode given to every loaded PinItem as its state; "2" also makes loadItems mark each id.
	 */
	String				mode		= "0";
	android.os.Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_pin);
		setupActionBar();
		vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		logoText.setText(G.appResources.getString(R.string.charge_pin_report));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);
		trashImage.setVisibility(View.VISIBLE);
		logoLayout.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.ListView);
		noListText = (TextView) findViewById(R.id.txtNoList);

		// Only the size bits of screenLayout are kept for comparison; the variable is final so the
		// trash handler can capture it.
		final int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			noListText.setTextSize(G.appResources.getDimension(R.dimen.text_button_big));
		}
		else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			noListText.setTextSize(32);
		}

		adapter = new PinAdapter(items);
		listView.setAdapter(adapter);
		// The adapter starts empty so the first load holds only query results.
		adapter.clear();

		trashImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new, cleared adapter before each reload is needed because loadItems appends
				// rows rather than replacing them.
				adapter = new PinAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				mode = "1";
				loadItems();
				// The selection bar is shown only if at least one pin row was loaded; the trash
				// icon loses its background either way.
				if (adapter.getCount() > 0)
				{
					vibrator.vibrate(30);
					logoLayout.setVisibility(View.GONE);
					trashLayout.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
					layoutParams.setMargins(10, 0, 0, 0);
					// Larger-than-normal screens get the mark, delete and back controls moved into
					// trashLayout, side by side with weight 1 and a 10 px left margin; each is
					// detached from its parent first, as a view allows only one parent.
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
				// The back handler puts R.drawable.selector back.
				trashImage.setBackgroundResource(0);
			}
		});

		markAllText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrator.vibrate(30);
				adapter = new PinAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				// Tells loadItems to add every loaded id to G.markedIds.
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
				adapter =new PinAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				mode = "3";
				markAllText.setVisibility(View.VISIBLE);
				unmarkAllText.setVisibility(View.GONE);
				// The following loadItems call replaces this list again, empty in mode "3".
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
				// Deleting requires at least one mark; otherwise a toast is shown and nothing
				// changes.
				if (G.markedIds.isEmpty())
				{
					Toast.makeText(G.currentActivity, getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					for (String idString : G.markedIds)
					{
						// For example, marks "40", "5" become 40, 5, and the sort below deletes 5
						// first, then 40.
						G.idsToDelete.add(Integer.parseInt(idString));
					}
				}
				Collections.sort(G.idsToDelete);

				for (int i = 0; i < G.idsToDelete.size(); i++)
				{
					try
					{
						// The 'CC%' condition matches the list query, so an id whose row has
						// another product kind is not removed.
						G.database.execSQL("DELETE FROM pin WHERE pin_product_kind LIKE 'CC%' AND id="
								+ G.idsToDelete.get(i));
					}
					catch (Exception e)
					{
						// A failed statement is only logged, and the loop moves on to the next id.
						Log.i("LOG", "problem in updating table in pin list activity: ", e);
					}
				}
				// Emptied so a later delete starts without these ids.
				G.idsToDelete.clear();
				mode = "3";
				adapter =new PinAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				loadItems();
				// An empty result returns the screen to its no-list state; otherwise mark-all is
				// shown again because the reload cleared every mark.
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
				adapter = new PinAdapter(items);
				listView.setAdapter(adapter);
				adapter.clear();
				// Back to viewing mode; the reload drops all marks.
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
		// Hides the trash icon when no "CC" pins exist.
		if (adapter.getCount() == 0)
		{
			trashImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads the 'CC%' pin rows, newest id first, into the adapter. It replaces G.markedIds on
	 * every call. In mode "2" it adds every loaded id to that list.
	 */
	private void loadItems()
	{
		PinItem pinItem;
		String sql;
		Cursor cursor = null;
		try
		{
			// Replaced on every call, so marks survive a reload only in mode "2".
			G.markedIds = new ArrayList<String>();
			sql = "SELECT * FROM pin WHERE pin_product_kind LIKE 'CC%' ORDER BY id DESC";
			cursor = G.database.rawQuery(sql, null);
			while (cursor.moveToNext())
			{
				// These views change only when at least one row comes back.
				noListText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				pinItem = new PinItem();
				pinItem.id = cursor.getInt(cursor.getColumnIndex("id"));
				pinItem.status = cursor.getString(cursor.getColumnIndex("status"));
				pinItem.refId = cursor.getString(cursor.getColumnIndex("tran_id"));
				pinItem.productKind = cursor.getString(cursor.getColumnIndex("pin_product_kind"));
				pinItem.name = cursor.getString(cursor.getColumnIndex("pin_product_name"));
				pinItem.amount = cursor.getString(cursor.getColumnIndex("unit_amount"));
				pinItem.count = cursor.getString(cursor.getColumnIndex("count"));
				pinItem.pin = cursor.getString(cursor.getColumnIndex("pin"));
				pinItem.serial = cursor.getString(cursor.getColumnIndex("serial"));
				pinItem.date = cursor.getString(cursor.getColumnIndex("date"));
				// Only the exact string "1" counts as offline; a null column counts as online.
				pinItem.offline = "1".equals(cursor.getString(cursor.getColumnIndex("isOffline")));
				pinItem.state = mode;
				if (mode.equals("2"))
				{
					G.markedIds.add(String.valueOf(pinItem.id));
				}
				adapter.add(pinItem);
			}
			cursor.close();
			adapter.notifyDataSetChanged();
			// The string sort puts "40" before "5".
			Collections.sort(G.markedIds);
		}
		catch (Exception e)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			Log.i("LOG", "Exception in pin list activity: ", e);
			// When the query fails, the empty-state text tells the user storage permission was
			// refused, but only if WRITE_EXTERNAL_STORAGE is not granted.
			if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				noListText.setText(G.appResources.getString(R.string.access_denied_by_user));
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Vibrates on any click and closes the screen only for the action bar logo.
		vibrator.vibrate(30);
		if (v.getId() == R.id.actionbarLogo)
		{
			this.finish();
			return;
		}
	}
}
