package com.brineno.app.charge.model;

/**
 * A selectable list entry with a display title and the value it stands for.
 */
public class ChargeItem {
    public String title;
    public boolean selected=false;
    public String value;
}
