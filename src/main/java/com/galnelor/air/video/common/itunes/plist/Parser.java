/*
 * Root of all value handlers. PropertyListParser checks canHandleValueType before casting to a
 * subtype, and the true and false elements both map to BOOLEAN.
 */
package com.galnelor.air.video.common.itunes.plist;

public abstract class Parser {

    public enum ValueType {
        DICTIONARY, ARRAY, STRING, INTEGER, DATE, BOOLEAN, DATA
    }

    public abstract boolean canHandleValueType(ValueType valueType);
}
