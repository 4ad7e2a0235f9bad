package com.belbelio.libs.bytearrayutil;

/**
 * The <code>ByteArrayUtil</code> class provides utility methods for converting byte arrays using hex encoding.
 * 
 * <strong>Concurrency Semantics:
 * </strong> All methods are by definition threadsafe
 * 
 */
public class ByteArrayUtil {

	private ByteArrayUtil() {
	}

	/**
	 * Returns a hex string representation of the input <code>in</code>. The method loops through <code>in</code>
	 * and transforms every byte into a hex representation. For example, the byte array <code>{0,65,90,0}</code>
	 * becomes the string <code>00415a00</code>. No whitespaces are included in the output.
	 * 
	 * The <code>hexStringToByteArray</code> method converts a hex string representation into a byte array.
	 * 
	 * @param in
	 *            The input byte array.
	 * @return The string with hex encoded bytes. 
	 * 		<br/> <code>null</code>, if input is <code>null</code> or length zero.
	 * 
     * @see #hexStringToByteArray(String)
	 */
	public static String byteArrayToHexString(byte[] in) {
		// An empty array also yields null rather than "", so a round trip through
		// hexStringToByteArray is not possible for zero bytes.
		if (in == null || in.length <= 0) {
			return null;
		}

		StringBuffer out = new StringBuffer(in.length * 2);
		String s;
		int onebyte;

		for (int i = 0; i < in.length; i++) {
			// Masking to the low byte drops sign extension, and forcing the upper bits to ones
			// keeps the hex string eight chars long; e.g. byte 10 gives ffffff0a and substring(6)
			// gives "0a".
			onebyte = ((0x000000FF & ((int) in[i])) | 0xFFFFFF00);
			s = Integer.toHexString(onebyte).substring(6);
			out.append(s);
		}

		return new String(out);
	}

	/**
	 * Converts a hex string representation into a byte array. The method expects exactly two hex chars to resolve
	 * into one byte. For example, the string <code>00415A00</code> resolves to the byte array 
	 * <code>{0,65,90,0}</code>. No whitespaces are expected within the input string.
	 * 
	 * The <code>byteArrayToHexString</code> method converts a byte array into a hex string representation.
	 * 
	 * @param hexString
	 *            The string with hex encoded bytes.
	 * @return The byte array.
	 * 
 	 * @throws IllegalArgumentException If the input <code>hexString</code> has an odd number of chars (2 chars 
 	 * 		   represent one byte). Also thrown in cases where the input <code>hexString</code> contains characters,
 	 *         that are not valid in a base-16 (hex) encoding.
 	 *         
     * @see #byteArrayToHexString(byte[])
	 */
	public static byte[] hexStringToByteArray(String hexString) throws IllegalArgumentException {

		// A null input throws NullPointerException here, unlike byteArrayToHexString, which
		// accepts null.
		int length = hexString.length();
		if (length % 2 != 0) {
			throw new IllegalArgumentException("String is not a valid hexadecimal string: " + hexString);
		}
		
		length = length / 2;
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			try {
				// Each pair of chars is parsed separately, so "ff" parses to 255 and the cast
				// wraps it to -1; both upper and lower case digits are accepted.
				result[i] = (byte) (Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16) & 0xff);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("String is not a valid hexadecimal string: " + 
						hexString + ". " + nfe.getMessage());
			}
		}
		return result;
	}

}
