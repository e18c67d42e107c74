package com.brineno.app.charge.model;

/**
 * One traffic fine of a car fine inquiry.
 */
public class CarFineItem {
    public String kind;
    public String fineType;
    public String location;
    public String locationDetail;
    /**
     * amount and dateTime stay strings as shown, so parse them before summing fines.
     */
    public String amount;
    public String dateTime;
    public String billId;
    public String paymentId;
    public int totalCount;
    public int index;
    public int retryCount;
    public boolean selected;
}
