/*
 * Immutable row of the fund record list, holding each value as the raw string it was built from.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 资金记录的一项
 */
public class AccountLogData {
    /**
     * Amounts stay strings, so any arithmetic, comparison or formatting is left to the caller.
     */
    private String addtime,money,total,use_money,type_name,collection;

    public AccountLogData(String addtime, String money, String total, String use_money, String type_name, String no_use_money, String collection) {
        this.addtime = addtime;
        this.money = money;
        this.total = total;
        this.use_money = use_money;
        this.type_name = type_name;
        this.collection = collection;
    }

    /**
     * Named getTime, but returns the addtime value passed to the constructor.
     */
    public String getTime() {
        return addtime;
    }

    public String getMoney() {
        return money;
    }

    public String getTotal() {
        return total;
    }

    public String getUse_money() {
        return use_money;
    }

    public String getType_name() {
        return type_name;
    }

    public String getCollection() {
        return collection;
    }
}
