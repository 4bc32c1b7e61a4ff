/*
 * Handles an integer element; the text is parsed as a signed long before it arrives here.
 */
package com.galnelor.air.video.common.itunes.plist;

public abstract class IntegerParser extends Parser {
    @Override
    public boolean canHandleValueType(ValueType valueType) {
        if (valueType==ValueType.INTEGER) {
            return true;
        } else {
            return false;
        }
    }

    public abstract void handleInteger(long data);
}
