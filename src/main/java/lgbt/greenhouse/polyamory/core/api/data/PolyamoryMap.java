/*
 * Map element over a copy of its entries: the LinkedHashMap copy keeps their order, and the
 * unmodifiable wrapper makes entrySet() read-only, setValue on its entries included.
 */
package lgbt.greenhouse.polyamory.core.api.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;

/**
 * A map with string keys, in the order its entries were put.
 */
public class PolyamoryMap extends PolyamoryElement<Map<String, PolyamoryElement<?>>> {
    private final Map<String, PolyamoryElement<?>> values;

    public PolyamoryMap(final Map<String, PolyamoryElement<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public int size() {
        return values.size();
    }

    public Set<Map.Entry<String, PolyamoryElement<?>>> entrySet() {
        return values.entrySet();
    }
}
