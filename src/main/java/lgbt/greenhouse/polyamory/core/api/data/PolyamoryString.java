package lgbt.greenhouse.polyamory.core.api.data;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;

/**
 * A string as written between its quotes: escape sequences are kept, not decoded.
 */
public class PolyamoryString extends PolyamoryElement<String> {
    private final String value;

    public PolyamoryString(final String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
