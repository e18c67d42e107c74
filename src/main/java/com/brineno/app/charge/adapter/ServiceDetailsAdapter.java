/*
 * Lists operator services as tappable rows and turns a tap into one of three actions: dialing a
 * code at once, collecting values for a code with placeholders and then dialing it, or starting
 * another activity with the service's details. getView reuses a ServiceViewHolder kept in each
 * row's tag, and bind sets the row's height, background and click handling. For a code with
 * placeholders, showInsertNumberDialog walks a fixed list of field ids and calls selectInputMode
 * to reveal fields and pick inputMode from selectedCode. Its confirm button fills the
 * placeholders, validateInput checks the stored values for that mode, and the code is then dialed
 * or passed to PermissionsResultActivity. The dialog, its inputs, the entered values and the mode
 * all sit in static fields shared by these methods, so each new input dialog overwrites the
 * previous one's state.
 */
package com.brineno.app.charge.adapter;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.brineno.app.charge.model.OperatorServiceItem;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;

/**
 * ArrayAdapter holds the items and serves getItem; each row's look and behavior comes from
 * ServiceViewHolder.bind.
 */
public class ServiceDetailsAdapter extends ArrayAdapter<OperatorServiceItem> {
    /**
     * Set just before a startActivity call and set back to null right after, so it holds an intent
     * only during a launch.
     */
    static Intent activeIntent;
    /**
     * The input dialog from showInsertNumberDialog; the confirm, return and understand handlers
     * close it through this field.
     */
    static Dialog confirmDialog;
    /**
     * fieldLayout and currentFieldName carry the field row under test from the loop in
     * showInsertNumberDialog into selectInputMode.
     */
    static LinearLayout fieldLayout;
    static Button returnButton, confirmButton;
    static EditText songCodeInput, oldSongCodeInput, newSongCodeInput, pinInput, numberInput, amountInput, oldNumberInput, newNumberInput;
    static TextView fillBlankText;
    /**
     * The entered values are stored here by the confirm handler and then read by validateInput.
     * selectedCode is the raw code with placeholders, and inputMode picks the branch in the
     * confirm handler and in validateInput.
     */
    static String firstSongCode, oldSongCodeValue, newSongCodeValue, pinValue, amountValue,
            numberValue, oldNumberValue, newNumberValue, currentFieldName, inputMode, selectedCode;

    /**
     * Every row inflates adapter_operator_services, and the given list becomes the adapter's
     * items.
     */
    public ServiceDetailsAdapter(ArrayList<OperatorServiceItem> data) {
        super(G.appContext, R.layout.adapter_operator_services, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OperatorServiceItem service = getItem(position);

        ServiceViewHolder serviceViewHolder;
        // A new row gets its holder stored as the view tag; a recycled row gets it back from the
        // tag, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_operator_services, parent, false);
            serviceViewHolder = new ServiceViewHolder(convertView);
            convertView.setTag(serviceViewHolder);
        } else {
            serviceViewHolder = (ServiceViewHolder) convertView.getTag();
        }

        // bind runs on every call because a recycled view still carries the previous item's
        // height, background and listener.
        serviceViewHolder.bind(this, service, position);
        return convertView;
    }

    private static class ServiceViewHolder {
        public TextView kindText;
        public LinearLayout contentLayout;
        /**
         * Filled inside the layout listener from kindText's height, once the row has been laid
         * out.
         */
        public int measuredHeight;

        public ServiceViewHolder(View view) {
            kindText = ((TextView) view.findViewById(R.id.txtServiceKind));
            contentLayout = ((LinearLayout) view.findViewById(R.id.layoutContent));
        }

        /**
         * Sets the title, a height rule, the operator background and the tap action. Each step
         * overwrites what a recycled row carried.
         */
        public void bind(final ArrayAdapter<OperatorServiceItem> adapter, final OperatorServiceItem service, final int position) {
            kindText.setText(service.title);
            // Titles that contain the first escaped string but not the second get a height fixed
            // after layout; every other title falls back to wrap_content.
            if (service.title.contains("\u062a\u0648\u0645\u0627\u0646") && !service.title.contains("\u062f\u06a9\u0627")) {
                contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes it run only once per bind. Below API
                        // 16 the removal method has its older name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        ViewGroup.LayoutParams layoutParameter = contentLayout.getLayoutParams();
                        // Read after layout so the title has a real height rather than 0.
                        measuredHeight = kindText.getHeight();
                        if (!G.serviceRowTapped) {
                            // Until some row has been tapped (G.serviceRowTapped is false), the content is
                            // made 20% taller than the title text, for example 50 becomes 60.
                            // After a tap the height equals the title height.
                            layoutParameter.height = measuredHeight + measuredHeight / 5;
                        } else {
                            layoutParameter.height = measuredHeight;
                        }

                        // Assigning the params again makes the view take the new height.
                        contentLayout.setLayoutParams(layoutParameter);
                    }
                });
            } else {
                // a recycled row drops the height fixed for a matching title
                ViewGroup.LayoutParams layoutParameter = contentLayout.getLayoutParams();
                layoutParameter.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentLayout.setLayoutParams(layoutParameter);
            }

            Drawable drawable = null;
            // An operator that matches none of these cases leaves drawable null, which clears the
            // background.
            switch (service.operator) {
                case "mci":
                    drawable = G.appResources.getDrawable(R.drawable.button_mci_collapse_border);
                    break;

                case "mtn":
                    drawable = G.appResources.getDrawable(R.drawable.button_mtn_collapse_border);
                    break;

                case "rtl":
                    drawable = G.appResources.getDrawable(R.drawable.button_rtl_collapse_border);
                    break;
            }

            // setBackground exists from API 16; older devices need setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentLayout.setBackgroundDrawable(drawable);
            } else {
                contentLayout.setBackground(drawable);
            }

            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This tap is what sets G.serviceRowTapped, so rows measured afterward are given the
                    // plain height.
                    G.serviceRowTapped = true;

                    ((Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);

                    // Any dialog that ServiceDetailsActivity still has open is cancelled before
                    // the new action starts.
                    if (ServiceDetailsActivity.currentDialog != null) {
                        ServiceDetailsActivity.currentDialog.cancel();
                    }

                    // dialsCode marks a row that dials a code. Any other row opens an activity.
                    if (service.dialsCode) {
                        // In a tel: URI a raw '#' would begin the fragment and be cut off, so it
                        // is encoded as %23; for example *123# is sent as tel:*123%23.
                        final String HASH = Uri.encode("#");

                        // Codes with placeholders need service input before dialing
                        if (service.value.contains("number") || service.value.contains("numbers") || service.value.contains("code") || service.value.contains("pin")) {
                            // Must be set before showInsertNumberDialog, because selectInputMode
                            // reads it while the dialog's fields are scanned.
                            selectedCode = service.value;
                            showInsertNumberDialog(service);
                        } else {
                            // With CALL_PHONE granted, ACTION_CALL dials at once without a dialer
                            // screen.
                            if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                activeIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + service.value.replace("#", HASH)));
                                // NEW_TASK is required because the start goes through a context
                                // that may not be an Activity.
                                activeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                G.baseContext.startActivity(activeIntent);
                                activeIntent = null;
                            } else {
                                // Kept final so the click listener can pass the unencoded code as
                                // the "operator" extra.
                                final String ussdCode = service.value;
                                final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_need_permission);
                                // A tap outside does not close this dialog.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                                TextView description = (TextView) dialog.findViewById(R.id.txtDescription);
                                description.setText(G.appResources.getString(R.string.services_permission_description));

                                Button understandButton = (Button) dialog.findViewById(R.id.btnUnderstand);
                                understandButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();

                                        Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("service", "operatorsServices");
                                        intent.putExtra("operator", ussdCode);
                                        G.appContext.startActivity(intent);
                                    }
                                });
                            }
                        }
                    } else {
                        // A title equal to the first escaped string opens InternetPackageActivity;
                        // a title containing the second opens TopUpActivity in "WiMax" mode;
                        // anything else opens ServiceDetailsActivity.
                        if (service.title.equals("\u062e\u0631\u06cc\u062f \u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a")) {
                            activeIntent = new Intent(G.baseContext, InternetPackageActivity.class);
                        } else if (service.title.contains("\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633")) {
                            activeIntent = new Intent(G.baseContext, TopUpActivity.class);
                            activeIntent.putExtra("activityName", "WiMax");
                            activeIntent.putExtra("activityTitle", service.title);
                        } else {
                            activeIntent = new Intent(G.baseContext, ServiceDetailsActivity.class);

                            // Titles that contain any of these four escaped strings get an empty
                            // activityName, and all others get "dialog".
                            if (service.title.contains("\u0646\u06cc\u062a\u0631\u0648") || service.title.contains("\u0646\u0648\u062a\u0631\u06cc\u0646\u0648") || service.title.contains("\u067e\u0627\u06cc\u0647") || service.title.contains("\u062d\u0631\u0641\u0647 \u0627\u06cc")) {
                                activeIntent.putExtra("activityName", "");
                            } else {
                                activeIntent.putExtra("activityName", "dialog");
                            }

                            activeIntent.putExtra("title", service.title);
                            activeIntent.putExtra("values", service.value);
                        }

                        // All three branches share the operatorName extra and the same launch
                        // steps.
                        activeIntent.putExtra("operatorName", service.operator);
                        activeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        G.baseContext.startActivity(activeIntent);
                        activeIntent = null;
                    }
                }
            });
        }
    }

    /**
     * Builds the input dialog for a code with placeholders, showing only the fields the code
     * needs, and wires its buttons. selectedCode must already hold the code.
     */
    private static void showInsertNumberDialog(final OperatorServiceItem service) {
        confirmDialog = new Dialog(G.currentActivity);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setContentView(R.layout.dialog_insert_number);
        confirmDialog.show();

        // Each name gets "layout" in front to form an id name; for example "Pin" becomes layoutPin
        // and "DividerPin" becomes layoutDividerPin.
        String[] layouts = new String[]{"FirstSongCode", "OldSongCode", "NewSongCode", "Pin", "Amount", "FirstNumber",
                "OldNumber", "NewNumber", "DividerFirstSongCode", "DividerOldSongCode", "DividerNewSongCode",
                "DividerPin", "DividerAmount", "DividerFirstNumber", "DividerOldNumber", "DividerNewNumber"};

        // Each id found is handed to selectInputMode through the static fieldLayout and
        // currentFieldName, so those two must be set before that call. Ids that do not exist in the
        // package resolve to 0 and are skipped.
        for (String layout : layouts) {
            String currentLayout = "layout" + layout;
            // The id is looked up by name at runtime; getIdentifier returns 0 when no such id
            // exists.
            int fieldId = G.appResources.getIdentifier(currentLayout, "id", G.appContext.getPackageName());

            if (fieldId != 0) {
                fieldLayout = (LinearLayout) confirmDialog.findViewById(fieldId);
                // The entry name comes back as, for example, layoutDividerPin, so the
                // contains("Pin") test in selectInputMode shows both the field and its divider.
                currentFieldName = G.appResources.getResourceEntryName(fieldId);
                selectInputMode();
            }
        }

        // Every input is looked up, visible or not; the confirm handler reads only the ones for
        // the current inputMode.
        songCodeInput = (EditText) confirmDialog.findViewById(R.id.edtSongCode);
        oldSongCodeInput = (EditText) confirmDialog.findViewById(R.id.edtOldSongCode);
        newSongCodeInput = (EditText) confirmDialog.findViewById(R.id.edtNewSongCode);
        pinInput = (EditText) confirmDialog.findViewById(R.id.edtPin);
        numberInput = (EditText) confirmDialog.findViewById(R.id.edtNumber);
        amountInput = (EditText) confirmDialog.findViewById(R.id.edtAmount);
        oldNumberInput = (EditText) confirmDialog.findViewById(R.id.edtOldNumber);
        newNumberInput = (EditText) confirmDialog.findViewById(R.id.edtNewNumber);

        confirmButton = (Button) confirmDialog.findViewById(R.id.btnConfirm);
        returnButton = (Button) confirmDialog.findViewById(R.id.btnReturn);
        fillBlankText = (TextView) confirmDialog.findViewById(R.id.txtFillBlank);

        // The hint strip takes the operator's color; any other operator keeps the layout's own
        // background.
        switch (service.operator) {
            case "mci":
                fillBlankText.setBackgroundColor(G.appResources.getColor(R.color.charge_mci_default));
                break;

            case "mtn":
                fillBlankText.setBackgroundColor(G.appResources.getColor(R.color.charge_mtn_default));
                break;

            case "rtl":
                fillBlankText.setBackgroundColor(G.appResources.getColor(R.color.charge_rtl_default));
                break;
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String HASH = Uri.encode("#");
                String operatorDial = "";

                // Fill the placeholders of the code with the entered values
                switch (inputMode) {
                    case "insertWaitingSong":
                        firstSongCode = songCodeInput.getText().toString();
                        // String.replace swaps every literal occurrence; for example *1*first song
                        // code# with 123 entered becomes *1*123#.
                        operatorDial = service.value.replace("first song code", firstSongCode);
                        break;

                    case "changeWaitingSong":
                        oldSongCodeValue = oldSongCodeInput.getText().toString();
                        newSongCodeValue = newSongCodeInput.getText().toString();
                        operatorDial = service.value.replace("old song code", oldSongCodeValue).replace("new song code", newSongCodeValue);
                        break;

                    case "insertAmount":
                        pinValue = pinInput.getText().toString();
                        amountValue = amountInput.getText().toString();
                        numberValue = numberInput.getText().toString();
                        // The phrases "pins", "destination numbers" and "amount" are replaced in
                        // this order as literal text.
                        operatorDial = service.value.replace("pins", pinValue)
                                .replace("destination numbers", numberValue).replace("amount", amountValue);
                        break;

                    case "insertNewNumber":
                        numberValue = numberInput.getText().toString();
                        operatorDial = service.value.replace("number", numberValue);
                        break;

                    case "changeNumbers":
                        oldNumberValue = oldNumberInput.getText().toString();
                        newNumberValue = newNumberInput.getText().toString();
                        // Both phrases are replaced whole, so each entered number lands in its own
                        // slot.
                        operatorDial = service.value.replace("old numbers", oldNumberValue)
                                .replace("new numbers", newNumberValue);
                        break;

                    case "insertCode":
                        pinValue = pinInput.getText().toString();
                        operatorDial = service.value.replace("pin", pinValue);
                        break;
                }

                // validateInput checks the values just stored, not operatorDial. On false nothing
                // is dialed and the input dialog stays open for correction.
                if (validateInput(service)) {
                    // Without CALL_PHONE the filled-in code is handed to
                    // PermissionsResultActivity, which dials it once permission is granted, and
                    // the input dialog stays open until the service taps understand.
                    if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        Log.i("LOG", "if adapter");

                        // Captured final so the understand handler can pass the filled-in code on.
                        final String ussdCode = operatorDial;
                        final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_need_permission);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();

                        TextView description = (TextView) dialog.findViewById(R.id.txtDescription);
                        description.setText(G.appResources.getString(R.string.call_permission_description));

                        Button understandButton = (Button) dialog.findViewById(R.id.btnUnderstand);
                        understandButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both dialogs close before PermissionsResultActivity is started
                                // with the code.
                                confirmDialog.dismiss();
                                dialog.dismiss();

                                Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("service", "operatorsServices");
                                intent.putExtra("operator", ussdCode);
                                G.appContext.startActivity(intent);
                            }
                        });
                    } else {
                        // The '#' characters are encoded as in the direct dial path, and the input
                        // dialog closes once the call is started.
                        activeIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + operatorDial.replace("#", HASH)));
                        activeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        G.baseContext.startActivity(activeIntent);
                        Log.i("LOG", "else adapter");
                        confirmDialog.dismiss();
                        activeIntent = null;
                    }
                }
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the input dialog without dialing.
                confirmDialog.cancel();
            }
        });
    }

    /**
     * Returns true only when the fields of the current inputMode pass every check. Each failure
     * returns false right away, most of them after a toast; a mode with no case here passes.
     */
    private static boolean validateInput(OperatorServiceItem service) {
        String fillBlankMessage = G.appResources.getString(R.string.please_fill_all_blanks);

        switch (inputMode) {
            case "insertWaitingSong":
                if (TextUtils.isEmpty(firstSongCode)) {
                    Toast.makeText(G.appContext, G.appResources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;

            case "changeWaitingSong":
                if (TextUtils.isEmpty(oldSongCodeValue) || TextUtils.isEmpty(newSongCodeValue)) {
                    Toast.makeText(G.appContext, G.appResources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    // Giving the same code twice is rejected with the same_code message.
                    if (oldSongCodeValue.equals(newSongCodeValue)) {
                        Toast.makeText(G.appContext, G.appResources.getString(R.string.same_code), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                break;

            case "insertAmount":
                if (TextUtils.isEmpty(pinValue) || TextUtils.isEmpty(numberValue) || TextUtils.isEmpty(amountValue)) {
                    Toast.makeText(G.appContext, G.appResources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    // Numbers shorter than 11 characters are rejected before G.validateCellphone
                    // is asked, and the operator is passed upper-cased, for example "mci" as
                    // "MCI".
                    if (numberValue.length() < 11) {
                        Toast.makeText(G.appContext, fillBlankMessage, Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        if (!G.validateCellphone(numberValue, service.operator.toUpperCase(), true)) {
                            return false;
                        }
                    }
                }
                break;

            case "insertNewNumber":
                if (TextUtils.isEmpty(numberValue)) {
                    Toast.makeText(G.appContext, G.appResources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    if (numberValue.length() < 11) {
                        Toast.makeText(G.appContext, fillBlankMessage, Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        if (!G.validateCellphone(numberValue, service.operator.toUpperCase(), true)) {
                            return false;
                        }
                    }
                }
                break;

            case "changeNumbers":
                if (TextUtils.isEmpty(oldNumberValue) || TextUtils.isEmpty(newNumberValue)) {
                    Toast.makeText(G.appContext, G.appResources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    // Both numbers must have at least 11 characters, both must pass
                    // G.validateCellphone, and they must differ; the same number entered twice
                    // gets the same_cellphone toast.
                    if (oldNumberValue.length() < 11 || newNumberValue.length() < 11) {
                        Toast.makeText(G.appContext, fillBlankMessage, Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        if (G.validateCellphone(oldNumberValue, service.operator.toUpperCase(), true)) {
                            if (G.validateCellphone(newNumberValue, service.operator.toUpperCase(), true)) {
                                if (oldNumberValue.equals(newNumberValue)) {
                                    Toast.makeText(G.appContext, G.appResources.getString(R.string.same_cellphone), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                break;

            case "insertCode":
                if (TextUtils.isEmpty(pinValue)) {
                    Toast.makeText(G.appContext, G.appResources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
        }

        return true;
    }

    // Shows the field matching the placeholders of the selected code and picks the input mode
    private static void selectInputMode() {
        // Called once for each field id found. It shows fieldLayout only when that field belongs
        // to the code's placeholder set, and sets inputMode to that set's name.
        if (selectedCode.contains("new song code")) {
            if (currentFieldName.contains("OldSongCode") || currentFieldName.contains("NewSongCode")) {
                fieldLayout.setVisibility(View.VISIBLE);
                inputMode = "changeWaitingSong";
            }
        } else if (selectedCode.contains("first song code")) {
            if (currentFieldName.contains("FirstSongCode")) {
                fieldLayout.setVisibility(View.VISIBLE);
                inputMode = "insertWaitingSong";
            }
        } else if (selectedCode.contains("amount")) {
            // Amount codes show the Amount, FirstNumber and Pin rows, and their dividers match the
            // same tests.
            if (currentFieldName.contains("Amount") || currentFieldName.contains("FirstNumber") || currentFieldName.contains("Pin")) {
                fieldLayout.setVisibility(View.VISIBLE);
                inputMode = "insertAmount";
            }
        } else if (selectedCode.contains("old numbers")) {
            if (currentFieldName.contains("NewNumber") || currentFieldName.contains("OldNumber")) {
                fieldLayout.setVisibility(View.VISIBLE);
                inputMode = "changeNumbers";
            }
        } else if (selectedCode.contains("number")) {
            if (currentFieldName.contains("FirstNumber")) {
                fieldLayout.setVisibility(View.VISIBLE);
                inputMode = "insertNewNumber";
            }
        } else {
            // The last branch also needs "pin" in the code; any other code shows no field.
            if (selectedCode.contains("pin") && currentFieldName.contains("Pin")) {
                fieldLayout.setVisibility(View.VISIBLE);
                inputMode = "insertCode";
            }
        }
    }
}
