/*
 * Plain holder for an org, a current ticket number and a message as strings, plus time and
 * lastUpdate as Long values; getPlaceName returns org.
 */
package com.quanetix.free;

//This is a data class
class DataModel {
    public String org;
    public String currentTicket;
    public String message;
    public Long time;
    public Long lastUpdate;

    /**
     * A public no-argument constructor plus public fields is the shape that Firebase's
     * getValue(Class) needs to fill an instance.
     */
    public DataModel(){}

    public DataModel(String org, String currentTicket, String message, Long time, Long lastUpdate) {
        this.org = org;
        this.currentTicket = currentTicket;
        this.message = message;
        this.time = time;
        this.lastUpdate = lastUpdate;
    }

    public String getCurrentTicket() {
        return currentTicket;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public String getMessage() {
        return message;
    }

    public String getPlaceName() {
        return org;
    }

    public Long getTime() {
        return time;
    }
}
