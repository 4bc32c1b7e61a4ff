package com.galnelor.air.video.common.mkv.ebml;

/**
 * Internal representation of an item (element identifier, name and type)
 */
public interface Item {

    /**
     * Each type except CONTAINER matches one EbmlReader read method.
     */
    public enum Type {
        CONTAINER, UINT, SINT, BOOLEAN, FLOAT, DATE, ASCII, UNICODE, BINARY
    }

    public VariableLengthInteger getIdentifier();

    public String name();

    public Type getType();

}
