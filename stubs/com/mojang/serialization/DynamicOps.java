// Stand-in for DataFixerUpper's DynamicOps, which no registry here serves: only the members that
// PolyamoryOps implements. It is compiled for the build and tests and left out of the jar.
package com.mojang.serialization;

import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/**
 * Creates and reads the values of one kind of tree, T.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    DataResult<T> mergeToList(T list, T value);

    DataResult<T> mergeToMap(T map, T key, T value);

    T remove(T input, String key);

    <U> U convertTo(DynamicOps<U> outOps, T input);
}
