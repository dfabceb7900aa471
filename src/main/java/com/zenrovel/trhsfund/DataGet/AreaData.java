package com.zenrovel.trhsfund.DataGet;

/**
 * 区县
 */
public class AreaData {
    private String id,name;

    public AreaData(String id, String name) {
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
