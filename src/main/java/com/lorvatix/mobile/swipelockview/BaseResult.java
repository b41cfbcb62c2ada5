/*
 * Holds the breakpoint and input length shared by both result types; the setters store values
 * unchecked, and the fields default to zero.
 */
package com.lorvatix.mobile.swipelockview;

/**
 * Base类
 */
public class BaseResult {

    private int breakpoint;
    private int inputLength;

    public int getInputLength() {
        return inputLength;
    }

    public void setInputLength(int inputLength) {
        this.inputLength = inputLength;
    }

    public int getBreakpoint() {
        return breakpoint;
    }

    public void setBreakpoint(int breakpoint) {
        this.breakpoint = breakpoint;
    }
}
