/*
 * Immutable row of the user's ZhaiBao investments, keeping the term fields, name, amount and apr
 * as strings.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 我的债宝投资的一项
 */
public class ZhaiBaoTenderData {
    private String time_limit,name,account,isday,time_limit_day,apr;

    /**
     * Six string parameters, with time_limit first and apr last; the order differs from
     * BorrowList's, so a call copied from there compiles but mixes up the fields.
     */
    public ZhaiBaoTenderData(String time_limit, String name, String account, String isday, String time_limit_day, String apr) {
        this.time_limit = time_limit;
        this.name = name;
        this.account = account;
        this.isday = isday;
        this.time_limit_day = time_limit_day;
        this.apr = apr;
    }

    public String getTime_limit() {
        return time_limit;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public String getIsday() {
        return isday;
    }

    public String getTime_limit_day() {
        return time_limit_day;
    }

    public String getApr() {
        return apr;
    }
}
