package com.brineno.app.charge.model;

/**
 * One internet package of a category; otherVisibility is a View visibility constant.
 */
public class PackageItem {
    public String duration;
    public String price;
    public String dayVolume;
    public String nightVolume;
    public String other;
    public String packageId;
    public String ussdCode;
    /**
     * Holds the visibility constant itself, ready to pass straight to setVisibility.
     */
    public int otherVisibility;
}
