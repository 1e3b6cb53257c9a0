package com.almedex.applovinmax;

/**
 * One stored state log entry: the state's id and the text stored with it.
 */
public class FAdsLogObject {
    private final String id;
    private final String result;

    public FAdsLogObject(String id, String result) {
        this.id = id;
        this.result = result;
    }

    public String getId() {
        return id;
    }

    public String getResult() {
        return result;
    }
}
