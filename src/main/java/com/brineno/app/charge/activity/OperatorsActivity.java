/*
 * Offers three operator buttons and sends the chosen operator either to its service list or to the
 * internet-package screen, depending on the title passed in the activity_name extra. onCreate may
 * show an exit dialog when the "disable" flag in disable_preferences is set, sizes each button as
 * a square about half the screen wide, and routes every button click and the toolbar logo click to
 * onClick. The operator name comes from the clicked button's resource entry name, e.g. btnMtn
 * becomes "mtn", and is used as the key into the services JSON and as the extra passed onward.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorsActivity extends ToolbarActivity
        implements View.OnClickListener
{
    /**
     * Empty until onCreate copies activity_name from the extras; it serves both as the toolbar
     * title and as the switch onClick uses to pick a destination.
     */
    String activityName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators);
        //----------------------------------------------------------------------------------------------
        setupActionBar();
        Context context = G.appContext;
        SharedPreferences preferences = context.getSharedPreferences(
                "disable_preferences", Context.MODE_PRIVATE);
        // When the flag is set, the exit dialog is shown with the stored error_message, and
        // onCreate still goes on to set up the screen.
        boolean disable = preferences.getBoolean("disable", false);
        if( disable )
            showExitDialog( preferences.getString("error_message" , "") );
        //----------------------------------------------------------------------------------------------

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            activityName = bundle.getString("activity_name");
        }

        logoText.setText(activityName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentRoot);
        double leftPadding = rootLayout.getPaddingLeft();

        // Half the screen width minus 1.5 times the root's left padding, each part truncated
        // separately; e.g. 1080 px wide with 32 px padding gives 540 - 48 = 492 px.
        int operatorButtonWidth = (int) (deviceWidth * 0.5) - (int) (leftPadding * 1.5);

        // Suffixes build the ids btnMci, btnMtn and btnRtl, looked up by name; a name with no
        // matching id returns 0 and is skipped.
        String[] buttons = {"Mci", "Mtn", "Rtl"};

        for (String buttonIdSuffix : buttons) {
            String operatorButtonId = "btn".concat(buttonIdSuffix);
            int buttonId = getResources().getIdentifier(operatorButtonId, "id", getPackageName());

            if (buttonId != 0) {
                Button button = (Button) findViewById(buttonId);

                button.setOnClickListener(this);

                button.getLayoutParams().width = operatorButtonWidth;
                // Makes the button square; the new LinearLayout.LayoutParams replaces the button's
                // existing params, including any margins or weight set in the layout.
                button.setLayoutParams(new LinearLayout.LayoutParams(operatorButtonWidth, operatorButtonWidth));
            }
        }

        //====================set on click listener for logo icon (when it is clicked, exit from this activity)=============
        logoLayout.setOnClickListener( this );
        //=======================================================================================================
    }

    @Override
    public void onClick(View v)
    {
        // Every click vibrates, including the logo.
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        // The logo closes the screen; any other click comes from an operator button.
        if (v.getId() == R.id.actionbarLogo) {
            finish();

        } else {
            // A title equal to the operator_services string opens that operator's services; any
            // other title, including an empty one, opens internet packages.
            if (activityName.equals(G.appContext.getString(R.string.operator_services))) {
                openOperatorServices(v);
            } else {
                openInternetPackage(v);
            }
        }
    }


    private void openOperatorServices(View button)
    {
        // Strips "btn" from the entry name and lowercases it, e.g. btnRtl gives "rtl".
        String operatorName = getResources().getResourceEntryName(button.getId())
                .replace("btn", "").toLowerCase();
        try
        {
            SharedPreferences mSharedPreferences = getSharedPreferences("share_preferences",
                    Context.MODE_PRIVATE);
            // JSON stored under the operator_services preference takes precedence; the asset file
            // is read every time but used only when that stored string is empty.
            String storedServicesInfo = mSharedPreferences.getString("operator_services", "");

            JSONObject operatorServices;

            String info = "";

            String servicesPath = "assumptions/operator_services.json";

            info = G.readAssetFile( servicesPath );

            // getJSONObject throws JSONException when the operator key is absent, so the catch
            // below is reached and no screen opens.
            if (storedServicesInfo.equals(""))
                operatorServices = new JSONObject(info).getJSONObject(operatorName);
            else
                operatorServices = new JSONObject(storedServicesInfo).getJSONObject(operatorName);


            if(operatorServices != null)
            {
                Intent intent = new Intent(getBaseContext(), OperatorsServicesActivity.class);
                // The operator's object travels as JSON text and is parsed again by
                // OperatorsServicesActivity.
                intent.putExtra("operatorServices", operatorServices.toString());
                intent.putExtra("operatorName", operatorName);
                startActivity(intent);
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            Log.i("LOG", "JSONException in goToOperatorServicesActivity (in operators activity): " , ex);
        }
    }


    private void openInternetPackage(View button)
    {
        // The intent is built with G.currentActivity as its context, and the operator name is
        // derived the same way as in openOperatorServices.
        Intent intent = new Intent(G.currentActivity, InternetPackageActivity.class);
        intent.putExtra("operatorName", getResources()
                .getResourceEntryName(button.getId()).replace("btn", "").toLowerCase());
        startActivity(intent);
    }


}
