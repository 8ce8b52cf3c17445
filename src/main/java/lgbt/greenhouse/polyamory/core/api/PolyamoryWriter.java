/*
 * Base for format writers: write() picks the abstract method for an element's type, and subclasses
 * put the text on the wrapped writer.
 */
package lgbt.greenhouse.polyamory.core.api;

import java.io.IOException;
import java.io.Writer;

import lgbt.greenhouse.polyamory.core.api.data.PolyamoryBoolean;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryDecimal;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryInt;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryList;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryMap;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryNull;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryString;

/**
 * Writes an element tree to the wrapped writer; write() hands each element to the method for its
 * type. The caller flushes or closes the writer.
 */
public abstract class PolyamoryWriter {
    protected final Writer writer;

    protected PolyamoryWriter(final Writer writer) {
        this.writer = writer;
    }

    /**
     * Types are tested in this order; any element that is not one of the six listed types is cast
     * to PolyamoryMap, so an unknown subclass fails with a ClassCastException.
     */
    public void write(final PolyamoryElement<?> element) throws IOException {
        if (element instanceof PolyamoryNull) {
            writeNull();
        } else if (element instanceof PolyamoryBoolean value) {
            writeBoolean(value);
        } else if (element instanceof PolyamoryInt value) {
            // PolyamoryInt goes to writeLong and PolyamoryDecimal to writeDouble, matching the
            // long and double they hold.
            writeLong(value);
        } else if (element instanceof PolyamoryDecimal value) {
            writeDouble(value);
        } else if (element instanceof PolyamoryString value) {
            writeString(value);
        } else if (element instanceof PolyamoryList value) {
            writeArray(value);
        } else {
            writeObject((PolyamoryMap) element);
        }
    }

    protected abstract void writeNull() throws IOException;

    protected abstract void writeBoolean(PolyamoryBoolean element) throws IOException;

    protected abstract void writeLong(PolyamoryInt element) throws IOException;

    protected abstract void writeDouble(PolyamoryDecimal element) throws IOException;

    protected abstract void writeString(PolyamoryString element) throws IOException;

    protected abstract void writeArray(PolyamoryList element) throws IOException;

    protected abstract void writeObject(PolyamoryMap element) throws IOException;
}
