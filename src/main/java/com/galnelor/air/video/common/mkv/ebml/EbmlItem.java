/*
 * Header items that EBML defines, each pairing its element ID with the value type used to decode
 * the element body. EbmlParser matches read elements against such items by identifier.
 */
package com.galnelor.air.video.common.mkv.ebml;

public enum EbmlItem implements Item {

	EBML(0x1A45DFA3, Type.CONTAINER),
	VERSION(0x4286, Type.UINT),
	READ_VERSION(0x42F7, Type.UINT),
	MAX_ID_LENGTH(0x42F2, Type.UINT),
	MAX_SIZE_LENGTH(0x42F3, Type.UINT),
	DOC_TYPE(0x4282, Type.ASCII),
	DOC_TYPE_VERSION(0x4287, Type.UINT),
	DOC_TYPE_READ_VERSION(0x4285, Type.UINT);

	private final VariableLengthInteger identifier;
	private final Type type;

	private EbmlItem(long id, Type type) {
		// The ID is given in encoded form and converted once, when the constant is created.
		this.identifier = VariableLengthInteger.fromEncoded(id);
		this.type = type;
	}

	@Override
	public VariableLengthInteger getIdentifier() {
		return this.identifier;
	}

	@Override
	public Type getType() {
		return this.type;
	}
}
