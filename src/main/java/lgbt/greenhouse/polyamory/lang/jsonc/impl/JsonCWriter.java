/*
 * Writes a tree of Polyamory elements as JSONC text and places each element's comments by their
 * recorded position. Two deques share the nesting state. isStructJsonObject holds one entry per
 * open container, true for a map and false for a list, and its size sets the tab depth. structSize
 * holds the commas still due in the innermost container. writeObject stores each entry's key in
 * the key field before writing the value, and writeKey prints and clears it, so every value writer
 * emits its own key. A top-level value writes its own suffix, trailing and footer comments, while
 * a container's loop writes them for its children.
 */
package lgbt.greenhouse.polyamory.lang.jsonc.impl;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.core.api.PolyamoryWriter;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryBoolean;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryDecimal;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryInt;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryList;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryMap;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryNull;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryString;
import lgbt.greenhouse.polyamory.lang.jsonc.api.JsonCFormat;

public class JsonCWriter extends PolyamoryWriter {
    /**
     * writeComments, writeKey and writePrefixComments peek at the last entry to tell whether the
     * innermost container is a map.
     */
    private final Deque<Boolean> isStructJsonObject = new ArrayDeque<>();
    /**
     * Each counter starts at size minus one and counts down once per element; a list of three
     * pushes 2, its elements see 2, 1 and 0, and so only the first two get a comma.
     */
    private final Deque<Integer> structSize = new ArrayDeque<>();

    /**
     * Key of the map entry about to be written; it is null at top level and for list elements, so
     * writeKey prints no key for them.
     */
    private String key;

    public JsonCWriter(final Writer out) {
        super(out);
    }

    @Override
    protected void writeNull() throws IOException {
        writeValue(PolyamoryNull.INSTANCE, "null");
    }

    @Override
    protected void writeBoolean(final PolyamoryBoolean element) throws IOException {
        writePrefixComments(element);
        writeValue(element, element.value() ? "true" : "false");
        // Only a top-level value writes these here; inside a container, the loop writes them after
        // the comma.
        if (isStructJsonObject.isEmpty()) {
            writeComments(element.getComments(), PolyamoryComment.Position.SUFFIX_INLINE);
            writeComments(element.getComments(), PolyamoryComment.Position.FOOTER);
        }
    }

    @Override
    protected void writeLong(final PolyamoryInt element) throws IOException {
        writePrefixComments(element);
        writeValue(element, element.value().toString());
        if (isStructJsonObject.isEmpty()) {
            writeComments(element.getComments(), PolyamoryComment.Position.SUFFIX_INLINE);
            writeComments(element.getComments(), PolyamoryComment.Position.FOOTER);
        }
    }

    @Override
    protected void writeDouble(final PolyamoryDecimal element) throws IOException {
        writePrefixComments(element);
        // The float text is used only when widening asFloat back to double equals asDouble;
        // otherwise the double text is written.
        writeValue(element, element.asFloat() == element.asDouble() ? Float.toString(element.asFloat()) : Double.toString(element.asDouble()));
        if (isStructJsonObject.isEmpty()) {
            writeComments(element.getComments(), PolyamoryComment.Position.SUFFIX_INLINE);
            writeComments(element.getComments(), PolyamoryComment.Position.FOOTER);
        }
    }

    @Override
    protected void writeString(final PolyamoryString element) throws IOException {
        writePrefixComments(element);
        writeValue(element, "\"" + element.value() + "\"");
        if (isStructJsonObject.isEmpty()) {
            writeComments(element.getComments(), PolyamoryComment.Position.SUFFIX_INLINE);
            writeComments(element.getComments(), PolyamoryComment.Position.FOOTER);
        }
    }

    @Override
    protected void writeArray(final PolyamoryList element) throws IOException {
        writePrefixComments(element);
        begin(element, "[");
        isStructJsonObject.addLast(false);
        structSize.addLast(element.size() - 1);

        for (final PolyamoryElement<?> value : element) {
            // The counter stays off the deque while the child is written. It is pushed back, one
            // lower, only while commas remain, so the last element leaves it off.
            final int currentStructSize = structSize.removeLast();
            // A list element has no key: writeComments refuses its after-key and before-value
            // comments here, since writeKey only reaches them for a key.
            writeComments(value.getComments(), PolyamoryComment.Position.AFTER_KEY_INLINE);
            writeComments(value.getComments(), PolyamoryComment.Position.BEFORE_VALUE_INLINE);
            write(value);
            final boolean shouldWriteSeparator = currentStructSize > 0;
            if (shouldWriteSeparator) {
                // Before-comma comments sit between the value and the comma. Suffix comments
                // follow the comma; a list or map wrote its suffix after its bracket, and its
                // trailing comments go here.
                writeComments(value.getComments(), PolyamoryComment.Position.BEFORE_COMMA_INLINE);
                writeSeparator();
            }
            writeComments(value.getComments(), afterValuePosition(value));
            // The newline ends each line but the last; end writes the newline for the last
            // element's line.
            if (shouldWriteSeparator) writer.write('\n');
            if (!shouldWriteSeparator) writeComments(value.getComments(), PolyamoryComment.Position.FOOTER);
            if (currentStructSize > 0) structSize.addLast(currentStructSize - 1);
        }

        // An empty container never entered the loop, so its counter is dropped here.
        if (element.size() == 0) structSize.removeLast();
        end("]");
        if (isStructJsonObject.isEmpty()) {
            writeComments(element.getComments(), PolyamoryComment.Position.TRAILING_INLINE);
            writeComments(element.getComments(), PolyamoryComment.Position.FOOTER);
        }
    }

    @Override
    protected void writeObject(final PolyamoryMap element) throws IOException {
        writePrefixComments(element);
        begin(element, "{");
        isStructJsonObject.addLast(true);
        structSize.addLast(element.size() - 1);

        for (final Map.Entry<String, PolyamoryElement<?>> entry : element.entrySet()) {
            final int currentStructSize = structSize.removeLast();
            // Stored for writeKey, which the child's writer reaches through writeValue or begin.
            key = entry.getKey();
            final PolyamoryElement<?> value = entry.getValue();
            write(value);
            final boolean shouldWriteSeparator = currentStructSize > 0;
            if (shouldWriteSeparator) {
                writeComments(value.getComments(), PolyamoryComment.Position.BEFORE_COMMA_INLINE);
                writeSeparator();
            }
            writeComments(value.getComments(), afterValuePosition(value));
            if (shouldWriteSeparator) writer.write('\n');
            if (!shouldWriteSeparator) writeComments(value.getComments(), PolyamoryComment.Position.FOOTER);
            if (currentStructSize > 0) structSize.addLast(currentStructSize - 1);
        }

        if (element.size() == 0) structSize.removeLast();
        end("}");
        if (isStructJsonObject.isEmpty()) {
            writeComments(element.getComments(), PolyamoryComment.Position.TRAILING_INLINE);
            writeComments(element.getComments(), PolyamoryComment.Position.FOOTER);
        }
    }

    /**
     * Runs before the caller pushes the container's stack entry, so the key and the opening
     * bracket are indented at the parent's depth and writeKey checks the parent's kind.
     */
    private void begin(final PolyamoryElement<?> element, final String character) throws IOException {
        writeKey(element);
        this.writer.append(character);
        writeComments(element.getComments(), PolyamoryComment.Position.SUFFIX_INLINE);
        this.writer.append('\n');
    }

    private void end(final String character) throws IOException {
        // This container's entry is still on the stack here, so the newline ending the last
        // element's line comes before the closing bracket.
        if (!isStructJsonObject.isEmpty()) {
            this.writer.append("\n");
        }
        // Popped before indent, so the closing bracket lines up with the opening one at the
        // parent's depth.
        isStructJsonObject.removeLast();
        indent();
        this.writer.append(character);
    }

    private void writeKey(final PolyamoryElement<?> element) throws IOException {
        // A prefix inline comment already comes before the value on this line, so indent is
        // skipped here.
        if (!element.getComments().containsKey(PolyamoryComment.Position.PREFIX_INLINE)) {
            indent();
        }
        // Top-level values and list elements have no key and stop after the indent.
        if (key == null) return;

        // Inside a map, prefix inline comments go before the key; writePrefixComments leaves them
        // to this call.
        if (!isStructJsonObject.isEmpty() && isStructJsonObject.getLast()) {
            writeComments(element.getComments(), PolyamoryComment.Position.PREFIX_INLINE);
        }
        this.writer.append('"').append(key).append('"');
        writeComments(element.getComments(), PolyamoryComment.Position.AFTER_KEY_INLINE);
        this.writer.append(": ");
        // Cleared before the value is written, so values nested below this one do not print the
        // key again.
        key = null;
        writeComments(element.getComments(), PolyamoryComment.Position.BEFORE_VALUE_INLINE);
    }

    /**
     * Lists and maps wrote their suffix comments right after the opening bracket in begin, so
     * after the value they use the trailing position; other values use the suffix position.
     */
    private static PolyamoryComment.Position afterValuePosition(final PolyamoryElement<?> value) {
        return value instanceof PolyamoryList || value instanceof PolyamoryMap ? PolyamoryComment.Position.TRAILING_INLINE : PolyamoryComment.Position.SUFFIX_INLINE;
    }

    private void writeSeparator() throws IOException {
        this.writer.append(",");
    }

    protected void writeComments(final Map<PolyamoryComment.Position, List<PolyamoryComment>> comments, final PolyamoryComment.Position position) throws IOException {
        // A missing or empty list writes nothing, and this check comes before the map-only rule,
        // so an empty after-key list inside a list does not throw.
        if (comments.getOrDefault(position, Collections.emptyList()).isEmpty()) return;
        if (!isStructJsonObject.isEmpty() && !isStructJsonObject.getLast() && (position == PolyamoryComment.Position.AFTER_KEY_INLINE || position == PolyamoryComment.Position.BEFORE_VALUE_INLINE)) {
            throw new IllegalArgumentException("Unable to add after key/before value inline comments outside of a map.");
        }
        for (int i = 0; i < comments.get(position).size(); i++) {
            this.writeComment(comments.get(position).get(i));
            // Positions that are not inline end each comment with a newline.
            if (!position.isInline()) this.writer.append('\n');
        }
    }

    public void writeComment(final PolyamoryComment comment) throws IOException {
        final boolean isPrefixInline = comment.getPosition() == PolyamoryComment.Position.PREFIX_INLINE;
        final boolean isInline = comment.getPosition().isInline();
        final boolean isFooter = comment.getPosition() == PolyamoryComment.Position.FOOTER;

        // A footer starts on a new line when no counter is open or the innermost one is zero; at
        // top level the deque is empty, so a footer after a top-level value always begins on a
        // fresh line.
        if (isFooter && (structSize.isEmpty() || structSize.getLast() == 0)) {
            this.writer.append('\n');
        }

        if (comment.getStyle() == PolyamoryComment.Style.MULTILINE) {
            if (!isInline || isPrefixInline) indent();
            final String prefix = comment.getPrefix(JsonCFormat.INSTANCE);
            // A prefix stored for JSONC is used first; otherwise the format's block opener is
            // written.
            this.writer.append(prefix != null ? prefix : JsonCFormat.INSTANCE.multiLineStart());
            // A block read on one line has no internal lines and stays on one line.
            if (!isInline && !comment.getInternalLines().isEmpty()) this.writer.append('\n');
        }

        final String spacing = isInline ? "" : " ";
        final PolyamoryComment.Style commentStyle = comment.getStyle();

        for (int i = 0; i < comment.getInternalLines().size(); i++) {
            final String linePrefix = comment.getLinePrefixes().get(i);
            final String line = comment.getInternalLines().get(i);

            if (!isInline) this.indent();
            // Comments first read as JSONC reuse their stored line prefixes unchanged; others get
            // JSONC markers only when their stored prefix is empty.
            if (comment.getInitialFormat() == JsonCFormat.INSTANCE) {
                this.writer.append(linePrefix);
            } else if (commentStyle == PolyamoryComment.Style.SINGLE_LINE) {
                if (isPrefixInline) {
                    this.indent();
                }
                if (linePrefix.isEmpty()) {
                    // An inline single-line comment gets a space before its marker, so it does not
                    // touch the preceding text.
                    if (isInline) this.writer.append(" ");
                    this.writer.append(JsonCFormat.INSTANCE.singleLineStart()).append(" ");
                } else {
                    this.writer.append(linePrefix);
                }
            }  else if (commentStyle == PolyamoryComment.Style.MULTILINE && !isInline) {
                if (linePrefix.isEmpty()) {
                    this.writer.append(spacing + "* ");
                } else {
                    this.writer.append(linePrefix);
                }
            }

            this.writer.append(line);
            // Block comment lines always break. Single-line header and footer lines break only
            // between lines, since writeComments ends the last one.
            if (!isInline && (commentStyle == PolyamoryComment.Style.MULTILINE || i < comment.getInternalLines().size() - 1)) {
                this.writer.append('\n');
            }
        }
        if (comment.getStyle() == PolyamoryComment.Style.MULTILINE) {
            if (!isInline && !comment.getInternalLines().isEmpty()) indent();
            final String suffix = comment.getSuffix(JsonCFormat.INSTANCE);
            // Inline blocks close with the marker alone; blocks on their own lines close with a
            // space and the marker after the indent.
            this.writer.append(suffix != null ? suffix : (spacing + JsonCFormat.INSTANCE.multilineEnd()));
        }
    }

    private void writeValue(final PolyamoryElement<?> element, final String value) throws IOException {
        writeKey(element);
        this.writer.append(value);
    }


    private void writePrefixComments(final PolyamoryElement<?> element) throws IOException {
        writeComments(element.getComments(), PolyamoryComment.Position.HEADER);
        // Headers are written for every element; prefix inline comments are written here only at
        // top level or inside a list.
        if (isStructJsonObject.isEmpty() || !isStructJsonObject.getLast()) {
            writeComments(element.getComments(), PolyamoryComment.Position.PREFIX_INLINE);
        }
    }

    private void indent() throws IOException {
        // One tab per open container; a value inside a map inside a list gets two tabs.
        this.writer.append("\t".repeat(isStructJsonObject.size()));
    }
}
