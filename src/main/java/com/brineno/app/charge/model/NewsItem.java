package com.brineno.app.charge.model;

/**
 * One row of the news table; isRead holds "0" or "1".
 */
public class NewsItem {
    public String title;
    public String content;
    /**
     * A string rather than a boolean, so compare it with "1" to test for read.
     */
    public String isRead;
    public String date;
    public int id;
}
