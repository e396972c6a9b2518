/*
 * Plain holder of an account's id, access token and user name, with no behavior.
 */
package com.belbefen.apps.chrome.model;

public class AccountRecord {
    public String accountId;
    public String accessToken;
    public String userName;
}
