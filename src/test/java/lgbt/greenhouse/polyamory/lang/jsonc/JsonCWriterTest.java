/*
 * Writes trees made with the builders, checks the exact JSONC text, including where each comment
 * position lands, and checks that a key comment on a list item is refused.
 */
package lgbt.greenhouse.polyamory.lang.jsonc;

import static lgbt.greenhouse.polyamory.lang.jsonc.JsonCCommentsTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryDecimalBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryIntBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryListBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryMapBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryStringBuilder;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryBoolean;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment.Position;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryDecimal;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryNull;

class JsonCWriterTest {
    /**
     * Replaces any comments at that position on the element with one comment of the given style,
     * built from the given strings; each string is written on its own line.
     */
    static void comment(final PolyamoryElement<?> element, final Position position, final PolyamoryComment.Style style, final String... lines) {
        element.getComments().put(position, List.of(new PolyamoryComment(null, null, List.of(), List.of(lines), style, position, null)));
    }

    @Test
    void writesTreeBuiltInCode() throws IOException {
        final PolyamoryElement<?> name = new PolyamoryStringBuilder("x").build();
        final PolyamoryElement<?> last = new PolyamoryBoolean(false);
        final PolyamoryMapBuilder root = new PolyamoryMapBuilder()
                .put("name", name)
                .put("list", new PolyamoryListBuilder().add(new PolyamoryIntBuilder(-3).build()).add(new PolyamoryDecimalBuilder(1.5).build()).add(new PolyamoryDecimal(0.1)).build())
                .put("empty", PolyamoryNull.INSTANCE)
                .put("on", new PolyamoryBoolean(true))
                .put("off", last);
        // These comments are attached after the elements went into the builder, and the expected
        // text shows that they still reach the output.
        comment(name, Position.HEADER, PolyamoryComment.Style.SINGLE_LINE, "first", "second");
        comment(name, Position.SUFFIX_INLINE, PolyamoryComment.Style.SINGLE_LINE, "suffix");
        comment(last, Position.FOOTER, PolyamoryComment.Style.SINGLE_LINE, "footer");
        root.getComments().put(Position.HEADER, List.of(new PolyamoryComment(null, null, List.of(""), List.of("block"), PolyamoryComment.Style.MULTILINE, Position.HEADER, null)));
        // Header lines go above their key at its indent, the suffix follows the comma on the same
        // line, and the last entry's footer sits on its own line with a blank line before "}"; no
        // newline follows the brace.
        assertEquals("""
                /*
                 * block
                 */
                {
                \t// first
                \t// second
                \t"name": "x", // suffix
                \t"list": [
                \t\t-3,
                \t\t1.5,
                \t\t0.1
                \t],
                \t"empty": null,
                \t"on": true,
                \t"off": false
                \t// footer

                }""", write(root.build()));
        // A lone scalar is written bare, with no brackets or line break.
        assertEquals("7", write(new PolyamoryIntBuilder(7).build()));
    }

    @Test
    void refusesKeyCommentsInList() {
        final PolyamoryElement<?> value = new PolyamoryIntBuilder(1).build();
        comment(value, Position.AFTER_KEY_INLINE, PolyamoryComment.Style.MULTILINE, "c");
        // A list item has no key, so an after-key comment on it makes the write fail with
        // IllegalArgumentException instead of being dropped.
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> write(new PolyamoryListBuilder().add(value).build()));
        assertEquals("Unable to add after key/before value inline comments outside of a map.", e.getMessage());
    }
}
