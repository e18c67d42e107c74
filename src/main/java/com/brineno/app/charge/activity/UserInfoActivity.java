/*
 * Collects the user's phone number and optional email, either as first setup (launched without a
 * "move" extra) or as a settings screen. On first setup the email, operator spinner and SIM info
 * are hidden. A dialog asks for storage permission when it is not granted and user info is not
 * saved yet. A save tap validates the input, commits email and phone to G.userInfoPrefs and
 * records an operator string in the select_operator preferences. That operator comes from the
 * spinner in settings, or on first setup is inferred from the SIM operator name or the phone
 * prefix.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.res_2082.R;

public class UserInfoActivity extends ToolbarActivity implements View.OnClickListener {

    SharedPreferences.Editor userInfoEditor;
    SharedPreferences operatorPreferences;
    SharedPreferences.Editor operatorEditor;

    EditText phoneField;
    EditText emailField;

    LinearLayout saveLayout;

    Spinner operatorSpinner;

    TextView descriptionText;
    TextView simCardText;

    ImageView infoImage;

    /**
     * True when the launching intent lacks the "move" extra. It decides the title, which fields
     * show, what the title bar tap does, where the operator comes from and whether
     * DashboardActivity follows a save.
     */
    boolean isFirstSetup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirstSetup = !(getIntent().hasExtra("move"));

        /* Initialize layout of this activity */
        setContentView(R.layout.activity_user_info);

        /* Setup action bar layout and view components */
        setupActionBar();

        operatorPreferences = getSharedPreferences("select_operator", MODE_PRIVATE);
        operatorEditor = operatorPreferences.edit();

        emailField = (EditText) findViewById(R.id.editEmail);
        phoneField = (EditText) findViewById(R.id.editPhone);
        descriptionText = (TextView) findViewById(R.id.txtDescription);
        simCardText = (TextView) findViewById(R.id.txtActivatedSimCard);
        operatorSpinner = (Spinner) findViewById(R.id.spinOperators);
        saveLayout = (LinearLayout) findViewById(R.id.layoutSave);
        infoImage = (ImageView) findViewById(R.id.imgInformation);

        /* Get user related information which has been saved in the preferences on save click */
        String email = G.userInfoPrefs.getString("email", null);
        String phone = G.userInfoPrefs.getString("phone", null);

        if (!isFirstSetup) {
            logoText.setText(G.appResources.getString(R.string.settings));
            // The three entries are the same three strings the first-setup inference below writes,
            // so getPosition can find a stored operator; the first entry is the default when none
            // is stored.
            String[] listItems = new String[]{"\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644", "\u0627\u06cc\u0631\u0627\u0646\u0633\u0644", "\u0631\u0627\u06cc\u062a\u0644"};
            ArrayAdapter<String> operatorArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, R.id.txtSpinner, listItems);
            operatorSpinner.setAdapter(operatorArrayAdapter);

            SharedPreferences operatorSelect = G.appContext.getSharedPreferences("select_operator", Context.MODE_PRIVATE);
            String prefOperator = operatorSelect.getString("operator", "\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644");
            operatorSpinner.setSelection(operatorArrayAdapter.getPosition(prefOperator));

        } else {
            descriptionText.setText(G.appResources.getString(R.string.set_phone_number_description));
            logoText.setText(G.appResources.getString(R.string.closeApp));
            emailField.setVisibility(View.GONE);
            operatorSpinner.setVisibility(View.GONE);
            simCardText.setVisibility(View.GONE);
            infoImage.setVisibility(View.GONE);

            // The permission dialog appears only when storage write is not granted and user info
            // has not been saved. Its button requests the permission with code 100, and the answer
            // arrives in onRequestPermissionsResult.
            if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!G.isUserInfoSaved()) {
                    final Dialog permissionDialog = new Dialog(this);
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    permissionDialog.setContentView(R.layout.dialog_need_permission);
                    permissionDialog.setCanceledOnTouchOutside(false);
                    permissionDialog.show();

                    Button understandButton = (Button) permissionDialog.findViewById(R.id.btnUnderstand);
                    understandButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            permissionDialog.dismiss();

                            /* Ask permissions to grant */
                            ActivityCompat.requestPermissions(UserInfoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                    });
                }
            }
        }

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(this);
        infoImage.setOnClickListener(this);

        // The fields are prefilled only when both email and phone are stored, with the cursor
        // placed after the phone text.
        if (email == null || phone == null) {

        } else {
            emailField.setText(email);
            phoneField.setText(phone);
            phoneField.setSelection(phone.length());
        }

        saveLayout.setOnClickListener(this);
    }

    /**
     * Finishes this screen, and only on first setup goes on to DashboardActivity.
     */
    private void finishSetup() {
        finish();
        if (isFirstSetup) {
            Intent intentDashboard = new Intent(this, DashboardActivity.class);
            startActivity(intentDashboard);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbarLogo:
                // On first setup the title bar acts as close app: after finish, System.exit ends
                // the whole process.
                finish();
                if (isFirstSetup) {
                    System.exit(0);
                }
                break;

            case R.id.imgInformation:
                showSimChoiceDialog();
                break;

            case R.id.layoutSave:
                // Credentials are saved only when validateInput passes. commit is synchronous, and
                // only its success marks user info saved, shows the toast and leaves the screen.
                if (validateInput()) {
                    userInfoEditor = G.userInfoPrefs.edit();
                    userInfoEditor.putString("email", "" + emailField.getText().toString());
                    userInfoEditor.putString("phone", phoneField.getText().toString());
                    boolean committed = userInfoEditor.commit();
                    if (committed) {
                        G.setUserInfoSaved(true);
                        Toast.makeText(G.appContext, getResources().getString(R.string.information_saved), Toast.LENGTH_LONG).show();
                        finishSetup();
                    }
                }
                // This operator block runs on every save tap, independent of the validation result
                // above. In settings it stores the spinner's selected text and clears is_rightel.
                if (!isFirstSetup) {
                    operatorEditor.putBoolean("is_rightel", false);
                    operatorEditor.putString("operator", "" + operatorSpinner.getSelectedItem());
                    operatorEditor.apply();
                } else {
                    TelephonyManager telephonyManager = ((TelephonyManager) G.appContext.getSystemService(Context.TELEPHONY_SERVICE));
                    String simOperator = telephonyManager.getSimOperatorName();

                    // Three substrings of the SIM operator name each map to one of the three
                    // operator strings. When none matches, the phone prefix decides instead.
                    if (simOperator != null) {
                        String curOperator;

                        if (simOperator.contains("MCI")) {
                            curOperator = "\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644";
                        } else if (simOperator.contains("MTN")) {
                            curOperator = "\u0627\u06cc\u0631\u0627\u0646\u0633\u0644";
                        } else if (simOperator.contains("RTL")) {
                            curOperator = "\u0631\u0627\u06cc\u062a\u0644";
                        } else {
                            String cellphone = phoneField.getText().toString();
                            // For example, a number starting "092" maps to the third entry, and
                            // "093", "094" or "090" map to the second. Any other prefix, including
                            // "091", maps to the first.
                            if (cellphone.startsWith("092")) {
                                curOperator = "\u0631\u0627\u06cc\u062a\u0644";
                            } else if (cellphone.startsWith("093") || cellphone.startsWith("094") || cellphone.startsWith("090")) {
                                curOperator = "\u0627\u06cc\u0631\u0627\u0646\u0633\u0644";
                            } else {
                                curOperator = "\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644";
                            }
                        }

                        operatorEditor.putString("operator", curOperator);
                        operatorEditor.putBoolean("is_rightel", false);
                        operatorEditor.apply();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When granted, the database directory and tables are created. When denied, only a toast
        // is shown.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            G.createDatabaseDir(G.appContext);
            G.createTables();
        } else {
            Toast.makeText(this, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A blank email (spaces only) is allowed and cleared; any other email must match
     * EMAIL_ADDRESS. The phone must be "0", "9", one of 0, 1, 2, 3, 4 or 9, then eight digits. For
     * example, 09121234567 passes, 09512345678 fails on the third digit and 0912123456 is a digit
     * short.
     */
    private boolean validateInput() {
        String userEmail = emailField.getText().toString();
        if (userEmail.replaceAll(" +", "").length() != 0) {
            if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                Toast.makeText(G.appContext, getResources().getString(R.string.check_email_address), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            emailField.setText("");
        }

        String userPhone = phoneField.getText().toString();
        if (userPhone != null && !TextUtils.isEmpty(userPhone) && userPhone.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
            return true;
        } else {
            Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_cellphone), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
