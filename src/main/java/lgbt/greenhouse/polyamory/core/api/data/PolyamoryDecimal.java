/*
 * Decimal element holding a double; asFloat() narrows it, so precision is lost and, for example,
 * 1e40 becomes infinity.
 */
package lgbt.greenhouse.polyamory.core.api.data;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;

public class PolyamoryDecimal extends PolyamoryElement<Double> {
    private final double value;

    public PolyamoryDecimal(final double value) {
        this.value = value;
    }

    public float asFloat() {
        return (float) value;
    }

    public double asDouble() {
        return value;
    }
}
