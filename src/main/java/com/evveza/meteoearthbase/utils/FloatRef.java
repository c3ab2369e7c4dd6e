package com.evveza.meteoearthbase.utils;

/**
 * A float passed by reference: the callee writes its result into it.
 */
public class FloatRef {
    /**
     * Reads 0 until the callee sets it.
     */
    private float value;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
