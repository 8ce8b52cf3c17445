/*
 * Boolean element: an immutable boolean plus the comment map every element carries.
 */
package lgbt.greenhouse.polyamory.core.api.data;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;

public class PolyamoryBoolean extends PolyamoryElement<Boolean> {
    private final boolean value;

    public PolyamoryBoolean(final boolean value) {
        this.value = value;
    }

    public boolean value() {
        return value;
    }
}
