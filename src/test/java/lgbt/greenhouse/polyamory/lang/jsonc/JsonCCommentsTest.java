package lgbt.greenhouse.polyamory.lang.jsonc;

import static lgbt.greenhouse.polyamory.lang.jsonc.JsonCReaderTest.entries;
import static lgbt.greenhouse.polyamory.lang.jsonc.JsonCReaderTest.items;
import static lgbt.greenhouse.polyamory.lang.jsonc.JsonCReaderTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.io.StringWriter;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment.Position;
import lgbt.greenhouse.polyamory.lang.jsonc.api.JsonCFormat;

class JsonCCommentsTest {
    static final String DOCUMENT = """
            // header
            {
            \t"a" /* after key */: /* before value */ 1 /* before comma */, // suffix
            \t/* prefix */ "b": [ // list suffix
            \t\t2
            \t\t// list footer
            \t], // trailing
            \t"c": 3
            \t/*
            \t * footer
            \t */
            } // root trailing
            // end
            """;

    /**
     * Each position of the element's comments, with the text of their lines or, for a one-line
     * block, of its closing marker.
     */
    static Map<Position, String> comments(final PolyamoryElement<?> element) {
        final Map<Position, String> found = new TreeMap<>();
        element.getComments().forEach((position, comments) -> {
            for (final PolyamoryComment comment : comments) {
                final String text = comment.getInternalLines().isEmpty() ? comment.getSuffix(JsonCFormat.INSTANCE) : String.join("|", comment.getInternalLines());
                found.merge(position, text.strip(), (a, b) -> a + "|" + b);
            }
        });
        return found;
    }

    static String write(final PolyamoryElement<?> element) throws IOException {
        final StringWriter out = new StringWriter();
        JsonCFormat.INSTANCE.writer(out).write(element);
        return out.toString();
    }

    @Test
    void commentsLandOnTheirElements() throws IOException {
        final PolyamoryElement<?> root = read(DOCUMENT);
        final Map<String, PolyamoryElement<?>> entries = entries(root);
        assertEquals(Map.of(Position.HEADER, "header", Position.TRAILING_INLINE, "root trailing", Position.FOOTER, "end"), comments(root));
        assertEquals(Map.of(Position.AFTER_KEY_INLINE, "after key */", Position.BEFORE_VALUE_INLINE, "before value */",
                Position.BEFORE_COMMA_INLINE, "before comma */", Position.SUFFIX_INLINE, "suffix"), comments(entries.get("a")));
        assertEquals(Map.of(Position.PREFIX_INLINE, "prefix */", Position.SUFFIX_INLINE, "list suffix", Position.TRAILING_INLINE, "trailing"), comments(entries.get("b")));
        assertEquals(Map.of(Position.FOOTER, "list footer"), comments(items(entries.get("b")).get(0)));
        assertEquals(Map.of(Position.FOOTER, "footer"), comments(entries.get("c")));
    }

    @Test
    void writtenTextReadsBackTheSame() throws IOException {
        final String written = write(read(DOCUMENT));
        assertEquals(written, write(read(written)));
        assertEquals(comments(entries(read(DOCUMENT)).get("a")), comments(entries(read(written)).get("a")));
    }

    @Test
    void readerPlacesEachCommentAsWritten() throws IOException {
        // A block comment at a line end, with a tab before its end, follows the value before it.
        final List<PolyamoryElement<?>> tab = assertTimeoutPreemptively(Duration.ofSeconds(2), () -> items(read("[1, /* c\t*/\n2]")));
        assertEquals(Map.of(Position.SUFFIX_INLINE, "c\t*/"), comments(tab.get(0)));
        assertEquals(Map.of(), comments(tab.get(1)));
        // Comments on their own lines before a closer are a footer, even when more entries follow.
        final Map<String, PolyamoryElement<?>> closed = entries(read("{\"a\": [1\n// f\n],\n\"b\": 2}"));
        assertEquals(Map.of(Position.FOOTER, "f"), comments(items(closed.get("a")).get(0)));
        assertEquals(Map.of(), comments(closed.get("b")));
        // A block over several lines is scanned to its end: its body is no value.
        assertEquals(Map.of(Position.FOOTER, "note"), comments(entries(read("{\"b\": 2\n/*\n note\n*/\n}")).get("b")));
        // A '*' or '/' inside a block comment does not end it.
        assertEquals(Map.of(Position.PREFIX_INLINE, "a * b */"), comments(items(read("[1, /* a * b */ 2]")).get(1)));
        // After "]," a comment trails the closed list.
        assertEquals(Map.of(Position.TRAILING_INLINE, "t"), comments(items(read("[[1], // t\n2]")).get(0)));
    }

    @Test
    void writerPutsEachCommentBackOnce() throws IOException {
        // A nested list's suffix follows its '[' only, its trailing comment follows "],".
        assertEquals("[\n\t[ // s\n\t\t1\n\t], // t\n\t2\n]", write(read("[[ // s\n1], // t\n2]")));
        // A footer after an empty list keeps its own line.
        final String empty = write(read("[[]\n// c\n]"));
        assertEquals("[\n\t[\n\n\t]\n\t// c\n\n]", empty);
        assertEquals(Map.of(Position.FOOTER, "c"), comments(items(read(empty)).get(0)));
        // A footer of several "//" lines keeps a line each.
        assertEquals("[\n\t1\n\t// a\n\t// b\n\n]", write(read("[1\n// a\n// b\n]")));
        // A one-line block header stays one line.
        assertEquals("/* note */\n1", write(read("/* note */\n1")));
    }
}
