/*
 * Handles a true or false element; the value comes from the element name, so <true/> gives true.
 */
package com.galnelor.air.video.common.itunes.plist;

public abstract class BooleanParser extends Parser {
    @Override
    public boolean canHandleValueType(ValueType valueType) {
        if (valueType==ValueType.BOOLEAN) {
            return true;
        } else {
            return false;
        }
    }

    public abstract void handleBoolean(boolean value);

}
