package com.galnelor.air.video.common.mkv.ebml;

/**
 * An EBML variable length integer. The encoded value keeps its length marker: the first byte's
 * leading zero bits plus one give the length in bytes, and the marker is the first set bit
 * (e.g. 0x1A45DFA3 is 4 bytes long with the plain value 0x0A45DFA3).
 */
public class VariableLengthInteger {

	private final long encodedValue;
	private final int encodedValueLength;

	private VariableLengthInteger(long encodedValue, int encodedValueLength) {
		this.encodedValue = encodedValue;
		this.encodedValueLength = encodedValueLength;
	}

	/**
	 * The length is the number of significant bytes of the value; its marker bit must be the
	 * highest set bit, else IllegalEncodedValueLengthException.
	 */
	public static VariableLengthInteger fromEncoded(long encodedValue) {
		int length = 1;
		while (length < 8 && (encodedValue >>> (8 * length)) != 0) {
			length++;
		}
		if ((encodedValue >>> (7 * length)) != 1) {
			throw new IllegalEncodedValueLengthException("Invalid encoded value: 0x" + Long.toHexString(encodedValue));
		}
		return new VariableLengthInteger(encodedValue, length);
	}

	/**
	 * The value without the length marker. A size with all value bits set ("unknown") gives the
	 * largest value of its length.
	 */
	public long getPlainValue() {
		return encodedValue & ~(1L << (7 * encodedValueLength));
	}

	public int getEncodedValueLength() {
		return encodedValueLength;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VariableLengthInteger)) {
			return false;
		}
		VariableLengthInteger other = (VariableLengthInteger) obj;
		return encodedValue == other.encodedValue && encodedValueLength == other.encodedValueLength;
	}

	@Override
	public int hashCode() {
		return (int) (encodedValue ^ (encodedValue >>> 32));
	}
}
