package com.belbelio.libs.fileutil;

/**
 * File upload interface. Represents one uploaded file.
 * Can represent an uploaded file parsed into memory or disk.
 *
 * @deprecated use {@link com.belbelio.libs.http.Upload} instead
 */
@Deprecated
public interface Upload extends com.belbelio.libs.http.Upload {
}
