/*
 * Base for events tagged with a uid string, empty by default, plus a flag marking a client request
 * that stays false unless it is set.
 */
package com.quatalio.bop2.event;

public class BaseEvent {
    public String    uid = "";
    public boolean   clientRequest = false;

    public BaseEvent() {}

    public BaseEvent(String uid) {
        this.uid = uid;
    }

    public String UID() {
        return uid;
    }

    public boolean isClientRequest() {
        return clientRequest;
    }

    public void setClientRequest(boolean clientRequest) {
        this.clientRequest = clientRequest;
    }
}
