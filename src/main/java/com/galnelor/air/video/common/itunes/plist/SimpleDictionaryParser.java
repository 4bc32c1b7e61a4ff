/*
 * Maps exact key names to handlers. A key with no handler returns null, so its value is skipped.
 * The same handler instance is reused each time its key appears, and setParserForKey replaces any
 * earlier handler for that key.
 */
package com.galnelor.air.video.common.itunes.plist;

import java.util.HashMap;
import java.util.Map;

public class SimpleDictionaryParser extends DictionaryParser {
    private final Map<String, Parser> parsers;

    public SimpleDictionaryParser() {
        parsers = new HashMap<String, Parser>();
    }

    @Override
    public void beginDictionary() {

    }

    @Override
    public void endDictionary() {

    }

    public void setParserForKey(String key, Parser parser) {
        parsers.put(key, parser);
    }

    /**
     * Returns the live map, so changes to it alter later lookups.
     */
    public Map<String, Parser> getParsers() {
        return parsers;
    }

    @Override
    public Parser parserForKey(String key, ValueType valueType) {
        Parser p = parsers.get(key);
        // Fails with the handler and value type named, before any cast is attempted.
        if (p!=null&&!p.canHandleValueType(valueType)) {
            throw new PropertyListParseException("Parser " + p.toString() + " can not handle value " + valueType);
        }
        return p;
    }
}
