/*
 * Screen for choosing and paying for an internet package for the operator passed in the launching
 * intent. The phone number's prefix and the spinner entry together name a category group.
 * loadCategories reads that group from the package JSON, saved in preferences or else the bundled
 * asset, and shows up to twelve category buttons through showCategoryView, which picks one and
 * calls loadPackages. loadPackages fills parallel per-package lists and makes the first package
 * current; the package dialog or a local "internet_package" broadcast can replace it through the
 * static packageCode, ussdCode and packagePrice fields. On submit, the input is validated and the
 * current package goes to the PurchaseFlow type that matches the selected payment method.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.PackageAdapter;
import com.brineno.app.charge.model.PackageItem;
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the four payment layouts, the submit layout and the package
 * chooser, so onClick below tells them apart by view id.
 */
public class InternetPackageActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Each payment layout has two children: child 0 is visible while the option is unselected and
     * child 1 while it is selected. onCreate and onClick swap them.
     */
    private LinearLayout internetBankLayout;
    private LinearLayout mobileBankLayout;
    private LinearLayout ussdBankLayout;
    private LinearLayout submitLayout;
    /**
     * Rows of category buttons. showCategoryView reveals row one with txtCategory1, row two with
     * txtCategory4, row three with txtCategory7 and row four with txtCategory10, so each row holds
     * three buttons.
     */
    private LinearLayout categoryRowOne;
    private LinearLayout categoryRowTwo;
    private LinearLayout categoryRowThree;
    private LinearLayout categoryRowFour;
    private LinearLayout zarinpalBankLayout;

    private LinearLayout otherLayout;
    private LinearLayout layoutCategory;
    private LinearLayout choosePackageLayout;
    private LinearLayout choosePackageTextLayout;
    private LinearLayout categoryTextLayout;
    private EditText phoneEdit;
    private Spinner prefixSpinner;

    private TextView durationView;
    private TextView priceView;
    private TextView dayVolumeView;
    private TextView nightVolumeView;
    private TextView otherView;

    /**
     * Raised by one before each contact pick, so every pick uses a new request code;
     * onActivityResult does not look at the code.
     */
    private int contactRequestCode = 0;

    /**
     * The current package, static so every instance shares it. loadPackages sets it to the first
     * package of a category, the broadcast receiver overwrites it with the picked package, and
     * submit reads it.
     */
    public static String packageCode;
    public static String ussdCode;
    public static String packagePrice;

    private String operatorName;
    /**
     * Stays null until a payment option is selected; after that it is always one of "Zarinpal",
     * "USSD", "Internet" or "Mobile", because onCreate and onClick set nothing else.
     */
    private String paymentMethod;

    /**
     * True only when the operator's JSON has a group named selectedCategory; it controls the
     * chooser views and blocks submit when false.
     */
    private boolean packageAvailable;

    private String email = "";
    private String selectedCategory; // category_prefix + prefix_input
    /**
     * Tag, that is the full JSON key, of the category button last highlighted; the spinner
     * listener copies it into currentCategory so the same category stays selected in the new group
     * if it exists there.
     */
    private String currentCategoryTag = "";
    /**
     * Group last loaded; the phone watcher compares against it so that typing does not reload an
     * unchanged group.
     */
    private String lastCategory = "";
    private String currentCategory = ""; // category selected by the user

    private List<String> packageNames;

    private int operatorColor;

    /**
     * Parallel lists rebuilt by loadPackages: index i in each describes the i-th package of the
     * selected category, and showPackageDialog relies on them all having the same length as
     * packageNames.
     */
    private ArrayList<String> packageCodes;
    private ArrayList<String> ussdCodes;
    private ArrayList<String> packagePrices;
    private ArrayList<String> dayVolumes;
    private ArrayList<String> nightVolumes;
    private ArrayList<String> packageDurations;
    private ArrayList<String> packageOthers;
    /**
     * Map from category key to package array for the current group. loadCategories sets it and
     * loadPackages reads it, so a group must be loaded before its packages.
     */
    private JSONObject categoriesJson;
    /**
     * Entry names and ids of the category buttons shown for the current group, in display order,
     * used to hide them on a group change and to recolor them on a click. categoryKeys, by
     * contrast, holds every key of the group, including keys with no packages.
     */
    private ArrayList<String> categoryViewNames;
    private ArrayList<Integer> categoryViewIds;
    private ArrayList<String> categoryKeys;
    private TextView noCategoryView;

    /**
     * Id of the highlighted category button; 0 after a spinner change until showCategoryView picks
     * one.
     */
    private int selectedViewId;
    /**
     * Last package dialog built by showPackageDialog; the receiver dismisses it once a package
     * arrives.
     */
    private Dialog packageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_package);
        setupActionBar();

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(packageReceiver, new IntentFilter("internet_package"));


        // Get charge operator
        Bundle extras = getIntent().getExtras();
        // operatorName is used unguarded below, so the launching intent must supply the
        // "operatorName" extra.
        if (extras != null) {
            operatorName = extras.getString("operatorName");
        }

        // The color is looked up by name, e.g. "charge_mtn_default" for operator "mtn";
        // getIdentifier returns 0 when no such color exists, and getColor then throws, so each
        // operator needs this resource.
        findViewById(R.id.layoutPackageDetails).setBackgroundColor(getResources().getColor(
                getResources().getIdentifier("charge_" + operatorName + "_default", "color", getPackageName())));

        // Set operator color of category views
        if (operatorName.equals("mtn")) {
            operatorColor = getResources().getColor(R.color.orange);
        } else if (operatorName.equals("mci")) {
            operatorColor = getResources().getColor(R.color.dark_blue);
        } else {
            operatorColor = getResources().getColor(R.color.dark_purple);
        }

        // get views
        durationView = (TextView) findViewById(R.id.txtDuration);
        priceView = (TextView) findViewById(R.id.txtPrice);
        dayVolumeView = (TextView) findViewById(R.id.txtDayVolume);
        nightVolumeView = (TextView) findViewById(R.id.txtNightVolume);
        otherView = (TextView) findViewById(R.id.txtOther);
        noCategoryView = (TextView) findViewById(R.id.txtNoCategoryValue);

        layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
        otherLayout = (LinearLayout) findViewById(R.id.layoutOther);

        categoryRowOne = (LinearLayout) findViewById(R.id.layoutCategoryRowOne);
        categoryRowTwo = (LinearLayout) findViewById(R.id.layoutCategoryRowTwo);
        categoryRowThree = (LinearLayout) findViewById(R.id.layoutCategoryRowThree);
        categoryRowFour = (LinearLayout) findViewById(R.id.layoutCategoryRowFour);
        choosePackageLayout = (LinearLayout) findViewById(R.id.layoutChoosePackage);
        choosePackageTextLayout = (LinearLayout) findViewById(R.id.layoutChoosePackageText);
        categoryTextLayout = (LinearLayout) findViewById(R.id.layoutCategoryText);

        internetBankLayout = (LinearLayout) findViewById(R.id.BankInternet);
        mobileBankLayout = (LinearLayout) findViewById(R.id.BankMobile);
        zarinpalBankLayout = (LinearLayout) findViewById(R.id.BankZarinpal);
        ussdBankLayout = (LinearLayout) findViewById(R.id.BankUSSD);
        submitLayout = (LinearLayout) findViewById(R.id.ButtonSubmit);

        prefixSpinner = (Spinner) findViewById(R.id.spinner);
        phoneEdit = (EditText) findViewById(R.id.edtPhoneNumber);
        // The title string resource is named exactly after the operator, e.g. a string named
        // "mci".
        logoText.setText(getResources().getString(getResources().getIdentifier(operatorName, "string", getPackageName())));

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // Tapping the logo gives a 30 ms vibration and closes the screen.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                finish();
            }
        });

        // Get previous information from preferences
        email = G.userInfoPrefs.getString("email", "");
        // The saved profile phone prefills the number field, but is replaced by a bare operator
        // prefix when it does not fit the operator.
        String userPhone = G.userInfoPrefs.getString("phone", "");

        phoneEdit.setText(userPhone);
        // The pattern needs exactly 11 digits starting with 093, 090 or 094; "09351234567" is
        // kept, while "09121234567" is replaced by "093". Other operators than the three named
        // keep the saved number as it is.
        if (operatorName.equals("mtn")) {
            if (!userPhone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
                phoneEdit.setText("093");
            }
        } else if (operatorName.equals("mci")) {
            if (!userPhone.startsWith("091") && !userPhone.startsWith("099")) {
                phoneEdit.setText("091");
            }
        } else if (operatorName.equals("rtl")) {
            if (!userPhone.startsWith("092")) {
                phoneEdit.setText("092");
            }
        }
        // Puts the cursor after the prefilled text so the user continues typing the number.
        phoneEdit.setSelection(phoneEdit.length());

        // Spinner
        List<String> spinnerList = new ArrayList<>();
        // Two fixed entries; the chosen label becomes the second half of selectedCategory.
        spinnerList.add(0, "\u0627\u0639\u062a\u0628\u0627\u0631\u06cc");
        spinnerList.add(1, "\u062f\u0627\u0626\u0645\u06cc");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(InternetPackageActivity.this,
                R.layout.spinner_layout, R.id.txtSpinner, spinnerList);
        prefixSpinner.setAdapter(dataAdapter);
        // Android also calls this once for the initial selection after layout, which makes it the
        // first call to loadCategories on this screen.
        prefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedCategory = getCategoryPrefix() + " " + prefixSpinner.getSelectedItem().toString();

                // Recording the group here keeps the phone watcher from loading the same group
                // again.
                lastCategory = selectedCategory;
                categoryIndex = 1;
                selectedViewId = 0;
                // Hides every row and every button of the previous group before loadCategories
                // shows the buttons of the new one; categoryViewNames is null only before the
                // first load.
                if (categoryViewNames != null) {
                    categoryRowOne.setVisibility(View.GONE);
                    categoryRowTwo.setVisibility(View.GONE);
                    categoryRowThree.setVisibility(View.GONE);
                    categoryRowFour.setVisibility(View.GONE);
                    if (categoryViewNames.size() > 0) {
                        for (int j = 0; j < categoryViewNames.size(); j++) {
                            findViewById(getResources().getIdentifier(categoryViewNames.get(j), "id", getPackageName()))
                                    .setVisibility(View.GONE);
                        }
                    }
                }

                // Carries the highlighted category over, so showCategoryView reselects it when the
                // new group has the same key.
                currentCategory = currentCategoryTag;
                loadCategories();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Show the enabled payment gateways and select the first one
        try {
            SharedPreferences prefs = getSharedPreferences("share_preferences", MODE_PRIVATE);
            // A JSON array of gateway names; without a saved value, G.ussdTypesJson is used.
            String paymentGateways = prefs.getString("payment_gateways", G.ussdTypesJson);
            JSONArray paymentArray = new JSONArray(paymentGateways);
            for (int i = 0; i < paymentArray.length(); i++) {
                String bankKey = "Bank" + paymentArray.get(i);
                // Only "USSD" and "Mobile" keep their own layout; any other name, including
                // "Zarinpal", is shown as BankInternet.
                if (!paymentArray.get(i).equals("USSD") && !paymentArray.get(i).equals("Mobile")) {
                    bankKey = "BankInternet";
                }
                int layoutId = getResources().getIdentifier(bankKey, "id", getPackageName());
                // getIdentifier returns 0 for an unknown layout id, and such an entry is skipped.
                if (layoutId != 0) {
                    LinearLayout layout = (LinearLayout) findViewById(layoutId);
                    layout.setVisibility(View.VISIBLE);
                    // The first gateway in the array is preselected; if its layout is missing,
                    // nothing is preselected and validateInput asks the user to choose.
                    if (i == 0) {
                        layout.getChildAt(0).setVisibility(View.GONE);
                        layout.getChildAt(1).setVisibility(View.VISIBLE);
                        paymentMethod = paymentArray.get(i).toString();
                        if (bankKey.equals("BankInternet")) {
                            paymentMethod = "Internet";
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "payment gateway exception in internet package activity: ", e);
        }

        ImageView loadFromContacts = (ImageView) findViewById(R.id.loadFromContacts);
        loadFromContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Android M Permission check
                    if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // The permission is already granted, so the contact picker opens at once.
                        contactRequestCode += 1;
                        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(contactPickerIntent, contactRequestCode);
                    } else {
                        // Explains why access is needed before asking; request code 100 comes back
                        // to onRequestPermissionsResult, which opens the picker when access is
                        // granted.
                        final Dialog needPermissionDialog = new Dialog(G.currentActivity);
                        needPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        needPermissionDialog.setContentView(R.layout.dialog_need_permission);
                        needPermissionDialog.setCanceledOnTouchOutside(false);

                        needPermissionDialog.show();

                        TextView dialogContent = (TextView) needPermissionDialog.findViewById(R.id.txtDescription);
                        dialogContent.setText(G.appResources.getString(R.string.contact_permission_description));
                        Button btnGo = (Button) needPermissionDialog.findViewById(R.id.btnUnderstand);
                        btnGo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                needPermissionDialog.dismiss();
                                ActivityCompat.requestPermissions(G.currentActivity, new String[]{Manifest.permission.READ_CONTACTS}, 100);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    G.showToast(getString(R.string.unknown_error));
                    ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                    ACRA.getErrorReporter().handleException(e);
                    Log.i("LOG", "load from contact exception in internet package activity: ", e);
                }
            }
        });

        // Added after the prefill above, so the setText calls there do not fire it.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // check the length and load packages
                if (charSequence.length() == 11) {
                    selectedCategory = getCategoryPrefix() + " " + prefixSpinner.getSelectedItem().toString();

                    // Reloads only when the group changes, e.g. for mtn, finishing "09412345678"
                    // switches the prefix to "TD-LTE" and so loads a different group than a 093
                    // number with the same spinner entry.
                    if (!selectedCategory.equals(lastCategory)) {
                        categoryIndex = 1;
                        categoryRowOne.setVisibility(View.GONE);
                        categoryRowTwo.setVisibility(View.GONE);
                        categoryRowThree.setVisibility(View.GONE);
                        categoryRowFour.setVisibility(View.GONE);
                        if (categoryViewNames != null && categoryViewNames.size() > 0) {
                            for (int j = 0; j < categoryViewNames.size(); j++) {
                                findViewById(getResources().getIdentifier(categoryViewNames.get(j), "id", getPackageName()))
                                        .setVisibility(View.GONE);
                            }
                        }

                        lastCategory = selectedCategory;
                        loadCategories();

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        internetBankLayout.setOnClickListener(this);
        ussdBankLayout.setOnClickListener(this);
        zarinpalBankLayout.setOnClickListener(this);
        mobileBankLayout.setOnClickListener(this);
        submitLayout.setOnClickListener(this);
        choosePackageLayout.setOnClickListener(this);
    }

    /**
     * Takes the package details carried by an "internet_package" local broadcast, shows them and
     * makes that package the current one for submit.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String durationVal = intent.getStringExtra("duration");
            String priceVal = intent.getStringExtra("price");
            String dayVolumeVal = intent.getStringExtra("day_volume");
            String nightVolumeVal = intent.getStringExtra("night_volume");
            String otherVal = intent.getStringExtra("other");
            String packageCodeVal = intent.getStringExtra("package_id");
            String ussdCodeVal = intent.getStringExtra("ussd_code");

            durationView = (TextView) findViewById(R.id.txtDuration);
            priceView = (TextView) findViewById(R.id.txtPrice);
            dayVolumeView = (TextView) findViewById(R.id.txtDayVolume);
            nightVolumeView = (TextView) findViewById(R.id.txtNightVolume);
            otherView = (TextView) findViewById(R.id.txtOther);
            otherLayout = (LinearLayout) findViewById(R.id.layoutOther);

            durationView.setText(durationVal);
            // The label shows the formatted price, but packagePrice keeps the raw extra; submit
            // strips commas again for USSD.
            priceView.setText(G.formatWithCommas(priceVal));
            dayVolumeView.setText(dayVolumeVal);
            nightVolumeView.setText(nightVolumeVal);
            packageCode = packageCodeVal;
            ussdCode = ussdCodeVal;
            packagePrice = priceVal;
            // Here any non-empty value shows the extra row, whereas fillPackageDetails also hides
            // it for "0".
            if (!otherVal.equals("")) {
                otherLayout.setVisibility(View.VISIBLE);
                otherView.setText(otherVal);
            } else {
                otherLayout.setVisibility(View.GONE);
            }

            // Closes the package list dialog once a package has been received.
            if (packageDialog != null) {
                packageDialog.dismiss();
            } else {
                packageDialog = new Dialog(G.currentActivity);
                packageDialog.dismiss();
            }
        }
    };

    /**
     * Number of the next txtCategory button to fill, starting at 1; the spinner listener and the
     * phone watcher reset it before each loadCategories.
     */
    private int categoryIndex = 1;
    // Prefix of the package category, based on the operator and the phone number
    private String getCategoryPrefix() {

        // For mtn a 094 number selects the "TD-LTE" groups; every other case returns the same
        // fixed label.
        switch (operatorName) {
            case "mtn":
                if (phoneEdit.getText().toString().startsWith("094")) {
                    return "TD-LTE";
                }
                return "\u0633\u06cc\u0645 \u06a9\u0627\u0631\u062a";
            default:
                return "\u0633\u06cc\u0645 \u06a9\u0627\u0631\u062a";
        }
    }

    /**
     * Copies the current package from the *Text fields and the static packagePrice into the detail
     * views; "" or "0", which loadPackages uses when there is no package, hides the extra row.
     */
    private void fillPackageDetails() {

        durationView.setText(durationText);
        priceView.setText(G.formatWithCommas(packagePrice));
        dayVolumeView.setText(dayVolumeText);
        nightVolumeView.setText(nightVolumeText);
        if (otherText.equals("") || otherText.equals("0")) {
            otherLayout.setVisibility(View.GONE);
        } else {
            otherLayout.setVisibility(View.VISIBLE);
            otherView.setText(otherText);
        }
    }

    /**
     * Builds a new dialog on every call and lists the packages of the selected category from the
     * parallel lists filled by loadPackages.
     */
    private void showPackageDialog() {
        packageDialog = new Dialog(InternetPackageActivity.this);
        packageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        packageDialog.setCancelable(true);
        packageDialog.setCanceledOnTouchOutside(true);
        packageDialog.setContentView(R.layout.dialog_package);
        packageDialog.show();
        ListView packageList = (ListView) packageDialog.findViewById(R.id.lstContent);
        ArrayList<PackageItem> packageItems = new ArrayList<>();
        ArrayAdapter<PackageItem> packageItemAdapter = new PackageAdapter(packageItems);
        packageList.setAdapter(packageItemAdapter);

        packageItemAdapter.clear();
        // Walks by packageNames' size, so every parallel list must have at least that many
        // entries.
        for (int i = 0; i < packageNames.size(); i++) {
            PackageItem packageItem = new PackageItem();
            packageItem.duration = packageDurations.get(i);
            packageItem.price = packagePrices.get(i);
            packageItem.dayVolume = dayVolumes.get(i);
            packageItem.nightVolume = nightVolumes.get(i);
            packageItem.ussdCode = ussdCodes.get(i);
            packageItem.packageId = packageCodes.get(i);
            packageItem.other = packageOthers.get(i);
            // The extra row is shown for any non-empty value.
            packageItem.otherVisibility = View.GONE;
            if (!packageOthers.get(i).equals("")) {
                packageItem.otherVisibility = View.VISIBLE;
            }
            packageItemAdapter.add(packageItem);
        }
        packageItemAdapter.notifyDataSetChanged();
    }

    /**
     * True while no button of the current group has been selected; showCategoryView uses it to
     * fall back to the first shown button.
     */
    private boolean autoSelectPending = true;

    /**
     * Loads the group named selectedCategory for the operator and shows one button per category
     * that has packages. The callers set selectedCategory, reset categoryIndex and hide the old
     * buttons first.
     */
    private void loadCategories() {
        try {
            SharedPreferences prefs = getSharedPreferences("share_preferences", MODE_PRIVATE);
            String internetPackages = prefs.getString("internet_packages", "");

            // The asset is read on every call, but its content is used only when nothing is saved
            // in preferences.
            String packageData = G.readAssetFile("assumptions/internet_packages.json");
            JSONArray operatorArray;
            if (internetPackages.equals("")) {
                operatorArray = (new JSONObject(packageData)).getJSONObject(operatorName).names();
            } else {
                operatorArray = (new JSONObject(internetPackages)).getJSONObject(operatorName).names();
            }

            // Ends true only if some group key equals selectedCategory: a match sets true and
            // stops, and each mismatch before it sets false.
            for (int i = 0; i < operatorArray.length(); i++) {
                if (operatorArray.get(i).toString().equals(selectedCategory)) {
                    packageAvailable = true;
                    break;
                } else {
                    packageAvailable = false;
                }
            }

            if (packageAvailable) {
                categoryTextLayout.setVisibility(View.VISIBLE);
                choosePackageLayout.setVisibility(View.VISIBLE);
                choosePackageTextLayout.setVisibility(View.VISIBLE);
                noCategoryView.setVisibility(View.GONE);
            } else {
                categoryTextLayout.setVisibility(View.GONE);
                choosePackageLayout.setVisibility(View.GONE);
                choosePackageTextLayout.setVisibility(View.GONE);
                noCategoryView.setVisibility(View.VISIBLE);
            }

            // getJSONObject throws when the group is missing; the catch below then skips the rest,
            // leaving categoriesJson and the button lists as the last successful load left them.
            if (internetPackages.equals("")) {
                categoriesJson = (new JSONObject(packageData)).getJSONObject(operatorName).getJSONObject(selectedCategory);
            } else {
                categoriesJson = (new JSONObject(internetPackages)).getJSONObject(operatorName).getJSONObject(selectedCategory);
            }

            Iterator<String> categoriesIterator = categoriesJson.keys();

            // Fill categoryViewNames(show txtCategoryValues in the each of txtCategory views)
            categoryViewNames = new ArrayList<>();
            categoryViewIds = new ArrayList<>();
            categoryKeys = new ArrayList<>();
            // Reset per load, so the fallback in showCategoryView can act again for the new group.
            autoSelectPending = true;
            // categoryKeys gets every key, even those whose array is empty, so showCategoryView
            // can tell whether currentCategory exists in this group at all.
            for (int i = 0; i < categoriesJson.names().length(); i++) {
                String category = categoriesJson.names().getString(i);
                categoryKeys.add(category);
            }

            // Only categories with at least one package get a button, numbered in key order: for
            // keys A (3 packages), B (0) and C (2), A fills txtCategory1 and C fills txtCategory2,
            // while B gets none.
            while (categoriesIterator.hasNext()) {
                String categoryVal = categoriesIterator.next();

                // Show txtCategory views
                if (categoriesJson.getJSONArray(categoryVal).length() > 0) {
                    showCategoryView("txtCategory" + categoryIndex, categoryVal);
                    categoryIndex++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "initialize exception in internet package activity: ", e);
        }
    }

    /**
     * Fills the named button with a category, records it, and selects it when it matches
     * currentCategory or when the group has no current category yet; a selection loads that
     * category's packages.
     */
    private void showCategoryView(String viewName, final String categoryVal) {
        TextView finalView = null;
        int categoryId = 0;
        switch (viewName) {
            case "txtCategory1":
                finalView = (TextView) findViewById(R.id.txtCategory1);
                layoutCategory.setVisibility(View.VISIBLE);
                categoryRowOne.setVisibility(View.VISIBLE);
                // The first button of the group seeds currentCategory when none was chosen, so it
                // is the one selected.
                if (currentCategory.equals("")) {
                    currentCategory = categoryVal;
                }
                categoryId = R.id.txtCategory1;
                break;
            case "txtCategory2":
                categoryId = R.id.txtCategory2;
                finalView = (TextView) findViewById(R.id.txtCategory2);
                break;
            case "txtCategory3":
                categoryId = R.id.txtCategory3;
                finalView = (TextView) findViewById(R.id.txtCategory3);
                break;
            case "txtCategory4":
                categoryId = R.id.txtCategory4;
                finalView = (TextView) findViewById(R.id.txtCategory4);
                categoryRowTwo.setVisibility(View.VISIBLE);
                break;
            case "txtCategory5":
                categoryId = R.id.txtCategory5;
                finalView = (TextView) findViewById(R.id.txtCategory5);
                break;
            case "txtCategory6":
                categoryId = R.id.txtCategory6;
                finalView = (TextView) findViewById(R.id.txtCategory6);
                break;
            case "txtCategory7":
                categoryId = R.id.txtCategory7;
                finalView = (TextView) findViewById(R.id.txtCategory7);
                categoryRowThree.setVisibility(View.VISIBLE);
                break;
            case "txtCategory8":
                categoryId = R.id.txtCategory8;
                finalView = (TextView) findViewById(R.id.txtCategory8);
                break;
            case "txtCategory9":
                finalView = (TextView) findViewById(R.id.txtCategory9);
                categoryId = R.id.txtCategory9;
                break;
            case "txtCategory10":
                categoryId = R.id.txtCategory10;
                finalView = (TextView) findViewById(R.id.txtCategory10);
                categoryRowFour.setVisibility(View.VISIBLE);
                break;
            case "txtCategory11":
                categoryId = R.id.txtCategory11;
                finalView = (TextView) findViewById(R.id.txtCategory11);
                break;
            case "txtCategory12":
                categoryId = R.id.txtCategory12;
                finalView = (TextView) findViewById(R.id.txtCategory12);
                break;
            default:
                break;
        }

        // Two fixed substrings are removed from the displayed label only; the tag keeps the full
        // key, which loadPackages and the click handler need.
        String categoryValue = categoryVal.replace("\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0627\u06cc\u0631\u0627\u0646\u0633\u0644", "");
        categoryValue = categoryValue.replace("\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062b\u0627\u0628\u062a", "");
        // Names other than txtCategory1 to txtCategory12 fall to the default case, so nothing is
        // recorded or shown for them.
        if (categoryId != 0) {
            categoryViewNames.add(getResources().getResourceEntryName(categoryId));
            categoryViewIds.add(categoryId);
        }

        if (finalView != null) {
            finalView.setVisibility(View.VISIBLE);
            finalView.setText(categoryValue);
            finalView.setTag(categoryVal);

            // When currentCategory is a key of this group, the fallback is turned off and only the
            // button matching it is selected.
            for (String categoryKey : categoryKeys) {
                if (categoryKey.equals(currentCategory)) {
                    autoSelectPending = false;
                    break;
                }
            }

            // Reselects the category the user had, loading its packages and highlighting its
            // button.
            if (currentCategory.equals(categoryVal)) {
                selectedViewId = getResources().getIdentifier(viewName, "id", getPackageName());

                loadPackages(categoryVal);
                finalView.setBackgroundColor(getResources().getColor(R.color.gray_brown));

                currentCategoryTag = categoryVal;
                autoSelectPending = false;
            }

            // Runs only for the first button shown, when currentCategory is not a key of this
            // group; e.g. after switching groups from a category this group lacks, its first
            // category is selected.
            if (autoSelectPending) {
                selectedViewId = R.id.txtCategory1;
                loadPackages(categoryVal);
                finalView.setBackgroundColor(getResources().getColor(R.color.gray_brown));

                currentCategoryTag = categoryVal;
                autoSelectPending = false;
            }

            // Every button other than the selected one gets the operator color.
            if (categoryId != selectedViewId) {
                finalView.setBackgroundColor(operatorColor);
            }

            final TextView categoryView = finalView;
            finalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click makes this category current, so a later group change tries to keep
                    // it.
                    currentCategoryTag = categoryView.getTag().toString();
                    currentCategory = categoryView.getTag().toString();
                    // Highlights the clicked button and paints every other recorded button in the
                    // operator color.
                    for (int i = 0; i < categoryViewNames.size(); i++) {
                        if ((categoryViewNames.get(i)).equals(getResources().getResourceEntryName(view.getId()))) {
                            findViewById(view.getId()).setBackgroundColor(getResources().getColor(R.color.gray_brown));
                        } else {
                            findViewById(getResources().getIdentifier(categoryViewNames.get(i), "id", getPackageName()))
                                    .setBackgroundColor(operatorColor);
                        }
                    }
                    loadPackages(categoryView.getTag().toString());
                }
            });
        }
    }

    private String durationText, dayVolumeText, nightVolumeText, otherText;
    /**
     * Rebuilds the parallel lists from categoriesJson for one category, makes its first package
     * current and shows it. Every entry needs all eleven string fields read below.
     */
    private void loadPackages(String categoryName) {
        packageCodes = new ArrayList<>();
        ussdCodes = new ArrayList<>();
        packagePrices = new ArrayList<>();
        packageNames = new ArrayList<>();
        dayVolumes = new ArrayList<>();
        nightVolumes = new ArrayList<>();
        packageDurations = new ArrayList<>();
        packageOthers = new ArrayList<>();
        try {
            // Throws when the category key is not in categoriesJson; the catch then clears the
            // current package.
            JSONArray packagesArray = categoriesJson.getJSONArray(categoryName);
            for (int packageIndex = 0; packageIndex < packagesArray.length(); packageIndex++) {
                JSONObject mainObject = packagesArray.getJSONObject(packageIndex);
                // These locals shadow the static fields of the same names, so the statics change
                // only after the loop.
                String packagePrice = mainObject.getString("price");
                String packageCode = mainObject.getString("id");
                String packageName = mainObject.getString("name");
                String packageDuration = mainObject.getString("duration");
                String dayVolume = mainObject.getString("dayVolume");
                String dayUnit = mainObject.getString("dayUsageRange");
                String nightVolume = mainObject.getString("nightVolume");
                String nightUnit = mainObject.getString("nightUsageRange");
                String ussdCode = mainObject.getString("ussdCode");
                String volumeUnit = mainObject.getString("volumeUnit");
                String otherVal = mainObject.getString("other");

                packageNames.add(packageName);
                packageCodes.add(packageCode);
                ussdCodes.add(ussdCode);
                packagePrices.add(packagePrice);
                packageDurations.add(packageDuration);
                packageOthers.add(otherVal);

                // The shown volume joins three fields with spaces, e.g. dayVolume "5", volumeUnit
                // "GB" and dayUsageRange "X" give "5 GB X"; an empty volume stays empty.
                if (!dayVolume.equals("")) {
                    dayVolumes.add(dayVolume + " " + volumeUnit + " " + dayUnit);
                } else {
                    dayVolumes.add("");
                }
                if (!nightVolume.equals("")) {
                    nightVolumes.add(nightVolume + " " + volumeUnit + " " + nightUnit);
                } else {
                    nightVolumes.add("");
                }
            }

            // The first package is the default choice; an empty category sets every value to "0",
            // which fillPackageDetails shows with the extra row hidden.
            if (packageNames.size() > 0) {
                packageCode = packageCodes.get(0);
                ussdCode = ussdCodes.get(0);
                packagePrice = packagePrices.get(0);
                durationText = packageDurations.get(0);
                dayVolumeText = dayVolumes.get(0);
                nightVolumeText = nightVolumes.get(0);
                otherText = packageOthers.get(0);
            } else {
                ussdCode = "0";
                packageCode = "0";
                packagePrice = "0";
                otherText = "0";
                durationText = "0";
                dayVolumeText = "0";
                nightVolumeText = "0";
            }
            fillPackageDetails();
        } catch (JSONException e) {
            // Since each entry is added only after all of its fields are read, packages parsed
            // before the failing one stay in the lists at equal length, and the dialog can still
            // list them.
            e.printStackTrace();
            // A malformed entry leaves no package picked, not the one of the last category.
            ussdCode = packageCode = packagePrice = otherText = durationText = dayVolumeText = nightVolumeText = "0";
            fillPackageDetails();
        }
    }

    /**
     * Checks the form in a fixed order; the first failed check shows its toast and returns false.
     */
    private boolean validateInput() {

        // Any number shorter than 11 characters is rejected first; only the mtn pattern also
        // bounds the length from above, at exactly 11 digits.
        String phone = phoneEdit.getText().toString();
        // Check the cellphone length first
        if (phone == null || TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_cellphone), Toast.LENGTH_LONG).show();
            return false;
        } else if (operatorName.equals("mtn") && !phone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
            // Check MTN.
            Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_mtn_cellphone), Toast.LENGTH_LONG).show();
            return false;
        } else if (operatorName.equals("mci") && !(phone.startsWith("091") || phone.startsWith("099"))) {
            // Check MCI.
            Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_mci_cellphone), Toast.LENGTH_LONG).show();
            return false;
        } else if (operatorName.equals("rtl") && !phone.startsWith("092")) {
            Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_rtl_cellphone), Toast.LENGTH_LONG).show();
            return false;
        } else if (paymentMethod == null || TextUtils.isEmpty(paymentMethod)) {
            Toast.makeText(G.appContext, getResources().getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Any successful pick is handed to G.pickContactPhone to fill the number field, whatever its
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            G.pickContactPhone(InternetPackageActivity.this, data, phoneEdit);
        }
    }

    /**
     * One handler for the package chooser, the payment options and submit; the checks are separate
     * ifs on distinct ids, so exactly one branch matches a click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutChoosePackage) {
            showPackageDialog();
        }

        // Resets all four options to unselected, then marks only the clicked one and records its
        // method.
        if (v.getId() == R.id.BankZarinpal || v.getId() == R.id.BankUSSD ||
                v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile) {
            // Reset all views to deselect
            zarinpalBankLayout.getChildAt(0).setVisibility(View.VISIBLE);
            zarinpalBankLayout.getChildAt(1).setVisibility(View.GONE);
            ussdBankLayout.getChildAt(0).setVisibility(View.VISIBLE);
            ussdBankLayout.getChildAt(1).setVisibility(View.GONE);
            internetBankLayout.getChildAt(0).setVisibility(View.VISIBLE);
            internetBankLayout.getChildAt(1).setVisibility(View.GONE);
            mobileBankLayout.getChildAt(0).setVisibility(View.VISIBLE);
            mobileBankLayout.getChildAt(1).setVisibility(View.GONE);

            // Now set clicked one to selected
            switch (v.getId()) {
                case R.id.BankZarinpal:
                    zarinpalBankLayout.getChildAt(0).setVisibility(View.GONE);
                    zarinpalBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Zarinpal";
                    break;

                case R.id.BankUSSD:
                    ussdBankLayout.getChildAt(0).setVisibility(View.GONE);
                    ussdBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "USSD";
                    break;

                case R.id.BankInternet:
                    internetBankLayout.getChildAt(0).setVisibility(View.GONE);
                    internetBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Internet";
                    break;

                case R.id.BankMobile:
                    mobileBankLayout.getChildAt(0).setVisibility(View.GONE);
                    mobileBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Mobile";
                    break;

                default:
                    break;
            }
        }

        if (v.getId() == R.id.ButtonSubmit) {
            PurchaseFlow.UssdPurchase ussdPurchase = new PurchaseFlow.UssdPurchase();
            PurchaseFlow.OnlinePurchase onlinePurchase = new PurchaseFlow.OnlinePurchase();
            PurchaseFlow.WebservicePurchase webservicePurchase = new PurchaseFlow.WebservicePurchase();

            // The number is passed through G.toEnglishDigits before any purchase call; validation
            // reads the field as typed.
            String cellphone = G.toEnglishDigits(phoneEdit.getText().toString());

            // Submit needs an existing group for the number and spinner choice; otherwise a toast
            // explains that there is none.
            if (packageAvailable) {
                if (validateInput()) {
                    switch (paymentMethod) {
                        case "Zarinpal":
                            // Both online paths use the same call, but Zarinpal passes its method
                            // name as the gateway while Internet passes "".
                            onlinePurchase.onlineInternetPackage(packageCode, cellphone, email, paymentMethod);
                            break;
                        case "USSD":
                            // Dials with the package's USSD code and its price stripped of commas
                            // and apostrophes, e.g. "12,500" becomes "12500".
                            ussdPurchase.dialInternetPackage(ussdCode, cellphone,
                                    G.toEnglishDigits(packagePrice.replace(",", "").replace("'", "")));
                            break;
                        case "Mobile":
                            // The Mobile path also sends the saved profile phone along with the
                            // target number.
                            String userPhone = G.toEnglishDigits(G.userInfoPrefs.getString("phone", ""));
                            webservicePurchase.buyInternetPackage(packageCode, cellphone, email, userPhone);
                            break;
                        case "Internet":
                            onlinePurchase.onlineInternetPackage(packageCode, cellphone, email, "");
                            break;
                        default:
                            break;
                    }
                }
            } else {
                Toast.makeText(G.currentActivity, getResources().getString(R.string.no_value_category), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Removes the receiver registered in onCreate, so broadcasts no longer reach a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(packageReceiver);
    }

    /**
     * Does not check the request code; only the first result counts, and a grant opens the contact
     * picker straight away.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android M permission check
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_allowed),
                    Toast.LENGTH_SHORT).show();
            try {
                contactRequestCode += 1;
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, contactRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
                G.showToast(getString(R.string.unknown_error));
                ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                ACRA.getErrorReporter().handleException(e);
            }
        } else {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_denied),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
