/*
 * Checks the JSONC DynamicOps against trees built, read and merged only through the ops, and
 * passes some of them through the JSONC writer and reader to test the text round trip. Ops return
 * DataResult values: a test takes the value with result().orElseThrow(), or asserts that result()
 * is empty when the input has the wrong type.
 */
package lgbt.greenhouse.polyamory.lang.jsonc;

import static lgbt.greenhouse.polyamory.lang.jsonc.JsonCCommentsTest.write;
import static lgbt.greenhouse.polyamory.lang.jsonc.JsonCReaderTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.mojang.datafixers.util.Pair;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.lang.jsonc.api.dfu.JsonCOps;

class JsonCOpsTest {
    private static final JsonCOps OPS = JsonCOps.INSTANCE;

    /**
     * Reads a map's pairs through the ops alone into a LinkedHashMap, which keeps the stream's
     * order for the key-order checks; a non-map input or a non-string key throws from orElseThrow.
     */
    static Map<String, PolyamoryElement<?>> mapValues(final PolyamoryElement<?> map) {
        final Map<String, PolyamoryElement<?>> values = new LinkedHashMap<>();
        OPS.getMapValues(map).result().orElseThrow().forEach(pair -> values.put(OPS.getStringValue(pair.getFirst()).result().orElseThrow(), pair.getSecond()));
        return values;
    }

    @Test
    void treeBuiltThroughOpsReadsBackThroughOps() throws IOException {
        final PolyamoryElement<?> built = OPS.createMap(Stream.of(
                Pair.of(OPS.createString("list"), OPS.createList(Stream.of(OPS.createNumeric(1), OPS.createString("two")))),
                Pair.of(OPS.createString("int"), OPS.createNumeric(42L)),
                Pair.of(OPS.createString("decimal"), OPS.createNumeric(2.5)),
                Pair.of(OPS.createString("text"), OPS.createString("hi")),
                Pair.of(OPS.createString("flag"), OPS.createBoolean(true))));
        // Writing and reading again makes the assertions cover the JSONC text, not only the tree
        // built in memory.
        final Map<String, PolyamoryElement<?>> values = mapValues(read(write(built)));
        assertEquals(List.of("list", "int", "decimal", "text", "flag"), List.copyOf(values.keySet()));
        final List<PolyamoryElement<?>> list = OPS.getStream(values.get("list")).result().orElseThrow().collect(Collectors.toList());
        // The Integer 1 comes back as the Long 1L; assertEquals compares boxed values with equals,
        // so an Integer here would fail.
        assertEquals(1L, OPS.getNumberValue(list.get(0)).result().orElseThrow());
        assertEquals("two", OPS.getStringValue(list.get(1)).result().orElseThrow());
        assertEquals(42L, OPS.getNumberValue(values.get("int")).result().orElseThrow());
        assertEquals(2.5, OPS.getNumberValue(values.get("decimal")).result().orElseThrow());
        assertEquals("hi", OPS.getStringValue(values.get("text")).result().orElseThrow());
        assertEquals(true, OPS.getBooleanValue(values.get("flag")).result().orElseThrow());
    }

    @Test
    void wrongTypesAreErrorResults() {
        final PolyamoryElement<?> text = OPS.createString("1");
        assertTrue(OPS.getNumberValue(text).result().isEmpty());
        assertTrue(OPS.getStringValue(OPS.createNumeric(1)).result().isEmpty());
        assertTrue(OPS.getBooleanValue(text).result().isEmpty());
        assertTrue(OPS.getStream(text).result().isEmpty());
        assertTrue(OPS.getMapValues(text).result().isEmpty());
        assertTrue(OPS.mergeToList(text, text).result().isEmpty());
        assertTrue(OPS.mergeToMap(text, text, text).result().isEmpty());
        // Even with an empty base, a numeric key is an error.
        assertTrue(OPS.mergeToMap(OPS.empty(), OPS.createNumeric(1), text).result().isEmpty());
    }

    @Test
    void mergeAndRemoveMakeNewTrees() throws IOException {
        // Each merge appends to the previous result, so merging 1 into empty and then 2 gives [1,
        // 2].
        final PolyamoryElement<?> list = OPS.mergeToList(OPS.mergeToList(OPS.empty(), OPS.createNumeric(1)).result().orElseThrow(), OPS.createNumeric(2)).result().orElseThrow();
        assertEquals("[\n\t1,\n\t2\n]", write(list));
        final PolyamoryElement<?> map = OPS.mergeToMap(read("// kept\n{\"a\": 1, \"b\": 2}"), OPS.createString("c"), list).result().orElseThrow();
        assertEquals(List.of("a", "b", "c"), List.copyOf(mapValues(map).keySet()));
        final PolyamoryElement<?> removed = OPS.remove(map, "b");
        // The header read with the map survives mergeToMap and remove, while "b" is gone and "c"
        // holds the merged list.
        assertEquals("// kept\n{\n\t\"a\": 1,\n\t\"c\": [\n\t\t1,\n\t\t2\n\t]\n}", write(removed));
        // The input to remove still has all three keys, so remove returns a new tree and leaves
        // its input unchanged.
        assertEquals(List.of("a", "b", "c"), List.copyOf(mapValues(map).keySet()));
        // convertTo carries the values only.
        assertEquals(write(removed).replace("// kept\n", ""), write(OPS.convertTo(OPS, removed)));
    }
}
