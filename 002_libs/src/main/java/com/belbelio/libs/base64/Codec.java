package com.belbelio.libs.base64;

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
		return Base64Util.decode(data);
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
		return Base64Util.encode(data, false);
	}

}
