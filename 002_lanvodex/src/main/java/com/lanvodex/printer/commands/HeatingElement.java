package com.lanvodex.printer.commands;

/**
 * Heating elements of a printer, named as in the temperature reports: E1 is the first nozzle, B
 * the bed.
 */
public enum HeatingElement {
    E1("T0"),
    B("");

    private final String toolIndex;

    HeatingElement(String toolIndex) {
        this.toolIndex = toolIndex;
    }

    /**
     * The tool parameter of M104 for this element. The bed has none, it is set with M140.
     */
    public String getToolIndex() {
        return toolIndex;
    }
}
