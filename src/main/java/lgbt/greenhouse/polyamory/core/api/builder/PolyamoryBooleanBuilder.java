/*
 * Builder for a boolean element whose value is fixed at construction; build() copies any comments
 * set on the builder onto the new element.
 */
package lgbt.greenhouse.polyamory.core.api.builder;

import lgbt.greenhouse.polyamory.core.api.PolyamoryBuilder;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryBoolean;

public class PolyamoryBooleanBuilder extends PolyamoryBuilder<Boolean, PolyamoryBoolean> {
    private final boolean value;

    public PolyamoryBooleanBuilder(final boolean value) {
        this.value = value;
    }

    @Override
    protected PolyamoryBoolean create() {
        return new PolyamoryBoolean(value);
    }
}
