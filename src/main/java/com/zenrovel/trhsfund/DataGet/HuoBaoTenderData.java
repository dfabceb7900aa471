/*
 * Immutable row of the user's HuoBao investments: tender id, name, amount, interest and apr, each
 * kept and returned as a string.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 我的货宝投资的一项
 */
public class HuoBaoTenderData {
    private String tender_id,name,account,interest,apr;

    /**
     * No value is checked or converted; a null argument is stored and later returned as null by
     * its getter.
     */
    public HuoBaoTenderData(String tender_id, String name, String account, String interest, String apr) {
        this.tender_id = tender_id;
        this.name = name;
        this.account = account;
        this.interest = interest;
        this.apr = apr;
    }

    public String getTender_id() {
        return tender_id;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public String getInterest() {
        return interest;
    }

    public String getApr() {
        return apr;
    }
}
