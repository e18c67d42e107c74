/*
 * Lets the user type or scan a bill id and payment id, checks both with a weighted mod-11 check
 * digit as they are typed, shows the bill type and amount once both match, and hands the payment
 * to PurchaseFlow by the chosen method. One screen serves bills and car fines: the activity_name
 * extra picks the mode, and a bill id whose type digit disagrees with the mode rewrites that extra
 * and recreates the activity. Typed ids are mirrored into G.billId and G.paymentId, so onResume
 * can restore them after recreation. Scanner and payment results come back through
 * onActivityResult, and a finished payment is checked by verifyOrder, which shows a wait dialog
 * and then a receipt built by DialogManager.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.util.CarFineDialog;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.charge.util.InquiryDialog;
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class BillActivity extends ToolbarActivity implements View.OnClickListener {
	RelativeLayout                scanButton, inquiryButton, payCarFineButton;
	LinearLayout submitButton, zarinpalBank, ussdBank, internetBank, mobileBank, informationLayout, raahvarLayout;
	EditText      billIdEdit, paymentIdEdit;
	TextView      inquiryText, billAmountText;
	ImageView     billTypeImage, informationImage;
	/**
	 * Set only by the two TextWatchers; refreshBillDisplay does nothing until both are true.
	 */
	boolean       billIdValid, paymentIdValid;
	String selectedBillType;
	/**
	 * Holds "Internet", "Zarinpal", "USSD", "Mobile" or null, and the submit switch dispatches on
	 * it.
	 */
	String paymentMethod = "Internet";
	/**
	 * Drawable id found from the bill type digit in refreshBillDisplay and passed to the receipt
	 * dialog in verifyOrder.
	 */
	int    billImageResId;
	String activityName; // if value equals the pay_bill string, the view is set up
	// for bills.
	NumberFormat numberFormat    = NumberFormat.getNumberInstance();
	/**
	 * Read from G.userInfoPrefs in onCreate, empty when nothing is stored, so validateForm then
	 * rejects the phone.
	 */
	String       phone, email;
	private String orderId;
	/**
	 * Replaced on each showWaitDialog call and dismissed by the verifyOrder callbacks.
	 */
	Dialog        waitDialog;
	ScrollView    scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill);
		setupActionBar();

		// When the stored disable flag is set, the exit dialog is shown, but the rest of the setup
		// below still runs.
		SharedPreferences systemPreferences = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
		boolean           isDisabled        = systemPreferences.getBoolean("disable", false);
		if (isDisabled) {
			String errorMessage = systemPreferences.getString("error_message", "");
			showExitDialog(errorMessage);
		}
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);
		logoLayout.setOnClickListener(this);
		phone = G.userInfoPrefs.getString("phone", "");
		email = G.userInfoPrefs.getString("email", "");
		// Get view elements
		scanButton = (RelativeLayout) findViewById(R.id.ButtonScann);
		informationLayout = (LinearLayout) findViewById(R.id.layoutInformation);
		submitButton = (LinearLayout) findViewById(R.id.ButtonSubmit);
		zarinpalBank = (LinearLayout) findViewById(R.id.BankZarinpal);
		ussdBank = (LinearLayout) findViewById(R.id.BankUSSD);
		internetBank = (LinearLayout) findViewById(R.id.BankInternet);
		mobileBank = (LinearLayout) findViewById(R.id.BankMobile);
		billIdEdit = (EditText) findViewById(R.id.editBillID);
		paymentIdEdit = (EditText) findViewById(R.id.editPaymentID);
		billTypeImage = (ImageView) findViewById(R.id.imageBillType);
		billAmountText = (TextView) findViewById(R.id.billAmount);
		inquiryText = (TextView) findViewById(R.id.txtInquiry);
		inquiryButton = (RelativeLayout) findViewById(R.id.btnInquiry);
		payCarFineButton = (RelativeLayout) findViewById(R.id.btnPayCarFine);
		raahvarLayout = (LinearLayout) findViewById(R.id.layoutRaahvar);
		informationImage = (ImageView) findViewById(R.id.imgInformation);

		// A caller must supply the activity_name extra, because getExtras() and the string are
		// used here without a null check.
		activityName = getIntent().getExtras().getString("activity_name");
		if (activityName.equals(G.appResources.getString(R.string.pay_bill))) {
			logoText.setText(G.appResources.getString(R.string.pay_bill));
			findViewById(R.id.layoutMain).setBackgroundColor(G.appResources.getColor(R.color.activity_background));
		} else {
			logoText.setText(G.appResources.getString(R.string.pay_car_fine));
			inquiryText.setText(R.string.car_fine_inquiry);
			// Car-fine mode hides the button that switches into car-fine mode and shows the
			// car-fine layout instead.
			payCarFineButton.setVisibility(View.GONE);
			raahvarLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.layoutMain).setBackgroundColor(Color.parseColor("#87ceeb"));
		}
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		//Listener for Bill Id Edit Field
		billIdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is stored on every change, before any validation, so even partial input
				// survives recreate() and is restored in onResume.
				G.billId = billIdEdit.getText().toString();
				String writtenCode      = s.toString();
				int    writtenCodeLength = writtenCode.length();
				// At least three characters are needed so the code passed to validateCheckDigit
				// keeps two or more digits.
				if (writtenCodeLength > 2) {
					int checkDigit = 0;
					try {
						// The last digit of the bill id is its check digit. For example, "1236"
						// gives code "123", whose computed digit is 6, so it is valid.
						checkDigit = Integer.parseInt(writtenCode.substring(
								writtenCodeLength - 1, writtenCodeLength));
						String validationCode = writtenCode.substring(0,
								writtenCodeLength - 1);
						if (validateCheckDigit(validationCode, checkDigit)) {
							billIdEdit.setBackgroundResource(R.drawable.edit_text_green);
							billIdValid = true;
							// Thirteen digits is a full bill id, the same length as each half of a
							// scanned barcode.
							if (billIdEdit.getText().toString().length() == 13) {
								paymentIdEdit.requestFocus();
							}
						} else {
							billIdEdit.setBackgroundResource(R.drawable.edit_text_red);
							billIdValid = false;
						}
						refreshBillDisplay();
					} catch (NumberFormatException ex) {
						Toast.makeText(G.appContext,
								getString(R.string.not_valid_number),
								Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Listener for Payment Id Edit Field
		paymentIdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				G.paymentId = paymentIdEdit.getText().toString();
				String writtenCode      = s.toString();
				int    writtenCodeLength = writtenCode.length();
				if (writtenCodeLength > 2) {
					int checkDigit = 0;
					try {
						// A payment id has two check digits: the second-to-last checks the digits
						// before it, and the last is checked in refreshBillDisplay over the bill
						// id and payment id together. For example, "12360" gives code "123" and
						// check digit 6, which is valid.
						checkDigit = Integer.parseInt(writtenCode
								.substring(writtenCodeLength - 2,
										writtenCodeLength - 1));
						String validationCode = writtenCode.substring(0,
								writtenCodeLength - 2);
						if (validateCheckDigit(validationCode, checkDigit)) {
							paymentIdEdit
									.setBackgroundResource(R.drawable.edit_text_green);
							paymentIdValid = true;
						} else {
							paymentIdEdit.setBackgroundResource(R.drawable.edit_text_red);
							paymentIdValid = false;
						}
						refreshBillDisplay();
					} catch (NumberFormatException ex) {
						Toast.makeText(G.appContext,
								getString(R.string.not_valid_number),
								Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		scanButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		zarinpalBank.setOnClickListener(this);
		ussdBank.setOnClickListener(this);
		mobileBank.setOnClickListener(this);
		internetBank.setOnClickListener(this);
		inquiryButton.setOnClickListener(this);
		payCarFineButton.setOnClickListener(this);
		informationImage.setOnClickListener(this);
		// Internet starts selected: in each bank layout child 1 is the selected look and child 0
		// the unselected one.
		ussdBank.setVisibility(View.GONE);
		mobileBank.setVisibility(View.GONE);
		internetBank.setVisibility(View.VISIBLE);
		internetBank.getChildAt(0).setVisibility(View.GONE);
		internetBank.getChildAt(1).setVisibility(View.VISIBLE);
		paymentMethod = "Internet";
		// When the server has not enabled them, the Zarinpal and Internet options are hidden,
		// and "Internet" is no longer the method.
		if (! G.onlinePaymentEnabled) {
			Log.i("LOG","server use banks");
			zarinpalBank.setVisibility(View.GONE);
			internetBank.setVisibility(View.GONE);
			paymentMethod = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setText fires the TextWatcher, which revalidates the field and writes the same text back
		// into G.billId.
		billIdEdit.setText(G.billId);
		// Moves the cursor to the end of the restored text.
		if (billIdEdit.length() > 0) billIdEdit.setSelection(G.billId.length());
		paymentIdEdit.setText(G.paymentId);
		if (paymentIdEdit.length() > 0) paymentIdEdit.setSelection(G.paymentId.length());
	}

	/**
	 * Validation check digit
	 *
	 * @param inputString
	 *            inputString is sequence of check digit
	 * @param checkDigit
	 *            checkDigit is the ORIGINAL check digit
	 * @return true if result equal to checkDigit
	 */
	private boolean validateCheckDigit(String inputString, int checkDigit) {
		// Walks the digits from the rightmost, with weights 2 through 7 repeating, and sums the
		// products modulo 11; a remainder of 0 or 1 gives 0, and any other r gives 11 − r. For
		// example, "123" gives 3×2 + 2×3 + 1×4 = 16, 16 mod 11 = 5, and 11 − 5 = 6.
		String[] inputArray     = inputString.split("");
		int      multiplyFactor = 2, sum = 0;
		// Any non-digit throws NumberFormatException, which the callers catch.
		for (int i = inputArray.length - 1; i >= 0; i--) {
			sum += Integer.parseInt(inputArray[i]) * multiplyFactor;
			multiplyFactor++;
			// After weight 7 the next digit gets weight 2 again.
			if (multiplyFactor == 8) multiplyFactor = 2;
		}
		int mod = sum % 11;
		if (mod <= 1) mod = 0;
		if (mod > 1) mod = 11 - mod;
		return (mod == checkDigit);
	}

	/**
	 * Runs after every valid-or-invalid change of either field, and only when both fields passed
	 * their own check does it test the combined check and decide whether the information layout
	 * shows.
	 */
	private void refreshBillDisplay() {
		if (billIdValid && paymentIdValid) {
			String billId = billIdEdit.getText().toString();
			String payId  = paymentIdEdit.getText().toString();
			// With a payment id of at most one character, fullId "1" is checked against 0, which
			// always fails: 1×2 = 2, and 11 − 2 = 9.
			String fullId = "1";
			int    checkId;
			if (payId.length() > 1) {
				// The bill id is joined with the payment id minus its last digit, with leading
				// zeros removed by Long.parseLong. For example, bill "1236" and payment "12360"
				// give "12361236", checked against the last digit 0.
				fullId = "" + Long.parseLong(billId) + Long.parseLong(payId.substring(0, payId.length() - 1));
				checkId = Integer.parseInt("" + Long.parseLong(payId.substring(payId.length() - 1, payId.length())));
			} else
			{
				checkId = 0;
			}
			boolean correctPaymentInfo = validateCheckDigit(fullId, checkId);
			if (correctPaymentInfo) {
				// Get Bill Type from bill id
				selectedBillType = G.billId.substring(G.billId.length() - 2,
						G.billId.length() - 1);
				// Looks up a drawable named "bill" plus the digit, for example "bill2".
				// getIdentifier returns 0 when no such drawable exists.
				billImageResId = G.appResources.getIdentifier("bill" + selectedBillType, "drawable", getPackageName());
				if (activityName.equals(getString(R.string.pay_bill))) {
					// Type 9 belongs to car fines and every other type to bills. When the mode
					// does not match, the extra is rewritten and recreate() rebuilds the screen in
					// the right mode, and onResume restores the ids from G.
					if (selectedBillType.equals("9")) {
						getIntent().putExtra("activity_name",
								G.appResources.getString(R.string.pay_car_fine));
						recreate();
					}
				} else {
					if (! selectedBillType.equals("9")) {
						getIntent().putExtra("activity_name",
								G.appResources.getString(R.string.pay_bill));
						recreate();
					}
				}
                // The amount is the payment id without its last five digits, times 100. For
                // example, "1500012345" gives "15000", so 1,500,000. With five or fewer digits,
                // amount and the image keep their earlier values.
                if (G.paymentId.length() > 5) {
                    amount = Integer.parseInt(G.paymentId.substring(0,
                                    G.paymentId.length() - 5)
                    ) * 100;
                    // Set Information
                    billTypeImage.setBackgroundResource(billImageResId);
                    billAmountText.setText("" + numberFormat.format(amount));
                }
				// Show bill information
				informationLayout.setVisibility(View.VISIBLE);
			} else {
				informationLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Method to validate input form
	 *
	 * @return boolean , true if input is valid
	 */
	private boolean validateForm() {
		// An 11-character phone is needed before the pattern below is tried.
		if (phone == null || TextUtils.isEmpty(phone) || phone.length() < 11) {
			Toast.makeText(G.appContext, getString(R.string.support), Toast.LENGTH_LONG).show();
			return false;
		}

		// matches() covers the whole string: two characters that are each 0 or 9, then nine
		// digits, so 11 characters in all, such as "09" followed by nine digits.
		if ( ! phone.matches("([09]{2})([0-9]{9})")) {
			Toast.makeText(G.appContext, getString(R.string.not_valid_phone), Toast.LENGTH_LONG)
					.show();
			return false;
		}

		// The watchers' checks are rerun on the current text here instead of relying on
		// billIdValid and paymentIdValid, which keep stale values when a field becomes shorter
		// than three characters.
		String billIdString = billIdEdit.getText().toString();
		if (billIdString == null || TextUtils.isEmpty(billIdString)) {
			Toast.makeText(G.appContext, getString(R.string.bill_number), Toast.LENGTH_LONG).show();
			return false;
		}
		if (billIdString.length() > 2) {
			try {
				int checkDigit = Integer.parseInt(billIdString.substring(billIdString.length() - 1, billIdString.length()));
				if ( ! validateCheckDigit(billIdString.substring(0, billIdString.length() - 1), checkDigit)) {
					Toast.makeText(G.appContext, getString(R.string.invalid_bill_number), Toast.LENGTH_LONG)
							.show();
					return false;
				}
			} catch (NumberFormatException e) {
				Toast.makeText(G.appContext, getString(R.string.not_valid_number), Toast.LENGTH_LONG)
						.show();
				return false;
			}
		} else {
			Toast.makeText(G.appContext, getString(R.string.invalid_bill_number), Toast.LENGTH_LONG).show();
			return false;
		}

		String payIdString = paymentIdEdit.getText().toString();
		if (payIdString == null || TextUtils.isEmpty(payIdString)) {
			Toast.makeText(G.appContext, getString(R.string.enter_bill_number), Toast.LENGTH_LONG).show();
			return false;
		}
		if (payIdString.length() > 2) {
			try {
				int checkDigit = Integer.parseInt(payIdString.substring(payIdString.length() - 2, payIdString.length() - 1));
				if ( ! validateCheckDigit(payIdString.substring(0, payIdString.length() - 2), checkDigit)) {
					Toast.makeText(G.appContext, getString(R.string.invalid_enter_bill_number), Toast.LENGTH_LONG)
							.show();
					return false;
				}
			} catch (NumberFormatException e) {
				Toast.makeText(G.appContext, getString(R.string.not_valid_number), Toast.LENGTH_LONG)
						.show();
				return false;
			}
		} else {
			Toast.makeText(G.appContext, getString(R.string.invalid_enter_bill_number), Toast.LENGTH_LONG)
					.show();
			return false;
		}

		// This is the same combined bill and payment check as in refreshBillDisplay.
		String fullId = "1";
		int    checkId;
		if (payIdString.length() > 1) {
			fullId = "" + Long.parseLong(billIdString) + Long.parseLong(payIdString.substring(0, payIdString.length() - 1));
			checkId = Integer.parseInt("" + Long.parseLong(payIdString.substring(payIdString.length() - 1, payIdString.length())));
		} else {
			checkId = 0;
		}
		boolean validPaymentAndBill = validateCheckDigit(fullId, checkId);
		if ( ! validPaymentAndBill) {
			Toast.makeText(G.appContext, getString(R.string.not_valid_pay_and_bill_number), Toast.LENGTH_LONG).show();
			return false;
		}
		// paymentMethod is null when the online options were hidden in onCreate and no bank has
		// been tapped yet.
		if (paymentMethod == null || TextUtils.isEmpty(paymentMethod)) {
			Toast.makeText(G.appContext, getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Every click vibrates for 30 ms first. The ids are then tested in separate ifs, so only the
	 * branch that matches v runs.
	 */
	@Override
	public void onClick(View v) {
		((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30); // Method for Vibrating
		// phones
		if (v.getId() == R.id.actionbarLogo) {
			// Clears the phone held by InquiryDialog before the screen closes.
			InquiryDialog.setPhoneNumber(null);
			finish();
		}
		if (v.getId() == R.id.imgInformation) {
			showSimChoiceDialog();
		}
		if (v.getId() == R.id.ButtonScann) {
			try {
				// Request code 1 is matched in onActivityResult, where the CODE_128 result is
				// split into the two ids.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "CODE_128");
				intent.putExtra("SCAN_FORMATS", "CODE_128");
				G.currentActivity.startActivityForResult(intent, 1);
			} catch (ActivityNotFoundException activityNotFoundException) {
				Toast.makeText(G.appContext, getString(R.string.no_barcode_scanner_app), Toast.LENGTH_LONG)
						.show();
				// Open the scanner app's page in the market
				Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				try {
					G.currentActivity.startActivity(marketIntent);
				} catch (ActivityNotFoundException marketActivityNotFoundException) {
					// No Market!
					Toast.makeText(G.appContext, getString(R.string.no_market_on_device), Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		if (v.getId() == R.id.btnInquiry) {
			// Compares activityName with a literal string, not with the pay_bill resource; a match
			// opens InquiryDialog and anything else opens CarFineDialog.
			if (activityName.equals("پرداخت قبوض")) {
				InquiryDialog.createDialog(this).show();
			} else {
				CarFineDialog.createDialog(this).show();
			}
		}
		if (v.getId() == R.id.btnPayCarFine) {
			// Clearing the fields fires the watchers, which store empty text into G, so recreate()
			// does not restore the old ids.
			billIdEdit.setText("");
			paymentIdEdit.setText("");
			getIntent().putExtra("activity_name", G.appResources.getString(R.string.pay_car_fine));
			this.recreate();
		}
		// All four layouts are reset to the unselected look (child 0) before the tapped one is
		// switched to child 1 and its method is recorded.
		if (v.getId() == R.id.BankZarinpal || v.getId() == R.id.BankUSSD || v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile) {
			zarinpalBank.getChildAt(0).setVisibility(View.VISIBLE);
			zarinpalBank.getChildAt(1).setVisibility(View.GONE);
			ussdBank.getChildAt(0).setVisibility(View.VISIBLE);
			ussdBank.getChildAt(1).setVisibility(View.GONE);
			internetBank.getChildAt(0).setVisibility(View.VISIBLE);
			internetBank.getChildAt(1).setVisibility(View.GONE);
			mobileBank.getChildAt(0).setVisibility(View.VISIBLE);
			mobileBank.getChildAt(1).setVisibility(View.GONE);
			switch (v.getId()) {
				case R.id.BankZarinpal:
					zarinpalBank.getChildAt(0).setVisibility(View.GONE);
					zarinpalBank.getChildAt(1).setVisibility(View.VISIBLE);
					paymentMethod = "Zarinpal";
					break;
				case R.id.BankUSSD:
					ussdBank.getChildAt(0).setVisibility(View.GONE);
					ussdBank.getChildAt(1).setVisibility(View.VISIBLE);
					paymentMethod = "USSD";
					break;
				case R.id.BankInternet:
					internetBank.getChildAt(0).setVisibility(View.GONE);
					internetBank.getChildAt(1).setVisibility(View.VISIBLE);
					paymentMethod = "Internet";
					break;
				case R.id.BankMobile:
					mobileBank.getChildAt(0).setVisibility(View.GONE);
					mobileBank.getChildAt(1).setVisibility(View.VISIBLE);
					paymentMethod = "Mobile";
					break;
			}
		}
		if (v.getId() == R.id.ButtonSubmit) {
			PurchaseFlow.UssdPurchase     ussdPurchase;
			PurchaseFlow.OnlinePurchase   onlinePurchase;
			PurchaseFlow.WebservicePurchase webservicePurchase;
			ussdPurchase = new PurchaseFlow.UssdPurchase();
			onlinePurchase = new PurchaseFlow.OnlinePurchase();
			webservicePurchase = new PurchaseFlow.WebservicePurchase();
			// The digit-converted values are the ones sent, while validateForm checks the raw
			// field text.
			String englishPhone = G.toEnglishDigits(phone);
			String englishBillId = G.toEnglishDigits(billIdEdit.getText().toString());
			String englishPayId = G.toEnglishDigits(paymentIdEdit.getText().toString());
			if (validateForm()) {
				// validateForm returning true guarantees that paymentMethod is non-null, since a
				// switch on a null String would throw.
				switch (paymentMethod) {
					case "USSD":
						// amount is the value last set by refreshBillDisplay.
						ussdPurchase.dialBill(englishBillId, englishPayId, amount);
						break;
					case "Internet":
						onlinePurchase.onlineBillPayment(englishPhone,
								englishBillId,
								englishPayId,
								email,
								"");
						break;
					case "Zarinpal":
						onlinePurchase.onlineBillPayment(englishPhone,
								englishBillId,
								englishPayId,
								email,
								paymentMethod);
						break;
					case "Mobile":
						webservicePurchase.payBill(englishBillId,
								englishPayId,
								englishPhone,
								email,
								englishPhone);
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		// Request code 201 is a payment result. The order id to verify is read from
		// PurchaseFlow.orderHash.
		if (requestCode == 201) {
			if (resultCode == RESULT_OK) {
				//Verify and Show Receipt
				orderId = PurchaseFlow.orderHash;
				verifyOrder(orderId);
			} else Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// On RESULT_OK the scanner returns its text in SCAN_RESULT.
				String barcode = data.getStringExtra("SCAN_RESULT");

				// A 26-digit barcode holds the bill id in its first 13 digits and the payment id
				// in the last 13. For example, middle is 26 / 2 = 13. Parsing as long strips
				// leading zeros from each half. Any other barcode is not a bill's and is ignored.
				if (barcode.length() == 26 && TextUtils.isDigitsOnly(barcode)) {
					int barcodeLength = barcode.length();
					int middle       = barcodeLength / 2;
					String billId = "" + Long.parseLong(barcode.substring(0, middle));
					String paymentId = "" + Long.parseLong(barcode.substring(middle, barcodeLength));
					// setText fires both watchers, which validate the ids and copy them into G.
					billIdEdit.setText(billId);
					paymentIdEdit.setText(paymentId);
				}
			}
		} else if (requestCode == 100 && resultCode == RESULT_OK) {
			// Request code 100 is a car-fine scan. Only a result of one to nine characters is
			// placed into the static input field of CarFineDialog.
			String barcode = data.getStringExtra("SCAN_RESULT");
			if (barcode.length() > 0 && barcode.length() < 10) {
				CarFineDialog.barcodeInput.setText(barcode);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts at 0 and is changed only by refreshBillDisplay, which sets it when both ids check out
	 * and the payment id has more than five digits.
	 */
	int amount;

	/**
	 * Appends uid to the verify URL path and sends the request with the XMLHttpRequest header. The
	 * wait dialog shown before sending is dismissed in every callback path.
	 */
	private void verifyOrder(String uid) {
		String url = "https://topup-service.example/services/v3/EasyCharge/verifyOrder/" + uid;
		HashMap<String, String> requestHeaders = new HashMap<>();
		requestHeaders.put("X-REQUESTED-WITH", "XMLHttpRequest");
		showWaitDialog();
		HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(G.appContext);
		httpRequestBuilder.setUrl(url)
				.setTimeout(20)
				.setMethod(1)
				.setResponseType((byte) 1)
				.setHeaders(requestHeaders)
				.send(new ResponseCallback() {
					@Override
					public void onFailure(int responseStatus, String response) {
						Log.i("LOG", "Verify result : __________ " + response);
						// A failed request closes the wait dialog and only logs the response, with
						// no message to the user.
						waitDialog.dismiss();
					}

					@Override
					public void onSuccess(JSONObject parsedResponse, String response) {
						Log.i("LOG", "Verify result: " + response);
						try {
							// The raw response string is parsed again. getString throws when
							// "status" is missing, which the catch below turns into an app_error
							// toast.
							JSONObject res       = new JSONObject(response);
							// Fills DialogManager's static receipt fields before building the
							// dialog. The bill image id goes in pendingBillImageId.
							DialogManager.pendingResponse = res;
							String status = res.getString("status");
							DialogManager.pendingStatus = status;
							DialogManager.pendingMessage = res.optString("errorMessage");
							DialogManager.pendingType = "Bill";
							DialogManager.pendingBillImageId = billImageResId;
							Dialog        verifyDialog = DialogManager.createDialog(BillActivity.this);
							// The wait dialog opened in showWaitDialog is closed on success, on
							// parse failure and on a failed request before anything else is shown.
							waitDialog.dismiss();
							verifyDialog.show();
						} catch (Exception e) {
							waitDialog.dismiss();
							Log.i("LOG", e.getMessage());
							Toast.makeText(BillActivity.this, getString(R.string.app_error), Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Builds a new untitled dialog that back and outside touches cannot close, so only the
	 * verifyOrder callbacks dismiss it through this field.
	 */
	private void showWaitDialog() {
		waitDialog = new Dialog(this, R.style.BrineNoTranslucent);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setContentView(R.layout.dialog_wait);
		waitDialog.show();
	}
}
