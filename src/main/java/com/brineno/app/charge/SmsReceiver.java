/*
 * Turns selected incoming SMS messages into locally saved purchase records and hands each one to
 * the app through a deep link. onReceive rebuilds the message text from its PDUs and keeps only
 * messages from a fixed set of sender numbers that end in a newline. processMessage drops the
 * first line, sorts the rest into one of four kinds by looking for resource strings, and collects
 * its digit runs. One handler per kind reads fields from those digits by position, inserts a row
 * into its own table, and then starts an ACTION_VIEW intent carrying the same fields as Base64
 * JSON. The static tranId and cellPhone fields are the only state shared between calls, and only
 * the internet package path uses them.
 */
package com.brineno.app.charge;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.util.Log;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.util.PersianDateUtil;
import com.brineno.app.res_2082.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Written by processMessage only in the package branch and read right afterwards by
     * handleInternetPackage, so that call must follow the parsing loop; both are static, so a
     * value lives until the next package message resets it.
     */
    static String tranId, cellPhone;

    /**
     * Runs for each SMS broadcast; any exception from parsing or handling is caught at the bottom
     * and only logged, so a malformed message never escapes the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                // The PDUs are stored under the "pdus" extra, one byte array per message part; a
                // long SMS arrives as several parts in one broadcast.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdusObj.length];
                // extract sms message
                for (int i = 0; i < pdusObj.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                }

                // The first part gives the sender address and the replace flag; the other parts
                // matter only for the body text.
                SmsMessage sms = msgs[0];
                String senderNum = sms.getDisplayOriginatingAddress();
                String message;
                // A single part, or a replace message, uses the display body of the first part;
                // otherwise the raw bodies of all parts are joined in arrival order to rebuild the
                // full text.
                if ((msgs.length == 1) || sms.isReplace()) {
                    message = sms.getDisplayMessageBody();
                } else {
                    StringBuilder bodyText = new StringBuilder();
                    for (final SmsMessage msg : msgs) {
                        bodyText.append(msg.getMessageBody());
                    }
                    message = bodyText.toString();
                }
                Log.i("LOG", "received sms number is " + senderNum);

                // check if the sender is one of the api or resellers numbers
                boolean numberIsValid = senderNum.contains("3000000001") || senderNum.contains("50000000002") ||
                        senderNum.contains("980000000003") || senderNum.contains("10000000000004") ||
                        senderNum.contains("30000000000005") || senderNum.contains("9000000006") ||
                        senderNum.contains("1000000007") || senderNum.contains("9000000008");

                // send the message description to handleMessage, if number is valid
                // messages end with \n, so check tha also
                if (numberIsValid && message.endsWith("\n")) {
                    // if the dashboard is not open, open it first
                    if (G.currentActivity == null) {
                        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                        // context that is not an Activity; the dashboard is started only when
                        // G.currentActivity is null, before the message is handled.
                        Intent dashboardIntent = new Intent(G.appContext, DashboardActivity.class);
                        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        G.appContext.startActivity(dashboardIntent);
                    }
                    Log.i("LOG", "received message is " + message);
                    SmsReceiver.processMessage(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "exception in sms receiver: ", e);
        }
    }

    // analyse the message and call appropriate method
    public static void processMessage(String message) {
        // Callers must pass a message with at least one newline; if it has none, indexOf returns
        // -1, the substring starts at 0, and the whole text is kept. For "Header\nLine2\n" the
        // description becomes "Line2\n".
        Log.i("LOG", "handle message !");
        // drop the first line of the message
        String messageDesc = message.substring(message.indexOf('\n') + 1);

        int messageType; //  0: Bill, 1: PinProduct, 2: InternetPackage, 3: TopUp, -1: other
        // The four checks run in this order and the first match wins, so a description that holds
        // both the bill and the pin string counts as a bill.
        if (messageDesc.contains(G.appContext.getString(R.string.pay_bill_regex))) messageType = 0;
        else if (messageDesc.contains(G.appContext.getString(R.string.charge_pin_regex))) messageType = 1;
        else if (messageDesc.contains(G.appContext.getString(R.string.package_regex))) {
            messageType = 2;
            // a line this message lacks is empty, not left from an earlier message
            cellPhone = tranId = "";
            // Each line is checked against both labels and the label with its colon is removed;
            // when several lines match, the last one wins, and a line with the label but no colon
            // is kept whole.
            String [] part = messageDesc.split("\\n");
            for(String item : part) {
                if(item.contains("شماره")) cellPhone = item.replace("شماره:", "");
                if(item.contains("ک پ")) tranId = item.replace("ک پ:", "");
            }
        }
        else if (messageDesc.contains(G.appContext.getString(R.string.charge_topup_regex))) messageType = 3;
        else messageType = -1;

        //get rid of character and non numeric characters in the description
        ArrayList<String> messageNumbers = new ArrayList<>();
        // Digits are collected for all four kinds, though the package handler does not use them;
        // an unknown kind skips the search and keeps the list empty.
        if (messageType > -1) {
            // Without UNICODE_CHARACTER_CLASS, \d matches only ASCII 0-9, and each maximal run
            // becomes one entry in text order. For "paid 5000 ref 42" the list is ["5000", "42"];
            // the handlers read fields by these positions.
            Pattern pattern = Pattern.compile("(\\d+)");
            Matcher matcher = pattern.matcher(messageDesc);
            while (matcher.find()) {
                 messageNumbers.add("" + matcher.group());
            }
        }

        Log.i("LOG", "type is " + messageType + " with numbers " + messageNumbers.toString());

        // Kind -1 falls through to default, so an unrecognised message is logged but neither saved
        // nor forwarded.
        switch (messageType) {
            case 0:
                SmsReceiver.handleBill(messageDesc, messageNumbers);
                break;
            case 1:
                SmsReceiver.handlePinProduct(messageDesc, messageNumbers);
                break;
            case 2:
                SmsReceiver.handleInternetPackage(messageDesc);
                break;
            case 3:
                SmsReceiver.handleTopUp(messageDesc, messageNumbers);
                break;
            default:
                // do nothing
                break;
        }
    }

    // handle InternetPackage SMS
    private static void handleInternetPackage(String messageDesc) {
        try {
            // For a package message getOperatorName returns the first line of the description, so
            // name holds the whole package line, not one of the short operator codes.
            String name = getOperatorName(messageDesc);

            JSONObject smsObject = new JSONObject();
            smsObject.put("Type", "IN-SMS");
            smsObject.put("Status", "Success");
            smsObject.put("TranId", "" + tranId);
            smsObject.put("PackageName", name);
            smsObject.put("Amount", "");
            smsObject.put("Cellphone", "" + cellPhone);
            smsObject.put("isOffline", true);
            smsObject.put("OpenApplication", false);
            smsObject.put("Date",  PersianDateUtil.toPersianDate(G.getCurrentDate()) + " " + G.getIranTime());

            // The company code depends on which of two operator names the package line contains,
            // and falls back to "mtn" when neither appears; it is passed with the name to the id
            // and price lookups below.
            String currentCompanyName;
            if(name.contains("همراه اول")) currentCompanyName = "mci";
            else if(name.contains("رایتل")) currentCompanyName = "rtl";
            else currentCompanyName = "mtn";

            // save offline
            ContentValues insertCV = new ContentValues();
            insertCV.put("tran_id", "" + tranId);
            insertCV.put("status", "100");
            insertCV.put("package_id", G.getPackageId(name, currentCompanyName));
            insertCV.put("package_name", name);
            insertCV.put("amount", G.getPackagePrice(name, currentCompanyName));
            insertCV.put("cell_phone",  "" + cellPhone);
            insertCV.put("date", "" + PersianDateUtil.toPersianDate(G.getCurrentDate()) + " " + G.getIranTime());
            insertCV.put("isOffline", "1");
            // The insert has its own try so that a database failure still lets the deep link below
            // be sent.
            try {
                G.database.insert("internet_package", null, insertCV);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG", "sms internet package insert database exception: ", e);
            }

            try {
                // Base64.DEFAULT output can contain '+', '/', '=' and line breaks, so Uri.encode
                // escapes it before it is put into the data query parameter.
                String dataSms = Base64.encodeToString(smsObject.toString().getBytes(), Base64.DEFAULT);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(G.appContext.getString(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(dataSms)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                G.appContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG", "sms internet package base64 exception: ", e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "internet package exception: ", e);
        }
    }

    // handle TopUp SMS
    private static void handleTopUp(String messageDesc, ArrayList<String> messageNumbers) {
        // Expects at least three numbers, read as amount, phone and transaction id in that order;
        // with fewer, get throws, the outer catch logs it, and nothing is saved or sent.
        try {
            String name = getOperatorName(messageDesc);
            // Only an MTN result is refined: the amazing_sms string makes it "MTN!", otherwise a
            // phone number starting with "094" makes it "WiMax". With numbers ["10000",
            // "0941234567", "77"] and no amazing string, the name is "WiMax".
            if (name.equals("MTN")) {
                if (messageDesc.contains(G.appContext.getString(R.string.amazing_sms))) {
                    name += "!";
                }
                else  if(messageNumbers.get(1).startsWith("094"))
                    name = "WiMax";
            }

            JSONObject smsObject = new JSONObject();
            smsObject.put("Type", "TopUp-SMS");
            smsObject.put("Status", "Success");
            smsObject.put("TranId", "" + messageNumbers.get(2));
            smsObject.put("Operator", "" + name);
            smsObject.put("Amount", "" + messageNumbers.get(0));
            smsObject.put("Cellphone", "" + messageNumbers.get(1));
            smsObject.put("isOffline", true);
            smsObject.put("OpenApplication", false);
            smsObject.put("Date",  PersianDateUtil.toPersianDate(G.getCurrentDate()) + " " + G.getIranTime());

            // save offline
            ContentValues insertCV = new ContentValues();
            insertCV.put("status", "100");
            insertCV.put("tran_id", ""+messageNumbers.get(2));
            insertCV.put("operator", ""+name);
            insertCV.put("amount", ""+messageNumbers.get(0));
            insertCV.put("cell_phone", ""+messageNumbers.get(1));
            insertCV.put("date", PersianDateUtil.toPersianDate(G.getCurrentDate()) + " " + G.getIranTime());
            insertCV.put("isOffline", "1");
            try {
                G.database.insert("topup", null, insertCV);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent after the insert, so the row is already stored when the intent is started; the
            // intent carries the same data as JSON.
            try {
                String dataSms = Base64.encodeToString(smsObject.toString().getBytes(), Base64.DEFAULT);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(G.appContext.getString(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(dataSms)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                G.appContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG", "sms top up base64 exception: ", e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "top up exception: ", e);
        }
    }

    // get operator name
    private static String getOperatorName(String messageDesc) {
        // The package check comes first, so a package message never resolves to MTN, MCI or RTL
        // even if it also contains one of those strings; a message with none of them gives an
        // empty name.
        String name;
        if(messageDesc.contains(G.appContext.getString(R.string.package_regex))){
            String [] part = messageDesc.split("\\n");
            Log.i("LOG", "messageBody is: " + part[0]);
            // messageDesc already lacks the SMS header line, so part[0] is the second line of the
            // original message.
            name = part[0];
        }
        else  if (messageDesc.contains(G.appContext.getString(R.string.mtn))) {
            name = "MTN";
        }

        else if (messageDesc.contains(G.appContext.getString(R.string.mci))) {
            name = "MCI";
        }

        else if (messageDesc.contains(G.appContext.getString(R.string.rtl))) {
            name = "RTL";
        }
        else
            name = "";

        return name;
    }

    // handle PinProduct SMS
    private static void handlePinProduct(String messageDesc, ArrayList<String> messageNumbers) {
        // Reads numbers as unit amount, pin and transaction id at positions 0, 1 and 2; with fewer
        // entries the outer catch ends the call before anything is saved.
        try {
            G.logDebug(messageNumbers.toString());
            String operator = getOperatorName(messageDesc);
            // The kind joins the operator code and the unit amount: operator "MCI" with first
            // number "20000" gives "CC-MCI-20000".
            String pinProductKind = "CC-" + operator + "-" + messageNumbers.get(0);

            JSONObject smsObject = new JSONObject();
            smsObject.put("Type", "PinProduct-SMS");
            smsObject.put("Status", "Success");
            smsObject.put("TranId", "" + messageNumbers.get(2));
            smsObject.put("PinProductKind", "" + pinProductKind);
            smsObject.put("PinProductName", operator);
            smsObject.put("UnitAmount", "" + messageNumbers.get(0));
            smsObject.put("Count", "");
            smsObject.put("Serial", "");
            smsObject.put("Pin", messageNumbers.get(1));
            smsObject.put("isOffline", true);
            smsObject.put("openApp", false);
            smsObject.put("Date",  PersianDateUtil.toPersianDate(G.getCurrentDate()) + " " + G.getIranTime());

            // save offline
            ContentValues insertCV = new ContentValues();
            insertCV.put("status", "100");
            insertCV.put("tran_id", "" + messageNumbers.get(2));
            insertCV.put("pin_product_kind", "" + pinProductKind);
            insertCV.put("pin_product_name", "");
            insertCV.put("unit_amount", "" + messageNumbers.get(0));
            // A row is always saved with count "1" and an empty serial and name, while the JSON
            // leaves Count and Serial empty.
            insertCV.put("count", "1");
            insertCV.put("pin", "" + messageNumbers.get(1));
            insertCV.put("serial", "");
            insertCV.put("date", PersianDateUtil.toPersianDate(G.getCurrentDate()) + " "  + G.getIranTime());
            insertCV.put("isOffline", "1");
            try {
                G.database.insert("pin", null, insertCV);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG", "sms pin insert exception: ", e);
            }

            // Runs even when the insert above failed, since that failure is caught on its own.
            try {
                String dataSms = Base64.encodeToString(smsObject.toString().getBytes(), Base64.DEFAULT);
                Log.i("LOG", "internet package base64 is: " + dataSms);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(G.appContext.getString(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(dataSms)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                G.appContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG", "sms pin base64 exception: ", e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "sms pin exception: ", e);
        }
    }

    // handle Bill SMS
    private static void handleBill(String messageDesc, ArrayList<String> messageNumbers) {
        // Expects four numbers in the order bill id, payment id, amount and transaction id; fewer
        // make get throw into the outer catch.
        try {
            // "0" stays when no bill-type string matches; the checks run from type 1 upward, skip
            // 7, and the first match wins.
            String billType = "0";
            if (messageDesc.contains(G.appContext.getString(R.string.BillType1))) billType = "1";
            else if (messageDesc.contains(G.appContext.getString(R.string.BillType2))) billType = "2";
            else if (messageDesc.contains(G.appContext.getString(R.string.BillType3))) billType = "3";
            else if (messageDesc.contains(G.appContext.getString(R.string.BillType4))) billType = "4";
            else if (messageDesc.contains(G.appContext.getString(R.string.BillType5))) billType = "5";
            else if (messageDesc.contains(G.appContext.getString(R.string.BillType6))) billType = "6";
            else if (messageDesc.contains(G.appContext.getString(R.string.BillType8))) billType = "8";
            else if (messageDesc.contains(G.appContext.getString(R.string.BillType9))) billType = "9";

            JSONObject smsObject = new JSONObject();
            smsObject.put("Type", "Bill-SMS");
            smsObject.put("Status", "Success");
            smsObject.put("TranId", "" + messageNumbers.get(3));
            smsObject.put("BillType", "" + billType);
            smsObject.put("BillAmount", "" + messageNumbers.get(2));
            smsObject.put("BillId", "" + messageNumbers.get(0));
            smsObject.put("PaymentId", "" + messageNumbers.get(1));
            smsObject.put("isOffline", true);
            smsObject.put("openApp", false);
            smsObject.put("Date",  PersianDateUtil.toPersianDate(G.getCurrentDate()) + " " + G.getIranTime());

            // save offline
            ContentValues insertCV = new ContentValues();
            insertCV.put("status", "100");
            insertCV.put("tran_id", "" + messageNumbers.get(3));
            insertCV.put("bill_type", "" + billType);
            insertCV.put("bill_amount", "" + messageNumbers.get(2));
            insertCV.put("bill_id", "" + messageNumbers.get(0));
            insertCV.put("payment_id", "" + messageNumbers.get(1));
            insertCV.put("date", PersianDateUtil.toPersianDate(G.getCurrentDate()) + " " + G.getIranTime());
            insertCV.put("isOffline", "1");
            // As in the other handlers, a failed insert is only logged and the deep link is still
            // sent.
            try {
                G.database.insert("bill", null, insertCV);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG", "sms bill insert exception: ", e);
            }

            // The payload is the JSON built above, encoded the same way as in the other handlers,
            // so the purchase link receives one format for all four kinds.
            try {
                String dataSms = Base64.encodeToString(smsObject.toString().getBytes(), Base64.DEFAULT);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(G.appContext.getString(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(dataSms)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                G.appContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG", "sms bill base64 exception: ", e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "sms bill exception: ", e);
        }
    }
}
