package com.zenrovel.trhsfund.DataGet;

/**
 * 省份
 */
public class ProviceData {
    private String id,name;

    public ProviceData(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
