package com.belbelio.libs.tracking;

/**
 * Marker interface for log entries.
 */
public interface Log {

}
