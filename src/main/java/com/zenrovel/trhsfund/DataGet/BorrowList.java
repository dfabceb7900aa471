/*
 * Immutable row of the borrow list with ten string fields, each returned unchanged by its getter.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 债宝借款列表的一项
 */
public class BorrowList {
    /**
     * No field is parsed or checked, so numeric values such as apr and scale stay strings and
     * their formatting falls to the caller.
     */
    private String name,id,scale,other,account,apr,time_limit,isday,time_limit_day,status;

    /**
     * All ten parameters are strings, so passing two of them in swapped order still compiles and
     * only shows up as wrong data.
     */
    public BorrowList(String name, String id, String scale, String other, String account, String apr, String time_limit, String isday, String time_limit_day, String status) {
        this.name = name;
        this.id = id;
        this.scale = scale;
        this.other = other;
        this.account = account;
        this.apr = apr;
        this.time_limit = time_limit;
        this.isday = isday;
        this.time_limit_day = time_limit_day;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getScale() {
        return scale;
    }

    public String getOther() {
        return other;
    }

    public String getAccount() {
        return account;
    }

    public String getApr() {
        return apr;
    }

    public String getTime_limit() {
        return time_limit;
    }

    public String getIsday() {
        return isday;
    }

    public String getTime_limit_day() {
        return time_limit_day;
    }

    public String getStatus() {
        return status;
    }
}
