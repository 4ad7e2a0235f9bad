package com.belbelio.libs.jif.um;

// Constants for user manager accessors.
public interface UMConstants {
}
