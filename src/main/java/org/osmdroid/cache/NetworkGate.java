/*
 * Reports whether network tile downloads may run right now.
 */
package org.osmdroid.cache;

public interface NetworkGate {

    boolean isConnected();
}
