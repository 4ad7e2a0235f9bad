/*
 * Holds a streaming ticket id that never changes, printed with a leading hash sign.
 */
package com.belbelio.libs.xmlapi;

public class StreamingTicket {

	private final String _id;
	
	public StreamingTicket(String id) {
		_id = id;
	}
	
	public String getId() {
		return _id;
	}
	
	public String toString() {
		return "#" + _id;
	}
}
