/*
 * Immutable row of the withdrawal record list: id, user id, status, bank name, account, amount and
 * add time, all as strings.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 提现记录的一项
 */
public class CashLogData {
    private String id,user_id,status,bankname,account,money,addtime;

    /**
     * Seven parameters of one type, so the compiler cannot catch two of them passed in the wrong
     * order.
     */
    public CashLogData(String id, String user_id, String status, String bankname, String account, String money, String addtime) {
        this.id = id;
        this.user_id = user_id;
        this.status = status;
        this.bankname = bankname;
        this.account = account;
        this.money = money;
        this.addtime = addtime;
    }

    public String getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getStatus() {
        return status;
    }

    public String getBankname() {
        return bankname;
    }

    public String getAccount() {
        return account;
    }

    public String getMoney() {
        return money;
    }

    public String getAddtime() {
        return addtime;
    }
}
