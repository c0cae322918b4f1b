package com.lanvodex.tcp;

import com.lanvodex.tcp.commands.Device;

public class TCPMain {
    /**
     * Identity of this device, copied from the database by LoadModules before the TCP client starts.
     */
    public static Device device = new Device();
}
