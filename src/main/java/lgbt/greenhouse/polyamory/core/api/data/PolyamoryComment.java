package lgbt.greenhouse.polyamory.core.api.data;

import java.util.ArrayList;
import java.util.List;

import lgbt.greenhouse.polyamory.core.api.PolyamoryFormat;

/**
 * A comment and where it stands beside its element. A comment read from text keeps its markers
 * and line prefixes as written, for its initial format. One made in code passes null prefix,
 * suffix and format and empty line prefixes, and the writer adds its own markers.
 */
public class PolyamoryComment {
    private final String prefix;
    private final String suffix;
    private final List<String> linePrefixes;
    private final List<String> lines;
    private final Style style;
    private final Position position;
    private final PolyamoryFormat<?, ?> initialFormat;

    public PolyamoryComment(final String prefix, final String suffix, final List<String> linePrefixes, final List<String> lines, final Style style, final Position position, final PolyamoryFormat<?, ?> initialFormat) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.linePrefixes = new ArrayList<>(linePrefixes);
        // One prefix per line: a missing one is empty.
        while (this.linePrefixes.size() < lines.size()) this.linePrefixes.add("");
        this.lines = List.copyOf(lines);
        this.style = style;
        this.position = position;
        this.initialFormat = initialFormat;
    }

    public Position getPosition() {
        return position;
    }

    public Style getStyle() {
        return style;
    }

    public List<String> getLinePrefixes() {
        return linePrefixes;
    }

    public List<String> getInternalLines() {
        return lines;
    }

    public PolyamoryFormat<?, ?> getInitialFormat() {
        return initialFormat;
    }

    /**
     * The opening marker as read, or null when format is not the one the comment was read in.
     */
    public String getPrefix(final PolyamoryFormat<?, ?> format) {
        return format == initialFormat ? prefix : null;
    }

    /**
     * The closing marker as read, or null when format is not the one the comment was read in.
     */
    public String getSuffix(final PolyamoryFormat<?, ?> format) {
        return format == initialFormat ? suffix : null;
    }

    public enum Style { SINGLE_LINE, MULTILINE }

    public enum Position {
        HEADER, FOOTER, PREFIX_INLINE, SUFFIX_INLINE, TRAILING_INLINE, AFTER_KEY_INLINE, BEFORE_VALUE_INLINE, BEFORE_COMMA_INLINE;

        /**
         * True for the positions on a value's own line; HEADER and FOOTER stand on lines of their own.
         */
        public boolean isInline() {
            return this != HEADER && this != FOOTER;
        }
    }
}
