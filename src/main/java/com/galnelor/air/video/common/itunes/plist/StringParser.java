package com.galnelor.air.video.common.itunes.plist;

/**
 * Receives the element text, "" for an empty string element.
 */
public abstract class StringParser extends Parser {
    @Override
    public boolean canHandleValueType(ValueType valueType) {
        if (valueType==ValueType.STRING) {
            return true;
        } else {
            return false;
        }
    }
    public abstract void handleString(String data);

}
