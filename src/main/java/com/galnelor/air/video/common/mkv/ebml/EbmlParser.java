/*
 * Reads the elements that follow the reader's current position, up to the end of the element
 * captured at the start, and collects decoded values into a map keyed by item. Known items are
 * recorded, unknown ones are skipped, and reaching a stop item records it and ends the scan.
 * Container items are not descended into: their reader state is stored so that a later parser can
 * be pointed at their body. After parsing, the reader is always put back at the state it had when
 * parse began.
 */
package com.galnelor.air.video.common.mkv.ebml;

import com.galnelor.common.util.Check;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EbmlParser {

	private final EbmlReader reader;
	private final List<? extends Item> knownItems;
	/**
	 * Accumulates across parse calls. A repeated item keeps only the value read last.
	 */
	private final Map<Item, Object> result = new HashMap<Item, Object>();
	/**
	 * May be null, which means the scan never stops early.
	 */
	private final List<? extends Item> stopItems;

	public EbmlParser(EbmlReader reader, List<? extends Item> knownItems, List<? extends Item> stopItems) {
		Check.argumentNotNull(reader, "reader");
		Check.argumentNotNull(knownItems, "knownItems");

		this.reader = reader;
		this.knownItems = knownItems;
		this.stopItems = stopItems;
	}

	/**
	 * Linear scan; with duplicate identifiers the first item in list order wins.
	 */
	private Item findKnownItem(VariableLengthInteger identifier) {
		for (Item item : this.knownItems) {
			if (item.getIdentifier().equals(identifier)) {
				return item;
			}
		}
		return null; // unknown item
	}

    private Item findStopItem(VariableLengthInteger identifier) {
        if (this.stopItems != null) {
            for (Item item : this.stopItems) {
                if (item.getIdentifier().equals(identifier)) {
                    return item;
                }
            }
        }
        return null; // unknown item
    }

    private Object getItemValue(Item item) throws IOException {
		switch (item.getType()) {
		case CONTAINER:
			// containers yield the reader state at their body; the body itself is skipped
			EbmlReader.State state = reader.getState();
			this.reader.skipElementBody();
			return state;
		case UINT:
			return reader.readUnsignedInteger();
		case SINT:
			return reader.readSignedInteger();
		case BOOLEAN:
			return reader.readBoolean();
		case FLOAT:
			return reader.readFloatingPoint();
		case DATE:
			return reader.readDate();
		case ASCII:
			return reader.readAsciiString();
		case UNICODE:
			return reader.readUnicodeString();
		case BINARY:
			return reader.readData();
		default:
			// unknown type, should never happen
			return null;
		}

	}

	public void parse() throws IOException {
		EbmlReader.State originalState = this.reader.getState();
		try {
			// Bounded by the element captured before the loop, so sibling elements after it are
			// never read.
			while (this.reader.anyElementLeftWithin(originalState)) {
				this.reader.readElement();
                // Stop items are checked before known items, so an item in both lists ends the
                // scan.
                Item item = findStopItem(this.reader.getCurrentElement().getIdentifier());
                if(item != null) {
                    result.put(item, getItemValue(item));
                    // The loop is left right after the stop item's value is stored; later elements
                    // are not read.
                    break;
                } else {
                    item = findKnownItem(this.reader.getCurrentElement().getIdentifier());
                    if (item == null) {
                        // unknown element, skip it
                        this.reader.skipElementBody();
                    } else {
                        // record value
                        this.result.put(item, getItemValue(item));
                    }
                }
			}
		} catch (EOFException e) {
			// ignore premature end
		} finally {
			// restore original reader state
			this.reader.setState(originalState);
		}
	}

	/**
	 * Returns the live map, not a copy, so later parse calls change what callers already hold.
	 */
	public Map<Item, Object> getResult() {
		return this.result;
	}
}
