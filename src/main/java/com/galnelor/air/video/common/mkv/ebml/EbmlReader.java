package com.galnelor.air.video.common.mkv.ebml;

import com.galnelor.common.access.PositionBufferAccess;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Low level API to read EBML data
 */
public class EbmlReader implements Closeable {

    private final PositionBufferAccess bufferAccess;

    private final EbmlDecoder decoder;

    /**
     * @param bufferAccess
     *            a buffer access with seeking support
     */
    public EbmlReader(PositionBufferAccess bufferAccess) {
        this.bufferAccess = bufferAccess;
        decoder = new EbmlDecoder();
    }

    public PositionBufferAccess getBufferAccess() {
        return bufferAccess;
    }

    public EbmlDecoder getDecoder() {
        return decoder;
    }

    /**
     * Element header (identifier + length)
     */
    public static class Element {

        private final VariableLengthInteger identifier;
        private final VariableLengthInteger length;

        public Element(VariableLengthInteger identifier, VariableLengthInteger length) {
            this.identifier = identifier;
            this.length = length;
        }

        public VariableLengthInteger getIdentifier() {
            return identifier;
        }

        public VariableLengthInteger getLength() {
            return length;
        }
    }

    /**
     * Snapshot of header and position, used to return to an earlier point or to bound a nested
     * body.
     */
    public static class State {
        private final Element element;
        private final long position;

        private State(Element element, long position) {
            this.element = element;
            this.position = position;
        }

        public Element getElement() {
            return element;
        }

        public long getPosition() {
            return position;
        }
    }

    /**
     * Null when no header is loaded: initially and after any body read or skip.
     */
    private Element currentElement = null;

    /**
     * @return the current loaded Element header
     */
    public Element getCurrentElement() {
        return currentElement;
    }

    /**
     * @return get the state (reader position and current loaded element)
     */
    public State getState() {
        // Taken right after readElement(), the position is the body start of the returned element.
        return new State(currentElement, bufferAccess.getPosition());
    }

    /**
     * Set the reader state (go back to previous position and load elements)
     *
     * @param state
     *            a state object previously retrieved by {@link #getState()}
     */
    public void setState(State state) {
        // Restores both header and position, so a read method can run again on the same element.
        currentElement = state.element;
        bufferAccess.setPosition(state.position);
    }

    private List<State> stack = new LinkedList<State>();

    /**
     * push current reader's state into the stack
     */
    public void pushState() {
        stack.add(getState());
    }

    /**
     * pop and apply the last pushed state from the stack
     */
    public void popState() {
        // States are restored in last-in, first-out order, so each push must be matched by one
        // pop.
        if (stack.isEmpty()) {
            throw new IllegalStateException("No state to pop.");
        }

        setState(stack.remove(stack.size() - 1));
    }

    /**
     * Reads next element.
     *
     * @throws IOException
     */
    public void readElement() throws IOException {
        try {
            // read identifier
            ByteBuffer buffer = bufferAccess.getByteBuffer(8);
            VariableLengthInteger identifier = decoder.decodeVariableLengthInteger(buffer);
            bufferAccess.skip(identifier.getEncodedValueLength());

            // read length
            buffer = bufferAccess.getByteBuffer(8);
            // Same for the length field; afterwards the position is at the first body byte, so a
            // getState() taken now records the body start, as anyElementLeftWithin expects.
            VariableLengthInteger length = decoder.decodeVariableLengthInteger(buffer);
            bufferAccess.skip(length.getEncodedValueLength());

            currentElement = new Element(identifier, length);

        } catch (BufferUnderflowException e) {
            // Running out of data surfaces as the checked EOFException, keeping the original
            // underflow as its cause.
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    private void checkCurrentElement() {
        if (currentElement == null) {
            throw new IllegalStateException("Current element is not avilable.");
        }
    }

    private int currentElementBodyLength() throws IOException {
        long length = currentElement.getLength().getPlainValue();
        // Bodies are read into one buffer of int size, so lengths below 0 or above
        // Integer.MAX_VALUE are rejected; for example 2147483648 throws IOException.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid element length: " + length);
        }
        return (int) length;
    }

    public void setPosition(long position) {
        bufferAccess.setPosition(position);
    }

    /**
     * Reads the current element body as a signed integer.
     *
     * @return the content of the current element
     * @throws IOException
     */
    public long readSignedInteger() throws IOException {
        try {
            checkCurrentElement();

            int length = currentElementBodyLength();
            ByteBuffer buffer = bufferAccess.getByteBuffer(length);
            bufferAccess.skip(length);
            // The header is consumed and the position moved past the body before decoding, so a
            // decoding failure still leaves the reader after this element, and another read needs
            // readElement() first.
            currentElement = null;

            return decoder.decodeSignedInteger(buffer, length);

        } catch (BufferUnderflowException e) {
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    /**
     * Reads the current element body as a unsigned integer.
     *
     * @return the content of the current element
     * @throws IOException
     */
    public long readUnsignedInteger() throws IOException {
        try {
            checkCurrentElement();

            int length = currentElementBodyLength();
            ByteBuffer buffer = bufferAccess.getByteBuffer(length);
            bufferAccess.skip(length);
            currentElement = null;

            return decoder.decodeUnsignedInteger(buffer, length);

        } catch (BufferUnderflowException e) {
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    /**
     * Reads the current element body as a boolean.
     *
     * @return {@code true} or {@code false}
     * @throws IOException
     */
    public boolean readBoolean() throws IOException {
        try {
            checkCurrentElement();

            int length = currentElementBodyLength();
            ByteBuffer buffer = bufferAccess.getByteBuffer(length);
            bufferAccess.skip(length);
            currentElement = null;

            if (decoder.decodeUnsignedInteger(buffer, length) != 0) {
                return true;
            }
            return false;

        } catch (BufferUnderflowException e) {
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    /**
     * Reads the current element body as a floating point value.
     *
     * @return the content of the current element
     * @throws IOException
     */
    public double readFloatingPoint() throws IOException {
        try {
            checkCurrentElement();

            int length = currentElementBodyLength();
            ByteBuffer buffer = bufferAccess.getByteBuffer(length);
            bufferAccess.skip(length);
            currentElement = null;

            return decoder.decodeFloatingPoint(buffer, length);

        } catch (BufferUnderflowException e) {
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    /**
     * Reads the current element body as a string (US-ASCII encoding).
     *
     * @return the content of the current element
     * @throws IOException
     */
    public String readAsciiString() throws IOException {
        try {
            checkCurrentElement();

            int length = currentElementBodyLength();
            ByteBuffer buffer = bufferAccess.getByteBuffer(length);
            bufferAccess.skip(length);
            currentElement = null;

            return decoder.decodeAsciiString(buffer, length);

        } catch (BufferUnderflowException e) {
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    /**
     * Reads the current element body as a string (UTF-8 encoding).
     *
     * @return the content of the current element
     * @throws IOException
     */
    public String readUnicodeString() throws IOException {
        try {
            checkCurrentElement();

            int length = currentElementBodyLength();
            ByteBuffer buffer = bufferAccess.getByteBuffer(length);
            bufferAccess.skip(length);
            currentElement = null;

            return decoder.decodeUnicodeString(buffer, length);

        } catch (BufferUnderflowException e) {
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    /**
     * Reads the current element body as a date.
     *
     * @return the content of the current element
     * @throws IOException
     */
    public long readDate() throws IOException {
        try {
            checkCurrentElement();

            int length = currentElementBodyLength();
            ByteBuffer buffer = bufferAccess.getByteBuffer(length);
            bufferAccess.skip(length);
            currentElement = null;

            return decoder.decodeDate(buffer, length);

        } catch (BufferUnderflowException e) {
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    /**
     * Reads the current element body as a byte array of binary data.
     *
     * @return the content of the current element
     * @throws IOException
     */
    public byte[] readData() throws IOException {
        try {
            checkCurrentElement();

            int length = currentElementBodyLength();
            ByteBuffer buffer = bufferAccess.getByteBuffer(length);
            bufferAccess.skip(length);
            currentElement = null;

            // Near the end of data the buffer can hold fewer than length bytes; this turns that
            // into the EOFException below.
            if (buffer.remaining() < length) {
                throw new BufferUnderflowException();
            }
            byte[] res = new byte[length];
            buffer.get(res);
            return res;

        } catch (BufferUnderflowException e) {
            EOFException eof = new EOFException();
            eof.initCause(e);
            throw eof;
        }
    }

    /**
     * Skip all bytes of the current element body.
     */
    public void skipElementBody() {
        checkCurrentElement();
        // Uses the full long length without the int limit, so bodies too large for the read
        // methods can still be passed over.
        long length = currentElement.getLength().getPlainValue();
        bufferAccess.skip(length);
        currentElement = null;
    }

    public void close() throws IOException {
        bufferAccess.close();
    }

    /**
     * @param state
     * @return {@code true} when the state element body, starting at state position, is not fully read
     */
    public boolean anyElementLeftWithin(State state) {

        // With no element, as in a state taken before any header was read, there is no bound and
        // this always reports true.
        if (state.getElement() == null) {
            return true;
        }

        long position = bufferAccess.getPosition();
        // The state position must be the body start. Example: position 100 and body length 20 give
        // true while the reader is before 120.
        if (position < state.getPosition() + state.getElement().getLength().getPlainValue()) {
            return true;
        }

        return false;
    }

    public Map<Item, Object> parseCurrentElementBody(List<? extends Item> knownItems, List<? extends Item> stopItems)
            throws IOException {
        EbmlParser parser = new EbmlParser(this, knownItems, stopItems);
        parser.parse();
        return parser.getResult();
    }

    public Map<Item, Object> parseCurrentElementBody(Item... knownItems) throws IOException {
        // No stop items are passed here.
        return parseCurrentElementBody(Arrays.asList(knownItems), null);
    }
}
