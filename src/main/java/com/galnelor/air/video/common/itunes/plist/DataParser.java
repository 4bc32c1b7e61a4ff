/*
 * Handles a data element, receiving the bytes decoded from its Base64 text.
 */
package com.galnelor.air.video.common.itunes.plist;

public abstract class DataParser extends Parser {
    @Override
    public boolean canHandleValueType(ValueType valueType) {
        if (valueType==ValueType.DATA) {
            return true;
        } else {
            return false;
        }
    }

    public abstract void handleData(byte[] data);

}
