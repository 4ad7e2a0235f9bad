package com.belbelio.libs.base64;

import java.io.IOException;

/**
 * Diese Klasse uebernimmt die Kodierung bzw. Dekodierung der als eine 
 * Parameter ankommenden Daten.
 */
public class Codec {

	/**
	 * Diese Methode nimmt einen beliebigen String am. 
	 * Es dekodiert den String in ein Byte-Array.
	 * 
	 * @param data Base64-kodierter String. 
	 * @return ein Byte-Array der dekodierten Zeichen
	 */
	public static byte[] decode(String data) {
		try {
			Base64DecodeWriter out = new Base64DecodeWriter();
			// Decoding happens inside write; flush does nothing and only completes the writer
			// protocol.
			out.write(data);
			out.flush();
			return out.toByteArray();
		} catch (IOException e) {
			// Base64DecodeWriter.write() throws no real I/O Errors
			throw new AssertionError("IOException " +
			"occured writing to Base64DecodeWriter");
		}
	}

	/**
	 * Diese Methode nimmt ein beliebiges Byte-Array am.
	 * Sie kodiert diese als Base64 ohne Zeilenumbrueche.
	 *
	 * @param data zu kodierende Daten.
	 * @return Die kodierten Daten in Format ein String.
	 */
	public static String encode(byte[] data) {
		// No line breaks are inserted, so the result is one continuous line.
		Base64EncodeOutputStream out = new Base64EncodeOutputStream(false);
		out.write(data);
		// flush is required; without it the last one or two bytes and their padding would be
		// missing.
		out.flush();
		return out.asString();
	}

}
