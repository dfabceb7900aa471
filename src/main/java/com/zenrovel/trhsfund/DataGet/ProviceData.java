/*
 * Province entry; it only forwards id and name to AreaData.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 省份
 */
public class ProviceData extends AreaData {

    public ProviceData(String id, String name) {
        super(id, name);
    }
}
