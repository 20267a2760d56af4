package com.example.esp32alarm;

/**
 * One guest call that the app shows: the button's id, its name as the message, and whether the
 * call is still active. BleForegroundService keeps one item per button id.
 */
public class NotifyItem {

    private final int id;
    private String message;
    private boolean active;

    public NotifyItem(
            int id,
            String message,
            boolean active
    ) {
        this.id = id;
        this.message = message;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
