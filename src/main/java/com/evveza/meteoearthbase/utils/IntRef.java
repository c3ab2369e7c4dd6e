package com.evveza.meteoearthbase.utils;

/**
 * An int passed by reference: the callee writes its result into it.
 */
public class IntRef {
    private int value;

    /**
     * Starts at 0; the other constructor takes a starting value.
     */
    public IntRef() {
    }

    public IntRef(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
