/*
 * Tests the JSONC reader on text: string, integer, decimal, boolean, null, list and map values,
 * brackets inside strings and comments, the trailing-comma option, and the exact message for each
 * malformed input. The static helpers read, entries and items also serve the comments and ops
 * tests.
 */
package lgbt.greenhouse.polyamory.lang.jsonc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryBoolean;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryDecimal;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryInt;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryList;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryMap;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryNull;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryString;
import lgbt.greenhouse.polyamory.lang.jsonc.api.JsonCFormat;

class JsonCReaderTest {
    /**
     * Builds a fresh reader over the text and parses one root value; this default reader refuses
     * trailing commas.
     */
    static PolyamoryElement<?> read(final String text) throws IOException {
        return JsonCFormat.INSTANCE.reader(new StringReader(text)).read();
    }

    /**
     * Casts to PolyamoryMap, so a non-map element throws ClassCastException; the LinkedHashMap
     * keeps the entry order for the key-order checks.
     */
    static Map<String, PolyamoryElement<?>> entries(final PolyamoryElement<?> map) {
        final Map<String, PolyamoryElement<?>> entries = new LinkedHashMap<>();
        ((PolyamoryMap) map).entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue()));
        return entries;
    }

    /**
     * Copies a list's items in iteration order; a non-list element throws ClassCastException at
     * the cast.
     */
    static List<PolyamoryElement<?>> items(final PolyamoryElement<?> list) {
        final List<PolyamoryElement<?>> items = new ArrayList<>();
        ((PolyamoryList) list).forEach(items::add);
        return items;
    }

    @Test
    void readsEveryValueType() throws IOException {
        // The text mixes \r\n and \n line ends, spaces and tabs, a value on the line after its
        // key, and nested empty lists and maps.
        final Map<String, PolyamoryElement<?>> root = entries(read("{\r\n  \"s\": \"a\\\"b\\\\\",\r\n\t\"i\": -42, \"d\": 1.5, \"e\": 2E-3,\n"
                + "\"t\": true, \"f\": false, \"n\": null, \"k\":\n 7, \"l\": [ [ ], {}, [1, {\"x\": [0]}]] }"));
        assertEquals(List.of("s", "i", "d", "e", "t", "f", "n", "k", "l"), List.copyOf(root.keySet()));
        // Escapes stay as written: the JSON text "a\"b\\" gives the value a\"b\\ with its
        // backslashes kept, not a"b\.
        assertEquals("a\\\"b\\\\", ((PolyamoryString) root.get("s")).value());
        // Whole numbers such as -42 become PolyamoryInt with a long value, while 2E-3 becomes the
        // decimal 0.002.
        assertEquals(-42L, ((PolyamoryInt) root.get("i")).value());
        assertEquals(1.5, ((PolyamoryDecimal) root.get("d")).asDouble());
        assertEquals(0.002, ((PolyamoryDecimal) root.get("e")).asDouble());
        assertEquals(true, ((PolyamoryBoolean) root.get("t")).value());
        assertEquals(false, ((PolyamoryBoolean) root.get("f")).value());
        // Null is one shared instance, so assertSame holds.
        assertSame(PolyamoryNull.INSTANCE, root.get("n"));
        assertEquals(7L, ((PolyamoryInt) root.get("k")).value());
        final List<PolyamoryElement<?>> list = items(root.get("l"));
        assertEquals(0, ((PolyamoryList) list.get(0)).size());
        assertEquals(0, ((PolyamoryMap) list.get(1)).size());
        final List<PolyamoryElement<?>> nested = items(list.get(2));
        assertEquals(1L, ((PolyamoryInt) nested.get(0)).value());
        assertEquals(0L, ((PolyamoryInt) items(entries(nested.get(1)).get("x")).get(0)).value());
        // A root can be a bare scalar, and the spaces around 12 are skipped.
        assertEquals(12L, ((PolyamoryInt) read(" 12 ")).value());
    }

    @Test
    void bracketsInStringsAndCommentsAreText() throws IOException {
        // Inside a string, '[' and '{' are text and open nothing; after the root, "// [" is a
        // comment, so the list below keeps one item.
        assertEquals("[", ((PolyamoryString) items(read("[\"[\"]")).get(0)).value());
        assertEquals("{", ((PolyamoryString) entries(read("{\"a\": \"{\"}")).get("a")).value());
        assertEquals(1, ((PolyamoryList) read("[1] // [")).size());
    }

    @Test
    void trailingCommasOnlyWhenAllowed() throws IOException {
        // With allowTrailingCommas() chained before read(), the final comma adds no item, giving 2
        // items here and 1 entry below.
        assertEquals(2, ((PolyamoryList) JsonCFormat.INSTANCE.reader(new StringReader("[1, 2,]")).allowTrailingCommas().read()).size());
        assertEquals(1, ((PolyamoryMap) JsonCFormat.INSTANCE.reader(new StringReader("{\"a\": 1,}")).allowTrailingCommas().read()).size());
    }

    /**
     * Each row holds the input text and the exact message expected; '|' splits the row and '`'
     * quotes, so double quotes need no CSV escaping and `` gives the empty input. The timeout runs
     * each case on its own thread and fails it after 5 seconds, so a reader that loops cannot hang
     * the suite. Some messages carry a path into the tree, such as $[1] or $.a.
     */
    @ParameterizedTest
    @Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {
        "[1 2]                  | Value is not separated from the previous value using a comma",
        "[1, 2,]                | Trailing commas are not supported within this reader",
        "{\"a\": 1,}            | Trailing commas are not supported within this reader",
        "[1, [2                 | End of input inside a list or map at $[1]",
        "[\"abc]                | Value 'abc]' does not have an enclosing '\"'",
        "tru                    | Value '' does not have an enclosing '\"'",
        "[nul]                  | Expected null value",
        "012                    | Octal values are not supported within the JSONC format",
        "0x1F                   | Hexadecimal values are not supported within the JSONC format",
        "0b1                    | Binary values are not supported within the JSONC format",
        "[1 /* c ]              | Multi-line comment has no end point",
        "[1, /x 2]              | Could not parse comment '/x'",
        "1,                     | Unable to add comma to the end of a file",
        "{\"a\": }              | Unresolved key in map",
        "``                     | Empty input at $",
        "1 2                    | More than one root value at $",
        "{\"a\": {1}}           | Value in a map has no key at $.a",
        "[1}                    | Unexpected '}' at $",
        "[\"a\": 1]             | Key outside of a map at $",
    })
    void refusesMalformedInput(final String text, final String message) {
        // Any exception type passes; only its message is compared.
        assertEquals(message, assertThrows(Exception.class, () -> read(text)).getMessage());
    }
}
