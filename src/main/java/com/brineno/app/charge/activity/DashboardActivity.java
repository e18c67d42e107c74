/*
 * Runs the main menu screen. On creation it either sends a first-time user to the user-info screen
 * or builds the tile menu, sizes its icons and tiles from the display, and routes each tile to its
 * own screen. Once per process it asks a web service for the current build and persists a
 * server-sent disable flag in "disable_preferences". It can then offer an optional or forced
 * update, which downloads an APK, compares its signatures with the installed app and passes it to
 * the system installer. Notification extras in the launch intent open a ticket conversation or a
 * news item, and every resume refreshes the unread-news and ticket-count badges.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.request.HttpRequestBuilder;
import com.network.http.request.ResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhTextView;
import com.brineno.app.charge.util.ApkDownloader;
import com.brineno.app.charge.util.PersianDateUtil;
import com.brineno.app.res_2082.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnClickListener lets one onClick method handle every menu tile, the drawer logo,
 * the share button and the charge-phone button that onCreate registers with this.
 */
public class DashboardActivity extends ToolbarActivity
        implements OnClickListener
{

    LinearLayout chargeTopUpLayout;
    LinearLayout chargePinLayout;
    LinearLayout payBillLayout;
    LinearLayout giftCardLayout;
    LinearLayout antiVirusLayout;
    LinearLayout reportsLayout;
    LinearLayout userInfoLayout;
    LinearLayout supportLayout;
    LinearLayout shareAppLayout;
    LinearLayout shareDividerLayout;
    LinearLayout chargePhoneLayout;
    LinearLayout faqLayout;
    LinearLayout newsLayout;
    LinearLayout operatorsServicesLayout;
    LinearLayout internetPackagesLayout;
    LinearLayout ticketCountLayout;

    TextView newsCountText;
    TextView ticketCountText;

    /**
     * True when the launching intent has no "move" extra. Together with the saved-user check, it
     * decides whether onCreate leaves for UserInfoActivity before building any views.
     */
    boolean isFirstLaunch = false;

    ScrollView scrollView;
    /**
     * Kept as a field so onSaveInstanceState can tell whether the operator picker is showing and
     * onCreate can reopen it after the activity is recreated.
     */
    Dialog operatorDialog;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    AlertDialog.Builder updateDialogBuilder;
    AlertDialog updateDialog;
    /**
     * Read once in onCreate. It selects the icon sizing formula and decides whether the alternate
     * landscape icon of each tile is shown.
     */
    int orientation;
    /**
     * Pixel sizes that setImageSizes applies to every imageN view. onCreate computes them before
     * it calls setImageSizes.
     */
    int itemHeight;
    int itemWidth;

    // Disabled-app state from the update check
    SharedPreferences disablePrefs;
    /**
     * Created once in onCreate and reused by the update callbacks. disablePrefs must therefore be
     * assigned before checkForUpdate or showDisabledError can run.
     */
    SharedPreferences.Editor disablePrefsEditor;

    //Download Events
    int unreadNewsCount;
    /**
     * Stays -1 until a Success response arrives, so without one no installed version is below it
     * and no update is forced.
     */
    int minVersion = -1;//version minimum for user if less than current force update
    int serverVersion = -1;
    /**
     * Fallback used only when the package lookup in checkForUpdate fails; otherwise it is
     * overwritten with the installed versionCode.
     */
    int currentVersion = 1000;
    /**
     * Set by showUpdateDialog. While it is true, onResume ends the process, and the download
     * dialog's cancel button offers only to close the app.
     */
    boolean forceUpdate = false;
    String downloadUrl;
    String errorMessage;
    /**
     * Set by the download dialog's cancel button so that the downloader's onFailure shows the
     * cancellation message instead of the generic error.
     */
    boolean downloadCanceled = false;

    @Override
    public void onBackPressed()
    {
        // After the default back handling, finish and System.exit end the whole process rather
        // than only closing this screen.
        super.onBackPressed();
        finish();
        System.exit(0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Once a forced update has been chosen, the process ends whenever this screen returns to
        // the foreground.
        if(forceUpdate)
        {
            finish();
            System.exit(0);
        }
        else
        {
            updateTicketCount();
            // The badge is hidden first because refreshUnreadNews only ever makes it visible. With
            // zero unread rows it therefore stays hidden.
            newsCountText.setVisibility(View.GONE);

            refreshUnreadNews();
        }

    }

    //**************DOWNLOAD UPDATE FUNCTIONALITY*******************//
    private void checkForUpdate()
    {
        // Check for an app update
        Log.i("LOG", "checking for update");
        // If the package lookup throws, currentVersion keeps its previous value, which is 1000 on
        // the first check.
        try
        {
            // Get AppVersionCode
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // The request carries only the webservice id. The response's "result" object holds Status
        // and, on Success, MinVersion, Version, DownloadURL and OnlinePaymentGateway.
        Map<String, String> params = new HashMap<>();
        params.put("WebserviceId", G.webserviceId);
        HttpRequestBuilder updateRequest = new HttpRequestBuilder(this);

        ResponseCallback callback = new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject jsonObject, String resultStr)
            {
                G.logDebug(resultStr);
                try
                {
                    // resultStr is parsed again rather than using jsonObject. Any missing key
                    // throws JSONException, which skips the remaining reads but still reaches
                    // showDisabledError below.
                    JSONObject resultObj = new JSONObject(resultStr);
                    JSONObject result = resultObj.getJSONObject("result");
                    String status = result.getString("Status").trim();

                    if (status.equals("Success"))
                    {
                        // A Success response clears a disable flag left by an earlier Error
                        // response and persists the change before the version fields are read.
                        disablePrefsEditor.putBoolean("disable", false);
                        disablePrefsEditor.apply();
                        minVersion = result.getInt("MinVersion");
                        serverVersion = result.getInt("Version");
                        downloadUrl = result.getString("DownloadURL");
                        G.onlinePaymentEnabled = result.getBoolean("OnlinePaymentGateway");

                        // Example: installed 12 and server 14 shows the dialog, while server 12
                        // shows nothing. Whether the update is forced is decided later in
                        // showUpdateDialog from minVersion.
                        if (serverVersion > currentVersion)
                        {
                            // The dialog is built inside a runnable posted to G.mainHandler rather
                            // than directly in the callback.
                            G.mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showUpdateDialog();
                                }
                            });
                        }
                    }
                    else if (status.equals("Error"))
                    {
                        // An Error response stores the flag and the message. Later launches then
                        // show the exit dialog from the stored values even without a network
                        // connection.
                        errorMessage = result.getString("ErrorMessage");
                        disablePrefsEditor.putBoolean("disable", true);
                        disablePrefsEditor.putString("error_message", errorMessage);
                        disablePrefsEditor.apply();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.i("LOG", "catch: ", e);
                }
                // Reached after every success callback, including a failed parse. It shows the
                // exit dialog only when the stored flag is set.
                showDisabledError();
            }

            @Override
            public void onFailure(int errorCode, String text)
            {
                Log.i("LOG", "data error: " + text);
                // On a request failure the last stored flag decides, so an app disabled by an
                // earlier response stays disabled while offline.
                showDisabledError();
            }
        };

        // The request uses a 30-second timeout and the webservice id from params. The callback
        // above handles both outcomes.
        updateRequest.setUrl("https://www.topup-portal.example/webservices/downloadApplication/android").setTimeout(30)
                .setMethod(1).setResponseType((byte) 1).setParams(params).send(callback);
    }

    private void showUpdateDialog()
    {
        // The builder is not cancelable and starts with only the download button. The "not now"
        // button is added below only for optional updates, so a forced update can only be left by
        // downloading.
        updateDialogBuilder =
                new AlertDialog.Builder(G.currentActivity).setTitle(getString(R.string.downloadTitle))
                                                              .setMessage(getString(R.string.downloadText))
                                                              .setCancelable(false)
                                                              .setPositiveButton(getString(R.string.downloadNow),
                                                                      new DialogInterface.OnClickListener()
                                                                      {
                                                                          public void onClick(
                                                                                  DialogInterface dialog, int id)
                                                                          {
                                                                              // Without storage permission, the update dialog is
                                                                              // closed and an explanation dialog is shown. Its
                                                                              // button requests the permission with request code
                                                                              // 100, and onRequestPermissionsResult starts the
                                                                              // download once the permission is granted.
                                                                              if (checkCallingOrSelfPermission(Manifest.permission
                                                                                      .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                                                              {

                                                                                  if (updateDialog.isShowing())
                                                                                  {
                                                                                      updateDialog.dismiss();
                                                                                  }

                                                                                  final Dialog permissionDialog =
                                                                                          new Dialog(G.currentActivity,
                                                                                                  R.style.BrineNoTranslucent);
                                                                                  permissionDialog.requestWindowFeature(
                                                                                          Window.FEATURE_NO_TITLE);
                                                                                  permissionDialog.setCancelable(false);
                                                                                  permissionDialog.setCanceledOnTouchOutside(
                                                                                          false);
                                                                                  permissionDialog.setContentView(
                                                                                          R.layout
                                                                                                  .dialog_need_permission);
                                                                                  ((Button) permissionDialog.findViewById(R.id
                                                                                          .btnUnderstand))
                                                                                                  .setOnClickListener(
                                                                                                          new OnClickListener()
                                                                                                          {
                                                                                                              @Override
                                                                                                              public void onClick(
                                                                                                                      View v)
                                                                                                              {
                                                                                                                  permissionDialog
                                                                                                                          .dismiss();
                                                                                                                  ActivityCompat
                                                                                                                          .requestPermissions(G.currentActivity,
                                                                                                                                  new
                                                                                                                                          String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                                                                                              }
                                                                                                          });
                                                                                  permissionDialog.show();
                                                                              }
                                                                              else
                                                                              {
                                                                                  // Download the new version
                                                                                  startDownload(downloadUrl,
                                                                                          forceUpdate);
                                                                              }
                                                                          }
                                                                      });
        // Example: installed 5 with MinVersion 7 and Version 8 gives a forced update. Installed 7
        // with the same server values gives an optional one.
        if (currentVersion < minVersion)
        {
            // We found a version of the app that is less than the 'minimum' listed
            // on our server. Force the user to update to continue
            forceUpdate = true;

        }
        else
        {
            // For every other case, we'll just give the user an option to update
            forceUpdate = false;
            updateDialogBuilder.setNegativeButton(getString(R.string.notNow), null);
        }
        // Kept in updateDialog so onSaveInstanceState can record that it was showing. Recreation
        // then runs a new check rather than restoring this dialog.
        updateDialog= updateDialogBuilder.create();
        updateDialog.show();
    }

    /**
     * closeApp receives forceUpdate. The dialog is not cancelable, so it closes only through its
     * cancel button or when the download completes.
     */
    private void startDownload(final String url, final boolean closeApp)
    {

        final Dialog downloadDialog = new Dialog(G.currentActivity);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        downloadDialog.setContentView(R.layout.downloader_dialog);
        downloadDialog.setCancelable(false);

        final ProgressBar downloadProgressBar =
                (ProgressBar) downloadDialog.findViewById(R.id.downlloaderDialog_Progress);
        final LinearLayout cancelDownloadButton = (LinearLayout) downloadDialog.findViewById(R.id.downlloaderDialogCancel);
        final NaskhTextView downloadedText = (NaskhTextView) downloadDialog.findViewById(R.id.downloaderDialog_Downloaded);
        final NaskhTextView mbText = (NaskhTextView) downloadDialog.findViewById(R.id.txtMb);
        final NaskhTextView percentText = (NaskhTextView) downloadDialog.findViewById(R.id.txtPercent);

        final ApkDownloader apkDownloader = new ApkDownloader();
        final ApkDownloader.DownloadListener downloadListener = new ApkDownloader.DownloadListener()
        {

            @Override
            public void onProgress(long total, long downloaded, int progress)
            {
                // progress is the percentage reported by the downloader. The byte counts are shown
                // in megabytes through formatMegabytes.
                downloadProgressBar.setProgress(progress);
                percentText.setText("% " + progress);
                downloadedText.setText(formatMegabytes(downloaded) + " / " + formatMegabytes(total));
                mbText.setText("MB");
            }

            @Override
            public void onFailure()
            {
                // Cancelling makes the downloader report a failure, so downloadCanceled selects
                // which message appears.
                if(downloadCanceled)
                {
                    G.showToast(getString(R.string.downloadCanceled));
                }
                else
                {
                    G.showToast(getString(R.string.unknown_error));
                }
            }

            @Override
            public void onComplete(File file)
            {
                // The dialog closes before installApk verifies the file's signatures and launches
                // the installer.
                downloadDialog.cancel();
                installApk(file);
            }
        };

        cancelDownloadButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                downloadCanceled = true;
                // For a forced update, cancelling asks for confirmation. Choosing "continue" only
                // dismisses the confirmation; dismissDownload is not called, so the download goes
                // on.
                if(closeApp)
                {
                    new AlertDialog.Builder(G.currentActivity).setTitle(getString(R.string.closeApp))
                                                                  .setMessage(getString(R.string.AppWillBeClosed))
                                                                  .setPositiveButton(getString(R.string.closeApp),
                                                                          new
                                                                                  DialogInterface.OnClickListener()
                                                                                  {
                                                                                      public void onClick(
                                                                                              DialogInterface dialog,
                                                                                              int id)
                                                                                      {
                                                                                          dismissDownload(true);
                                                                                      }
                                                                                  })
                                                                  .setNegativeButton(getString(R.string.continueApp), null)
                                                                  .create()
                                                                  .show();
                }
                else
                {
                    dismissDownload(false);
                }
            }

            private void dismissDownload(boolean exitApp)
            {
                // The button is disabled before the downloader is cancelled so that another tap
                // cannot repeat the cancellation.
                cancelDownloadButton.setEnabled(false);
                apkDownloader.cancel();
                downloadDialog.cancel();
                if(exitApp)
                {
                    finish();
                    System.exit(0);
                }
            }
        });

        final String downloadDir = G.storageDir;
        // The path is the server version plus ".apk" appended directly to G.storageDir; version 14
        // gives G.storageDir + "14.apk". If that file already exists, it is installed without
        // downloading or showing the dialog.
        File apk = new File(G.storageDir + serverVersion + ".apk");
        if (apk.exists())
        {
            installApk(apk);
        }
        else
        {
            // downloadApk runs on a new thread, and the progress dialog is shown immediately after
            // that thread starts.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    apkDownloader.downloadApk(url, "" + serverVersion, downloadDir, downloadListener);
                }
            }).start();
            downloadDialog.show();
        }
    }

    public String formatMegabytes(float source)
    {
        // Divides the byte count by 1024 twice and keeps two decimals: 5242880 gives "5.00" and
        // 1572864 gives "1.50". The decimal separator follows the default locale.
        return String.format("%.2f", source / 1024 / 1024);
    }

    private boolean isSignedLikeThisApp(File apk)
    {
        try
        {
            PackageManager pm = getPackageManager();
            // Both package infos are read with GET_SIGNATURES so the archive's signers can be
            // compared with the installed app's signers.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // The file is rejected if it cannot be parsed, has no signatures, or declares a
            // package name other than this app's.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName))
            {
                return false;
            }
            // Comparing the signatures as sets ignores their order, so the check passes only when
            // both packages have exactly the same signers.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception during the check, such as an unreadable file, counts as a mismatch.
            return false;
        }
    }

    protected void installApk(File apkToInstall)
    {
        if (!isSignedLikeThisApp(apkToInstall))
        {
            // A rejected file is deleted, so the existing-file shortcut in startDownload will not
            // pick it up again next time.
            apkToInstall.delete();
            G.showToast(getString(R.string.unknown_error));
            return;
        }
        // From Android N, file URIs cannot be handed to other apps, so a FileProvider content URI
        // with a read grant is used. The authority string must match the provider declared for
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Uri contentUri = FileProvider.getUriForFile(G.appContext,
                    "com.brineno.app.res_2082" + ".fileprovider", apkToInstall);
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setData(contentUri);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
        }
        else
        {
            // Older versions receive a plain file URI. FLAG_ACTIVITY_NEW_TASK is required because
            // the intent is started from the application context.
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apkToInstall), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.appContext.startActivity(install);
        }
    }

    public void shareApp()
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File appinfo = new File(ai.publicSourceDir);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(appinfo));
            startActivity(Intent.createChooser(intent,
                    getString(R.string.shareApp) + " " + G.appName));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including the package lookup or a missing share target, ends in the
            // generic error toast.
            G.showToast(getString(R.string.unknown_error));
        }
    }

    @SuppressWarnings("deprecation") @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Intents that carry a "move" extra skip the first-run redirect, whatever its value.
        isFirstLaunch = !getIntent().hasExtra("move");
        if (isFirstLaunch && !G.isUserInfoSaved()) /* First run */
        {
            G.logDebug(" moved !");
            // openUserInfo finishes this activity. Returning here skips setContentView and every
            // view and preference assignment below.
            openUserInfo();
            return;
        }

        else
        {
            G.logDebug(" not moved !");
            setContentView(R.layout.activity_dashboard);
            setupActionBar();

            // Handles notification extras before the disable preferences are read, so a ticket or
            // news screen can open even if the app is later shown as disabled.
            handleNotificationIntent();

            // This must precede every update check, because both the checkForUpdate callbacks and
            // showDisabledError read disablePrefs or its editor.
            disablePrefs = G.appContext.getSharedPreferences("disable_preferences", Context
                    .MODE_PRIVATE);
            disablePrefsEditor = disablePrefs.edit();


            // An "Exit" extra lets another screen close the app by launching this activity with
            // that flag.
            if (getIntent().getBooleanExtra("Exit", false))
            {
                finish();
                System.exit(0);
            }

            if (savedInstanceState != null)
            {
                // Restore the state saved in onSaveInstanceState
                if (savedInstanceState.getBoolean("save_dialog_state"))
                {
                    showChargePhoneDialog();
                }
                if (savedInstanceState.getBoolean("save_disable_state"))
                {
                    if (G.isNetworkAvailable())
                    {
                        checkForUpdate();
                    }

                    if (disablePrefs.getBoolean("disable", false))
                    {
                        showExitDialog(disablePrefs.getString("error_message", ""));
                    }
                }

                // The update dialog was showing when the state was saved. A fresh check shows it
                // again if the server build is still newer, and marking G.updateChecked keeps the
                // block below from checking a second time.
                if (savedInstanceState.getBoolean("save_builder_state"))
                {
                    if (G.isNetworkAvailable())
                    {
                        checkForUpdate();
                    }

                    G.updateChecked = true;
                }
            }

            // G.updateChecked is set after the first attempt, so recreating this activity does not
            // repeat the check. When offline, the stored disable flag alone decides.
            if (!G.updateChecked)
            {
                if (G.isNetworkAvailable())
                {
                    checkForUpdate();
                }
                else
                {
                    showDisabledError();
                }
                G.updateChecked = true;
            }

            openTicketFromIntent();
            cancelNotifications();

            drawerLayout = findViewById(R.id.drawerLayout);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.drawable.ic_drawer_right, R.string.drawer_open, R.string.drawer_close)
            {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                    // Moves the drawer icon in proportion to the slide. Example: layout width
                    // 1080, offset 0.5 and icon width 60 give 540 / 180 = 3 px.
                    final float drawerOffset = (drawerLayout.getWidth() * slideOffset) / (drawerIcon.getWidth() * 3);
                    drawerIcon.setTranslationX(drawerOffset);
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);

            scrollView = findViewById(R.id.scrollView);
            chargeTopUpLayout = findViewById(R.id.ChargeTopUp);
            chargePinLayout = findViewById(R.id.ChargePin);
            payBillLayout = findViewById(R.id.PayBill);
            giftCardLayout = findViewById(R.id.GiftCard);
            antiVirusLayout = findViewById(R.id.AntiVirus);
            reportsLayout = findViewById(R.id.Reports);
            operatorsServicesLayout = findViewById(R.id.OperatorsServices);
            internetPackagesLayout = findViewById(R.id.InternetPackages);
            ticketCountLayout = findViewById(R.id.layoutTicketCount);
            ticketCountText = findViewById(R.id.txtTicketCount);
            userInfoLayout = findViewById(R.id.ButtonUserInfo);
            supportLayout = findViewById(R.id.ButtonSupport);
            chargePhoneLayout = findViewById(R.id.ButtonChargePhone);
            faqLayout = findViewById(R.id.ButtonFrequentlyQuestions);
            newsLayout = findViewById(R.id.ButtonNews);
            shareAppLayout = findViewById(R.id.ButtonShareApp);
            shareDividerLayout = findViewById(R.id.layoutShareDivider);
            newsCountText = findViewById(R.id.txtNewsCount);
            final LinearLayout mainLayout = findViewById(R.id.layoutMain);
            final LinearLayout contentRoot = findViewById(R.id.contentRoot);


            // Every tile and button registered here is handled by this class's onClick, which
            // dispatches on the view id.
            chargeTopUpLayout.setOnClickListener(this);
            chargePinLayout.setOnClickListener(this);
            payBillLayout.setOnClickListener(this);
            internetPackagesLayout.setOnClickListener(this);
            giftCardLayout.setOnClickListener(this);
            antiVirusLayout.setOnClickListener(this);
            reportsLayout.setOnClickListener(this);
            operatorsServicesLayout.setOnClickListener(this);
            logoLayout.setOnClickListener(this);
            userInfoLayout.setOnClickListener(this);
            supportLayout.setOnClickListener(this);
            chargePhoneLayout.setOnClickListener(this);
            faqLayout.setOnClickListener(this);
            newsLayout.setOnClickListener(this);
            shareAppLayout.setOnClickListener(this);

            Runnable getUnreadNews = new Runnable()
            {
                @Override
                public void run()
                {
                    refreshUnreadNews();
                }
            };
            // Unread news is counted 500 ms after creation, in addition to the count done in
            // onResume.
            G.mainHandler.postDelayed(getUnreadNews, 500);

            // Both lookups return the same ButtonUserInfo view, so this listener replaces the one
            // set with this above. The started intent carries a "move" extra.
            findViewById(R.id.ButtonUserInfo).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent(DashboardActivity.this, UserInfoActivity.class).putExtra("move",
                            false));
                }
            });

            findViewById(R.id.btnAboutUs).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent(DashboardActivity.this, AboutUsActivity.class));
                }
            });

            orientation = getResources().getConfiguration().orientation;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int displaySizeHeight = metrics.heightPixels;
            int displaySizeWidth = metrics.widthPixels;

            // Both branches produce a square of 13% of the shorter side. For 1080x1920 portrait,
            // height = 1920 * 0.13 * 0.5625 = 140 and width = 1080 * 0.13 = 140. For 1920x1080
            // landscape, both values are also 140.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                itemHeight = (int) ((displaySizeHeight * 0.13) * ((float) displaySizeWidth / displaySizeHeight));
                itemWidth = (int) (displaySizeWidth * 0.13);
            }

            else
            {
                // In landscape, each tile's second child replaces its first before the sizes are
                // applied.
                showLandscapeMenuIcons();
                itemHeight = (int) (displaySizeHeight * 0.13);
                itemWidth = (int) ((displaySizeWidth * 0.13) * ((float) displaySizeHeight / displaySizeWidth));
            }

            // Must run after itemHeight and itemWidth are set, because it copies them into every
            // imageN view.
            setImageSizes();
            contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself on its first call, so the tile heights are
                    // computed only once. Before Jelly Bean only the older removal method exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        //noinspection deprecation
                        contentRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else
                    {
                        contentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    int childWidth = chargeTopUpLayout.getWidth();
                    int paddingTop = contentRoot.getPaddingTop();
                    int paddingBottom = contentRoot.getPaddingBottom();

                    Rect r = new Rect();
                    mainLayout.getWindowVisibleDisplayFrame(r);
                    int screenHeight = mainLayout.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    int mainHeight;
                    if (keypadHeight > 0)
                    {
                        // keyboard is opened
                        mainHeight = mainLayout.getHeight() + keypadHeight;
                    }
                    else
                    {
                        // keyboard is closed
                        mainHeight = mainLayout.getHeight();
                    }

                    // A width of 0 means the tiles have not been measured yet, and their sizes are
                    // left unchanged.
                    if (childWidth != 0)
                    {
                        LinearLayout.LayoutParams params;
                        if (G.getNavigationBarHeight(DashboardActivity.this) > 0)
                        {
                            // Four rows share the available height. Example: mainHeight 1700,
                            // padding 20 top and 20 bottom, and navigation bar 100 give (1700 - 40
                            // - 100) / 4 = 390 px per tile.
                            params = new LinearLayout.LayoutParams(childWidth,
                                    (mainHeight - paddingTop - paddingBottom-G.getNavigationBarHeight(DashboardActivity.this)) / 4);
                        }
                        else
                        {
                            params = new LinearLayout.LayoutParams(childWidth,
                                    (mainHeight - paddingTop - paddingBottom) / 4);
                        }

                        // All eight tiles receive the same params object, so they share one width
                        // and height.
                        chargeTopUpLayout.setLayoutParams(params);
                        chargePinLayout.setLayoutParams(params);
                        payBillLayout.setLayoutParams(params);
                        giftCardLayout.setLayoutParams(params);
                        antiVirusLayout.setLayoutParams(params);
                        reportsLayout.setLayoutParams(params);
                        operatorsServicesLayout.setLayoutParams(params);
                        internetPackagesLayout.setLayoutParams(params);
                    }
                }
            });

            // The token is posted at most until the stored fcm_token_updated flag becomes true.
            updateFcmToken();
        }
    }

    // Notification methods

    private void cancelNotifications()
    {
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences prefs = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        // The set holds ticket ids stored by openTicketFromNotification, each used as a
        // notification id. An entry that is not a number makes parseInt throw
        // NumberFormatException out of onCreate.
        Set<String> ids = prefs.getStringSet("values", new HashSet<String>());

        for (String id : ids)
        {
            notificationManager.cancel(Integer.parseInt(id));
        }
    }

    private void openTicketFromIntent()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // A "ticket_id" extra opens the conversation directly, with an empty status and
            // message.
            if (extras.get("ticket_id") != null)
            {
                String ticketId = extras.getString("ticket_id");
                Intent intent = new Intent(DashboardActivity.this, MessengerActivity.class);
                intent.putExtra("ticket_id", ticketId);
                intent.putExtra("ticket_status", "");
                intent.putExtra("message", "");
                startActivity(intent);
            }
        }
    }

    private void updateFcmToken()
    {
        final SharedPreferences prefs = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        // Falls back to G.defaultFcmToken when no token has been stored.
        String fcmToken = prefs.getString("fcm_token", G.defaultFcmToken);

        String token = prefs.getString("token", "");
        // The update is sent only when an auth token exists and no earlier attempt has been
        // recorded as successful.
        if (!token.equals("") && !prefs.getBoolean("fcm_token_updated", false))
        {
            Map<String, String> params = new HashMap<>();
            params.put("fcmToken", fcmToken);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Accept", "application/json");

            HttpRequestBuilder request = new HttpRequestBuilder(this);
            request.setUrl("https://mobile-api.example/api/updateFcmToken").setTimeout(20).setMethod(1)
                   .setResponseType((byte) 1).setParams(params)
                   .setHeaders(headers).send(new ResponseCallback()
            {
                @Override
                public void onSuccess(JSONObject data, String responseBody)
                {
                    // An empty response body returns before the editor is used, leaving the stored
                    // flag unchanged.
                    if (responseBody.equals("")) return;

                    String status;
                    SharedPreferences.Editor editor = prefs.edit();
                    try
                    {
                        // Reads the status from the parsed data object. Any status other than
                        // "Success", including a missing one, leaves the flag false so the next
                        // onCreate tries again.
                        status = data.has("status") ? data.getString("status") : "";
                        if (status.equals("Success"))
                        {
                            editor.putBoolean("fcm_token_updated", true);
                        }
                        else
                        {
                            editor.putBoolean("fcm_token_updated", false);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        editor.putBoolean("fcm_token_updated", false);
                    }
                    editor.apply();
                }

                @Override public void onFailure(int errorCode, String errorMessage)
                {
                    // A request failure clears the flag, so the token is sent again on the next
                    // creation.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("fcm_token_updated", false);
                    editor.apply();
                }
            });
        }
    }

    private void updateTicketCount()
    {
        int ticketCount =
                G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE).getInt(
                        "ticket_count", 0);

        // The views are looked up again if the fields have not been assigned yet.
        if (ticketCountLayout == null)
        {
            ticketCountLayout = findViewById(R.id.layoutTicketCount);
        }

        if (ticketCountText == null)
        {
            ticketCountText = findViewById(R.id.txtTicketCount);
        }

        // A stored count of zero, or no stored value at all, hides the ticket badge.
        if (ticketCount == 0)
        {
            ticketCountLayout.setVisibility(View.GONE);
        }
        else
        {
            ticketCountLayout.setVisibility(View.VISIBLE);
            ticketCountText.setText(String.valueOf(ticketCount));
        }
    }

    private void showDisabledError()
    {
        // The message defaults to an empty string when none was stored alongside the flag.
        if (disablePrefs.getBoolean("disable", false))
        {
            showExitDialog(disablePrefs.getString("error_message", ""));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Remember which dialogs were showing

        if (operatorDialog != null && operatorDialog.isShowing())
        {
            // Only these two flags are written; onCreate reads them back to reopen the picker or
            // re-run the update check.
            savedInstanceState.putBoolean("save_dialog_state", true);
        }

        if(updateDialog != null && updateDialog.isShowing())
        {
            savedInstanceState.putBoolean("save_builder_state", true);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v)
    {

        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Every click vibrates for 30 ms before dispatching. The checks below are independent ifs,
        // and because each compares a distinct id, at most one branch runs.
        vibrator.vibrate(30);

        if (v.getId() == R.id.ChargeTopUp)
        {
            startActivity(new Intent(DashboardActivity.this, TopUpActivity.class));
        }
        if (v.getId() == R.id.ChargePin)
        {
            startActivity(new Intent(DashboardActivity.this, PinActivity.class));
        }
        if (v.getId() == R.id.PayBill)
        {
            // The bill and payment ids are cleared so the bill screen starts empty.
            G.billId = "";
            G.paymentId = "";
            Intent intent = new Intent(getBaseContext(), BillActivity.class);
            intent.putExtra("activity_name", G.appResources.getString(R.string.pay_bill));
            startActivity(intent);
        }
        if (v.getId() == R.id.InternetPackages)
        {
            // The same OperatorsActivity serves internet packages and operator services; only the
            // activity_name extra differs.
            Intent intent = new Intent(DashboardActivity.this, OperatorsActivity.class);
            intent.putExtra("activity_name", G.appContext.getString(R.string.internet_packages));
            startActivity(intent);
        }
        if (v.getId() == R.id.GiftCard)
        {
            startActivity(new Intent(DashboardActivity.this, GiftCardActivity.class));
        }
        if (v.getId() == R.id.AntiVirus)
        {
            startActivity(new Intent(DashboardActivity.this, AntiVirusActivity.class));
        }
        if (v.getId() == R.id.OperatorsServices)
        {
            Intent intent = new Intent(DashboardActivity.this, OperatorsActivity.class);
            intent.putExtra("activity_name", G.appContext.getString(R.string.operator_services));
            startActivity(intent);
        }
        if (v.getId() == R.id.Reports)
        {
            startActivity(new Intent(DashboardActivity.this, ReportsActivity.class));
        }
        if (v.getId() == R.id.ButtonFrequentlyQuestions)
        {
            startActivity(new Intent(DashboardActivity.this, FrequentlyQuestionsActivity.class));
        }
        if (v.getId() == R.id.ButtonNews)
        {
            startActivity(new Intent(DashboardActivity.this, NewsActivity.class));
        }
        if (v.getId() == R.id.ButtonSupport)
        {
            startActivity(new Intent(DashboardActivity.this, SupportActivity.class));
        }

        if (v.getId() == R.id.actionbarLogo)
        {
            // The drawer opens from the right edge, so the logo toggles that side.
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
            {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
            else
            {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }

        if(v.getId() == R.id.ButtonChargePhone)
        {
            showChargePhoneDialog();
        }

        if(v.getId() == R.id.ButtonShareApp)
        {
            shareApp();
        }
    }


    public void showChargePhoneDialog()
    {
        // "#" is encoded as "%23" because a raw "#" in a tel: URI would start a fragment and be
        // dropped from the dialed string.
        final String encodedHash = Uri.encode("#");
        operatorDialog = new Dialog(this);
        operatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        operatorDialog.setContentView(R.layout.dialog_select_operator);
        operatorDialog.show();
        operatorDialog.findViewById(R.id.layoutMCI).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each operator choice dials its own code and then closes the picker.
                dialPhone("*140*11" + encodedHash);
                operatorDialog.cancel();
            }
        });

        operatorDialog.findViewById(R.id.layoutMTN).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialPhone("*141*1" + encodedHash);
                operatorDialog.cancel();
            }
        });

        operatorDialog.findViewById(R.id.layoutRTL).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialPhone("*140" + encodedHash);
                operatorDialog.cancel();
            }
        });
    }

    protected void dialPhone(String data)
    {
        // Calling needs the CALL_PHONE permission; do nothing without it
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        // ACTION_CALL places the call immediately instead of opening the dialer, which is why the
        // permission check above is required.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + data));
        startActivity(intent);
    }

    private void openUserInfo()
    {
        // Finishing first means that going back from the user-info screen does not return to this
        // activity.
        finish();
        Intent intent = new Intent(this, UserInfoActivity.class);
        startActivity(intent);
    }

    public void setImageSizes()
    {
        // resize image1 ... image16
        for (int i = 1; i < 17; i++)
        {
            String id = "image" + i;
            // The views are found by the names image1 to image16. A name with no matching id
            // returns 0 and is skipped.
            int resID = getResources().getIdentifier(id, "id", getPackageName());

            if (resID != 0)
            {
                ImageView imgView = (ImageView) findViewById(resID);
                //Change  H and W
                imgView.getLayoutParams().height = itemHeight;
                imgView.getLayoutParams().width = itemWidth;
                // The view receives a new LinearLayout.LayoutParams of exactly itemWidth by
                // itemHeight, replacing its previous params object along with any margins or
                // weight that object held.
                imgView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
            }
        }
    }

    /**
     * Each of the eight tiles is expected to have at least two children. The first, used in
     * portrait, is hidden and the second is shown.
     */
    public void showLandscapeMenuIcons()
    {
        // Show the second child of each menu item instead of the first
        chargePinLayout.getChildAt(0).setVisibility(View.GONE);
        chargePinLayout.getChildAt(1).setVisibility(View.VISIBLE);
        chargeTopUpLayout.getChildAt(0).setVisibility(View.GONE);
        chargeTopUpLayout.getChildAt(1).setVisibility(View.VISIBLE);
        giftCardLayout.getChildAt(0).setVisibility(View.GONE);
        giftCardLayout.getChildAt(1).setVisibility(View.VISIBLE);

        payBillLayout.getChildAt(0).setVisibility(View.GONE);
        payBillLayout.getChildAt(1).setVisibility(View.VISIBLE);
        internetPackagesLayout.getChildAt(0).setVisibility(View.GONE);
        internetPackagesLayout.getChildAt(1).setVisibility(View.VISIBLE);
        antiVirusLayout.getChildAt(0).setVisibility(View.GONE);
        antiVirusLayout.getChildAt(1).setVisibility(View.VISIBLE);

        reportsLayout.getChildAt(0).setVisibility(View.GONE);
        reportsLayout.getChildAt(1).setVisibility(View.VISIBLE);

        operatorsServicesLayout.getChildAt(0).setVisibility(View.GONE);
        operatorsServicesLayout.getChildAt(1).setVisibility(View.VISIBLE);

    }

    public void refreshUnreadNews()
    {
        try
        {
            // Counts rows whose is_read column is '0'. Rows inserted by handleNotificationIntent
            // are stored with '1' and are not counted.
            Cursor cursor = G.database.rawQuery("SELECT * FROM news WHERE is_read='0'", null);
            unreadNewsCount = cursor.getCount();
            cursor.close();
            // The badge is only ever made visible here; hiding it for a zero count relies on
            // onResume.
            if (unreadNewsCount > 0)
            {
                newsCountText.setVisibility(View.VISIBLE);
                newsCountText.setText(unreadNewsCount + "");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A database error leaves the badge as it was and is only logged.
            Log.i("LOG", "select database news exception in dashboard");
        }
    }

    //FIREBASE NOTIFICATIONS
    private void handleNotificationIntent()
    {
        // Subscribes to the "news" topic every time onCreate reaches this method.
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        Bundle extras = getIntent().getExtras();
        if (extras == null)
        {
            return;
        }

        // A "data" extra takes precedence. Without it, a news item needs all three of title,
        // content and need_saving.
        if (extras.get("data") != null)
        {
            // extract the extra-data in the notification and show it
            Log.i("LOG", "showNotificationDialog: if");
            openTicketFromNotification(extras);
        }
        else if (extras.get("title") != null && extras.get("content") != null && extras.get("need_saving") != null)
        {
            String title = "" + extras.get("title");
            String content = "" + extras.get("content");
            String persianCurrentDate = PersianDateUtil.toPersianDate(G.getCurrentDate());
            // Only the exact string "1" requests storage; any other value just shows the item.
            boolean shouldSave = extras.get("need_saving").toString().equals("1");

            Intent intent = new Intent(DashboardActivity.this, NewsActivity.class);

            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("date", persianCurrentDate);

            // NewsActivity is started before the row is inserted. A failed insert is only logged
            // and does not affect the screen already launched.
            startActivity(intent);

            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("content", content);
            values.put("date", persianCurrentDate);
            values.put("is_read", "1");
            if (shouldSave)
            {
                try
                {
                    G.database.insert("news", null, values);
                }
                catch (Exception e)
                {
                    Log.i("LOG", "exception in dashboard activity saving news: ", e);
                }
            }
        }
    }

    private void openTicketFromNotification(Bundle extras)
    {
        try
        {
            JSONObject notificationObj = new JSONObject(extras.getString("data"));
            String title;
            String ticketId;

            // Both keys are required; if either is missing the notification is ignored, and a
            // malformed data string ends in the JSONException handler.
            if (notificationObj.has("title") && notificationObj.has("ticketId"))
            {
                title = notificationObj.getString("title");
                ticketId = notificationObj.getString("ticketId");
            }
            else
            {
                // There is some error in json object, so don't continue
                return;
            }

            // Open Ticket
            SharedPreferences prefs = G.appContext.getSharedPreferences("user_identifier_variable",
                    MODE_PRIVATE);
            Set<String> defaultValues = new HashSet<>();
            // A copy of the stored set is modified and written back, leaving the set instance
            // returned by the preferences unchanged.
            Set<String> values = new HashSet<>(prefs.getStringSet("values", defaultValues));
            // The count rises by one only for an unseen ticket. Example: count 2 with set
            // {"7","9"} stays 2 for ticket "9" but becomes 3 for ticket "12", which is then added
            // to the set.
            int ticketCount = prefs.getInt("ticket_count", 0) + 1;
            for (String value : values)
            {
                if (ticketId.equals(value))
                {
                    ticketCount--;
                }
            }
            values.add(ticketId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("values", values);
            editor.putInt("ticket_count", ticketCount);
            editor.apply();
            Intent intent = new Intent(this, MessengerActivity.class);
            intent.putExtra("ticket_id", ticketId);
            intent.putExtra("ticket_status", "");
            intent.putExtra("message", "");
            startActivity(intent);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
//********************** END OF FIREBASE*************************//

    //REQUEST PERMISSION TO DOWNLOAD UPDATE
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 100 matches the request made from the update dialog. The result is decided
        // by the current permission state of permissions[0] rather than by grantResults.
        if (requestCode == 100)
        {
            if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0])
                    == PackageManager.PERMISSION_GRANTED)
            {
                // Download the new version
                startDownload(downloadUrl, forceUpdate);
                // Once the permission is granted, the download starts with the stored URL and the
                // forced-update setting chosen in showUpdateDialog.
                Toast.makeText(G.currentActivity,
                        G.appResources.getString(R.string.access_allowed),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(G.currentActivity,
                        G.appResources.getString(R.string.access_denied),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
