/*
 * Lists one operator's services from the JSON text passed in the "operatorServices" extra, one row
 * per top-level key. The toolbar title is the string resource whose name equals the operator name,
 * and tapping the logo closes the screen. Each key becomes an item title, while its object value
 * is kept as JSON text and the operator name is stored with it for the OperatorServicesAdapter.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.OperatorServicesAdapter;
import com.brineno.app.charge.model.OperatorServiceItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorsServicesActivity extends ToolbarActivity
{
    JSONObject services;

    public ArrayAdapter adapter;
    ArrayList<OperatorServiceItem> items = new ArrayList<>();

    @Override
    protected void onResume() {
        G.currentActivity = this;
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators_services);

        setupActionBar();

        Bundle bundle = getIntent().getExtras();
        String title = "";
        // Requires extras to be present and a string resource named exactly like operatorName,
        // e.g. "mci"; getIdentifier returns 0 when there is none and getString then throws
        // Resources.NotFoundException.
        String operatorName = bundle.getString("operatorName");
        String operatorServices = bundle.getString("operatorServices");

        title += getResources().getString(getResources()
                .getIdentifier(operatorName, "string", getPackageName()));
        logoText.setText(title);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        //====================set on click listener for logo icon (when it is clicked, exit from this activity)=============
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                finish();
            }
        });
        //====================================================================

        ListView listView = (ListView) findViewById(R.id.lstServices);
        adapter = new OperatorServicesAdapter(items);

        try
        {
            services = new JSONObject(operatorServices);

            Iterator<String> keys = services.keys();

            while (keys.hasNext())
            {
                String key = keys.next();
                // Each value must be a JSON object; a value of any other type throws, ending the
                // loop but keeping the items added so far.
                JSONObject objectValue = services.getJSONObject(key);

                OperatorServiceItem service = new OperatorServiceItem();

                service.title = key;
                service.value = objectValue.toString();
                service.operator = operatorName;

                items.add(service);
            }
        }
        catch(JSONException e)
        {
            Log.i("LOG", "JSONException in operators services activity is: " + e);
            e.printStackTrace();
        }

        // The adapter is attached only after parsing, so it sees whatever items were built,
        // possibly none.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
