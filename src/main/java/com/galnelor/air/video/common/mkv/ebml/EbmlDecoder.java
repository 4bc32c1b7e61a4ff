package com.galnelor.air.video.common.mkv.ebml;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Decodes EBML values from the buffer's position on. All values are big-endian; a buffer holding
 * fewer bytes than asked for throws BufferUnderflowException, which EbmlReader reports as end of
 * file.
 */
public class EbmlDecoder {

	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Reads one variable length integer, 1 to 8 bytes, marker included.
	 */
	public VariableLengthInteger decodeVariableLengthInteger(ByteBuffer buffer) {
		int first = buffer.get() & 0xFF;
		if (first == 0) {
			throw new IllegalEncodedValueLengthException("Variable length integer longer than 8 bytes");
		}
		int length = Integer.numberOfLeadingZeros(first) - 23;
		long value = first;
		for (int i = 1; i < length; i++) {
			value = (value << 8) | (buffer.get() & 0xFF);
		}
		return VariableLengthInteger.fromEncoded(value);
	}

	/**
	 * 0 to 8 bytes; no bytes give 0.
	 */
	public long decodeUnsignedInteger(ByteBuffer buffer, int length) {
		if (length > 8) {
			throw new EbmlFormatException("Integer too long: " + length);
		}
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (buffer.get() & 0xFF);
		}
		return value;
	}

	public long decodeSignedInteger(ByteBuffer buffer, int length) {
		long value = decodeUnsignedInteger(buffer, length);
		if (length == 0) {
			return 0;
		}
		int shift = 64 - 8 * length;
		return (value << shift) >> shift;
	}

	/**
	 * 0 bytes give 0.0, 4 a float, 8 a double; other lengths (such as 10 byte extended
	 * precision) are not supported.
	 */
	public double decodeFloatingPoint(ByteBuffer buffer, int length) {
		switch (length) {
		case 0:
			return 0.0;
		case 4:
			return Float.intBitsToFloat((int) decodeUnsignedInteger(buffer, 4));
		case 8:
			return Double.longBitsToDouble(decodeUnsignedInteger(buffer, 8));
		default:
			throw new EbmlFormatException("Unsupported float length: " + length);
		}
	}

	/**
	 * Nanoseconds since 2001-01-01T00:00:00 UTC, as stored.
	 */
	public long decodeDate(ByteBuffer buffer, int length) {
		return decodeSignedInteger(buffer, length);
	}

	public String decodeAsciiString(ByteBuffer buffer, int length) {
		return decodeString(buffer, length, ASCII);
	}

	public String decodeUnicodeString(ByteBuffer buffer, int length) {
		return decodeString(buffer, length, UTF8);
	}

	/**
	 * Trailing zero bytes pad the string and are dropped.
	 */
	private String decodeString(ByteBuffer buffer, int length, Charset charset) {
		byte[] data = new byte[length];
		buffer.get(data);
		while (length > 0 && data[length - 1] == 0) {
			length--;
		}
		return new String(data, 0, length, charset);
	}
}
