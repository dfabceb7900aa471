/*
 * Immutable holder for one tender record row: the username, the tendered amount and the add time,
 * all kept as strings.
 */
package com.zenrovel.trhsfund.Account;

/**
 * 债宝投标记录的一项
 */
public class TenderList {
    /**
     * All three values are stored exactly as passed, with no parsing or null check.
     */
    private String username,tender_account,addtime;

    public TenderList(String username, String tender_account, String addtime) {
        this.username = username;
        this.tender_account = tender_account;
        this.addtime = addtime;
    }

    public String getUsername() {
        return username;
    }

    public String getTender_account() {
        return tender_account;
    }

    public String getAddtime() {
        return addtime;
    }
}
