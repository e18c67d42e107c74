/*
 * Support screen that offers a phone call to support or online support, and shows a badge with the
 * ticket count. The count comes from the "user_identifier_variable" preferences and is refreshed
 * in onResume, so it updates whenever the screen returns. Online support opens the online screen
 * or the login screen depending on the is_login flag. Calling first checks the CALL_PHONE
 * permission and, if it is missing, explains why and hands over to PermissionsResultActivity.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

public class SupportActivity extends ToolbarActivity {

    private LinearLayout ticketCountLayout;
    private TextView ticketCountText;
    private SharedPreferences prefs;


    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the badge is set on first show and again each time the
        // user comes back.
        updateTicketCount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        setupActionBar();

        // This file also holds ticket_count, which updateTicketCount
        // reads.
        prefs = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);

        logoText.setText(G.appContext.getString(R.string.support_info));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // The logo area acts as back: a 30 ms vibration, then the screen closes.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ResourceType")
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30L);
                finish();
            }
        });

        ticketCountLayout = (LinearLayout) findViewById(R.id.layoutTicketCount);
        ticketCountText = (TextView) findViewById(R.id.txtTicketCount);

        RelativeLayout callSupportLayout = (RelativeLayout) findViewById(R.id.layoutCallSupport);
        RelativeLayout onlineSupportLayout = (RelativeLayout) findViewById(R.id.layoutOnlineSupport);

        callSupportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSupport();
            }
        });

        // Logged-in users (is_login true) go to online support, and everyone else goes to login;
        // the default false sends a missing flag to login. Either way this screen finishes, so
        // back skips it.
        onlineSupportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getBoolean("is_login", false))
                    startActivity(new Intent(SupportActivity.this, SupportOnlineActivity.class));
                else
                    startActivity(new Intent(SupportActivity.this, LoginActivity.class));
                finish();
            }
        });
    }

    private void updateTicketCount() {
        // Reads the preferences file again instead of using prefs; a missing ticket_count reads as
        // 0.
        int count = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getInt("ticket_count", 0);

        // Finds the views again if this runs while the fields are still unset.
        if (ticketCountLayout == null)
            ticketCountLayout = (LinearLayout) findViewById(R.id.layoutTicketCount);

        if (ticketCountText == null)
            ticketCountText = (TextView) findViewById(R.id.txtTicketCount);

        // Example: ticket_count 3 shows the badge with the text "3", while 0 hides the badge.
        if (count == 0)
            ticketCountLayout.setVisibility(View.GONE);
        else {
            ticketCountLayout.setVisibility(View.VISIBLE);
            ticketCountText.setText(String.valueOf(count));
        }
    }

    private void callSupport() {
        // The permission is checked on G.currentActivity, not on this activity.
        if ((ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE)) != PackageManager.PERMISSION_GRANTED) {
            final Dialog needPermissionDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
            needPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            needPermissionDialog.setContentView(R.layout.dialog_need_permission);
            needPermissionDialog.setCanceledOnTouchOutside(false);
            needPermissionDialog.show();
            TextView txtDescription = (TextView) needPermissionDialog.findViewById(R.id.txtDescription);
            Button btnUnderstand = (Button) needPermissionDialog.findViewById(R.id.btnUnderstand);

            txtDescription.setText(G.appResources.getString(R.string.support_permission_description));
            btnUnderstand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    needPermissionDialog.dismiss();

                    // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK
                    // because it is not an Activity. The extras name the service and carry the
                    // support number.
                    Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("service", "operatorsServices");
                    intent.putExtra("operator", "02155550100");
                    G.appContext.startActivity(intent);
                }
            });
        } else {
            // ACTION_CALL places the call without going through the dialer first, which is why
            // this branch runs only once CALL_PHONE is granted.
            final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "02155550100"));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.currentActivity.startActivity(callIntent);
        }
    }
}
