package com.brineno.app.charge.model;

/**
 * One operator service row: its title, its value (a dial code or the JSON of its sub-services),
 * the operator, and whether it dials a code (the default).
 */
public class OperatorServiceItem {
    public String value;
    public String operator;
    public String title;
    /**
     * True unless set, so value counts as a dial code by default.
     */
    public boolean dialsCode=true;
}
