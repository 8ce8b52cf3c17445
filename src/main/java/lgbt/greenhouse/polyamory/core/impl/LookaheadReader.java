package lgbt.greenhouse.polyamory.core.impl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.stream.IntStream;

import lgbt.greenhouse.polyamory.core.api.PolyamoryReader;

/**
 * Holds the whole input and reads it with any lookahead. Offsets count from the current position;
 * past the end, peek gives -1.
 */
public class LookaheadReader {
    private final String text;
    private int position;
    private int line = 1;

    public LookaheadReader(final Reader reader) throws IOException {
        final StringWriter out = new StringWriter();
        reader.transferTo(out);
        this.text = out.toString();
    }

    public int peek() {
        return peek(0);
    }

    public int peek(final int offset) {
        final int index = position + offset;
        return index >= 0 && index < text.length() ? text.charAt(index) : -1;
    }

    /**
     * Fills buffer from offset on; past the end it is padded with '\0'.
     */
    public void peek(final char[] buffer, final int offset) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (char) Math.max(peek(offset + i), 0);
        }
    }

    public int read() {
        final int next = peek();
        if (next != -1) {
            position++;
            if (next == '\n') line++;
        }
        return next;
    }

    /**
     * Consumes the chars up to and including offset.
     */
    public void read(final int offset) {
        for (int i = 0; i <= offset; i++) read();
    }

    public int read(final char[] buffer, final int off, final int len) {
        int count = 0;
        while (count < len && peek() != -1) buffer[off + count++] = (char) read();
        return count;
    }

    /**
     * The run of chars in set that starts at offset.
     */
    public int[] peekAndSkip(final char[] set, final int offset) {
        return scan(set, offset, true);
    }

    /**
     * The chars from offset up to, not including, the first one in set or the end.
     */
    public int[] peekUntil(final char[] set, final int offset) {
        return scan(set, offset, false);
    }

    public int[] readAndSkip(final char[] set, final int offset) {
        final int[] chars = peekAndSkip(set, offset);
        read(offset + chars.length - 1);
        return chars;
    }

    public int[] readUntil(final char[] set, final int offset) {
        final int[] chars = peekUntil(set, offset);
        read(offset + chars.length - 1);
        return chars;
    }

    /**
     * The line of the next char, counted from 1.
     */
    public int line() {
        return line;
    }

    private int[] scan(final char[] set, final int offset, final boolean inSet) {
        int end = offset;
        while (peek(end) != -1 && PolyamoryReader.containsChar(peek(end), set) == inSet) end++;
        return IntStream.range(offset, end).map(this::peek).toArray();
    }
}
