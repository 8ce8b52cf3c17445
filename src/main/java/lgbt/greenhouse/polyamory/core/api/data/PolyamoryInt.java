/*
 * Integer element: a long stored boxed, so value() returns a Long.
 */
package lgbt.greenhouse.polyamory.core.api.data;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;

public class PolyamoryInt extends PolyamoryElement<Long> {
    private final Long value;

    public PolyamoryInt(final long value) {
        this.value = value;
    }

    public Long value() {
        return value;
    }
}
