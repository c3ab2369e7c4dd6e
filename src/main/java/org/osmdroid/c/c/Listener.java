/*
 * Callback whose single method, onFinished, receives a message string.
 */
package org.osmdroid.c.c;

public interface Listener<T> {

    public void onFinished(String msg);

}
