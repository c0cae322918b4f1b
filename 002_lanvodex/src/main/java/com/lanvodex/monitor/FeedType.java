package com.lanvodex.monitor;

/**
 * WEBCAM reads a local video device; IPLIVE and IPMEDIA read an IP camera address, IPLIVE for live
 * streaming and IPMEDIA for snapshots, recordings and timelapses.
 */
public enum FeedType {
    WEBCAM, IPLIVE, IPMEDIA
}
