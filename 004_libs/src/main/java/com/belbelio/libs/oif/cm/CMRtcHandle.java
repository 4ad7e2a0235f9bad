package com.belbelio.libs.oif.cm;

/**
 * Marker interface for group or user handles.
 */
public interface CMRtcHandle extends CMHandle {
}
