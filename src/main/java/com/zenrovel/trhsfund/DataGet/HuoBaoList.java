/*
 * Immutable row of the HuoBao product list, with id, name, scale, amount, apr and status kept as
 * strings.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 货宝产品列表的一项
 */
public class HuoBaoList {
    private String scale,huobao_id,name,account,apr,status;

    /**
     * Parameter order differs from field order: scale comes first and huobao_id third, so callers
     * must follow this signature rather than the field list.
     */
    public HuoBaoList(String scale, String deadline, String huobao_id, String name, String account, String apr, String status) {
        this.scale = scale;
        this.huobao_id = huobao_id;
        this.name = name;
        this.account = account;
        this.apr = apr;
        this.status = status;
    }

    public String getScale() {
        return scale;
    }

    public String getHuobao_id() {
        return huobao_id;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public String getApr() {
        return apr;
    }

    public String getStatus() {
        return status;
    }
}
