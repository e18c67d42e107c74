package com.brineno.app.charge.model;

/**
 * One row of the bill table as the bill report shows it.
 */
public class BillItem {
    public int id;
    public String status;
    public String refId;
    public String billType;
    public String amount;
    /**
     * amount and date stay strings as stored and shown, so parse them before doing arithmetic.
     */
    public String billId;
    public String paymentId;
    public String date;
    public String selectionState;
    public boolean offline;
    public boolean checked;
}
