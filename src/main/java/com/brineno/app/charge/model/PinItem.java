package com.brineno.app.charge.model;

/**
 * One row of the pin table (charge PIN, gift card or antivirus licence) as the report lists show it.
 */
public class PinItem {
    public int id;
    public String status;
    public String refId;
    public String productKind;
    public String name;
    /**
     * amount and count stay strings as shown, so parse them before doing arithmetic.
     */
    public String amount;
    public String count;
    public String pin;
    public String serial;
    public String date;
    public String state;
    public boolean offline;
    public boolean checked;
}
