/*
 * Holds one seen beacon, identified by region, UUID, major and minor, with the time it was last
 * seen in epoch milliseconds.
 */
package com.selsaren.library.data;

public class PinchBeacon {
    private long id;
    private String region;
    private String uuid;
    private int major;
    private int minor;

    private long lastSeen;

    public PinchBeacon() {
    }

    public PinchBeacon(String region, String uuid, int major, int minor) {
        this.region = region;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;

        // Starts as the creation time; the no-arg constructor leaves it at 0 until setLastSeen is
        // called.
        this.lastSeen = System.currentTimeMillis();
    }

    public String getUuid() {
        return uuid;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getLastSeen() {
        return lastSeen;
    }
}
