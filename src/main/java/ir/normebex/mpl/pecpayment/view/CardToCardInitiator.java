/*
 * Activity that starts a card-to-card payment. onCreate reads the Token and OrderID extras, fills
 * a PaymentRequest with device data and shows a progress dialog that cannot be dismissed. It then
 * sends the request through the PaymentClient singleton. onPaymentResult handles the outcome: it
 * either finishes with result code 3, or stores the server's public key in RsaEncryptor and opens
 * CardToCardDialog. When the device looks rooted, a warning may come first. The dialog reports
 * back through finishWithResult. The static token, orderId, dialog and instance are how the
 * listeners and callbacks reach this state.
 */
package ir.normebex.mpl.pecpayment.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ir.normebex.mpl.pecpayment.R;
import ir.normebex.mpl.pecpayment.model.CardDataSource;
import ir.normebex.mpl.pecpayment.model.PaymentRequest;
import ir.normebex.mpl.pecpayment.request.PaymentClient;
import ir.normebex.mpl.pecpayment.request.listener.PaymentListener;
import ir.normebex.mpl.pecpayment.request.listener.ResultCallback;
import ir.normebex.mpl.pecpayment.request.util.AmountTextWatcher;
import ir.normebex.mpl.pecpayment.request.util.RsaEncryptor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;

public class CardToCardInitiator extends Activity implements ResultCallback, PaymentListener {
    /**
     * Static, so the callbacks and the dialog read the value from the latest onCreate; each launch
     * overwrites it.
     */
    public static String token;
    /**
     * Becomes 0 when the launching intent carries no OrderID extra.
     */
    public static Integer orderId;
    /**
     * Static and read by onDestroy and the permission callback; null until showPaymentDialog runs.
     */
    private static CardToCardDialog dialog;

    /**
     * Set first thing in onCreate; the click listeners use it as their context.
     */
    static CardToCardInitiator instance;
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash-reporting library is set up before the token is recorded to it.
        Fabric.with(this, new Crashlytics());
        instance = this;

        PaymentClient.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progressDialog = new ProgressDialog(CardToCardInitiator.this, R.style.AppCompatAlertDialogStyle);
        } else {
            progressDialog = new ProgressDialog(CardToCardInitiator.this);
        }
        Intent intent = getIntent();
        try {
            // getStringExtra returns null if the caller sent no Token extra.
            token = intent.getStringExtra("Token");
            Crashlytics.setString("token", token);
            orderId = intent.getIntExtra("OrderID", 0);
            PaymentRequest request = new PaymentRequest();
            request.setToken(token);
            request.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            request.setOsVersion("Android-" + Build.VERSION.RELEASE);
            // Manufacturer and model are joined with no separator.
            request.setDeviceModel((Build.MANUFACTURER) + (Build.MODEL));
            // First non-loopback IPv4 address, or an empty string when none is found.
            request.setIpAddress(getLocalIpAddress());
            progressDialog.setMessage("\u062f\u0631 \u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u062f\u0631\u06af\u0627\u0647 \u060c \u0644\u0637\u0641\u0627 \u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u06cc\u062f ...");
            // Not cancelable, so the back key cannot close it; only the negative button below
            // leaves this screen early.
            progressDialog.setCancelable(false);
            // The negative button cancels the request and returns result
            // code 3 with errorType 201 and state 2.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "\u0628\u06cc \u062e\u06cc\u0627\u0644", new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialogInterface, int i) {
                    PaymentClient.getInstance(instance).cancelRequests();
                    Intent intent = new Intent();
                    intent.putExtra("errorType", 201);
                    intent.putExtra("OrderID", orderId);
                    intent.putExtra("state", 2);
                    setResult(3, intent);
                    finish();
                }
            });
            // The dialog is shown before the request is sent, so it is already visible while the
            // request is waiting.
            progressDialog.show();
            PaymentClient.getInstance(instance).sendRequest(request);
        } catch (Exception e) {
            Toast.makeText(instance, "\u062e\u0637\u0627\u06cc\u06cc \u0631\u062e \u062f\u0627\u062f\u0647", Toast.LENGTH_SHORT).show();
        }

    }

    private static String getLocalIpAddress() {
        try {
            Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (interfaces.hasNext()) {
                Iterator<InetAddress> addresses = Collections.list(interfaces.next().getInetAddresses()).iterator();
                while (addresses.hasNext()) {
                    InetAddress address = addresses.next();
                    if (!address.isLoopbackAddress()) {
                        String host = address.getHostAddress();
                        if (host.indexOf(':') < 0) {
                            return host;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Builds the dialog with this activity as its context and as both listeners, then resizes its
     * window after show().
     */
    public final void showPaymentDialog(String token, int orderId, CardDataSource data) {
        dialog = new CardToCardDialog(instance, this, data, token, orderId, this);
        dialog.show();
        dialog.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();

        lp.copyFrom(window.getAttributes());
        // Dialog takes four fifths of the screen width
        Point point = new Point();
        Display display = ((WindowManager) instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Below HONEYCOMB_MR2 the point stays (0,0), so the width computed below comes out as
            // 0.
            display.getSize(point);
        }
        int screenWidth = point.x;
        // Integer arithmetic: a width of 1080 gives 864, and 1081 gives 4324/5 = 864.
        lp.width = (4 * screenWidth) / 5;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Log.d("HHHHHHHHHHHHHHHeight", lp.height + "");
        window.setAttributes(lp);
    }

    /**
     * Status 201 maps to result code 2 and any other status to 1; e.g. status 0 gives 1. The
     * reference, message and status travel back as extras.
     */
    @Override
    public final void finishWithResult(String reference, String message, int status) {


        Log.d("DDDDDWWWW", "    " + status);
        Intent intent = new Intent();
        intent.putExtra("enData", reference);
        intent.putExtra("message", message);
        intent.putExtra("status", status);
        setResult((status == 201) ? 2 : 1, intent);
        finish();
    }

    /**
     * The progress dialog is dismissed first, on every path.
     */
    @Override
    public final void onPaymentResult(final CardDataSource data, final int errorType) {
        Log.d("DDDDDWWWW", "1");
        progressDialog.dismiss();
        Log.d("DDDDDWWWW", "2");
        // Any non-zero errorType ends the flow with result code 3, returning the errorType and
        // OrderID to the caller.
        if (errorType != 0) {
            Intent dataIntent = new Intent();
            dataIntent.putExtra("errorType", errorType);
            dataIntent.putExtra("OrderID", orderId);
            setResult(3, dataIntent);
            finish();
            return;
        }

        // A saved "rooted" = "yes" in this preferences file records an earlier choice to continue,
        // so the warning is skipped.
        if (AmountTextWatcher.isRooted()) {


            String rootState = getSharedPreferences("pec.root.satate", Context.MODE_PRIVATE).getString("rooted", "no");
            if (rootState.equals("yes")) {
                RsaEncryptor.setPublicKey(data.getPublicKey());
                showPaymentDialog(token, orderId, data);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    final Activity activity = this;

                    new AlertDialog.Builder(instance, R.style.AppCompatAlertDialogStyle)
                            .setTitle("\u0647\u0634\u062f\u0627\u0631")
                            .setMessage(R.string.rooted)
                            .setPositiveButton("\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent dataIntent = new Intent();
                                    dataIntent.putExtra("errorType", errorType);
                                    dataIntent.putExtra("OrderID", orderId);
                                    activity.setResult(3, dataIntent);
                                    activity.finish();
                                    return;
                                }
                            })
                            .setNegativeButton("\u0627\u062f\u0627\u0645\u0647", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    RsaEncryptor.setPublicKey(data.getPublicKey());
                                    showPaymentDialog(token, orderId, data);
                                    SharedPreferences sharedPreferences = activity.getSharedPreferences("pec.root.satate", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("rooted", "yes");
                                    editor.apply();
                                }
                            })
                            .show();
                } else {
                    Toast.makeText(instance, R.string.root_string, Toast.LENGTH_SHORT).show();
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("errorType", errorType);
                    dataIntent.putExtra("OrderID", orderId);
                    setResult(3, dataIntent);
                    finish();
                }
            }
        } else {
            // The key must be set in RsaEncryptor before the dialog opens, on every path that
            // shows it.
            RsaEncryptor.setPublicKey(data.getPublicKey());
            showPaymentDialog(token, orderId, data);
        }
    }

    /**
     * Both dialogs are dismissed here so no dialog window outlives the activity.
     */
    @Override
    public void onDestroy() {
        progressDialog.dismiss();
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // Request code 1 shares a screenshot of the dialog's sharing layout only when the
                // permission is granted; an empty result array does nothing.
                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    CardToCardDialog.shareScreenshot(CardToCardInitiator.this, dialog.sharingLayout);

                }
            }

        }
    }
}
