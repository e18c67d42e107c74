package com.brineno.app.charge.model;

/**
 * One transaction row; amount is held as a whole number.
 */
public class TransactionInfo {
    public String code;
    public String name;
    public String phone;
    public String date;
    public int amount;
}
