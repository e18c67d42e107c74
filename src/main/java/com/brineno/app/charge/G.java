/*
 * Sets up process-wide state when the app starts and keeps it in public static fields that every
 * screen reads: application context, resources, typeface, preferences, an SQLite purchase database
 * and product catalogs fetched from a web service. onCreate fixes the storage directory, opens the
 * database only when external-storage write permission is granted, reads client constants from
 * string resources, then fires asynchronous requests whose callbacks fill the catalog fields and
 * the "share_preferences" file. The static helpers for digits, phone checks, package lookups,
 * contact picking, screenshots, sharing and logout rely on appContext and appResources, so they
 * can run only after onCreate has assigned them.
 */
package com.brineno.app.charge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.activity.LoginActivity;
import com.brineno.app.charge.model.FaqItem;
import com.brineno.app.charge.util.PersianDateUtil;
import com.brineno.app.charge.customview.NaskhTextView;
import com.brineno.app.res_2082.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACRA reads this annotation when ACRA.init runs in onCreate, so crash reports are configured
 * before any other startup step.
 */
@ReportsCrashes(formKey = "", formUri = "http://crash-reports.example/crashes/report")
public class G extends Application {
	//View Related Properties
	public static Intent pendingIntent = null;
	/**
	 * Loaded once from the bundled font asset in onCreate.
	 */
	public static Typeface appTypeface;
	public static Dialog currentDialog;
	/**
	 * Set to the application context in onCreate, but createDatabaseDir overwrites it with
	 * whatever context it is given.
	 */
	public static Context appContext;
    public static Context baseContext;
	/**
	 * Assigned outside this class; the sharing, toast and contact-dialog helpers use it as their
	 * UI host, and only fetchProducts checks it for null first.
	 */
	public static Activity currentActivity;
	public static Resources appResources;
	public static LayoutInflater layoutInflater;
	public static Drawable actionBarDrawable;
	/**
	 * Handler() binds to the Looper of the thread that first loads this class; showToast posts
	 * through it so callers on other threads can still show toasts.
	 */
	public static Handler mainHandler = new Handler();
	//End of View Properties

	//Database Properties
	public static String storageDir, databaseDirName;
	/**
	 * Opened by createTables; it stays null when the storage permission is missing or opening
	 * fails, and onTerminate closes it.
	 */
	public static SQLiteDatabase database;
	/**
	 * Backed by the private "userInfo" file and holds the isUserInfoSaved flag.
	 */
	public static SharedPreferences userInfoPrefs;
	/**
	 * Backed by "share_preferences"; fetchProducts, fetchCategorizedPackages, getPackageId and
	 * getPackagePrice each reassign it before use, so it is valid after any of them runs.
	 */
	public static SharedPreferences sharePrefs;
	//End of Database Properties
	
	//WebServices Properties
	public static boolean serviceRowTapped;
	public static boolean updateChecked = false;
	public static boolean onlinePaymentEnabled = true;
	public static ArrayList<FaqItem> faqItems = new ArrayList<>();
	public static List<Integer> idsToDelete = new ArrayList<>();
	/**
	 * Replaced in onCreate with the schemaPrefix resource followed by "://purchase/".
	 */
	public static String purchaseUrlPrefix = "";
	public static String defaultFcmToken = "";
	/**
	 * fetchProducts stores a server USSD code in preferences only when it is "733" or "788", the
	 * same set this default belongs to.
	 */
	public static String defaultUssdCode = "733";
	public static String webserviceId;
	/**
	 * All stay null until their response arrives after onCreate returns, so readers must handle
	 * null.
	 */
	public static JSONObject giftCardProducts , antivirusProducts, productsJson, internetPackageProducts,categorizedInternetPackages;
	/**
	 * Holds the server's last-update value with its digits already in Persian form.
	 */
	public static String lastUpdateDate = "";
	/**
	 * Mirrors the "sharing" feature flag from the initialize response and is also persisted under
	 * the "sharing" key.
	 */
	public static boolean isSharingEnabled;
	public static int retryCount;
	public static String ussdTypesJson = "[\"USSD\"]";
	//End of WebServices Properties
	
	//Client Properties
	public static String appName, aboutUsText, siteUrl;
	/**
	 * The NumericId resource left-padded with zeros to six characters, for example "42" becomes
	 * "000042"; ids of six or more characters stay as they are.
	 */
	public static String paddedNumericId;
	public static ArrayList<String> markedIds;
    public static String billId;
    public static String paymentId;
	//End of Client Properties
	
	@Override
	public void onCreate() {
		 // The framework requires super.onCreate before the rest of the setup.
		 super.onCreate();
		// Crash reporting starts before anything else so failures in the remaining startup steps
		// are reported too.
		ACRA.init(this);
		appContext = getApplicationContext();
        baseContext = getBaseContext();
		appResources = getResources();
		// Crashlytics runs through Fabric alongside ACRA, so a crash can be recorded by both.
		Fabric.with(this, new Crashlytics());
		//create directory on SD Card that user can access it;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// With mounted external storage the directory sits under Android/data/<package>/; both
			// branches end in "/" because createTables appends databaseDirName to storageDir.
			storageDir = Environment.getExternalStorageDirectory() + "/Android/data/" + appContext.getPackageName() + "/";
		} else {
			storageDir = appContext.getFilesDir().toString() + "/";
		}
		// The mkdirs result is ignored; storageDir is only read again by createTables to find an
		// older database copy.
		new File(storageDir).mkdirs();
		//End of create directory on SD Card;
		//Initializations phase;
		databaseDirName = "/databases";
		// createFromAsset throws if the font asset is missing, which would abort application
		// startup.
		appTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/mitra.ttf");
		userInfoPrefs = appContext.getSharedPreferences("userInfo", MODE_PRIVATE);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Built from the schemaPrefix string resource, so the purchase URL prefix changes with
		// each build's resources.
		purchaseUrlPrefix = getString(R.string.schemaPrefix) + "://purchase/";
		//End of Initializations phase;
		//Database phase;
		if(appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Without WRITE_EXTERNAL_STORAGE neither the database directory nor the tables are set
			// up, and database stays null for the whole process; createTables depends on
			// storageDir and databaseDirName assigned above.
			createDatabaseDir(appContext);
			createTables();
		}

		//End of Database phase;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
		}
		//Client initializations;
		initConstants();
		//End of Client initializations;
		fetchProducts();
		// The requests are asynchronous; their callbacks fill the static JSON fields and
		// preferences some time after onCreate has returned.
		fetchCategorizedPackages();
		getAppVersionName();
		// Sends its request only when a network is active; nothing retries it later.
		fetchCarFineLastUpdate();
	}
	
	//Create the database directory in the app's own storage, which other apps cannot read;
	public static void createDatabaseDir(Context context) {
		// Overwrites the global appContext with the given context, so later static helpers use it.
		appContext = context;
		try {
			// Targets "<files dir>/databases", which is where createTables opens database.db.
			String directoryPath = appContext.getFilesDir() + databaseDirName;
			File file = new File(directoryPath);
			// mkdirs creates any missing parents; an existing directory is left untouched.
			if(!file.exists()) {
				file.mkdirs();
				Log.i("LOG", "file not exist"); //Just for debug;
			}
		} catch(SQLiteException e) {
			System.out.println("Database doesn't exist");
			Log.i("LOG", "Database doesn't exist"); //Just for debug;
		}
	}
	//End of create the database directory;
	
	//Initialize tables of database
	public static void createTables() {
		try {
			// Candidate location of a database copy kept under storageDir, the external directory
			// when storage was mounted.
			File sharedDatabase = new File(storageDir + databaseDirName + "/database.db");
			// Location in internal app storage where the database is always opened.
			File privateDatabase = new File(appContext.getFilesDir() + databaseDirName + "/database.db");
			//a database that an earlier version kept on the SD Card moves into the app's own storage;
			if(sharedDatabase.exists() && !privateDatabase.exists()) {
				FileChannel from = new FileInputStream(sharedDatabase).getChannel();
				FileChannel to = new FileOutputStream(privateDatabase).getChannel();
				// transferTo copies the whole file in one call, from byte 0 to the source size.
				from.transferTo(0, from.size(), to);
				from.close();
				to.close();
				// The shared copy is removed only after both channels close, so a copy that throws
				// leaves it in place for the next start.
				sharedDatabase.delete();
			}
			// openOrCreateDatabase creates the file when absent; its parent directory must already
			// exist, which createDatabaseDir ensures.
			database = SQLiteDatabase.openOrCreateDatabase(privateDatabase, null);
			// IF NOT EXISTS lets this run on every start without error, but it never alters an
			// existing table, so adding a column here does not reach databases that already exist.
			database.execSQL("CREATE  TABLE  IF NOT EXISTS topup (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,operator TEXT, amount TEXT, cell_phone TEXT, date TEXT,isOffline BOOLEAN)");
			// Each purchase table holds a status, a transaction id, a date and an isOffline flag,
			// with amounts and phone numbers stored as TEXT.
			database.execSQL("CREATE  TABLE  IF NOT EXISTS internet_package (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,package_id TEXT,package_name TEXT, amount TEXT, cell_phone TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS pin (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,pin_product_kind TEXT, pin_product_name TEXT, unit_amount TEXT, count TEXT, pin TEXT, serial TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS bill (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT,ref_id TEXT, tran_id TEXT,bill_type TEXT, bill_amount TEXT, bill_id TEXT, payment_id TEXT, date TEXT,isOffline BOOLEAN)");

			// News rows keep their read state in is_read as TEXT rather than as a boolean.
			database.execSQL("CREATE  TABLE  IF NOT EXISTS news (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , title TEXT, content TEXT, is_read TEXT, date TEXT)");
		} catch(Exception e) {
			e.printStackTrace();
			Log.i("LOG", "Access To Database Was Denied By User In G");
		}
	}

	public void fetchCarFineLastUpdate() {
		// The check is skipped with no request at all when there is no active or connecting
		// network.
		if(G.isNetworkAvailable()) {
			Map<String, String> params = new HashMap<>();
			params.put("webserviceId", appResources.getString(R.string.WebserviceID));
			HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(appContext);
			// Posts webserviceId with a 20-second timeout; the method and response-type codes
			// follow HttpRequestBuilder's own numbering.
			httpRequestBuilder.setUrl("https://webservice.example/services/v3/EasyCharge/drivingBillLastUpdate").setMethod(1).setResponseType((byte) 1).setParams(params).setTimeout(20).send(new ResponseCallback() {

				@Override
				public void onSuccess(JSONObject result, String response) {
					Log.i("LOG", "car fine last update in G success: " + response);
					try {
						JSONObject resJSONObject = new JSONObject(response);
						// A missing status becomes "" and falls into the error branch, where
						// getString("errorMessage") throws if that key is absent too; the catch
						// below logs it.
						String status = (resJSONObject.has("status")) ? resJSONObject.getString("status") : "";
						if(status.equals("Success")) {
							// Converted to Persian digits here so screens can show lastUpdateDate
							// without converting it again.
							lastUpdateDate = toPersianDigits(resJSONObject.getString("lastUpdate"));
						} else {
							String errorMessage = resJSONObject.getString("errorMessage");
							Log.i("LOG", "car fine G last update error: " + errorMessage);
						}
					} catch(Exception e) {
						Log.i("LOG", "car fine G exception, last update: ", e);
					}
				}

				@Override
				public void onFailure(int code, String result) {
					Log.i("LOG", "car fine last update G on failure: " + result);
				}
			});
		}
	}
	
	//Client properties initialization;
	private void initConstants() {
		String numericId = getString(R.string.NumericId);
		// padLeft receives the number of zeros needed to reach six characters; for "7" that is 5,
		// giving "000007".
		paddedNumericId = padLeft(numericId, 6 - numericId.length());
		webserviceId = getString(R.string.WebserviceID);
		appName = getString(R.string.Name);
		aboutUsText = getString(R.string.AboutUs);
		siteUrl = getString(R.string.Url);
		// parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
		// IllegalArgumentException otherwise, which would abort onCreate.
		int actionBarColor = Color.parseColor(getString(R.string.ActionbarColor));
		actionBarDrawable = new ColorDrawable(actionBarColor);
	}
	//End of Client properties initialization;
	
	//Copies text to clipboard, labelled with the app name;
	public static void copyToClipboard(String text) {
		try {
			// Any failure, such as a null appContext before onCreate, is only printed, so the copy
			// silently does not happen.
			ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(CLIPBOARD_SERVICE);
			// The clip label is appName, which is null until initConstants has run.
			ClipData clip = ClipData.newPlainText(appName, text);
			clipboard.setPrimaryClip(clip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//convert english numbers to persian;
	public static String toPersianDigits(String NumStr) {
		// Walks the string; each ASCII digit it meets has every occurrence replaced by the digit
		// at the same index in the U+06F0 to U+06F9 range, and other characters are kept, so
		// "12/5" becomes "۱۲/۵".
		String[]standardDigits = new String[]{"0","1","2","3","4","5","6","7","8","9"};
		String[]persianDigits = new String[]{"\u06F0","\u06F1","\u06F2","\u06F3","\u06F4","\u06F5","\u06F6","\u06F7","\u06F8","\u06F9"};
		for(int i = 0; i < NumStr.length(); i++) {
			List<String> digitList = Arrays.asList(standardDigits);
			// Each replacement swaps one character for one, so the length and the index i stay
			// aligned during the walk.
			int index = digitList.indexOf(NumStr.substring(i, i+1));
			if(index >= 0){
				NumStr = NumStr.replace(standardDigits[index], persianDigits[index]);
			}
		}
		return NumStr;
	}
	//Convert Persian numbers to English;
	public static String toEnglishDigits(String NumStr) {
		// Reverse of toPersianDigits: only the U+06F0 to U+06F9 digits are mapped back, and
		// Arabic-Indic digits from the U+0660 range pass through unchanged.
		String[]standardDigits = new String[]{"0","1","2","3","4","5","6","7","8","9"};
		String[]persianDigits = new String[]{"\u06F0","\u06F1","\u06F2","\u06F3","\u06F4","\u06F5","\u06F6","\u06F7","\u06F8","\u06F9"};
		for(int i = 0; i < NumStr.length(); i++) {
			List<String> persianList = Arrays.asList(persianDigits);
			int index = persianList.indexOf(NumStr.substring(i, i+1));
			if(index >= 0){
				NumStr = NumStr.replace(persianDigits[index], standardDigits[index]);
			}
		}
		return NumStr;
	}
	//End of Convert Persian numbers to English;
	
	//On application terminate we close database;
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Android calls onTerminate only in emulated process environments, so on a device the
		// database normally stays open until the process ends.
		if (database != null) database.close();
	}
	//End of on application terminate close database;
	
	//keeps only the digits and parses them as a number;
	public static Long parseDigitsToLong(String value) {
		try {
			// Java's \d matches only ASCII digits here, so Persian digits are stripped along with
			// separators; "1,250,000" becomes 1250000, while a string with no ASCII digits, null,
			// or more than nineteen digits throws and returns 0.
			return Long.parseLong(value.replaceAll("[^\\d]", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return 0L;
		}
	}
	
	//format our prices with commas;
	public static String formatWithCommas(String value) {
		try {
			// Uses the default locale's grouping, so "1250000" gives "1,250,000" in an English
			// locale; because parseDigitsToLong already returns 0 on failure, bad input shows as
			// "0" rather than "".
			return String.format("%,d", parseDigitsToLong(value));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public static void logDebug(String value) {
		// Framing lines make the value easy to spot in logcat under the appDebug tag.
		String str = "\n==================\n" + value + "\n================";
		Log.i("appDebug", str);
	}
	
	public static void showToast(final String message) {
		// Posting to mainHandler lets any thread request a toast; it is shown with the application
		// context, so it does not depend on a live activity.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static boolean isUserInfoSaved() {
		try {
			// The catch covers a null userInfoPrefs before onCreate and returns false in that
			// case.
			return userInfoPrefs.getBoolean("isUserInfoSaved", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void setUserInfoSaved(boolean value) {
		if(userInfoPrefs != null) {
			// apply writes asynchronously; a null userInfoPrefs makes this a silent no-op.
			userInfoPrefs.edit().putBoolean("isUserInfoSaved", value).apply();
		}
	}
	
	//adds n leading zeros;
	public static String padLeft(String value, int n) {
		   // A zero or negative n adds nothing, so the value is returned unchanged.
		   for(int i=0;i<n;i++) {
		       value= "0" + value;
		   }
		return value;
	}
	
	//check if specific application is installed on device or not;
	public static boolean isPackageInstalled(String packagename) {
		// The package manager throws NameNotFoundException for an absent package, which is turned
		// into false.
		PackageManager pm = appContext.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	public static void fetchProducts() {
		Log.i("LOG", "checking for products");
		// Reassigned here because this callback writes through sharePrefs.
		sharePrefs = appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
		Map<String, String> queryParam = new HashMap<>();
		queryParam.put("webserviceId", appResources.getString(R.string.WebserviceID));
		HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(appContext);
		httpRequestBuilder.setUrl("https://webservice.example/services/v3/EasyCharge/applicationInitializeData").setMethod(1).setTimeout(30).setResponseType((byte) 1).setParams(queryParam).send(new ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result, String response) {
				try {
					// Each getJSONObject or getJSONArray throws on a missing key; fields assigned
					// before the failure keep their new values, but the editor is never applied,
					// so preferences keep their previous contents.
					productsJson = new JSONObject(response).getJSONObject("products");
					giftCardProducts = productsJson.getJSONObject("giftCard");
					antivirusProducts = productsJson.getJSONObject("antivirus");
                    internetPackageProducts = productsJson.getJSONObject("internetPackage");
					JSONArray paymentGateways = new JSONObject(response).getJSONArray("paymentGateways");
					// The response text is parsed again for each top-level key; all the parses
					// read the same document.
					String ussd = new JSONObject(response).getString("ussd");
					JSONObject operatorServices = new JSONObject(response).getJSONObject("operatorsServices");
					JSONObject features = new JSONObject(response).getJSONObject("features");
					isSharingEnabled = features.getBoolean("sharing");
					SharedPreferences.Editor editor = sharePrefs.edit();
					editor.putString("payment_gateways", paymentGateways.toString());
					editor.putString("operator_services", operatorServices.toString());
                    editor.putString("internet_packages_old_version", internetPackageProducts.toString());
					// Any other USSD value leaves the previously stored code in place.
					if(ussd.equals("733") || ussd.equals("788")) {
						editor.putString("ussd", ussd);
					}
					editor.putBoolean("sharing", isSharingEnabled);
					editor.apply();
					// Only a dashboard that is already showing needs updating here, and it is
					// recognised by its class's simple name.
					if(G.currentActivity != null && currentActivity.getClass().getSimpleName().equals("DashboardActivity")) {
						View shareButton = currentActivity.findViewById(R.id.ButtonShareApp);
						View layoutShareDivider = currentActivity.findViewById(R.id.layoutShareDivider);
						if(shareButton != null && layoutShareDivider != null) {
							// apply updates the in-memory preferences at once, so this read
							// already sees the flag put just above.
							if(sharePrefs.getBoolean("sharing", false)) {
								shareButton.setVisibility(View.VISIBLE);
								layoutShareDivider.setVisibility(View.VISIBLE);
							} else {
								shareButton.setVisibility(View.GONE);
								layoutShareDivider.setVisibility(View.GONE);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("LOG", "initialize product exception: ", e);
				}
			}
			
			@Override
			public void onFailure(int code, String result) {
				Log.i("LOG", "initialize product  failure: " + result);
			}
		});
	}

    public static void fetchCategorizedPackages() {
        sharePrefs = appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
        Map<String, String> queryParam = new HashMap<>();
        queryParam.put("webserviceId", appResources.getString(R.string.WebserviceID));
        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(appContext);
        httpRequestBuilder.setUrl("https://webservice.example/services/v3/EasyCharge/initializeDataCategorizedFormat").setMethod(1).setTimeout(30).setResponseType((byte) 1).setParams(queryParam).send(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result, String response) {
                try {
                    // Stored under "internet_packages", separate from the
                    // "internet_packages_old_version" key that getPackageId and getPackagePrice
                    // read.
                    categorizedInternetPackages = new JSONObject(response).getJSONObject("products").getJSONObject("internetPackage");
                    SharedPreferences.Editor editor = sharePrefs.edit();
                    editor.putString("internet_packages", categorizedInternetPackages.toString());
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("LOG", "initialize categorized exception: ", e);
                }
            }

            @Override
            public void onFailure(int code, String result) {
                Log.i("LOG", "initialize categorized failure: " + result);
            }
        });
    }

    public static String readAssetFile(String filePath) {
        try {
            InputStream inputStream = appResources.getAssets().open(filePath);
            // available() is taken as the asset size and the whole buffer is filled with one read
            // call.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // Callers get null on IOException, including a missing asset.
            return null;
        }
    }

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as available.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public static String getIranTime() {
		Calendar cal = null;
		// Picks the offset by Persian month: months 1 to 6 use GMT+4:30 and later months GMT+3:30.
		int currentMonth = Integer.parseInt(PersianDateUtil.getCurrentPersianMonth());
		if (currentMonth > 6) {
			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+3:30"));
		} else {
			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+4:30"));
		}
		// Hour and minute are not zero-padded, so five past nine gives "9:5".
		return cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
	}

	public static String getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DATE);
		// Calendar.MONTH counts from 0, hence the +1; the date uses the device time zone and the
		// Gregorian calendar, with no zero padding.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		return year + "/" + month + "/" + day;
	}

    public static boolean validateCellphone(String cellphone, String operator, boolean showToast) {
        String errorMessage = "";
        boolean valid = true;
        // Every check runs in turn and a later failing check overwrites errorMessage, so the toast
        // shows the last failed rule.
        if (cellphone == null || TextUtils.isEmpty(cellphone) || cellphone.length() < 11) {
            errorMessage = appResources.getString(R.string.incorrect_cellphone);
            valid = false;
        }
        // MCI accepts 091 followed by eight digits or 0990 followed by seven, eleven characters
        // either way; a number starting 0912 with seven more digits passes.
        if (operator.equals("MCI") && !cellphone.matches("(([0]{1}[9]{1}[1]{1})([0-9]{8}))|(([0]{1}[9]{2}[0]{1})([0-9]{7}))")) {
            errorMessage = appResources.getString(R.string.incorrect_mci_cellphone);
            valid = false;
        }
        // MTN accepts 090, 093 or 094 followed by eight digits.
        if (operator.equals("MTN") && !cellphone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
            errorMessage = appResources.getString(R.string.incorrect_mtn_cellphone);
            valid = false;
        }
        // RTL and WiMax only check the prefix; length is checked solely by the first rule, which
        // rejects fewer than 11 characters.
        if (operator.equals("RTL") && !cellphone.startsWith("092")) {
            errorMessage = appResources.getString(R.string.incorrect_rtl_cellphone);
            valid = false;
        }
        if (operator.equals("WiMax") && !cellphone.startsWith("094")) {
            errorMessage = appResources.getString(R.string.incorrect_wimax_cellphone);
            valid = false;
        }
        // With no operator, any of the 090, 091, 092, 093, 094 or 099 prefixes followed by eight
        // digits is accepted.
        if (operator.equals("") && !cellphone .matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
            errorMessage = appResources.getString(R.string.incorrect_cellphone);
            valid = false;
        }
        if (showToast && !valid) {
            Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    public static String getPackageId(String packageName, String operator) {
        // The text before the first "-" names the array to search inside the operator's object; a
        // name of "A-B" looks in the array under "A".
        String[] splitPackageName = packageName.split("-");
        String ussdCode = "";
        String packageId = "";
        String separator = "";
        try {
            sharePrefs = appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
            JSONArray fullPackage = null;
            String savedPackagesForOldVersion = sharePrefs.getString("internet_packages_old_version", "");
            // The bundled asset is read on every call, though it is parsed only when no catalog
            // has been saved by fetchProducts.
            String assetFile = G.readAssetFile("assumptions" + "/" + "internet_package_old_version.json");
            if (savedPackagesForOldVersion.equals("")) {
                fullPackage = new JSONObject(assetFile).getJSONObject(operator).getJSONArray(splitPackageName[0].trim());
            } else {
                fullPackage = new JSONObject(savedPackagesForOldVersion).getJSONObject(operator).getJSONArray(splitPackageName[0].trim());
            }
            if (fullPackage != null) {
                // Scans every entry without stopping at a match, so the last entry whose name
                // equals packageName decides the result.
                for (int i = 0; i < fullPackage.length(); i++) {
                    String detailName = fullPackage.getJSONObject(i).getString("name");
                    if (detailName.equals(packageName)) {
                        ussdCode = fullPackage.getJSONObject(i).getString("ussdCode");
                        packageId = fullPackage.getJSONObject(i).getString("id");
                        separator = ";";
                    } else {
                        if(detailName.equals("")) {
							// An entry with an empty name is shown to the user as unavailable
							// through currentActivity.
							Toast.makeText(currentActivity, appResources.getString(R.string.unavailable_now) , Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "read package id from sms exception in G: ", e);
        }
        // Gives "id;ussdCode" on a match and "" when nothing matched or the JSON lookup threw,
        // since separator then stays empty.
        return packageId + separator + ussdCode;
    }

    /**
     * Uses the same lookup as getPackageId but returns the matching entry's price text, or "" when
     * none matches.
     */
    public static String getPackagePrice(String packageName, String operator) {
        String[] splitPackageName = packageName.split("-");
        String packagePrice = "";
        try {
            sharePrefs = appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
            JSONArray fullPackage = null;
            String savedPackagesForOldVersion = sharePrefs.getString("internet_packages_old_version", "");
            String assetFile = G.readAssetFile("assumptions" + "/" + "internet_package_old_version.json");
            if (savedPackagesForOldVersion.equals("")) {
                fullPackage = new JSONObject(assetFile).getJSONObject(operator).getJSONArray(splitPackageName[0].trim());
            } else {
                fullPackage = new JSONObject(savedPackagesForOldVersion).getJSONObject(operator).getJSONArray(splitPackageName[0].trim());
            }
            if (fullPackage != null) {
                for (int i = 0; i < fullPackage.length(); i++) {
                    String detailName = fullPackage.getJSONObject(i).getString("name");
                    if (detailName.equals(packageName)) {
                        packagePrice = fullPackage.getJSONObject(i).getString("price");
                    } else {
                        if(detailName.equals("")) {
							Toast.makeText(currentActivity, appResources.getString(R.string.unavailable_now) , Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "read package amount from sms exception in G: ", e);
        }
        return packagePrice;
    }

    public static void fitDialogWidth(Dialog dialog) {
        // Screens of the large or xlarge size class count as tablets.
        boolean isTablet = (appResources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        int orientation = appResources.getConfiguration().orientation;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet) {
            // This width is raw pixels, not dip; every other case fills the screen width.
            params.width = 400;
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        // The changed attributes take effect only after being set back on the dialog's window.
        dialog.getWindow().setAttributes(params);
    }

    public static int dipToPx(String type, float dp) {
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        // An unrecognised unit name keeps the DIP default.
        switch (type) {
            case "PX":
                unit = TypedValue.COMPLEX_UNIT_PX;
                break;
            case "DIP":
                unit = TypedValue.COMPLEX_UNIT_DIP;
                break;
            case "SP":
                unit = TypedValue.COMPLEX_UNIT_SP;
                break;
        }
        // The result is truncated, so 15 dip at density 2.0 gives 30 px and 350 dip at density 1.5
        // gives 525 px.
        return (int) TypedValue.applyDimension(unit, dp, appResources.getDisplayMetrics());
    }

    public static void hideKeyboard(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = context.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(context);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getAppVersionName() {
        try {
            PackageInfo pInfo = G.appContext.getPackageManager().getPackageInfo(G.appContext.getPackageName(), 0);
           // versionName comes from the app's own package info.
           return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A fixed message is returned instead of null when the lookup fails.
            return "app version name not found exception";
        }
    }

    public static void pickContactPhone(final Activity context, final Intent data, final EditText editTextCellphone) {
        Cursor cursor;
        ArrayList<JSONObject> phoneNumbers = new ArrayList<>();
        // The URI is the contact chosen in the picker result passed in as data.
        Uri uri = data.getData();
        cursor = context.managedQuery(uri, null, null, null, null);
        ContentResolver cr = context.getContentResolver();
        if(cursor.getCount() > 0) {
            JSONObject jsonObject;
            boolean isExist = false;
            while(cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // HAS_PHONE_NUMBER comes back as text and is parsed before deciding whether to
                // query phone rows.
                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                if(hasPhoneNumber > 0) {
                    // Fetches every phone row of this contact by CONTACT_ID.
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    // The dialog is shown before the numbers are read; it is dismissed later when
                    // no valid number or only one is found.
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_phone_number);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(dialog.getWindow().getAttributes());
                    // 350 dip is converted for this device's density before being set as the
                    // dialog width.
                    params.width = G.dipToPx("DIP", 350);
                    dialog.getWindow().setAttributes(params);
                    TextView textViewContactName = (TextView) dialog.findViewById(R.id.txtContactName);
                    LinearLayout layoutContent = (LinearLayout) dialog.findViewById(R.id.layoutContent);
                    textViewContactName.setText(name);
                    dialog.show();
                    while (pCur.moveToNext()) {
                        int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String cellphone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "");
                        // Spaces are removed first, then a leading +98 or 98 is dropped and a 0
                        // restored, so "+98 912..." becomes "0912...".
                        if(cellphone.startsWith("+98") || cellphone.startsWith("98")) {
                            //strip only the country code prefix
                            cellphone = cellphone.substring(cellphone.startsWith("+98") ? 3 : 2).trim();
                            if(!cellphone.startsWith("0")) {
                                cellphone = "0" + cellphone;
                            }
                        }
                        for (int i = 0; i < phoneNumbers.size(); i++) {
                            try {
                                if (phoneNumbers.get(i).getString("cellphone").trim().equals(cellphone)) {
                                    isExist = true;
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("LOG", "getContactList: get contact list for check if valid exception: ", e);
                            }
                            isExist = false;
                        }
                        // Only numbers matching the mobile pattern of validateCellphone's
                        // no-operator case are listed.
                        if (!isExist && cellphone.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
                            jsonObject = new JSONObject();
                            try {
                                jsonObject.put("cellphone", cellphone);
                                jsonObject.put("type", type);
                                phoneNumbers.add(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("LOG", "getContactList: add params to json contact list: ", e);
                            }
                        }
                    }
                    pCur.close();
                    // With no valid number the dialog closes and a toast explains why.
                    if(phoneNumbers.size() == 0) {
                        dialog.dismiss();
                        Toast.makeText(currentActivity, appResources.getString(R.string.no_contact_phone_number), Toast.LENGTH_LONG).show();
                    }
                    for (int j = 0; j < phoneNumbers.size(); j++) {
                        JSONObject contactObject = phoneNumbers.get(j);
                        try {
                            int type = contactObject.getInt("type");
                            final String cellphone = contactObject.getString("cellphone");
                            int icon = R.drawable.ic_other;
                            // Phone types not listed here keep the generic ic_other icon.
                            switch (type) {
                                case Phone.TYPE_MOBILE:
                                    icon = R.drawable.ic_mobile_contact;
                                    break;
                                case Phone.TYPE_HOME:
                                    icon = R.drawable.ic_home;
                                    break;
                                case Phone.TYPE_WORK_MOBILE:
                                case Phone.TYPE_WORK:
                                    icon = R.drawable.ic_work_number;
                                    break;
                                case Phone.TYPE_FAX_HOME:
                                case Phone.TYPE_FAX_WORK:
                                case Phone.TYPE_OTHER_FAX:
                                    icon = R.drawable.ic_fax;
                                    break;
                            }
                            // Several numbers become tappable rows in the dialog; a single number
                            // is written into the field directly and the dialog closes.
                            if (phoneNumbers.size() > 1) {
                                LinearLayout phoneNumberLayout = new LinearLayout(G.currentActivity);
                                phoneNumberLayout.setPadding(10, 10, 10, 10);
                                phoneNumberLayout.setOrientation(LinearLayout.HORIZONTAL);
                                phoneNumberLayout.setGravity(Gravity.CENTER);
                                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                phoneNumberLayout.setLayoutParams(rowParams);
                                ImageView imageViewType = new ImageView(G.currentActivity);
                                imageViewType.setImageResource(icon);
                                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                imageViewParams.setMargins(0, 0, G.dipToPx("DIP", 15), 0);
                                imageViewType.setLayoutParams(imageViewParams);
                                final NaskhTextView textViewCellphone = new NaskhTextView(G.currentActivity);
                                textViewCellphone.setText(cellphone);
                                textViewCellphone.setTextSize(18);
                                textViewCellphone.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                                textViewCellphone.setTextColor(G.appResources.getColor(R.color.black));
                                // Width 0 with weight 0.6 lets the number take most of the row
                                // beside the two icons.
                                LinearLayout.LayoutParams textCellphoneParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f);
                                textViewCellphone.setLayoutParams(textCellphoneParams);
                                ImageView imageMciMtnRtl = new ImageView(G.currentActivity);
                                setOperatorIcon(cellphone, imageMciMtnRtl);
                                LinearLayout.LayoutParams mciMtnRtlParams = new LinearLayout.LayoutParams(G.dipToPx("DIP", 30), G.dipToPx("DIP", 30));
                                imageMciMtnRtl.setLayoutParams(mciMtnRtlParams);
                                phoneNumberLayout.addView(imageViewType);
                                phoneNumberLayout.addView(textViewCellphone);
                                phoneNumberLayout.addView(imageMciMtnRtl);
                                LinearLayout horizontalDivider = new LinearLayout(G.currentActivity);
                                horizontalDivider.setBackgroundColor(G.appResources.getColor(R.color.divider));
                                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                horizontalDivider.setLayoutParams(dividerParams);
                                layoutContent.addView(phoneNumberLayout);
                                layoutContent.addView(horizontalDivider);
								phoneNumberLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Numbers longer than 11 characters are refused with a
										// toast instead of being written into the field.
										if(cellphone.length() <= 11) {
											setCellphoneText(textViewCellphone.getText().toString(), editTextCellphone);
											dialog.dismiss();
										} else {
											Toast.makeText(G.currentActivity, G.appResources.getString(R.string.more_than_11_character), Toast.LENGTH_LONG).show();
										}
									}
								});
                            } else {
                                setCellphoneText(cellphone, editTextCellphone);
                                dialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("LOG", "getContactList: create and set contact list exception: ", e);
                        }
                    }
                } else {
                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_contact_phone_number), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    private static void setCellphoneText(String cellphone, EditText editTextCellphone) {
		logDebug(cellphone);
        // Whitespace is removed before the +98 check, so a spaced number is normalised too.
        cellphone = cellphone.replaceAll("\\s","");
		logDebug(cellphone);
        // replace swaps every "+98" occurrence for "0".
        if(cellphone.startsWith("+98")) cellphone = cellphone.replace("+98","0");
        editTextCellphone.setText("" + cellphone);
        // Puts the cursor at the end of the inserted number.
        editTextCellphone.setSelection(cellphone.length());
    }
    private static void setOperatorIcon(String cellphone, ImageView imageMciMtnRtl) {
        // The prefix picks the operator logo: 091 or 099, 093 or 090, and 092 each get their own
        // icon.
        if(cellphone.startsWith("091") || cellphone.startsWith("099")) {
            imageMciMtnRtl.setImageResource(R.drawable.mci_contact);
        } else if(cellphone.startsWith("093") || cellphone.startsWith("090")) {
            imageMciMtnRtl.setImageResource(R.drawable.operator_mtn);
        } else if(cellphone.startsWith("092")) {
            imageMciMtnRtl.setImageResource(R.drawable.rtl_contact);
        } else {
            imageMciMtnRtl.setImageResource(R.drawable.operator_rtl);
            // Unknown prefixes hide the icon with INVISIBLE rather than GONE, so the row keeps the
            // 30 dip slot and stays aligned.
            imageMciMtnRtl.setVisibility(View.INVISIBLE);
        }
    }
	public static void takeScreenshot(Dialog dialog, int buyAgainVisibility, int banksVisibility) {
        int endOfBody = 0;
        try {
            // The image is written straight to the root of external storage as receipt.jpg.
            String mPath = Environment.getExternalStorageDirectory().toString() + "/receipt.jpg";
            View rootView = dialog.getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            // The bitmap is taken while the drawing cache is on, since the cache is released when
            // it is switched off next.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            if(banksVisibility != View.VISIBLE) {
                // The cut is a sixth of the height without bank views and 32% with them; at 1200
                // px that removes 200 or 384 px.
                endOfBody = bitmap.getHeight() / 6;
            } else {
                endOfBody = (int) (bitmap.getHeight() * 0.32);
            }
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() - endOfBody);
            File imageFile = new File(mPath);
            // An existing receipt is deleted first, so the new image replaces it.
            if(imageFile.exists()) {
                imageFile.delete();
                imageFile.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            // The cropped image is saved only when the buy-again view is visible; otherwise the
            // full capture is saved.
            if(buyAgainVisibility == View.VISIBLE) {
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            outputStream.flush();
            outputStream.close();
            shareFile(imageFile);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i("LOG", "takeScreenshot: exception: ", e);
        }
    }
	public static void shareFile(File file) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            // The chooser title joins the shareApp string and appName.
            G.currentActivity.startActivity(Intent.createChooser(intent, G.appResources.getString(R.string.shareApp) + " " + G.appName));
        } catch(Exception e) {
            e.printStackTrace();
            // showToast posts through the main handler, so the error toast works whichever thread
            // got here.
            G.showToast(G.appResources.getString(R.string.unknown_error));
        }
    }
    public static void shareText(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Unlike shareFile there is no catch here, so currentActivity must be set and able to
        // start the chooser.
        G.currentActivity.startActivity(Intent.createChooser(intent, G.appResources.getString(R.string.shareApp)));
    }
    public static void logout(Activity activity) {
        // Clears the login fields in "user_identifier_variable", a different file from the
        // "userInfo" preferences.
        SharedPreferences myPref = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPref.edit();
        editor.putString("token", "");
        editor.putString("uid", "");
        editor.putBoolean("is_login", false);
        editor.putString("cellphone", "");
        editor.putStringSet("values", new HashSet<String>());
        editor.putInt("ticket_count",0);
        editor.apply();
        Intent intent = new Intent(activity, LoginActivity.class);
        // Passes should_finish=true to LoginActivity along with the start request.
        intent.putExtra("should_finish", true);
        activity.startActivity(intent);
        Toast.makeText(activity, appResources.getString(R.string.can_not_access), Toast.LENGTH_LONG).show();
        // Finishing the caller after starting the login screen keeps Back from returning to a
        // screen that needs the cleared session.
        activity.finish();
    }

	@SuppressLint("NewApi")
	public static int getNavigationBarHeight(Activity context) {
		// getRealMetrics exists only from API 17, so older versions always return 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics usableMetrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(usableMetrics);
			int usableHeight = usableMetrics.heightPixels;
			// Real metrics include the navigation bar, while the first call gives only the usable
			// area.
			context.getWindowManager().getDefaultDisplay().getRealMetrics(usableMetrics);
			//we get real metrics here so we can determine resolution including navigation bar
			int realHeight = usableMetrics.heightPixels;
			// Only a vertical difference counts, so when the bar sits beside the content the
			// heights match and 0 is returned.
			if (realHeight > usableHeight)
				return realHeight - usableHeight;
			else
				return 0;
		}
        return 0;
	}
}
