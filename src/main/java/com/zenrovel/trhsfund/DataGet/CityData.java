package com.zenrovel.trhsfund.DataGet;

/**
 * 城市
 */
public class CityData {
    private String id,name;

    public CityData(String id, String name) {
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
