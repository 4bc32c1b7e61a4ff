/*
 * Prints a property-list array as an indented block through the shared DumpPrinter, and gives each
 * item a new dump parser picked by the item's type.
 */
package com.galnelor.air.video.common.itunes.plist.dump;

import com.galnelor.air.video.common.itunes.plist.ArrayParser;
import com.galnelor.air.video.common.itunes.plist.Parser;

class DumpArrayParser extends ArrayParser {

    public DumpArrayParser() {
    }

    @Override
    public void beginArray() {
        // Indenting before the header puts the header and every item one level deeper than the
        // enclosing lines.
        DumpPrinter.getInstance().indent();
        DumpPrinter.getInstance().print("Begin Array");
    }

    @Override
    public void endArray() {
        DumpPrinter.getInstance().print("End Array\n");
        DumpPrinter.getInstance().unindent();
    }

    @Override
    public Parser parserForItem(int index, Parser.ValueType type) {
        return new DumpParserFactory().newParserForType(type);
    }
}
