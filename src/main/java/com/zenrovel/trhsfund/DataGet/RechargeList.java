/*
 * Immutable row of the recharge records: status, money, type and add time, each kept and returned
 * as the string given.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 充值记录的一项
 */
public class RechargeList {
    private String status,money,type,addtime;

    /**
     * Money stays a string, so its format is whatever the caller passed in.
     */
    public RechargeList(String status, String money, String type, String addtime) {
        this.status = status;
        this.money = money;
        this.type = type;
        this.addtime = addtime;
    }

    public String getStatus() {
        return status;
    }

    public String getMoney() {
        return money;
    }

    public String getType() {
        return type;
    }

    public String getAddtime() {
        return addtime;
    }
}
