/*
 * Reads an XML property list with a pull parser and dispatches each value to a caller-supplied
 * tree of typed handlers. parseInternal finds the plist element and hands its first child to
 * invokeParser. invokeParser maps the element name to a ValueType and checks the handler, then
 * calls the matching parse method. parseDictionary and parseArray call invokeParser again for each
 * child, so the handler tree is walked depth-first. Every parse method, and the skip path for a
 * null handler, returns with the pull parser on the value's own end tag. The enclosing loops rely
 * on this to see their own closing tag as the next END_TAG.
 */
package com.galnelor.air.video.common.itunes.plist;

import com.galnelor.common.util.Check;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;

import org.apache.xerces.impl.dv.util.Base64;
import org.xmlpull.mxp1.MXParserFactory;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses XML property lists, handing the values to a tree of {@link Parser}s.
 */
public class PropertyListParser {
    private final Parser rootParser;
    private final XmlPullParser xmlParser;

    public PropertyListParser(Parser rootParser, XmlPullParser xmlParser) {
        Check.argumentNotNull(rootParser, "rootParser");
        Check.argumentNotNull(xmlParser, "xmlParser");
        this.rootParser = rootParser;
        this.xmlParser = xmlParser;
    }

    /**
     * Skips text, whitespace and other events until the next element start or the document end;
     * the pull parser is left on that event.
     */
    private int nextStartTag() throws Exception {
        int next;
        do {
            next = xmlParser.next();
        } while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT);
        return next;
    }

    /**
     * An unknown name, including null at a document end, throws instead of being skipped.
     */
    private Parser.ValueType getType(String elementName) {
        if ("integer".equals(elementName)) {
            return Parser.ValueType.INTEGER;
        } else if ("string".equals(elementName)) {
            return Parser.ValueType.STRING;
        } else if ("date".equals(elementName)) {
            return Parser.ValueType.DATE;
        } else if ("array".equals(elementName)) {
            return Parser.ValueType.ARRAY;
        } else if ("dict".equals(elementName)) {
            return Parser.ValueType.DICTIONARY;
        } else if ("true".equals(elementName)||"false".equals(elementName)) {
            return Parser.ValueType.BOOLEAN;
        } else if ("data".equals(elementName)) {
            return Parser.ValueType.DATA;
        } else {
            throw new PropertyListParseException("Unknown item type: " + xmlParser.getName());
        }
    }

    /**
     * Entered on the <dict> start tag. Whitespace between entries is a TEXT event with a null
     * name, so it falls through. The loop ends at the first END_TAG it sees, which is </dict>,
     * because each value consumes its own end tag. An empty <dict/> yields its END_TAG at once.
     */
    private void parseDictionary(DictionaryParser parser) throws Exception {
        parser.beginDictionary();
        int next = xmlParser.next();
        while (next != XmlPullParser.END_TAG) {
            if ("key".equals(xmlParser.getName())) {
                next = xmlParser.next();
                // An empty <key></key> has no TEXT event and is rejected here.
                if (next != XmlPullParser.TEXT) {
                    throw new PropertyListParseException("Text value expected inside 'key' tag.");
                }
                String key = xmlParser.getText();
                next = xmlParser.next();
                if (next != XmlPullParser.END_TAG) {
                    throw new PropertyListParseException("Close tag 'key' expected");
                }
                next = nextStartTag();
                // The type is read from the value element, which nextStartTag has just reached.
                invokeParser(parser.parserForKey(key, getType(xmlParser.getName())));
            }

            next = xmlParser.next();
        }
        parser.endDictionary();
    }

    /**
     * Only child elements advance the index; <array><integer>1</integer><string>a</string></array>
     * gives items 0 and 1.
     */
    private void parseArray(ArrayParser parser) throws Exception {
        parser.beginArray();
        int next = xmlParser.next();
        int index = 0;
        while (next != XmlPullParser.END_TAG) {
            if (next == XmlPullParser.START_TAG) {
                invokeParser(parser.parserForItem(index, getType(xmlParser.getName())));
                index++;
            }
            next = xmlParser.next();
        }
        parser.endArray();
    }

    /**
     * Expects text followed by the close tag. An empty element such as <string></string> produces
     * no TEXT event and gives "".
     */
    private String getStringValue() throws Exception {
        int next;
        next = xmlParser.next();
        if (next == XmlPullParser.END_TAG) {
            return "";
        }
        if (next != XmlPullParser.TEXT) {
            throw new PropertyListParseException("Text value expected.");
        }
        String res = xmlParser.getText();
        next = xmlParser.next();
        if (next != XmlPullParser.END_TAG) {
            throw new PropertyListParseException("End tag expected.");
        }
        return res;
    }

    /**
     * Long.valueOf throws on an empty element, surrounding whitespace, or a value outside the long
     * range; e.g. "42" gives 42 and "-7" gives -7.
     */
    private void parseInteger(IntegerParser parser) throws Exception {
        parser.handleInteger(Long.valueOf(getStringValue()));
    }

    private void parseDate(DateParser parser) throws Exception {
        // Property list dates are UTC, e.g. 2010-05-01T10:00:00Z; the reader ends on the close tag.
        parser.handleDate(Date.from(Instant.parse(getStringValue())));
    }

    private void parseString(StringParser parser) throws Exception {
        parser.handleString(getStringValue());
    }

    /**
     * <true/> gives a START_TAG then END_TAG, so any content inside a boolean element fails the
     * check below.
     */
    private void parseBoolean(BooleanParser parser) throws Exception {
        if ("true".equals(xmlParser.getName())) {
            parser.handleBoolean(true);
        } else {
            parser.handleBoolean(false);
        }
        int next = xmlParser.next();
        if (next != XmlPullParser.END_TAG) {
            throw new PropertyListParseException("End boolean tag expected.");
        }
    }

    /**
     * The Base64 text is decoded whole and handed to the handler as one byte array.
     */
    private void parseData(DataParser parser) throws Exception {
        byte[] data;
        data = Base64.decode(getStringValue());
        parser.handleData(data);
    }

    /**
     * Must be called with the pull parser on the value's start tag. For a null handler, depth
     * counting skips the whole element: <dict><key>a</key><string>x</string></dict> goes
     * 1,2,1,2,1,0. This stops on </dict>, the same place a typed parse would. The END_DOCUMENT
     * check ends the loop on truncated input.
     */
    private void invokeParser(Parser parser) throws Exception {
        if (parser==null) {
            // skip the object tag
            int level = 1;
            while (level != 0) {
                int next = xmlParser.next();
                if (next == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (next == XmlPullParser.START_TAG) {
                    level++;
                } else if (next == XmlPullParser.END_TAG) {
                    level--;
                }
            }
        } else {
            String name = xmlParser.getName();
            Parser.ValueType type = getType(name);
            // This check guards the casts below, so a wrong handler type raises a parse exception
            // instead of a ClassCastException.
            if (!parser.canHandleValueType(type)) {
                throw new PropertyListParseException("Parser " + parser.toString() + " can not handle value " + type);
            }

            if (type == Parser.ValueType.ARRAY) {
                parseArray((ArrayParser) parser);
            } else if (type == Parser.ValueType.DICTIONARY) {
                parseDictionary((DictionaryParser) parser);
            } else if (type == Parser.ValueType.INTEGER) {
                parseInteger((IntegerParser) parser);
            } else if (type == Parser.ValueType.DATE) {
                parseDate((DateParser) parser);
            } else if (type == Parser.ValueType.STRING) {
                parseString((StringParser) parser);
            } else if (type == Parser.ValueType.BOOLEAN) {
                parseBoolean((BooleanParser) parser);
            } else if (type == Parser.ValueType.DATA) {
                parseData((DataParser) parser);
            }
        }
    }

    /**
     * Elements outside plist are passed over. The version attribute must be exactly "1.0", and a
     * missing attribute gives null and is rejected. After the root value returns, the loop
     * continues to </plist> and the document end.
     */
    private void parseInternal() throws Exception {
        int type = xmlParser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                String tag = xmlParser.getName();
                if ("plist".equals(tag)) {
                    String version = xmlParser.getAttributeValue(null, "version");
                    if (!"1.0".equals(version)) {
                        throw new PropertyListParseException("Unsupported property list version: " + version);
                    }
                    // An empty plist reaches the document end here, and getType then throws on the
                    // null name.
                    type = nextStartTag();
                    invokeParser(rootParser);
                }
            }
            type = xmlParser.next();
        }
    }

    /**
     * Own exceptions pass through unchanged; XML, I/O, number and date errors come out wrapped
     * with the original as the cause.
     */
    public void parse() throws PropertyListParseException {
        try {
            parseInternal();
        }
        catch (PropertyListParseException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PropertyListParseException(e);
        }
    }

    /**
     * Reads the file as UTF-8. Any failure, PropertyListParseException included, reaches the
     * caller wrapped in a plain RuntimeException, and the stream is closed on every path.
     */
    public static void parse(File file, Parser rootParser) throws PropertyListParseException {
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            MXParserFactory factory = new MXParserFactory();
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(stream, "utf8");
            PropertyListParser parser = new PropertyListParser(rootParser, pullParser);
            parser.parse();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (stream!=null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                }
            }
        }
    }
}
