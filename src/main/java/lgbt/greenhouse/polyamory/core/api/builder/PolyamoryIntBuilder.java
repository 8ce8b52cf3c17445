/*
 * Builder for an integer element holding a long fixed at construction; build() gives the element
 * the builder's comments.
 */
package lgbt.greenhouse.polyamory.core.api.builder;

import lgbt.greenhouse.polyamory.core.api.PolyamoryBuilder;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryInt;

public class PolyamoryIntBuilder extends PolyamoryBuilder<Long, PolyamoryInt> {
    private final long value;

    public PolyamoryIntBuilder(final long value) {
        this.value = value;
    }

    @Override
    protected PolyamoryInt create() {
        return new PolyamoryInt(value);
    }
}
