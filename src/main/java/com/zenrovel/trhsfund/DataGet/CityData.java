/*
 * City entry; it only passes id and name on to AreaData.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 城市
 */
public class CityData extends AreaData {

    public CityData(String id, String name) {
        super(id, name);
    }
}
