/*
 * Stream kinds a feed serves; only SNAPSHOT lets several run at once.
 */
package com.lanvodex.monitor;

public enum StreamType {
    SNAPSHOT, LIVE, RECORDING, TIMELAPSE
}
