/*
 * Requests runtime permissions for the flow named by the "service" extra and, once the user
 * answers, either continues that flow or simply closes. onResume reads service, operator,
 * phoneNumber, price and amount from the extras and asks for one of four permission sets, all
 * under request code 100. onRequestPermissionsResult switches on the same service value, shows an
 * allowed or denied toast and finishes. On a grant, "operatorsServices" places a call to the
 * operator string, the two storage cases call G.createDatabaseDir and G.createTables, and any
 * other service runs performServiceAction, which calls the matching PurchaseFlow.UssdPurchase
 * method.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

public class PermissionsResultActivity extends Activity
{
    /**
     * Filled from the extras in onResume; onRequestPermissionsResult and performServiceAction read
     * them, so they must be set before a result arrives.
     */
    String service , operator , phoneNumber , price;
    int amount;

    @Override
    protected void onResume()
    {
        super.onResume();
        G.currentActivity = this;

        Bundle bundle = getIntent().getExtras();

        if( bundle != null )
        {
            service = bundle.getString("service");
            operator = bundle.getString("operator");
            phoneNumber = bundle.getString("phoneNumber");
            price = bundle.getString("price");
            amount = bundle.getInt("amount");

            // Any service other than the three named cases, e.g. "topup" or "bill", asks for
            // CALL_PHONE and RECEIVE_SMS.
            switch( service )
            {
                case "operatorsServices":
                {
                    requestOperatorServicesPermissions();
                }
                break;

                case "simple_permission":
                {
                    requestSimplePermission();
                }
                break;

                case "report":
                {
                    requestReportPermissions();
                }
                break;

                default: requestDefaultPermissions();
            }
        }
    }

    /**
     * The request is made against G.currentActivity, which onResume has just set to this activity,
     * so the answer comes back to this class's onRequestPermissionsResult.
     */
    public static void requestDefaultPermissions() {
        ActivityCompat.requestPermissions( G.currentActivity, new String[] {Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS}, 100);
    }

    public static void requestOperatorServicesPermissions(){
        ActivityCompat.requestPermissions( G.currentActivity, new String[] {Manifest.permission.CALL_PHONE} , 100);
    }

    public static void requestSimplePermission(){
        ActivityCompat.requestPermissions( G.currentActivity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE} , 100);
    }

    public static void requestReportPermissions(){
        ActivityCompat.requestPermissions( G.currentActivity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE} , 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch ( service )
        {
            case  "operatorsServices":
            {
                // Only the first requested permission is checked, and the current grant state is
                // read with checkSelfPermission rather than from grantResults.
                if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED)
                {
                    // Here operator holds the dial string; each '#' is encoded as %23 so it is not
                    // read as a URI fragment, e.g. "*100#" becomes tel:*100%23. The call starts
                    // with request code 1.
                    G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + operator.replace("#" , Uri.encode("#")))), 1);

                    Toast.makeText(G.currentActivity ,
                            G.appResources.getString( R.string.access_allowed) ,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                else
                {
                    Toast.makeText(G.currentActivity ,
                            G.appResources.getString( R.string.access_denied) ,
                            Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
            break;

            case "simple_permission":
            {
                if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(G.currentActivity ,
                            G.appResources.getString( R.string.access_allowed) ,
                            Toast.LENGTH_SHORT).show();

                    // With storage access granted, the database directory is created and then the
                    // tables, in that order.
                    G.createDatabaseDir(G.appContext);
                    G.createTables();

                    finish();

                }else {
                    Toast.makeText(G.currentActivity ,
                            G.appResources.getString( R.string.access_denied) ,
                            Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
            break;

            case "report":
            {
                // Both write and read storage access must be granted for the report case to
                // continue.
                if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(G.appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(G.currentActivity ,
                            G.appResources.getString( R.string.access_allowed) ,
                            Toast.LENGTH_SHORT).show();

                    G.createDatabaseDir(G.appContext);
                    G.createTables();

                    finish();

                }else {
                    Toast.makeText(G.currentActivity ,
                            G.appResources.getString( R.string.access_denied) ,
                            Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
            break;

            default:
            {
                // Both CALL_PHONE and RECEIVE_SMS must be granted before the purchase action runs;
                // otherwise the screen only shows the denied toast and closes.
                if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(G.appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_allowed),
                            Toast.LENGTH_SHORT).show();

                    performServiceAction();
                    finish();

                } else {
                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_denied),
                            Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        }

    }

    private void performServiceAction()
    {
        PurchaseFlow.UssdPurchase ussdPurchase = new PurchaseFlow.UssdPurchase();

        // A service value matching none of these cases does nothing. Argument order differs
        // between calls: dialBill takes operator first and the int amount, while the others take
        // price.
        switch(service)
        {
            case "topup":
            {
                ussdPurchase.dialTopup( phoneNumber , operator , price );
            }
            break;

            case "pin":
            {
                ussdPurchase.dialPin( phoneNumber , operator , price );
            }
            break;

            case "bill":
            {
                ussdPurchase.dialBill( operator , phoneNumber , amount );
            }
            break;

            case "internetPackage":
            {
                ussdPurchase.dialInternetPackage( operator , phoneNumber , price );
            }
            break;
        }
    }



} // end PermissionsResultActivity
