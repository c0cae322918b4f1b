package com.lanvodex.Netty.Message.Status.Temperature;

/**
 * Target and current temperature of one heating element (E1, B) as last reported by the printer.
 */
public class TemperatureElement {
    private String element;
    private double target;
    private double current;

    public TemperatureElement(String element, double target, double current) {
        this.element = element;
        this.target = target;
        this.current = current;
    }
}
