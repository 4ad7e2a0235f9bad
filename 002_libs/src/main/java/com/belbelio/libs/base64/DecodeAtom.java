package com.belbelio.libs.base64;

/**
 * Take a set of base64-encoded bytes and decode them into the real data.
 */
class DecodeAtom {

	/**
	 * True until an equals sign has been found in the input; afterwards all
	 * further input is ignored.
	 */
	protected boolean isParsing = true;

	/**
	 * A bit buffer to collect up to 24 bit of data. The data is shifted into
	 * this buffer successively.
	 */
	protected int bitBuffer;

	/**
	 * The current number of bits in the {@link #bitBuffer}.
	 */
	protected int bitBufferLength;

	/**
	 * Holds up to three decoded bytes until they are fetched with
	 * {@link #read()}.
	 */
	protected int[] outputBuffer = new int[3];

	/**
	 * The number of bytes in <code>outputBuffer</code>.
	 */
	protected int outputBufferLength;

	/**
	 * The position in the output buffer of the next byte to read.
	 */
	protected int outputBufferPosition;

	/**
	 * The constructor.
	 */
	public DecodeAtom() {
		// nothing
	}

	/**
	 * Read one byte from this atom.
	 * 
	 * @return the next byte or -1 if there are no more to read.
	 */
	public int read() {
		// Bytes are returned in order. Once the last one is taken, the buffer resets so that write
		// accepts input again.
		if (outputBufferLength > 0) {
            int result = outputBuffer[outputBufferPosition++];
            if (outputBufferPosition >= outputBufferLength) {
                outputBufferLength = 0;
                outputBufferPosition = 0;
            }
            return result;
		}
        return -1;
	}

	/**
	 * Inspects the buffer to see how many bytes there are.
	 * 
	 * @return the number of bytes currently ready to read.
	 */
	public int available() {
        return outputBufferLength - outputBufferPosition; 
	}

	/**
	 * Feed the next 6 bits of data to the decoder.
	 * 
	 * @param pChar
	 *            the next character in the 6-bit sequence, ranging from A-Z,
	 *            a-z, 0-9, +, and /.
	 */
	public void write(char pChar) throws IllegalStateException {

		// Callers must drain every decoded byte with read() before feeding the next character.
		if (outputBufferLength != 0) {
			throw new IllegalStateException(
			"You cannot provide new encoded data before you have read all the decoded data.");
		}

		// After an '=' all further input is ignored for the life of this atom; nothing resets
		// isParsing.
		if (!this.isParsing) {
			return;
		}

		// Only the low 8 bits of the char are compared against the alphabet.
		byte newEncodedByte = (byte) pChar;

		// Characters matching no branch, such as whitespace, leave the state unchanged.
		if (newEncodedByte >= 'A' && newEncodedByte < 'Z' + 1) {
			// Shift in the next six bits
			addToBitBuffer((byte) (newEncodedByte - 'A' + 0 - 0));
		} else if (newEncodedByte >= 'a' && newEncodedByte < 'z' + 1) {
			// Shift in the next six bits
			addToBitBuffer((byte) (newEncodedByte - 'a' + 26 - 0));
		} else if (newEncodedByte >= '0' && newEncodedByte < '9' + 1) {
			// Shift in the next six bits
			addToBitBuffer((byte) (newEncodedByte - '0' + 52 - 0));
		} else if (newEncodedByte == '+') {
			// Shift in the next six bits
			addToBitBuffer((byte) (62 - 0));
		} else if (newEncodedByte == '/') {
			// Shift in the next six bits
			addToBitBuffer((byte) (63 - 0));
		} else if (newEncodedByte == '=') {
			// Nothing to do but flush
			flushBitBuffer();
			// No more encoded data is expected
			this.isParsing = false;
		}

		// Four characters make 24 bits, which yield three bytes.
		if (bitBufferLength >= 24) {
			flushBitBuffer();
		}
	}

	/**
	 * Store the current data in the {@link #bitBuffer} into the
	 * {@link #outputBuffer} and update the length of the latter. The
	 * bitBuffer can only store at most three bytes, so only three
	 * bytes are flushed.
	 */
	protected void flushBitBuffer() {
		outputBufferPosition = 0;
		outputBufferLength = 0;

		// i starts at bitBufferLength - 8 and steps by 8: 24 bits give i = 16, 8, 0; 12 bits give
		// i = 4 (one byte); 18 bits give 10 and 2 (two bytes). Six bits give no byte, and the
		// leftover padding bits are dropped.
		for (int i = bitBufferLength - 8; i >= 0; i -= 8) {
			outputBuffer[outputBufferLength++] = 0xFF & bitBuffer >> i;
		}

		// bitBuffer itself is not cleared; the 0xFF mask hides its stale high bits.
		bitBufferLength = 0;
	}

	/**
	 * Add a string of six bits (presumably between 0 and 63) to the
	 * bitBuffer. The bitBuffer holds at most 24 bits; adding more
	 * throws an exception.
	 * 
	 * @param data
	 *            the six bits to add to the 24-bit buffer.
	 */
	protected void addToBitBuffer(byte data) {
		// 0xC0 tests the top two bits, so data must be in 0..63.
		if ((data & 0xC0) != 0) {
			throw new IllegalArgumentException("More than six bits used in byte.");
		}
		bitBuffer = bitBuffer << 6 | data;
		bitBufferLength += 6;
		
		// write flushes at 24 bits, so this is reached only if bits are added without that flush.
		if (bitBufferLength > 24) {
			throw new IllegalStateException("Tried to add a byte to a full bit buffer.");
		}
	}

}
