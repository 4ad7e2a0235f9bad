package com.belbelio.libs.util;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public class ByteArrayUtil {
	private ByteArrayUtil() {
	}

	/**
	 * Generates a string representation of the byte array. The hexadecimal
	 * digits are lower-case.
	 * 
	 * @param in
	 *            The byte array that should be converted.
	 * 
	 * @return The hexadecimal string representation of the byte array.
	 */
	public static String byteArrayToHexString(final byte[] in) {
		int onebyte;
		// Each byte becomes exactly two characters, so the capacity is twice the input length; a
		// null array throws NullPointerException here.
		final StringBuffer out = new StringBuffer(in.length * 2);

		for (int i = 0; i < in.length; i++) {
			// the high bits guarantee a two-digit hex value in the last positions
			onebyte = (0xff & in[i]) | 0xffffff00;

			// With the high bits set, toHexString always yields eight digits, e.g. byte 0x0a gives
			// "ffffff0a", and substring(6) keeps the last two, "0a".
			out.append(Integer.toHexString(onebyte).substring(6));
		}
		return out.toString();
	}

	/**
	 *Generates byte array from the hexadecimal string representation. This
	 * method is the inverse function of
	 * <code>ByteArrayUtil.byteArrayToHexString()</code>.
	 * 
	 * @param hexString
	 *            The hexadecimal String.
	 * @return The byte array corresponding to the given hexadecimal string.
	 * @throws IllegalArgumentException
	 *             If the given string is not a valid hexadecimal string.
	 */
	public static byte[] hexStringToByteArray(String hexString) throws IllegalArgumentException {
		int length = hexString.length();
		// Every byte needs two hex digits, so an odd length can never be decoded; an empty string
		// yields an empty array.
		if (length % 2 != 0) {
			throw new IllegalArgumentException("String is not a valid hexadecimal string: "
					+ hexString);
		}
		length = length / 2;
		final byte[] result = new byte[length];

		for (int i = 0; i < length; i++) {
			try {
				// parseInt also accepts a sign, so a pair like "+f" decodes without error; the
				// mask keeps only the low eight bits, e.g. "ff" gives 255, stored as byte -1.
				result[i] = (byte)(Integer.parseInt(hexString.substring(2 * i,
						2 * i + 2), 16) & 0xFF);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"String is not a valid hexadecimal string: "
								+ hexString + ". " + e.getMessage());
			}
		}
		return result;
	}
}

/* vim: set et ts=4 sts=4 si sw=4: */
/*
 * Local Variables: 
 * mode:java 
 * c-basic-offset:4 
 * tab-width:4 
 * indent-tabs-mode:nil 
 * End:
 */
