/*
 * Base activity that owns one custom action bar and shares it through static fields. onCreate
 * stores the support action bar, and setupActionBar, which needs that value to be set first,
 * inflates the custom layout into the bar and keeps each child view in a static field so any
 * screen can show, hide or wire it. onResume records the running activity in G.currentActivity,
 * which the dialogs read to choose their context. The two dialog helpers reuse one permission
 * layout: one blocks the screen until the user leaves through DashboardActivity, the other is a
 * dismissible notice about choosing a SIM.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

public class ToolbarActivity extends AppCompatActivity {

    //region variables
    public static ActionBar actionBar;
    /**
     * Every setupActionBar call overwrites these static references, so they point at the views of
     * whichever activity set up its bar last.
     */
    public static ImageView drawerIcon;
    public static ImageView backIcon;
    public static ImageView logoImage;
    public static ImageView trashImage;
    public static TextView logoText;
    public static LinearLayout logoLayout;
    public static LinearLayout trashLayout;
    public static LinearLayout markLayout;
    public static TextView markAllText;
    public static TextView deleteText;
    public static TextView backText;
    public static TextView unmarkAllText;
    public static TextView closeText;
    public static TextView logoTimeText;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept static so the static setupActionBar can reach it, and the most recently created
        // activity replaces it.
        actionBar = getSupportActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so after the user returns to a screen the static helpers and
        // dialogs point back at that screen.
        G.currentActivity = this;
    }

    /**
     * Relies on actionBar having been set by onCreate; while the field is still null the first
     * call on it throws a NullPointerException.
     */
    public static void setupActionBar() {
        // The display options are cut down to the custom view alone, with home, title and logo
        // hidden, so the inflated layout fills the bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(G.actionBarDrawable);
        LayoutInflater inflater = (LayoutInflater) G.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionbarView = inflater.inflate(R.layout.actionbar_layout, null);
        actionBar.setCustomView(actionbarView);
        drawerIcon = (ImageView) actionbarView.findViewById(R.id.actionbarIcDrawer);
        backIcon = (ImageView) actionbarView.findViewById(R.id.actionbarIcBack);
        logoImage = (ImageView) actionbarView.findViewById(R.id.actionbarLogoImage);
        trashImage = (ImageView) actionbarView.findViewById(R.id.imgTrash);
        logoText = (TextView) actionbarView.findViewById(R.id.actionbarLogoText);
        logoLayout = (LinearLayout) actionbarView.findViewById(R.id.actionbarLogo);
        trashLayout = (LinearLayout) actionbarView.findViewById(R.id.layoutTrash);
        markLayout = (LinearLayout) actionbarView.findViewById(R.id.layoutMark);
        markAllText = (TextView) actionbarView.findViewById(R.id.txtMarkAll);
        unmarkAllText = (TextView) actionbarView.findViewById(R.id.txtUnmarkAll);
        deleteText = (TextView) actionbarView.findViewById(R.id.txtDelete);
        backText = (TextView) actionbarView.findViewById(R.id.txtBack);
        closeText = (TextView) actionbarView.findViewById(R.id.txtClose);
        logoTimeText = (TextView) actionbarView.findViewById(R.id.actionbarLogoTime);
        // Sets the default title; subclasses such as VerificationActivity replace it after the
        // call.
        logoText.setText(G.appName);
    }

    /**
     * Blocking dialog: it cannot be cancelled, and its only button closes it and leads out
     * through DashboardActivity.
     */
    public void showExitDialog(String message) {
        final SharedPreferences disableSharedPreferences = G.appContext.getSharedPreferences("disable_app", MODE_PRIVATE);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Reuses the permission layout, recoloured red, with larger text and the button relabelled
        // to close the app.
        dialog.setContentView(R.layout.dialog_need_permission);
        TextView attentionText = (TextView) dialog.findViewById(R.id.txtAttention);
        TextView descriptionText = (TextView) dialog.findViewById(R.id.txtDescription);
        Button understandButton = (Button) dialog.findViewById(R.id.btnUnderstand);
        attentionText.setBackgroundColor(Color.RED);
        understandButton.setBackgroundColor(Color.RED);
        descriptionText.setText(message);
        understandButton.setText(R.string.closeApp);
        attentionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        understandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent takes G.currentActivity as its context but is started from this
                // activity. CLEAR_TOP removes activities above an existing DashboardActivity, and
                // the Exit extra travels with the intent.
                Intent mIntent = new Intent(G.currentActivity, DashboardActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mIntent.putExtra("Exit", true);
                dialog.dismiss();
                startActivity(mIntent);
            }
        });
        //Show dialog
        dialog.show();
    }

    public void showSimChoiceDialog() {
        // Built on G.currentActivity rather than this, so it appears over whichever activity
        // resumed last.
        Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Same layout as the exit dialog but with the button removed, so it closes only by back
        // press or a touch outside.
        dialog.setContentView(R.layout.dialog_need_permission);
        (dialog.findViewById(R.id.btnUnderstand)).setVisibility(View.GONE);
        (dialog.findViewById(R.id.txtAttention)).setBackgroundColor(Color.parseColor("#ff9000"));
        TextView descriptionText = (TextView) dialog.findViewById(R.id.txtDescription);
        Log.i("LOG", "class name: " + G.currentActivity.getClass().getSimpleName());
        // The text depends on the running activity's simple class name: UserInfoActivity gets the
        // operator message and any other screen gets the SIM card message. Renaming that class
        // would silently switch it to the second text.
        if (G.currentActivity.getClass().getSimpleName().equals("UserInfoActivity")) {
            descriptionText.setText(G.appResources.getString(R.string.choose_sim_operator));
        } else {
            descriptionText.setText(G.appResources.getString(R.string.choose_sim_card));
        }
        dialog.show();
    }
}
