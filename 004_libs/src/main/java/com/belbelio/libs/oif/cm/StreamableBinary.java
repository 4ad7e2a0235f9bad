package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A streamable binary type. Streaming supports reading and writing from and to a stream which avoids loading large data
 * into the memory all at once.
 */
public interface StreamableBinary extends Streamable {

	/**
	 * Downloads the binary data.
	 * 
	 * @return the binary data sent by the server.
	 */
	public abstract InputStream downloadValue() throws IOException, OifException;

	/**
	 * Uploads the given binary data to the server.
	 */
	public abstract void uploadValue(final InputStream data) throws IOException, OifException;

}
