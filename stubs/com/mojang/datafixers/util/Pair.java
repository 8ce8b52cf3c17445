// Stand-in for DataFixerUpper's Pair, which no registry here serves: only the members that
// PolyamoryOps uses. It is compiled for the build and tests and left out of the jar.
package com.mojang.datafixers.util;

public final class Pair<F, S> {
    private final F first;
    private final S second;

    private Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(final F first, final S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
