package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.ToolbarActivity;
import com.brineno.app.charge.model.BillItem;
import com.brineno.app.res_2082.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

////////////////////////////////////// BILL ITEM ADAPTER ///////////////////////////////////////////////////////
public class BillAdapter extends ArrayAdapter<BillItem> {

    // Data
    public BillAdapter(ArrayList<BillItem> list){
        // Built on the application context; dialogs opened from rows use G.currentActivity.
        super(G.appContext, R.layout.adapter_bill,list);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // Get data
        BillItem billItem = getItem(i);

        // View
        BillViewHolder viewHolder;
        // Rows are recycled: a holder made on first inflation is read back from the tag
        // afterwards.
        if (view == null){

            // Inflate view
            view = G.layoutInflater.inflate(R.layout.adapter_bill,parent,false);

            // View holder
            viewHolder = new BillViewHolder(view);

            // Set view
            view.setTag(viewHolder);

        }else{

            // Set view holder from view
            viewHolder = (BillViewHolder) view.getTag();
        }

        // Passed so the check listener can compare the selection count with the row count.
        // Bind item data to view
        viewHolder.bind(this,billItem,i);

        return view;
    }

    // Bill View Holder
    private static class BillViewHolder {

        // Layout widgets
        ImageView billIcon;
        TextView billIdText,paymentIdText,amountText,dateText;
        LinearLayout statusLayout,buttonRoot;
        CheckBox deleteCheck;
        NumberFormat amountFormat = NumberFormat.getNumberInstance();

        // View holder
        public BillViewHolder(View view){

            // Layout widgets
            billIcon = view.findViewById(R.id.ImageBill);
            billIdText = view.findViewById(R.id.TextBillID);
            paymentIdText = view.findViewById(R.id.TextPaymentID);
            amountText = view.findViewById(R.id.TextAmount);
            dateText = view.findViewById(R.id.TextDate);
            statusLayout = view.findViewById(R.id.LayoutStatus);
            buttonRoot = view.findViewById(R.id.ButtonRoot);
            deleteCheck = view.findViewById(R.id.chkDelete);
        }

        // Bind item data to view
        public void bind(ArrayAdapter<BillItem> adapter, BillItem item, int i){

            // Every state sets both check and icon visibility so a recycled row does not keep the
            // look of a previous item.
            switch (item.selectionState){
                case "0":
                    // Set delete check invisible
                    deleteCheck.setVisibility(View.GONE);
                    // Set bill icon visibility
                    billIcon.setVisibility(View.VISIBLE);
                    // Set delete check
                    deleteCheck.setChecked(false);
                    break;
                case "1":
                    // Set delete check visible
                    deleteCheck.setVisibility(View.VISIBLE);
                    // Set bill icon visibility
                    billIcon.setVisibility(View.GONE);
                    // Set delete check
                    deleteCheck.setChecked(false);
                    break;
                case "2":
                    // Set delete check visible
                    deleteCheck.setVisibility(View.VISIBLE);
                    // Set bill icon visibility
                    billIcon.setVisibility(View.GONE);
                    // Set delete check
                    deleteCheck.setChecked(true);
                    break;
                case "3":
                    // Set delete check visible
                    deleteCheck.setVisibility(View.VISIBLE);
                    // Set bill icon visibility
                    billIcon.setVisibility(View.GONE);
                    // Set delete check
                    deleteCheck.setChecked(false);
                    break;
                // State "5" leaves the check alone; item.checked is applied right after the
                // switch.
                case "5":
                    // Set delete check visible
                    deleteCheck.setVisibility(View.VISIBLE);
                    // Set bill icon visibility
                    billIcon.setVisibility(View.GONE);
                    break;
                default:
                    // Set delete check invisible
                    deleteCheck.setVisibility(View.GONE);
                    // Set bill icon visibility
                    billIcon.setVisibility(View.VISIBLE);
                    // Set delete check
                    deleteCheck.setChecked(false);
                    break;
            }

            // Only state "2" forces the box on; every other state uses item.checked, which keeps
            // ticks made by hand across scrolling.
            if (!item.selectionState.equals("2"))

                // Set checked
                deleteCheck.setChecked(item.checked);

            // On item check
            deleteCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Delete check
                    CheckBox checkBox = (CheckBox) view;

                    // Set check
                    item.checked = checkBox.isChecked();

                    // State "5" marks a manual change so later binds use item.checked.
                    item.selectionState = "5";

                    // Selected
                    if (item.checked)

                        // Add id to arraylist
                        G.markedIds.add(String.valueOf(item.id));

                    else

                        // Remove id from arraylist
                        G.markedIds.remove(String.valueOf(item.id));

                    // Sort list
                    Collections.sort(G.markedIds);

                    // Manage mark/unmark visibility
                    if (G.markedIds.size() == adapter.getCount()) {

                        // Set mark/unmark visibility
                        ToolbarActivity.markAllText.setVisibility(View.GONE);

                        // Set mark/unmark visibility
                        ToolbarActivity.unmarkAllText.setVisibility(View.VISIBLE);
                    }

                    // Checked after the full-selection test; with zero rows both hold and this one
                    // wins, showing mark-all.
                    if (G.markedIds.isEmpty()) {

                        // Set mark/unmark visibility
                        ToolbarActivity.markAllText.setVisibility(View.VISIBLE);

                        // Set mark/unmark visibility
                        ToolbarActivity.unmarkAllText.setVisibility(View.GONE);
                    }
                }
            });

            // Bill type
            int billIconId = G.appResources.getIdentifier("bill"+item.billType,"drawable",G.currentActivity.getPackageName());

            // Set icon
            billIcon.setImageResource(billIconId);

            // Bill id
            billIdText.setText(item.billId);

            // Payment id
            paymentIdText.setText(item.paymentId);

            // Get integer amount
            int intAmount = Integer.parseInt(item.amount);

            // Amount
            amountText.setText(amountFormat.format(intAmount));

            // Payment date
            dateText.setText(item.date);

            // Status color
            int statusColor = item.status.equals("100")?R.color.green:R.color.red;

            // Set status background
            statusLayout.setBackgroundResource(statusColor);

            // Open detail dialog
            buttonRoot.setOnClickListener(new View.OnClickListener() {
                // A new dialog is built per tap, so the share message always reflects this item.
                @Override
                public void onClick(View view) {

                    // Detail dialog
                    final Dialog billDialog = new Dialog(G.currentActivity,R.style.BrineNoTranslucent);

                    // No title
                    billDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    // Cancelable
                    billDialog.setCancelable(true);

                    // Canceled on touch outside
                    billDialog.setCanceledOnTouchOutside(true);

                    // Set dialog content
                    billDialog.setContentView(R.layout.dialog_bill);

                    // Fit dialog width to screen
                    G.fitDialogWidth(billDialog);

                    // Image view
                    ImageView billImage = (ImageView) billDialog.findViewById(R.id.ImageBill);

                    // Text widgets
                    TextView textBillIdentifier = (TextView) billDialog.findViewById(R.id.TextBillID);
                    TextView textPaymentIdentifier = (TextView) billDialog.findViewById(R.id.TextPaymentID);
                    TextView textAmount = (TextView) billDialog.findViewById(R.id.TextAmount);
                    TextView textDate = (TextView) billDialog.findViewById(R.id.TextDate);
                    TextView textTypeIdentifier = (TextView) billDialog.findViewById(R.id.TextType);
                    TextView txtType = (TextView) billDialog.findViewById(R.id.txtType);
                    TextView textRefId = (TextView) billDialog.findViewById(R.id.TextRefId);

                    // Set type
                    txtType.setText(item.offline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online));

                    // Share
                    ImageView share = (ImageView) billDialog.findViewById(R.id.imgShare);

                    // Get transaction type
                    String transactionType = (item.offline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online));

                    // Get id to access bill type string
                    int billTypeId = G.appResources.getIdentifier("BillType"+item.billType,"string",G.currentActivity.getPackageName());

                    // Final string to share
                    String billShareMessage = G.appResources.getString(R.string.pay_bill_regex) + " " + G.appResources.getString(billTypeId) + "\n" +
                            textBillIdentifier.getText().toString() + ": " + item.billId + "\n" +
                            textPaymentIdentifier.getText().toString() + ": " + item.paymentId + "\n" +
                            textAmount.getText().toString() + ": " + amountFormat.format(intAmount) + " " + G.appResources.getString(R.string.tooman) + "\n" +
                            textDate.getText().toString() + ": " + item.date + "\n" +
                            textTypeIdentifier.getText().toString() + ": " + transactionType + "\n" +
                            textRefId.getText().toString() + ": " + item.refId;

                    // Share layout click listener
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Share dialog
                            final Dialog shareDialog = new Dialog(G.currentActivity);

                            // No title
                            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            // Cancelable
                            shareDialog.setCancelable(true);

                            // Canceled on touch outside
                            shareDialog.setCanceledOnTouchOutside(true);

                            // Set share dialog content
                            shareDialog.setContentView(R.layout.dialog_share);

                            // Layouts
                            LinearLayout shareText = (LinearLayout)shareDialog.findViewById(R.id.layoutShareText);
                            LinearLayout shareImage = (LinearLayout)shareDialog.findViewById(R.id.layoutShareImage);

                            // Text share
                            shareText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    G.shareText("«"+G.appName+"»",billShareMessage);
                                }
                            });

                            // Image share
                            shareImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Take screenshot, hide layouts
                                    G.takeScreenshot(billDialog,View.GONE,View.GONE);
                                }
                            });

                            // Show dialog
                            shareDialog.show();
                        }
                    });

                    // Set bill image background
                    billImage.setBackgroundResource(billIconId);

                    // Bill id
                    textBillIdentifier.setText(item.billId);

                    // Payment id
                    textPaymentIdentifier.setText(item.paymentId);

                    // Amount
                    textAmount.setText(amountFormat.format(intAmount));

                    // Payment date
                    textDate.setText(item.date);

                    // Reference id
                    textRefId.setText(item.refId);

                    // Show bill dialog
                    billDialog.show();
                }
            });
        }
    }
}
