// Stand-in for the Adjust SDK's log levels (served only as an AAR).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
