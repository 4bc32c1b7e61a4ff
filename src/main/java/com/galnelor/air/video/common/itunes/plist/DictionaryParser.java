/*
 * Base for dictionary handlers: beginDictionary, then parserForKey once per key with the value's
 * type, then endDictionary. A null from parserForKey skips that value.
 */
package com.galnelor.air.video.common.itunes.plist;

public abstract class DictionaryParser extends Parser {
    public void beginDictionary() {
    }

    public void endDictionary() {
    }

    public abstract Parser parserForKey(String key, ValueType valueType);

    @Override
    public boolean canHandleValueType(ValueType valueType) {
        if (valueType==ValueType.DICTIONARY) {
            return true;
        } else {
            return false;
        }
    }

}
