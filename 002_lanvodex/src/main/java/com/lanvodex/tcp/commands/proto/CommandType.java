package com.lanvodex.tcp.commands.proto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the MessageInterpretor method that handles the command whose TCPMessage.DecodeMeta name is
 * protoMessageName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandType {
    String protoMessageName();
}
