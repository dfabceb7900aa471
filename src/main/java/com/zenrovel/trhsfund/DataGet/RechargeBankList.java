/*
 * Immutable entry for a bank that offline recharges are transferred into, with its id, name, bank,
 * account and username.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 线下充值的转入银行
 */
public class RechargeBankList {
    private String id,name,bank,account,username;

    /**
     * Values are stored without any check, so a null argument comes back as null from its getter.
     */
    public RechargeBankList(String id, String name, String bank, String account, String username) {
        this.id = id;
        this.name = name;
        this.bank = bank;
        this.account = account;
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBank() {
        return bank;
    }

    public String getAccount() {
        return account;
    }

    public String getUsername() {
        return username;
    }
}
