/*
 * Builder for a string element from text fixed at construction; build() adds the builder's
 * comments to the new element.
 */
package lgbt.greenhouse.polyamory.core.api.builder;

import lgbt.greenhouse.polyamory.core.api.PolyamoryBuilder;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryString;

public class PolyamoryStringBuilder extends PolyamoryBuilder<String, PolyamoryString> {
    private final String value;

    public PolyamoryStringBuilder(final String value) {
        this.value = value;
    }

    @Override
    protected PolyamoryString create() {
        return new PolyamoryString(value);
    }
}
