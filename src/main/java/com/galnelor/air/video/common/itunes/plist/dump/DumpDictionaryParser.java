/*
 * Prints a property-list dictionary as an indented block through the shared DumpPrinter, printing
 * each key and then handing its value to a new dump parser picked by the value's type.
 */
package com.galnelor.air.video.common.itunes.plist.dump;

import com.galnelor.air.video.common.itunes.plist.DictionaryParser;
import com.galnelor.air.video.common.itunes.plist.Parser;

class DumpDictionaryParser extends DictionaryParser {

    @Override
    public void beginDictionary() {
        DumpPrinter.getInstance().indent();
        DumpPrinter.getInstance().print("Begin Dictionary");
    }

    @Override
    public void endDictionary() {
        DumpPrinter.getInstance().print("End Dictionary\n");
        DumpPrinter.getInstance().unindent();
    }

    @Override
    public Parser parserForKey(String key, Parser.ValueType type) {
        // The key is printed at the dictionary's depth, so a nested value's own block begins one
        // level deeper.
        DumpPrinter.getInstance().print("Dictionary Key: " + key);
        return new DumpParserFactory().newParserForType(type);
    }
}
