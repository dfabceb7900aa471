/*
 * Immutable id and display value pair for one bank option, both held as strings.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 银行
 */
public class BankListData {
    private String id,value;

    public BankListData(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
