/*
 * Lets DFU codecs read and build element trees through DynamicOps. Each scalar maps to one element
 * type: Double, Float and BigDecimal become decimals, other numbers longs. Lists and maps are made
 * through their builders, and merging or removing copies the old entries and comment map into a
 * new builder. Map keys are strings: getMapValues returns them as PolyamoryString, and a key of
 * another type is refused or fails its cast. convertTo walks a tree into another ops' form,
 * leaving comments behind.
 */
package lgbt.greenhouse.polyamory.dfu.api;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.core.api.PolyamoryFormat;
import lgbt.greenhouse.polyamory.core.api.PolyamoryWriter;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryListBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryMapBuilder;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryBoolean;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryDecimal;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryInt;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryList;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryMap;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryNull;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryString;

/**
 * DFU ops over element trees of a format. Lists and maps are never changed in place: the merge
 * and remove methods return a new one, with the comments of the old.
 */
public class PolyamoryOps<W extends PolyamoryWriter, F extends PolyamoryFormat<?, W>> implements DynamicOps<PolyamoryElement<?>> {
    protected final F format;

    /**
     * Only subclasses construct it, each passing its format.
     */
    protected PolyamoryOps(final F format) {
        this.format = format;
    }

    /**
     * The shared null; mergeToList and mergeToMap test for it by identity and treat it as an empty
     * collection.
     */
    @Override
    public PolyamoryElement<?> empty() {
        return PolyamoryNull.INSTANCE;
    }

    @Override
    public PolyamoryElement<?> createNumeric(final Number value) {
        // Example: 2.5f gives a decimal 2.5, 7 gives an int 7, and a BigInteger goes through
        // longValue(), keeping only its low 64 bits when it is too large for a long.
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return new PolyamoryDecimal(value.doubleValue());
        }
        return new PolyamoryInt(value.longValue());
    }

    @Override
    public PolyamoryElement<?> createString(final String value) {
        return new PolyamoryString(value);
    }

    @Override
    public PolyamoryElement<?> createBoolean(final boolean value) {
        return new PolyamoryBoolean(value);
    }

    @Override
    public PolyamoryElement<?> createList(final Stream<PolyamoryElement<?>> input) {
        // A fresh builder has no comments, so the new list has none.
        final PolyamoryListBuilder list = new PolyamoryListBuilder();
        input.forEach(list::add);
        return list.build();
    }

    @Override
    public PolyamoryElement<?> createMap(final Stream<Pair<PolyamoryElement<?>, PolyamoryElement<?>>> map) {
        final PolyamoryMapBuilder builder = new PolyamoryMapBuilder();
        // A key that is not a PolyamoryString throws ClassCastException; a repeated key keeps its
        // first place and takes the last value.
        map.forEach(pair -> builder.put(((PolyamoryString) pair.getFirst()).value(), pair.getSecond()));
        return builder.build();
    }

    @Override
    public DataResult<Number> getNumberValue(final PolyamoryElement<?> input) {
        // Ints come back as Long and decimals as Double; any other element is an error.
        if (input instanceof PolyamoryInt number) return DataResult.success(number.value());
        if (input instanceof PolyamoryDecimal number) return DataResult.success(number.asDouble());
        return DataResult.error("Not a number");
    }

    @Override
    public DataResult<String> getStringValue(final PolyamoryElement<?> input) {
        return input instanceof PolyamoryString string ? DataResult.success(string.value()) : DataResult.error("Not a string");
    }

    @Override
    public DataResult<Boolean> getBooleanValue(final PolyamoryElement<?> input) {
        return input instanceof PolyamoryBoolean bool ? DataResult.success(bool.value()) : DataResult.error("Not a boolean");
    }

    @Override
    public DataResult<Stream<PolyamoryElement<?>>> getStream(final PolyamoryElement<?> input) {
        // A sequential stream over the list's immutable values.
        return input instanceof PolyamoryList list ? DataResult.success(StreamSupport.stream(list.spliterator(), false)) : DataResult.error("Not a list");
    }

    @Override
    public DataResult<Stream<Pair<PolyamoryElement<?>, PolyamoryElement<?>>>> getMapValues(final PolyamoryElement<?> input) {
        if (!(input instanceof PolyamoryMap map)) return DataResult.error("Not a map");
        // Keys are new PolyamoryString elements with no comments.
        return DataResult.success(map.entrySet().stream().map(entry -> Pair.of(createString(entry.getKey()), entry.getValue())));
    }

    @Override
    public DataResult<PolyamoryElement<?>> mergeToList(final PolyamoryElement<?> list, final PolyamoryElement<?> value) {
        // Merging into the null starts a new one-element list.
        if (list == empty()) return DataResult.success(new PolyamoryListBuilder().add(value).build());
        if (!(list instanceof PolyamoryList old)) return DataResult.error("Not a list");
        final PolyamoryListBuilder builder = new PolyamoryListBuilder();
        // putAll shares the old comment lists with the builder, but build() copies each list, so
        // the new list and the old share none.
        builder.getComments().putAll(old.getComments());
        old.forEach(builder::add);
        // Example: merging 3 into [1, 2] gives a new [1, 2, 3] with the old list's comments; the
        // old list is unchanged.
        return DataResult.success(builder.add(value).build());
    }

    @Override
    public DataResult<PolyamoryElement<?>> mergeToMap(final PolyamoryElement<?> map, final PolyamoryElement<?> key, final PolyamoryElement<?> value) {
        // The key is checked first, so a non-string key is an error even when merging into the
        // null.
        if (!(key instanceof PolyamoryString string)) return DataResult.error("Map key is not a string");
        if (map == empty()) return DataResult.success(new PolyamoryMapBuilder().put(string.value(), value).build());
        if (!(map instanceof PolyamoryMap old)) return DataResult.error("Not a map");
        // A null skippedKey matches no key, so every entry is copied; put() then replaces an
        // existing key's value in place or appends a new entry.
        return DataResult.success(copy(old, null).put(string.value(), value).build());
    }

    @Override
    public PolyamoryElement<?> remove(final PolyamoryElement<?> input, final String key) {
        // Input that is not a map comes back as it was; an absent key gives a copy with the same
        // entries and comments.
        return input instanceof PolyamoryMap map ? copy(map, key).build() : input;
    }

    @Override
    public <U> U convertTo(final DynamicOps<U> outOps, final PolyamoryElement<?> input) {
        // Rebuilds the tree recursively in outOps' form; comments are not carried over.
        if (input instanceof PolyamoryMap map) {
            return outOps.createMap(map.entrySet().stream().map(entry -> Pair.of(outOps.createString(entry.getKey()), convertTo(outOps, entry.getValue()))));
        }
        if (input instanceof PolyamoryList list) return outOps.createList(StreamSupport.stream(list.spliterator(), false).map(value -> convertTo(outOps, value)));
        if (input instanceof PolyamoryString string) return outOps.createString(string.value());
        if (input instanceof PolyamoryBoolean bool) return outOps.createBoolean(bool.value());
        // Ints pass a Long and decimals a Double, so outOps can tell them apart.
        if (input instanceof PolyamoryInt number) return outOps.createNumeric(number.value());
        if (input instanceof PolyamoryDecimal number) return outOps.createNumeric(number.asDouble());
        // Null, and any other element type, becomes outOps' empty value.
        return outOps.empty();
    }

    /**
     * A builder holding the map's comments and entries, less the one under skippedKey.
     */
    private static PolyamoryMapBuilder copy(final PolyamoryMap map, final String skippedKey) {
        final PolyamoryMapBuilder builder = new PolyamoryMapBuilder();
        // The builder gets the map's comment lists; build() copies them later, so the result does
        // not share them.
        builder.getComments().putAll(map.getComments());
        for (final Map.Entry<String, PolyamoryElement<?>> entry : map.entrySet()) {
            // The test calls equals() on the entry key, so a null skippedKey skips nothing.
            if (!entry.getKey().equals(skippedKey)) builder.put(entry.getKey(), entry.getValue());
        }
        return builder;
    }
}
