/*
 * Immutable in-site message that holds the status, id, name, type and content strings as given.
 */
package com.zenrovel.trhsfund.DataGet;

/**
 * 站内消息
 */
public class MessageData {
    private String status,id,name,type,content;

    /**
     * Status comes before id in this argument list, and all five are strings, so a mistake in the
     * order compiles silently.
     */
    public MessageData(String status, String id, String name, String type, String content) {
        this.status = status;
        this.id = id;
        this.name = name;
        this.type = type;
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
