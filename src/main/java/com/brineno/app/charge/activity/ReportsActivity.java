/*
 * Shows a menu of purchase reports in which each row opens its own list activity and the action
 * bar logo closes the screen. When write access to external storage is not granted at creation,
 * the rows are hidden behind an access-denied panel, whose button explains the need in a dialog
 * and then opens PermissionsResultActivity.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

public class ReportsActivity extends ToolbarActivity implements View.OnClickListener {

    LinearLayout topUpLayout, pinLayout, billLayout, giftCardLayout, antiVirusLayout, internetPackageLayout, accessDeniedLayout;
    ScrollView reportsScrollView;
    Button allowAccessButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        setupActionBar();

        // A stored "disable" flag shows the parent's exit dialog with the stored message, and
        // setup continues afterwards.
        SharedPreferences isAppEnabledPref = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        boolean disablePref = isAppEnabledPref.getBoolean("disable", false);
        if (disablePref)
            showExitDialog(isAppEnabledPref.getString("error_message", ""));

        logoText.setText(G.appContext.getString(R.string.reports));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        topUpLayout = (LinearLayout) findViewById(R.id.ReportChargeTopUp);
        pinLayout = (LinearLayout) findViewById(R.id.ReportChargePin);
        billLayout = (LinearLayout) findViewById(R.id.ReportPayBill);
        giftCardLayout = (LinearLayout) findViewById(R.id.ReportGiftCard);
        antiVirusLayout = (LinearLayout) findViewById(R.id.ReportAntiVirus);
        internetPackageLayout = (LinearLayout) findViewById(R.id.ReportInternetPackage);
        accessDeniedLayout = (LinearLayout) findViewById(R.id.layoutAccessDenied);
        reportsScrollView = (ScrollView) findViewById(R.id.scrollReports);
        allowAccessButton = (Button) findViewById(R.id.btnAllowAccess);

        topUpLayout.setOnClickListener(this);
        pinLayout.setOnClickListener(this);
        billLayout.setOnClickListener(this);
        giftCardLayout.setOnClickListener(this);
        antiVirusLayout.setOnClickListener(this);
        internetPackageLayout.setOnClickListener(this);
        // While the permission is granted this listener stays; in onClick the button's id matches
        // no branch, so a tap only vibrates.
        allowAccessButton.setOnClickListener(this);

        //check permission to write on external storage
        int permission = G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            reportsScrollView.setVisibility(View.GONE);
            accessDeniedLayout.setVisibility(View.VISIBLE);
            // Replaces the activity listener set above, so the button opens the explanation dialog
            // instead of reaching onClick.
            allowAccessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog uses G.currentActivity as its context and closes on an outside
                    // touch; its views are looked up only after show().
                    final Dialog dialog = new Dialog(G.currentActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_need_permission);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    TextView descriptionText = (TextView) dialog.findViewById(R.id.txtDescription);
                    Button confirmButton = (Button) dialog.findViewById(R.id.btnUnderstand);
                    descriptionText.setText(G.appResources.getString(R.string.access_attention));

                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The explanation dialog is dismissed before the permission screen
                            // starts; the intent carries "service" = "report" and the new-task
                            // flag.
                            dialog.dismiss();
                            Intent permissionIntent = new Intent(G.appContext, PermissionsResultActivity.class);
                            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            permissionIntent.putExtra("service", "report");
                            G.currentActivity.startActivity(permissionIntent);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, whatever its target, first vibrates for 30 ms.
        Vibrator vibs = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibs.vibrate(30);

        if (v.getId() == R.id.actionbarLogo) ReportsActivity.this.finish();

        // Each row id maps to one list activity, started on top of this screen, which stays in the
        // back stack.
        if (v.getId() == R.id.ReportChargeTopUp) {
            startActivity(new Intent(ReportsActivity.this, ListTopUpActivity.class));
        }

        if (v.getId() == R.id.ReportChargePin) {
            startActivity(new Intent(ReportsActivity.this, ListPinActivity.class));
        }

        if (v.getId() == R.id.ReportPayBill) {
            startActivity(new Intent(ReportsActivity.this, ListBillActivity.class));
        }

        if (v.getId() == R.id.ReportGiftCard) {
            startActivity(new Intent(ReportsActivity.this, ListGiftCardActivity.class));
        }

        if (v.getId() == R.id.ReportAntiVirus) {
            startActivity(new Intent(ReportsActivity.this, ListAntiVirusActivity.class));
        }

        if (v.getId() == R.id.ReportInternetPackage) {
            startActivity(new Intent(ReportsActivity.this, ListInternetPackageActivity.class));
        }

    }

}
