/*
 * Builder for a decimal element holding a double fixed at construction; build() copies the
 * builder's comments onto each element it creates.
 */
package lgbt.greenhouse.polyamory.core.api.builder;

import lgbt.greenhouse.polyamory.core.api.PolyamoryBuilder;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryDecimal;

public class PolyamoryDecimalBuilder extends PolyamoryBuilder<Double, PolyamoryDecimal> {
    private final double value;

    public PolyamoryDecimalBuilder(final double value) {
        this.value = value;
    }

    @Override
    protected PolyamoryDecimal create() {
        return new PolyamoryDecimal(value);
    }
}
