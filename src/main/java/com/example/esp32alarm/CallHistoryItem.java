package com.example.esp32alarm;

/**
 * One entry of today's call history: the button's id and name, and the time of the call in
 * milliseconds since the epoch.
 */
public class CallHistoryItem {

    private final int id;
    private final String name;
    private final long timestamp;

    public CallHistoryItem(
            int id,
            String name,
            long timestamp
    ) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
