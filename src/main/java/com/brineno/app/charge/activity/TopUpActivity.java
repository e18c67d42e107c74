/*
 * Drives the mobile top-up screen: the user picks an operator, a phone number, an amount and a
 * payment gateway, then submits a charge request. onCreate builds the gateway rows from a stored
 * JSON list, infers the starting operator from the saved phone number, and wires the listeners.
 * Those listeners keep operatorType, the per-operator amount indexes, chargeType and paymentMethod
 * in step with the widgets. On submit, validateForm must pass before updateChargeType and a
 * PurchaseFlow call run. A result with request code 202 triggers verifyOrder, which shows the
 * server's answer through DialogManager's static pending fields.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.MySeekBar;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

import java.util.HashMap;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the operator buttons, gateway rows, info icon, submit button
 * and toolbar logo; onClick sorts them by view id.
 */
public class TopUpActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Holds "MCI", "MTN" or "RTL". It chooses which amount array and which remembered index the
     * seek bar reads and writes, and which validation rules apply.
     */
    String operatorType;
    LinearLayout buttonMtn, buttonMci, buttonRtl, buttonSubmit, amazingChargeLayout, chargeDetailsLayout,
            bankZarinpalLayout, bankUssdLayout, bankMobileLayout, bankInternetLayout, chooseOperatorsLayout;
    EditText phoneEdit, amountEdit;
    CheckBox amazingChargeCheckBox;
    MySeekBar amountSeekBar;
    TextView seekBarToolTip, amazingChargeText;
    ScrollView scrollView;
    /**
     * Seek bar progress is used directly as an index into the current operator's array, so each
     * seek bar maximum is set to length - 1. The strings already contain thousands commas and go
     * straight into the amount field and tooltip.
     */
    String[] mciAmounts = {"1,000", "2,000", "5,000", "10,000", "20,000"};
    String[] mtnAmounts = {"500", "1,000", "1,500", "2,000", "2,500", "5,000", "10,000", "20,000", "30,000", "40,000", "50,000"};
    String[] rtlAmounts = {"1,000", "1,500", "2,000", "2,500", "5,000", "10,000", "20,000"};
    /**
     * chargeType is first set by selectOperator and selectOperatorAt, then overwritten by
     * updateChargeType just before submit. paymentMethod holds "USSD", "Mobile", "Internet" or
     * "Zarinpal", or null when no gateway is selected.
     */
    String activityName, activityTitle, chargeType = "", phone, email, userEmail, paymentMethod;
    ImageView infoImage;
    /**
     * Remembered seek bar position per operator, so switching away and back restores the last
     * amount. For example, mtnIndex 1 starts MTN at mtnAmounts[1] = "1,000".
     */
    int mciIndex = 0, mtnIndex = 1, rtlIndex = 0;
    private int operatorDrawable;
    /**
     * Non-null only when the screen was started with extras. Several checks use it as a guard
     * before reading activityName.
     */
    Bundle extras;
    Dialog waitDialog, errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);
        setupActionBar();

        // A stored disable flag shows the exit dialog with the stored reason. Setup still
        // continues below after the dialog is shown.
        final SharedPreferences disableState = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);

        //if the application has been disabled
        if (disableState.getBoolean("disable", false)) {

            String reason = disableState.getString("error_message", "");
            showExitDialog(reason);
        }

        //screen toolbar
        logoText.setText(G.appResources.getString(R.string.charge_topup));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        //screen design
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Places the scroll bar on the left edge of the scroll view.
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        amazingChargeText = (TextView) findViewById(R.id.txtAmazingCharge);
        amountSeekBar = (MySeekBar) findViewById(R.id.SeekBar);
        seekBarToolTip = (TextView) findViewById(R.id.SeekBarToolTip);
        amazingChargeCheckBox = (CheckBox) findViewById(R.id.AmazingCharge);
        phoneEdit = (EditText) findViewById(R.id.editPhone);
        amountEdit = (EditText) findViewById(R.id.editAmount);
        buttonMci = (LinearLayout) findViewById(R.id.ButtonMCI);
        buttonMtn = (LinearLayout) findViewById(R.id.ButtonMTN);
        buttonRtl = (LinearLayout) findViewById(R.id.ButtonRTL);
        buttonSubmit = (LinearLayout) findViewById(R.id.ButtonSubmit);
        amazingChargeLayout = (LinearLayout) findViewById(R.id.layoutAmazingCharge);
        chargeDetailsLayout = (LinearLayout) findViewById(R.id.layoutChargeDetails);
        bankZarinpalLayout = (LinearLayout) findViewById(R.id.BankZarinpal);
        bankUssdLayout = (LinearLayout) findViewById(R.id.BankUSSD);
        bankInternetLayout = (LinearLayout) findViewById(R.id.BankInternet);
        bankMobileLayout = (LinearLayout) findViewById(R.id.BankMobile);
        chooseOperatorsLayout = (LinearLayout) findViewById(R.id.layoutChooseOperators);
        infoImage = (ImageView) findViewById(R.id.imgInformation);

        // Every listener registered with "this" ends up in onClick, which tells the views apart by
        // id.
        buttonMci.setOnClickListener(this);
        buttonMtn.setOnClickListener(this);
        buttonRtl.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);

        bankZarinpalLayout.setOnClickListener(this);
        bankUssdLayout.setOnClickListener(this);
        bankMobileLayout.setOnClickListener(this);
        bankInternetLayout.setOnClickListener(this);

        infoImage.setOnClickListener(this);

        //payment menu creator.
        String paymentLayoutName;
        int resId;
        try {

            // The stored "payment_gateways" value is a JSON array of gateway names. When it is
            // absent, G.ussdTypesJson is parsed instead.
            SharedPreferences preferences = getSharedPreferences("share_preferences",MODE_PRIVATE);
            String gateways = preferences.getString("payment_gateways",G.ussdTypesJson);
            JSONArray paymentMethods = new JSONArray(gateways);

            // Each entry reveals one gateway row. Only the entry at index 0 also becomes the
            // preselected paymentMethod.
            for (int i=0;i< paymentMethods.length(); i++){
                paymentLayoutName = "Bank" + paymentMethods.get(i);
                // "USSD" maps to BankUSSD and "Mobile" to BankMobile. Every other entry maps to
                // BankInternet, so the "Bank" + name value built just above never survives.
                if ((paymentMethods.get(i).equals("USSD") || paymentMethods.get(i).equals("Mobile"))) {
                    paymentLayoutName  = paymentMethods.get(i).equals("USSD") ? "BankUSSD" : "BankMobile";

                }else{
                    paymentLayoutName = "BankInternet";
                }

                // The row is looked up by its id name at runtime. A name with no matching id
                // yields 0 and is skipped rather than crashing on findViewById.
                resId = getResources().getIdentifier(paymentLayoutName, "id", getPackageName());
                if (resId != 0) {
                    LinearLayout linearLayout = (LinearLayout) findViewById(resId);
                    linearLayout.setVisibility(View.VISIBLE);
                    // Each gateway row holds two children used as a radio pair: child 0 is the
                    // unselected look and child 1 the selected look. Swapping them marks the first
                    // gateway as chosen.
                    if (i==0){
                        linearLayout.getChildAt(0).setVisibility(View.GONE);
                        linearLayout.getChildAt(1).setVisibility(View.VISIBLE);
                        paymentMethod = paymentMethods.get(i).toString();
                        // Any entry shown in the BankInternet row is stored as "Internet", because
                        // the submit switch only knows that label for this row.
                        if (paymentLayoutName.equals("BankInternet")) paymentMethod = "Internet";
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed gateway list is only logged. The rows stay in their layout state and
            // paymentMethod stays null, so validateForm will ask the user to choose a gateway.
            e.printStackTrace();
            Log.i("LOG", "payment gateway exception in topup activity: ", e);
        }

        phone = G.userInfoPrefs.getString("phone", null);
        email = G.userInfoPrefs.getString("email", null);
        // The starting operator comes from the saved phone prefix. 093, 090 or 094 gives "MTN",
        // 092 gives "RTL", and anything else stays "MCI". For example, a stored "09212345678"
        // starts on RTL.
        operatorType = "MCI";

        if (phone.startsWith("093") || phone.startsWith("090") || phone.startsWith("094")) {
            operatorType = "MTN";
        }

        if (phone.startsWith("092")) {
            operatorType = "RTL";
        }

        extras = getIntent().getExtras();

        if (extras != null) {
            activityName = extras.getString("activityName");
            activityTitle = extras.getString("activityTitle");

            // The WiMax entry hides the operator chooser and the amazing-charge option, uses the
            // caller's title, and forces MTN before selectOperator runs below.
            if (activityName.equals("WiMax")) {
                chooseOperatorsLayout.setVisibility(View.GONE);
                amazingChargeLayout.setVisibility(View.GONE);
                logoText.setText(activityTitle);
                operatorType = "MTN";
            }
        }

        // The listener also fires for programmatic setProgress calls, such as those in
        // selectOperator. Those calls therefore also update the remembered index, the tooltip and
        // the amount field.
        amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For an operator string outside the three branches, the literal "null" is shown
                // as the amount.
                String amount = "null";
                if (operatorType.equals("MCI")) {
                    mciIndex = progress;
                    amount = mciAmounts[mciIndex];
                } else if (operatorType.equals("MTN")) {
                    mtnIndex = progress;
                    amount = mtnAmounts[mtnIndex];
                } else if (operatorType.equals("RTL")) {
                    rtlIndex = progress;
                    amount = rtlAmounts[rtlIndex];
                }
                // Moves the tooltip horizontally to the left edge of the thumb's drawable bounds
                // so the label follows the thumb.
                int pos = amountSeekBar.getSeekBarThumb().getBounds().left;
                seekBarToolTip.setX(pos);
                seekBarToolTip.setText(amount);
                // Setting the amount text triggers the amount TextWatcher below, which may
                // reformat it again.
                amountEdit.setText(amount);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Reformats the amount with thousands separators while the user types, and repositions the
        // caret to make up for added or removed characters.
        amountEdit.addTextChangedListener(new TextWatcher() {
            String newAmount;
            int position;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The caret position is captured before any setText, because setText moves the
                // selection.
                position = amountEdit.getSelectionStart();
                // The watcher removes itself before editing the text and re-adds itself at the
                // end. Without this, each setText would call onTextChanged again recursively.
                amountEdit.removeTextChangedListener(this);
                newAmount = G.formatWithCommas(s.toString());

                //keeps the thousands separators of the amount while typing
                if (s.toString().length() == 4) {
                    if (!s.toString().startsWith(",") && !s.toString().startsWith("0")) {
                        if (s.toString().contains(",")) {
                            amountEdit.setText(newAmount);
                            amountEdit.setSelection(position - 1);
                        } else if (position == 1) {
                            amountEdit.setText(newAmount);
                            amountEdit.setSelection(position);
                        } else {
                            amountEdit.setText(newAmount);
                            amountEdit.setSelection(position + 1);
                        }
                    } else if (s.toString().startsWith(",") || s.toString().startsWith("0")) {
                        newAmount = s.toString().substring(1);
                        amountEdit.setText(newAmount);
                        if (position == 2 || position == 3 || position == 4) {
                            amountEdit.setSelection(position - 1);
                        } else {
                            amountEdit.setSelection(position);
                        }
                    }
                } else if (s.toString().length() > 4) {
                    amountEdit.setText(newAmount);
                    amountEdit.setSelection(position);
                }
                amountEdit.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Applies the starting operator to the widgets. operatorType already equals the argument
        // here, so the phone and email read above are kept instead of being reloaded.
        selectOperator(operatorType);

        //remembers whether the last key pressed in phoneEdit was backspace
        phoneEdit.setOnKeyListener(new View.OnKeyListener() {
            // Returning false leaves the key event unconsumed, so normal editing still happens.
            // The listener only records whether the latest key down was delete.
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    backspacePressed = (keyCode == KeyEvent.KEYCODE_DEL);
                }
                return false;
            }
        });

        //keeps the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Auto-switches the operator from the typed prefix: 091 or 099 gives "MCI", 093, 090 or
        // 094 gives "MTN", and 092 gives "RTL". The typed number and caret are kept.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // keyboard listener
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // More characters inserted than removed means the user typed, so a delete flag
                // left over from an earlier key press is cleared.
                if(count > before){
                    backspacePressed = false;
                }

                //this "if" make method to response only when back button not pressed
                if(!backspacePressed) {

                    // Removed for the same reason as in the amount watcher: selectOperatorAt calls
                    // setText on this field.
                    phoneEdit.removeTextChangedListener(this);

                    // The checks run on every insertion once the text has a known prefix, so
                    // selectOperatorAt is called again for each further character.
                    if (s.toString().startsWith("091") || s.toString().startsWith("099")) {
                        String operator = "MCI";
                        selectOperatorAt(operator,phoneEdit.getSelectionStart());

                    }

                    if (s.toString().startsWith("093") || s.toString().startsWith("090") || s.toString().startsWith("094")) {
                        String operator = "MTN";
                        selectOperatorAt(operator,phoneEdit.getSelectionStart());
                    }

                    if (s.toString().startsWith("092")) {
                        String operator = "RTL";
                        selectOperatorAt(operator, phoneEdit.getSelectionStart());
                    }

                    phoneEdit.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


        // Opens the contact picker when READ_CONTACTS is granted. Otherwise it first shows an
        // explanation dialog whose button requests the permission.
        findViewById(R.id.loadFromContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // Each pick gets a fresh request code from contactRequestCode, starting at
                        // 1. onActivityResult treats every code other than 202 as a contact pick.
                        int requestCode = ++contactRequestCode;
                        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(pickContactIntent, requestCode);
                    } else {

                        // This dialog cannot be dismissed by touching outside it, so the user has
                        // to go through the button that requests the permission.
                        final Dialog needPermissionDialog = new Dialog(G.currentActivity);
                        needPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        needPermissionDialog.setContentView(R.layout.dialog_need_permission);
                        needPermissionDialog.setCanceledOnTouchOutside(false);
                        needPermissionDialog.show();

                        TextView descriptionText = (TextView) needPermissionDialog.findViewById(R.id.txtDescription);
                        descriptionText.setText(G.appResources.getString(R.string.contact_permission_description));

                        Button understandButton = (Button) needPermissionDialog.findViewById(R.id.btnUnderstand);
                        understandButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                needPermissionDialog.dismiss();
                                // onRequestPermissionsResult does not check this request code; it
                                // only looks at the first grant result.
                                ActivityCompat.requestPermissions(G.currentActivity, new String[]{Manifest.permission.READ_CONTACTS}, 100);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Failures are shown as a toast and reported to ACRA as a handled exception.
                    e.printStackTrace();
                    G.showToast(getString(R.string.unknown_error));
                    ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        });

        // Without online payment, the BankZarinpal and BankInternet rows are hidden. A preselected
        // "Internet" gateway is cleared so it cannot be submitted from a hidden row.
        if (!G.onlinePaymentEnabled) {
            bankZarinpalLayout.setVisibility(View.GONE);
            bankInternetLayout.setVisibility(View.GONE);
            if ("Internet".equals(paymentMethod)) paymentMethod = null;
        }
    }

    /**
     * Variant of selectOperator for the phone watcher. It keeps whatever the user typed instead of
     * reloading or replacing the number, and restores the caret to selectionStart.
     */
    private void selectOperatorAt(String operator, int selectionStart){
        // The amazing-charge box is unchecked only on a real operator change. Its allowed amounts
        // differ per operator in validateForm.
        if (!operatorType.equals(operator)) amazingChargeCheckBox.setChecked(false);
        int amazingChargeViewState = View.VISIBLE;
        phone = phoneEdit.getText().toString();
        operatorType = operator;
        chargeType = operator;
        // Reset before the branches, so an unknown operator string leaves drawable 0, max 0 and
        // the amount "null".
        operatorDrawable = 0;
        int maxValue = 0, progressValue = 0;
        String amount = "null";

        if (operator.equals("MCI")) {
            operatorDrawable = R.drawable.button_mci;
            maxValue = mciAmounts.length - 1;
            progressValue = mciIndex;
            amount = mciAmounts[mciIndex];
            amountEdit.setEnabled(false);
            amazingChargeViewState = View.GONE;
        } else if (operator.equals("MTN")) {
            operatorDrawable = R.drawable.button_mtn;
            maxValue = mtnAmounts.length - 1;
            progressValue = mtnIndex;
            amazingChargeText.setText(R.string.irancell_amazing_charge);
            amount = mtnAmounts[mtnIndex];
            // The amazing-charge row stays hidden for any WiMax flow, and also for MCI.
            if (extras != null && activityName.contains("WiMax")) {
                amazingChargeViewState = View.GONE;
            }
            amountEdit.setEnabled(true);
            // See the matching step in selectOperator for why the MTN index is captured and
            // re-applied after the post.
            final int savedIndex = mtnIndex;
            amountSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    amountSeekBar.setProgress(savedIndex);
                }
            });
        } else if (operator.equals("RTL")) {
            operatorDrawable = R.drawable.button_rtl;
            maxValue = rtlAmounts.length - 1;
            amazingChargeText.setText(R.string.rightel_amazing_charge);
            progressValue = rtlIndex;
            amount = rtlAmounts[rtlIndex];
            amountEdit.setEnabled(true);
        }

        // Putting the text back is safe here because the phone watcher has removed itself before
        // calling this method.
        phoneEdit.setText(phone);
        phoneEdit.setSelection(selectionStart);
        // Progress is set before the new maximum, so SeekBar clamps it to the previous operator's
        // maximum. This is why the MTN branch posts a second setProgress.
        amountSeekBar.setProgress(progressValue);
        amountSeekBar.setMax(maxValue);
        amountEdit.setText(amount);
        seekBarToolTip.setText(amount);
        amazingChargeLayout.setVisibility(amazingChargeViewState);
        chargeDetailsLayout.setBackgroundResource(operatorDrawable);
    }

    /**
     * Applies an operator chosen by button or at startup. On a change it reloads the saved phone
     * and email. If the saved number belongs to another operator's prefix, only the chosen
     * operator's default prefix is kept.
     */
    private void selectOperator(String operator) {
        // Only a real change resets the amazing-charge box and reloads the phone and email from
        // userInfoPrefs. Re-tapping the current operator keeps any typed number.
        if (!operatorType.equals(operator)) {
            amazingChargeCheckBox.setChecked(false);
            phone = G.userInfoPrefs.getString("phone", null);
            email = G.userInfoPrefs.getString("email", null);
        }
        int amazingChargeViewState = View.VISIBLE;
        operatorType = operator;
        chargeType = operator;
        operatorDrawable = 0;
        int maxValue = 0, progressValue = 0;
        String amount = "null";

        // A missing saved email becomes an empty string before it reaches the Mobile purchase
        // call.
        if (email == null) email = "";

        if (operator.equals("MCI")) {
            // For example, a saved "09351234567" becomes just "091" when MCI is tapped, leaving
            // the user to type the rest.
            if (phone.startsWith("093") || phone.startsWith("090") || phone.startsWith("094") || phone.startsWith("092")) {
                phone = "091";
            }
            operatorDrawable = R.drawable.button_mci;
            maxValue = mciAmounts.length - 1;
            progressValue = mciIndex;
            amount = mciAmounts[mciIndex];
            amountEdit.setEnabled(false);
            amazingChargeViewState = View.GONE;
        } else if (operator.equals("MTN")) {
            // 091, 092 and 099 are replaced by "093". Numbers already starting with 090 or 094 are
            // kept.
            if (phone.startsWith("091") || phone.startsWith("092") || phone.startsWith("099")) {
                phone = "093";
            }
            // In the WiMax flow, every number that is not already 094 ends up as "094". For
            // example, "0991234567" first becomes "093" above, then "094" here. chargeType is also
            // pinned to "WiMax".
            if (extras != null && activityName.equals("WiMax")) {
                if (phone.startsWith("093") || phone.startsWith("090") || phone.startsWith("091") || phone.startsWith("092")) {
                    phone = "094";
                }
                chargeType = "WiMax";
            }
            operatorDrawable = R.drawable.button_mtn;
            maxValue = mtnAmounts.length - 1;
            progressValue = mtnIndex;
            amazingChargeText.setText(R.string.irancell_amazing_charge);
            amount = mtnAmounts[mtnIndex];
            if (extras != null && activityName.contains("WiMax")) {
                amazingChargeViewState = View.GONE;
            }
            amountEdit.setEnabled(true);
            // mtnIndex is captured before setProgress runs below. Clamped progress fires
            // onProgressChanged and overwrites mtnIndex. For example, coming from MCI (max 4) with
            // mtnIndex 8: setProgress(8) is clamped to 4 and mtnIndex becomes 4; the posted
            // runnable later sets progress back to 8 after setMax(10).
            final int savedIndex = mtnIndex;
            amountSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    amountSeekBar.setProgress(savedIndex);
                }
            });
        } else if (operator.equals("RTL")) {
            // Any number without the 092 prefix is cut down to just "092".
            if (!phone.startsWith("092")) {
                phone = "092";
            }
            operatorDrawable = R.drawable.button_rtl;
            maxValue = rtlAmounts.length - 1;
            amazingChargeText.setText(R.string.rightel_amazing_charge);
            progressValue = rtlIndex;
            amount = rtlAmounts[rtlIndex];
            amountEdit.setEnabled(true);
        }

        phoneEdit.setText(phone);
        // The caret goes to the end of the number, ready for the user to keep typing after a bare
        // prefix.
        phoneEdit.setSelection(phone.length());
        amountSeekBar.setProgress(progressValue);
        amountSeekBar.setMax(maxValue);
        amountEdit.setText(amount);
        seekBarToolTip.setText(amount);
        amazingChargeLayout.setVisibility(amazingChargeViewState);
        chargeDetailsLayout.setBackgroundResource(operatorDrawable);
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false. The
     * order is: length, operator prefix, the amazing-charge amount, the saved email, the gateway
     * choice, then the amount range. A true result guarantees that paymentMethod is non-empty,
     * which the submit switch relies on.
     */
    private boolean validateForm() {
        String phoneNumber = phoneEdit.getText().toString();
        String errorText = getResources().getString(R.string.incorrect_cellphone_for_charge);
        // At least 11 characters are required. Longer numbers only fail later if a prefix or
        // pattern check rejects them.
        if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 11) {
            if (operatorType.equals("MCI") && !phoneNumber.startsWith("091") && !phoneNumber.startsWith("099")) {
                Toast.makeText(G.appContext, errorText, Toast.LENGTH_LONG).show();
                return false;
            } else if (extras != null && activityName.equals("WiMax") && !phoneNumber.startsWith("094")) {
                Toast.makeText(G.appContext, errorText, Toast.LENGTH_LONG).show();
                return false;
            } else {
                if (operatorType.equals("MTN")) {
                    String amount = amountEdit.getText().toString();
                    // Requires exactly 11 digits: 0, 9, then 3, 0 or 4, followed by 8 more digits.
                    // For example, "09351234567" passes and "0935123456" fails.
                    if (!phoneNumber.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
                        Toast.makeText(G.appContext, errorText, Toast.LENGTH_LONG).show();
                        return false;
                    } else if (amazingChargeCheckBox.isChecked() && G.parseDigitsToLong(amount) != 1000 && G.parseDigitsToLong(amount) != 2000 && G.parseDigitsToLong(amount) != 5000 && G.parseDigitsToLong(amount) != 10000 && G.parseDigitsToLong(amount) != 20000) {
                        errorDialog = new Dialog(this, R.style.BrineNoTranslucent);
                        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        errorDialog.setCancelable(true);
                        errorDialog.setCanceledOnTouchOutside(true);
                        errorDialog.setContentView(R.layout.dialog_error);

                        TextView textDetail = (TextView) errorDialog.findViewById(R.id.txtDetail);
                        TextView textError = (TextView) errorDialog.findViewById(R.id.txtError);
                        TextView textStatus = (TextView) errorDialog.findViewById(R.id.TextStatus);
                        textStatus.setText(G.appResources.getString(R.string.attention));
                        textError.setText(G.appResources.getString(R.string.mtn_message));

                        textDetail.setVisibility(View.GONE);

                        errorDialog.show();
                        return false;
                    }
                }
                // RTL only checks the 092 prefix beyond the length test. Its amazing-charge
                // amounts are 2000, 5000, 10000 or 20000, so 1000 is rejected here, unlike MTN.
                if (operatorType.equals("RTL")) {
                    String amount = amountEdit.getText().toString();
                    if (!phoneNumber.startsWith("092")) {
                        Toast.makeText(G.appContext, errorText, Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (amazingChargeCheckBox.isChecked() && G.parseDigitsToLong(amount) != 2000 && G.parseDigitsToLong(amount) != 5000 && G.parseDigitsToLong(amount) != 10000 && G.parseDigitsToLong(amount) != 20000) {
                        errorDialog = new Dialog(this, R.style.BrineNoTranslucent);
                        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        errorDialog.setCancelable(true);
                        errorDialog.setCanceledOnTouchOutside(true);
                        errorDialog.setContentView(R.layout.dialog_error);

                        TextView textDetail = (TextView) errorDialog.findViewById(R.id.txtDetail);
                        TextView textError = (TextView) errorDialog.findViewById(R.id.txtError);
                        TextView textStatus = (TextView) errorDialog.findViewById(R.id.TextStatus);
                        textStatus.setText(G.appResources.getString(R.string.attention));
                        textError.setText(G.appResources.getString(R.string.rtl_message));

                        textDetail.setVisibility(View.GONE);

                        errorDialog.show();
                        return false;
                    }
                }
                // The saved email, not a field on this screen, is validated, and only when it is
                // non-empty. This value is kept in userEmail for the online purchase calls.
                userEmail = G.userInfoPrefs.getString("email", "");
                if (!(TextUtils.isEmpty(userEmail))) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                        Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_email), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                // Without a chosen gateway the user is told to pick one. This check comes before
                // the amount range check.
                if (paymentMethod != null && !TextUtils.isEmpty(paymentMethod)) {
                    Long amount = G.parseDigitsToLong(amountEdit.getText().toString());
                    // Both bounds are inclusive, so 500 and 100000 pass. The value comes from
                    // G.parseDigitsToLong applied to the field text.
                    if (amount >= 500 && amount <= 100000)
                        return true;
                    else {
                        Toast.makeText(G.appContext,getString(R.string.chargeLimitTopUp),Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    Toast.makeText(G.appContext, getResources().getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        } else {
            // Reached for empty numbers or numbers shorter than 11 characters.
            Toast.makeText(G.appContext, errorText, Toast.LENGTH_LONG).show();
            return false;
        }
    }



    /**
     * Sets the final charge type sent to PurchaseFlow, overriding what selectOperator stored. A
     * checked amazing charge appends "!" to the operator, as in "MTN!". Otherwise any non-null
     * extras give "WiMax", and the plain operator is used in every other case.
     */
    public void updateChargeType() {
        if (amazingChargeCheckBox.isChecked()) {
            chargeType = operatorType + "!";
        } else if (extras != null) {
            chargeType = "WiMax";
        } else {
            chargeType = operatorType;
        }
    }

    @Override
    public void onClick(View v) {

        // Every click on a view routed here vibrates for 30 ms before being handled.
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        // The toolbar logo closes the screen. The later if-blocks are separate from this chain,
        // but each checks its own ids.
        if (v.getId() == R.id.actionbarLogo) {
            finish();
        } else if (v.getId() == R.id.ButtonMCI) {
            selectOperator("MCI");
        } else if (v.getId() == R.id.ButtonMTN) {
            selectOperator("MTN");
        } else if (v.getId() == R.id.ButtonRTL) {
            selectOperator("RTL");
        }
        if (v.getId() == R.id.imgInformation) {
            showSimChoiceDialog();
        }

        //Choose Gateway Click Listener
        if (v.getId() == R.id.BankZarinpal || v.getId() == R.id.BankUSSD || v.getId() == R.id.BankMobile || v.getId() == R.id.BankInternet ) {
            //radio button state manager
            bankZarinpalLayout.getChildAt(0).setVisibility(View.VISIBLE);
            // All four rows are reset to the unselected look first, then only the clicked row is
            // switched to selected. This keeps exactly one row marked.
            bankZarinpalLayout.getChildAt(1).setVisibility(View.GONE);
            bankUssdLayout.getChildAt(0).setVisibility(View.VISIBLE);
            bankUssdLayout.getChildAt(1).setVisibility(View.GONE);
            bankInternetLayout.getChildAt(0).setVisibility(View.VISIBLE);
            bankInternetLayout.getChildAt(1).setVisibility(View.GONE);
            bankMobileLayout.getChildAt(0).setVisibility(View.VISIBLE);
            bankMobileLayout.getChildAt(1).setVisibility(View.GONE);

            //radio button selection
            switch (v.getId()){
                // The label stored for each row is what the submit switch matches on.
                case R.id.BankInternet:
                    bankInternetLayout.getChildAt(0).setVisibility(View.GONE);
                    bankInternetLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Internet";
                    break;
                case R.id.BankMobile:
                    bankMobileLayout.getChildAt(0).setVisibility(View.GONE);
                    bankMobileLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Mobile";
                    break;
                case R.id.BankZarinpal:
                    bankZarinpalLayout.getChildAt(0).setVisibility(View.GONE);
                    bankZarinpalLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Zarinpal";
                    break;
                case R.id.BankUSSD:
                    bankUssdLayout.getChildAt(0).setVisibility(View.GONE);
                    bankUssdLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "USSD";
                    break;

            }
        }

        //Submit Button Click Listener
        if (v.getId() == R.id.ButtonSubmit) {
            PurchaseFlow.UssdPurchase ussdPurchase = new PurchaseFlow.UssdPurchase();
            PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
            PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();
            // Digits are converted with G.toEnglishDigits before sending. The amount also has its
            // commas stripped, so "1,000" is sent as "1000".
            String phoneEnglish = G.toEnglishDigits(phoneEdit.getText().toString());
            String amountEnglish = G.toEnglishDigits(amountEdit.getText().toString().replace(",", ""));
            // updateChargeType runs only after validation passes, and validation guarantees that
            // paymentMethod is non-null before the string switch below.
            if (validateForm()) {
                updateChargeType();
                switch (paymentMethod) {
                    case "USSD":
                        ussdPurchase.dialTopup(phoneEnglish, chargeType, amountEnglish);
                        break;
                    case "Internet":
                        // The Internet row passes an empty gateway argument, while the
                        // BankZarinpal row passes its own label in the same position.
                        onlinePurchase.onlineTopup(phoneEnglish, chargeType, amountEnglish, userEmail, "");
                        break;
                    case "Mobile":
                            // This path receives both the target number and the user's saved
                            // phone, plus the email loaded from preferences rather than the
                            // validated userEmail.
                            webservicePurchase.topup(chargeType, amountEnglish, phoneEnglish,
                                    G.toEnglishDigits(G.userInfoPrefs.getString("phone","")),
                                    email);
                        break;
                    case "Zarinpal":
                            onlinePurchase.onlineTopup(phoneEnglish, chargeType, amountEnglish, userEmail, paymentMethod);
                        break;

                }
            }
        }
    }

    /**
     * Non-cancelable loading dialog. verifyOrder's callbacks are responsible for dismissing it.
     */
    private void showWaitDialog(){
        //creating loading dialog
        waitDialog = new Dialog(this, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request code 202 is handled as the payment result. RESULT_OK verifies the order
            // saved in PurchaseFlow.orderHash, and any other result only shows a toast.
            if (requestCode == 202){
                if (resultCode == RESULT_OK) verifyOrder(PurchaseFlow.orderHash);
                else Toast.makeText(this,getString(R.string.pay_not_complete),Toast.LENGTH_SHORT).show();
            }else{
                // Any other request code with RESULT_OK is passed to G.pickContactPhone together
                // with the phone field. Exceptions from either branch are only printed.
                if (resultCode == Activity.RESULT_OK) G.pickContactPhone(this, data, phoneEdit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills DialogManager's static pending fields from the server's reply and then asks
     * DialogManager for the result dialog. The fields must be set before createDialog is called.
     */
    private void verifyOrder(String orderCode){
        // Set before the request and replaced with "TopUp" once a response is parsed.
        DialogManager.pendingType = operatorType;
        String url = "https://topup-api.example/services/v3/EasyCharge/verifyOrder/" + orderCode;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-REQUESTED-WITH", "XMLHttpRequest");

        // The wait dialog is shown before sending, and both callbacks dismiss it.
        showWaitDialog();
        new HttpRequestBuilder(this)
                .setUrl(url)
                .setTimeout(20)
                .setMethod(1)
                .setResponseType((byte) 1)
                .setHeaders(headers)
                .send(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse, String response) {
                        Log.i("LOG", "Verify result success in topup activity: " + response);
                        try {
                            // The raw response string is parsed again here. A missing "status" key
                            // makes getString throw, which falls into the catch below.
                            JSONObject jsonData = new JSONObject(response);
                            DialogManager.pendingResponse = jsonData;
                            String status = jsonData.getString("status");
                            DialogManager.pendingStatus = status;
                            // optString returns an empty string rather than throwing when
                            // "errorMessage" is absent.
                            DialogManager.pendingMessage = jsonData.optString("errorMessage");
                            DialogManager.pendingType = "TopUp";
                            Dialog resultDialog = DialogManager.createDialog(TopUpActivity.this);
                            waitDialog.dismiss();
                            resultDialog.show();

                        } catch (Exception ex) {
                            // Parse failures dismiss the wait dialog and show a generic error
                            // toast.
                            waitDialog.dismiss();
                            Log.i("LOG", "Verify result exception in topup activity: ", ex);
                            Toast.makeText(TopUpActivity.this, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int status, String response) {
                        // A failed request only closes the wait dialog and logs the response; the
                        // user gets no message.
                        waitDialog.dismiss();
                        Log.i("LOG", "Verify result failure in topup activity: " + response);

                    }
                });
    }

    /**
     * Handles the contacts permission request. Only the first grant result is read. On grant, the
     * picker opens immediately with a new request code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();

            try {
                // Uses the same counter as the contact button, so this pick also falls into
                // onActivityResult's non-202 branch.
                int pickRequestCode = ++contactRequestCode;
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(pickContactIntent, pickRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
                G.showToast(getString(R.string.unknown_error));
                ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                ACRA.getErrorReporter().handleException(e);
            }
        } else {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Declared at the end but shared by the contact button and the permission callback. Its value
     * is incremented before use, so the first pick uses code 1.
     */
    private int contactRequestCode = 0;
    /**
     * Written by the phone key listener and read by the phone TextWatcher. It stops prefix
     * auto-switching while the user is deleting.
     */
    private boolean backspacePressed = false;

}
