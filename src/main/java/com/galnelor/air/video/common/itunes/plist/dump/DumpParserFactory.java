/*
 * Maps a property-list value type to a dump parser that prints it, which lets array and dictionary
 * parsers build parsers for their children recursively.
 */
package com.galnelor.air.video.common.itunes.plist.dump;

import com.galnelor.air.video.common.itunes.plist.Parser;

public class DumpParserFactory {


    /**
     * Each call builds a new parser, so no state carries over between items; callers get null for
     * DATA and any unlisted type.
     */
    public Parser newParserForType(Parser.ValueType type) {
        switch (type) {

            case DICTIONARY:
                return new DumpDictionaryParser();
            case ARRAY:
                return new DumpArrayParser();
            case STRING:
                return new DumpStringParser();
            case INTEGER:
                return new DumpIntegerParser();
            case DATE:
                return new DumpDateParser();
            case BOOLEAN:
                return new DumpBooleanParser();
            case DATA:
            default:
                //cannot handle this type
                return null;
        }
    }
}
