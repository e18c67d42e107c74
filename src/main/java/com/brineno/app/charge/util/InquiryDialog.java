/*
 * Builds the mobile-bill inquiry dialog: it prefills a phone number, validates it, and sends it
 * with a billing period to the getCellphoneBill service, then opens BillActivity on success.
 * createDialog must run before validateInput, because validation reads the phoneInput field that
 * createDialog sets. phoneNumber and period are static and keep their values between dialogs. As a
 * result, the last number inquired prefills the next dialog, and the period carries over when
 * neither radio button is checked. The bill and payment ids reach BillActivity through G.billId
 * and G.paymentId, not through the intent.
 */
package com.brineno.app.charge.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.res_2082.R;
import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class InquiryDialog
{
	private static Dialog waitDialog;
	private static EditText phoneInput;
	private static String webserviceId;
	/**
	 * Defaults to "0", the same value set for the middle period; "1" is set for the end period.
	 */
	private static String period = "0";
	/**
	 * Stays null until set by setPhoneNumber or by a send. Once non-null, it takes priority over
	 * the stored profile phone when the field is prefilled.
	 */
	private static String phoneNumber;

	static boolean validateInput()
	{
		return validatePhoneNumber();
	}

	/**
	 * Stores the value in the static field and returns it unchanged.
	 */
	static String setPeriod(String period)
	{
		InquiryDialog.period = period;
		return period;
	}

	static void showWait()
	{
		showWaitDialog();
	}

	public static void setPhoneNumber(String phoneNumber)
	{
		InquiryDialog.phoneNumber = phoneNumber;
	}

	public static Dialog createDialog(Context context)
	{
		webserviceId = G.appResources.getString(R.string.WebserviceID);
		final Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_inquiry);
		G.fitDialogWidth(dialog);
		phoneInput = (EditText) dialog.findViewById(R.id.edtPhoneNumber);
		final RadioButton middlePeriodButton = (RadioButton) dialog.findViewById(R.id.radioMiddlePeriod);
		final RadioButton endPeriodButton = (RadioButton) dialog.findViewById(R.id.radioEndPeriod);
		Button inquiryButton = (Button) dialog.findViewById(R.id.btnInquiry);
		Button returnButton = (Button) dialog.findViewById(R.id.btnReturn);
		// With no remembered number, the field is filled from the saved "phone" preference, or
		// left empty if that preference is absent.
		if (phoneNumber == null)
		{
			String reseller_cellphone = G.userInfoPrefs.getString("phone", "");
			// Only MCI numbers can be inquired, so other operators' numbers are replaced by the MCI prefix
			if (reseller_cellphone.startsWith("093") || reseller_cellphone.startsWith("090") || reseller_cellphone.startsWith("094") || reseller_cellphone.startsWith("092"))
			{
				// For example, a stored 09351234567 becomes just 091, leaving the rest for the
				// user to type; the cursor is then placed at the end.
				reseller_cellphone = "091";
			}
			phoneInput.setText(reseller_cellphone);
			phoneInput.setSelection(reseller_cellphone.length());
		}
		else
		{
			phoneInput.setText(phoneNumber);
			phoneInput.setSelection(phoneNumber.length());
		}
		inquiryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (validateInput())
				{
					if (G.isNetworkAvailable())
					{
						showWait();
						// If both checks are true, the later one wins and gives "0"; if neither is
						// checked, the previous period is sent.
						if (endPeriodButton.isChecked())
						{
							setPeriod("1");
						}
						if (middlePeriodButton.isChecked())
						{
							setPeriod("0");
						}
						// Saved before the request, so the number is remembered for the next
						// dialog even if the inquiry fails.
						phoneNumber = phoneInput.getText().toString();
						HashMap<String, String> params = new HashMap<>();
						params.put("webserviceId", webserviceId);
						params.put("cellphone", phoneNumber);
						params.put("period", period);
						new HttpRequestBuilder(G.currentActivity).setUrl("https://service.example/services/v3/EasyCharge/getCellphoneBill").setTimeout(20).setMethod(1).setResponseType((byte) 1).setParams(params).send(new ResponseCallback() {
							@Override
							public void onSuccess(JSONObject j, String str)
							{
								waitDialog.dismiss();
								Log.i("LOG", "inquiry dialog success: " + str);
								try
								{
									JSONObject result = new JSONObject(str);
									String status = result.has("status") ? result.getString("status") : "";
									if (status.equals("Success"))
									{
										// Both ids are stored in global fields; the intent itself
										// carries only the activity_name extra.
										G.billId = result.getString("billId");
										G.paymentId = result.getString("paymentId");
										Intent intent = new Intent(G.currentActivity, BillActivity.class);
										intent.putExtra("activity_name", G.appResources.getString(R.string.pay_bill));
										G.currentActivity.startActivity(intent);
										dialog.dismiss();
									}
									else
									{
										// A rejected inquiry shows the service's message and keeps
										// the dialog open so the number can be corrected.
										String errorMessage = result.getString("errorMessage");
										Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_SHORT).show();
										Log.i("LOG", "inquiry dialog error: " + errorMessage);
									}
								}
								catch (Exception e)
								{
									// A response that cannot be parsed closes both dialogs and
									// shows app_error.
									waitDialog.dismiss();
									dialog.dismiss();
									Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
									Log.i("LOG", "inquiry dialog exception: ", e);
								}
							}

							@Override
							public void onFailure(int statusCode, String str)
							{
								// Unlike the error branch, a request failure closes both dialogs
								// with no toast, only a log entry.
								Log.i("LOG", "inquiry dialog failure: " + str);
								dialog.dismiss();
								waitDialog.dismiss();
							}
						});
					}
					else
					{
						Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		return dialog;
	}

	private static boolean validatePhoneNumber()
	{
		// The whole input must match: either 091 followed by 8 digits, or 0990 followed by 7
		// digits, 11 digits in both cases. For example, 09121234567 passes, while 09351234567
		// fails.
		String regexStr = "(([0]{1}[9]{1}[1]{1})([0-9]{8}))|(([0]{1}[9]{2}[0]{1})([0-9]{7}))";
		if (!phoneInput.getText().toString().matches(regexStr))
		{
			Toast.makeText(G.appContext, G.appResources.getString(R.string.incorrect_mci_cellphone), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private static void showWaitDialog()
	{
		// Each call creates a new non-cancelable wait dialog, replacing the reference that the
		// request callbacks dismiss.
		waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setContentView(R.layout.dialog_wait);
		waitDialog.show();
	}

}
