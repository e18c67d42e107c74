/*
 * Builds the driving-fine inquiry dialog and drives three requests to the EasyCharge web service:
 * the last-update date, a captcha image and the fine bill list for a barcode. createDialog must
 * run first, because it stores the input views and the webservice id in static fields that
 * validateInputs, loadCaptcha and the response callbacks read later. The captcha request and the
 * fine request share one wait-dialog field, so each showInquiryWait call replaces the reference
 * that pending callbacks dismiss. A successful inquiry opens a second dialog, held in
 * G.currentDialog, that lists every bill and then closes the inquiry dialog. A rejected or failed
 * inquiry keeps the dialog open and requests a fresh captcha.
 */
package com.brineno.app.charge.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.CarFineAdapter;
import com.brineno.app.charge.model.CarFineItem;
import com.brineno.app.res_2082.R;
import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarFineDialog
{
	/**
	 * Public and static, so code outside this class can read or fill the barcode field of the most
	 * recently created dialog.
	 */
	public static EditText barcodeInput;
	private static EditText captchaInput;
	/**
	 * Shared by the captcha request and the fine inquiry, and recreated on every showInquiryWait
	 * call.
	 */
	private static Dialog inquiryWaitDialog;
	private static Dialog lastUpdateWaitDialog;
	/**
	 * Read from resources in createDialog and sent as the webserviceId parameter of every request
	 * this class makes.
	 */
	private static String webserviceId;

	public static Dialog createDialog(final Context context)
	{
		webserviceId = G.appResources.getString(R.string.WebserviceID);
		final Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.dialog_car_fine_inquiry);
		G.fitDialogWidth(dialog);
		barcodeInput = (EditText) dialog.findViewById(R.id.edtBarcode);
		captchaInput = (EditText) dialog.findViewById(R.id.edtCaptcha);
		barcodeInput.requestFocus();
		G.hideKeyboard(G.currentActivity);
		Button inquiryButton = (Button) dialog.findViewById(R.id.btnInquiry);
		LinearLayout layScan = (LinearLayout) dialog.findViewById(R.id.layoutScan);
		final ImageView imgCaptcha = (ImageView) dialog.findViewById(R.id.imgCaptcha);
		ImageView imgRenew = (ImageView) dialog.findViewById(R.id.imgRenew);
		final TextView txtLastUpdate = (TextView) dialog.findViewById(R.id.txtLastUpdate);
		// Asks an external scanner app for a CODE_128 scan. If no app handles the scan intent, it
		// opens the scanner's store page instead, and if no store app exists either, it only shows
		// a toast.
		layScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				try
				{
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "CODE_128");
					intent.putExtra("SCAN_FORMATS", "CODE_128");
					// Request code 100 identifies this scan when its result is delivered back to
					// the current activity.
					G.currentActivity.startActivityForResult(intent, 100);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(G.appContext, G.appResources.getString(R.string.no_barcode_scanner_app), Toast.LENGTH_LONG).show();
					String url = "market://details?id=com.google.zxing.client.android";
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try
					{
						G.currentActivity.startActivity(intent);
					}
					catch (ActivityNotFoundException e1)
					{
						Toast.makeText(G.appContext, G.appResources.getString(R.string.no_market_on_device), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// An empty cached G.lastUpdateDate triggers a network fetch; otherwise the cached value is
		// shown directly and no request is made.
		if (G.lastUpdateDate.equals(""))
		{
			if (G.isNetworkAvailable())
			{
				Handler handler = new Handler();
				// Runs 500 ms later on the thread that created the Handler, so the wait dialog and
				// the request start only after createDialog has returned.
				handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						showLastUpdateWait();
						HashMap<String, String> params = new HashMap<>();
						params.put("webserviceId", webserviceId);
						new HttpRequestBuilder(G.currentActivity).setUrl("https://service.example/services/v3/EasyCharge/drivingBillLastUpdate").setMethod(1).setResponseType((byte) 1).setParams(params).setTimeout(20).send(new ResponseCallback() {
							@Override
							public void onSuccess(JSONObject j, String str)
							{
								lastUpdateWaitDialog.dismiss();
								Log.i("LOG", "car fine last update response: " + str);
								try
								{
									JSONObject result = new JSONObject(str);
									// A missing status key yields an empty string, which falls
									// into the error branch; there, a missing errorMessage throws
									// and reaches the catch.
									String status = result.has("status") ? result.getString("status") : "";
									if (status.equals("Success"))
									{
										String lastUpdate = result.getString("lastUpdate");
										txtLastUpdate.setText(G.toPersianDigits(lastUpdate));
									}
									else
									{
										lastUpdateWaitDialog.dismiss();
										String errorMessage = result.getString("errorMessage");
										Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_SHORT).show();
										Log.i("LOG", "car fine last update error message: " + errorMessage);
									}
								}
								catch (Exception e)
								{
									lastUpdateWaitDialog.dismiss();
									Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
									Log.i("LOG", "car fine last update exception: ", e);
								}
							}

							@Override
							public void onFailure(int statusCode, String str)
							{
								Log.i("LOG", "car fine last update on failure: " + str);
								Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
								lastUpdateWaitDialog.dismiss();
							}
						});
					}
				}, 500);
			}
			else
			{
				Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			txtLastUpdate.setText(G.lastUpdateDate);
		}
		// The captcha is requested every time the dialog is built, whichever last-update branch
		// was taken.
		loadCaptcha(imgCaptcha);
		imgRenew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Clears the old answer before a new captcha image replaces the one it was typed
				// for.
				captchaInput.setText("");
				loadCaptcha(imgCaptcha);
			}
		});
		inquiryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// When validation fails, only a toast is shown: no request is sent and the captcha
				// is not reloaded.
				if (validateInputs())
				{
					if (G.isNetworkAvailable())
					{
						showInquiryWait();
						HashMap<String, String> params = new HashMap<>();
						params.put("webserviceId", webserviceId);
						// Both values are sent exactly as typed; validateInputs checks only their
						// lengths.
						params.put("barcode", barcodeInput.getText().toString());
						params.put("captchaCode", captchaInput.getText().toString());
						new HttpRequestBuilder(G.currentActivity).setUrl("https://service.example/services/v3/EasyCharge/getDrivingBill").setMethod(1).setResponseType((byte) 1).setParams(params).setTimeout(20).send(new ResponseCallback() {
							@Override
							public void onSuccess(JSONObject j, String str)
							{
								inquiryWaitDialog.dismiss();
								Log.i("LOG", "inquiry car fine response: " + str);
								try
								{
									JSONObject result = new JSONObject(str);
									String status = result.has("status") ? result.getString("status") : "";
									if (status.equals("Success"))
									{
										// billsInfo must hold at least one entry, because the
										// plate is read from element 0. An empty array throws and
										// lands in the catch with an app_error toast.
										JSONArray bills = result.getJSONArray("billsInfo");
										String plaque = bills.getJSONObject(0).getString("plaque");
										// The plate string is split on single spaces. It needs at
										// least four parts, and the fourth must be at least six
										// characters long, or indexing or substring throws into
										// the catch.
										String[] details = plaque.split(" ");
										G.currentDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
										G.currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										G.currentDialog.setContentView(R.layout.dialog_car_fine);
										ListView billsList = (ListView) G.currentDialog.findViewById(R.id.lstContent);
										TextView txtPlaque = (TextView) G.currentDialog.findViewById(R.id.txtPlaque);
										TextView txtIr = (TextView) G.currentDialog.findViewById(R.id.txtIr);
										// Rearranges the plate number parts for display
										String firstPart = details[3].substring(4, 6);
										String secondPart = details[3].substring(3, 4);
										String thirdPart = details[3].substring(0, 3);
										// For a fourth part ABCDEF this gives ABC, D and EF,
										// displayed as ABC D EF; the third split part goes to
										// txtIr.
										txtPlaque.setText(thirdPart + " " + secondPart + " " + firstPart);
										txtIr.setText(details[2]);
										ArrayList<CarFineItem> billArrayList = new ArrayList<>();
										ArrayAdapter<CarFineItem> adapter = new CarFineAdapter(billArrayList);
										billsList.setAdapter(adapter);
										adapter.clear();
										for (int i = 0; i < bills.length(); i++)
										{
											JSONObject bill = bills.getJSONObject(i);
											CarFineItem billItem = new CarFineItem();
											billItem.kind = bill.getString("description");
											billItem.amount = bill.getString("amount");
											billItem.dateTime = bill.getString("datetime");
											billItem.fineType = bill.getString("type");
											billItem.locationDetail = bill.getString("city");
											billItem.location = bill.getString("location");
											billItem.billId = bill.getString("bill_id");
											billItem.paymentId = bill.getString("payment_id");
											// totalCount comes from the top-level result and is
											// copied into every item. A non-numeric value throws
											// NumberFormatException, which the catch below
											// handles.
											billItem.totalCount = Integer.parseInt(result.getString("totalCount"));
											billItem.index = i;
											billItem.selected = false;
											adapter.add(billItem);
										}
										adapter.notifyDataSetChanged();
										G.currentDialog.show();
										// The inquiry dialog is closed only on this success path,
										// and only after the result dialog is shown.
										dialog.dismiss();
									}
									else
									{
										String errorMessage = result.getString("errorMessage");
										Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_SHORT).show();
										Log.i("LOG", "inquiry car fine error message: " + errorMessage);
										// Fetches a new captcha image but, unlike the renew
										// button, leaves the typed captcha text in place.
										loadCaptcha(imgCaptcha);
									}
								}
								catch (Exception e)
								{
									inquiryWaitDialog.dismiss();
									Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
									Log.i("LOG", "car fine inquiry exception: ", e);
									loadCaptcha(imgCaptcha);
								}
							}

							@Override
							public void onFailure(int statusCode, String str)
							{
								Log.i("LOG", "car fine inquiry on failure: " + str);
								Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
								inquiryWaitDialog.dismiss();
								loadCaptcha(imgCaptcha);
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
		return dialog;
	}

	/**
	 * Checks that the barcode is non-empty and at least 8 characters long, then that a captcha was
	 * entered. The first failing check shows its toast and returns false; for example, a
	 * 7-character barcode is rejected with less_than_eight_number before the captcha is checked.
	 */
	private static boolean validateInputs()
	{
		if (barcodeInput.length() == 0)
		{
			Toast.makeText(G.currentActivity, G.appResources.getString(R.string.fill_barcode), Toast.LENGTH_LONG).show();
			return false;
		}
		else
		{
			if (barcodeInput.length() < 8)
			{
				Toast.makeText(G.currentActivity, G.appResources.getString(R.string.less_than_eight_number), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		if (captchaInput.length() == 0)
		{
			Toast.makeText(G.currentActivity, G.appResources.getString(R.string.fill_captcha), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Creates and shows a new non-cancelable wait dialog on each call and stores it in
	 * inquiryWaitDialog. Callbacks dismiss whichever dialog the field holds when they run.
	 */
	private static void showInquiryWait()
	{
		inquiryWaitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
		inquiryWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inquiryWaitDialog.setCancelable(false);
		inquiryWaitDialog.setCanceledOnTouchOutside(false);
		inquiryWaitDialog.setContentView(R.layout.dialog_wait);
		inquiryWaitDialog.show();
	}

	/**
	 * Same pattern as showInquiryWait, but held in a separate field so the last-update callback
	 * dismisses only its own wait dialog.
	 */
	private static void showLastUpdateWait()
	{
		lastUpdateWaitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
		lastUpdateWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lastUpdateWaitDialog.setCancelable(false);
		lastUpdateWaitDialog.setCanceledOnTouchOutside(false);
		lastUpdateWaitDialog.setContentView(R.layout.dialog_wait);
		lastUpdateWaitDialog.show();
	}

	/**
	 * After a 500 ms delay, shows the shared wait dialog and requests a captcha image URL. It then
	 * hands that URL to a CaptchaImageTask, which downloads and displays the image. With no
	 * network it only shows a toast.
	 */
	private static void loadCaptcha(final ImageView imgCaptcha)
	{
		if (G.isNetworkAvailable())
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					showInquiryWait();
					HashMap<String, String> params = new HashMap<>();
					params.put("webserviceId", webserviceId);
					new HttpRequestBuilder(G.currentActivity).setUrl("https://service.example/services/v3/EasyCharge/getDrivingBillCaptcha").setMethod(1).setResponseType((byte) 1).setParams(params).setTimeout(20).send(new ResponseCallback() {
						@Override
						public void onSuccess(JSONObject j, String str)
						{
							inquiryWaitDialog.dismiss();
							Log.i("LOG", "car fine captcha response: " + str);
							try
							{
								JSONObject result = new JSONObject(str);
								String status = result.has("status") ? result.getString("status") : "";
								if (status.equals("Success"))
								{
									String captchaPhoto = result.getString("captchaImageUrl");
									// The image download runs off the main thread. On any download
									// or decode error the task sets a null bitmap, which leaves
									// the ImageView empty.
									new CaptchaImageTask(imgCaptcha).execute(captchaPhoto);
								}
								else
								{
									// A non-success status leaves the previous captcha image on
									// screen.
									String errorMessage = result.getString("errorMessage");
									Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_SHORT).show();
									Log.i("LOG", "car fine captcha error message: " + errorMessage);
								}
							}
							catch (Exception e)
							{
								inquiryWaitDialog.dismiss();
								Toast.makeText(G.currentActivity, G.appResources.getString(R.string.raahvar_out_of_access), Toast.LENGTH_LONG).show();
								Log.i("LOG", "car fine captcha exception: ", e);
							}
						}

						@Override
						public void onFailure(int statusCode, String str)
						{
							Log.i("LOG", "car fine captcha on failure: " + str);
							Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
							inquiryWaitDialog.dismiss();
						}
					});
				}
			}, 500);
		}
		else
		{
			Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Downloads one image URL in doInBackground and sets the result on the given ImageView in
	 * onPostExecute, which runs on the main thread.
	 */
	private static class CaptchaImageTask extends AsyncTask<String, Void, Bitmap>
	{
		ImageView imageView;

		@Override
		protected Bitmap doInBackground(String... urls)
		{
			return downloadBitmap(urls);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			showBitmap(bitmap);
		}

		public CaptchaImageTask(ImageView image)
		{
			imageView = image;
		}

		protected Bitmap downloadBitmap(String... urls)
		{
			// Only the first URL is used; any further arguments are ignored.
			String imageURL = urls[0];
			Bitmap bitmap = null;
			try
			{
				URL url = new URL(imageURL);
				InputStream inputStream = url.openStream();
				// decodeStream returns null for data it cannot decode as an image, so null can
				// reach showBitmap.
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			}
			catch (Exception e)
			{
				Log.e("LOG", "car fine load captcha image from url: " + e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void showBitmap(Bitmap bitmap)
		{
			imageView.setImageBitmap(bitmap);
		}
	}

}
