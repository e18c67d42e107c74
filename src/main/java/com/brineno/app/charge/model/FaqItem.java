package com.brineno.app.charge.model;

/**
 * One question of the FAQ list: its title, its answer as the value, and whether it is expanded.
 */
public class FaqItem {
    public String title;
    /**
     * Starts false, so every answer is collapsed until its row is tapped.
     */
    public boolean selected=false;
    public String value;
}
