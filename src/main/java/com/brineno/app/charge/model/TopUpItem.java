package com.brineno.app.charge.model;

/**
 * One row of the topup or internet_package table as the report lists show it.
 */
public class TopUpItem {
    public int id;
    public String status;
    public String referenceId;
    public String operatorName;
    public String packageName;
    public String packageIdAndCode;
    /**
     * amount and date stay strings as shown; phone keeps any leading zero because it is not a
     * number.
     */
    public String amount;
    public String phone;
    public String date;
    public String state;
    public boolean isOffline;
    public boolean checked;
}
