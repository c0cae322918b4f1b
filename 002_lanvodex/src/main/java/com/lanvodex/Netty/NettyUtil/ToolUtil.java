package com.lanvodex.Netty.NettyUtil;

import java.time.Instant;

public class ToolUtil {

    /**
     * @return the current UTC time in ISO-8601, e.g. 2024-05-01T12:00:00.123Z
     */
    public static String getCurrentUTCTimeStampString() {
        return Instant.now().toString();
    }
}
