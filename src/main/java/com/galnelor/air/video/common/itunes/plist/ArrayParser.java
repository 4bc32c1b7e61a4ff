/*
 * Base for array handlers: PropertyListParser calls beginArray, then parserForItem once per
 * element with a zero-based index, then endArray. Returning null skips that element.
 */
package com.galnelor.air.video.common.itunes.plist;

public abstract class ArrayParser extends Parser {
    public void beginArray() {
    }

    public abstract Parser parserForItem(int index, ValueType valueType);

    public void endArray() {
    }

    @Override
    public boolean canHandleValueType(ValueType valueType) {
        if (valueType==ValueType.ARRAY) {
            return true;
        } else {
            return false;
        }
    }

}
