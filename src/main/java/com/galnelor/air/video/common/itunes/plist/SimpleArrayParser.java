/*
 * Applies one handler to every element of an array. A null handler makes PropertyListParser skip
 * every item. A handler of the wrong type is rejected here, before invokeParser would check it
 * again.
 */
package com.galnelor.air.video.common.itunes.plist;

public class SimpleArrayParser extends ArrayParser {
    private Parser itemParser;

    public SimpleArrayParser() {
    }

    @Override
    public void beginArray() {       
    }

    @Override
    public void endArray() {       
    }
    
    /**
     * Returns this so it can be chained after construction.
     */
    public SimpleArrayParser setItemParser(Parser itemParser) {
        this.itemParser = itemParser;
        return this;
    }

    @Override
    public Parser parserForItem(int index, ValueType valueType) {
        if (itemParser!=null&&!itemParser.canHandleValueType(valueType)) {
            throw new PropertyListParseException("Parser " + itemParser.toString() + " can not handle value " + valueType);
        }        
        return itemParser;
    }
}
