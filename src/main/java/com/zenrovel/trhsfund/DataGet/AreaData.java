/*
 * Base id-and-name pair for a district; CityData and ProviceData extend it without adding fields.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 地区:区县,也是省份和城市的基类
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
