package com.brineno.app.charge.model;

/**
 * Login data; rememberMe defaults to true.
 */
public class UserInfo {
    public String userName;
    public String password;
    public String token;
    public boolean rememberMe=true;
}
