package lgbt.greenhouse.polyamory.core.api.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import lgbt.greenhouse.polyamory.core.api.PolyamoryBuilder;
import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryMap;

public class PolyamoryMapBuilder extends PolyamoryBuilder<Map<String, PolyamoryElement<?>>, PolyamoryMap> {
    private final Map<String, PolyamoryElement<?>> values = new LinkedHashMap<>();

    /**
     * Puts an entry; a key put again keeps its place and takes the new value.
     */
    public PolyamoryMapBuilder put(final String key, final PolyamoryElement<?> value) {
        values.put(key, value);
        return this;
    }

    @Override
    protected PolyamoryMap create() {
        return new PolyamoryMap(values);
    }
}
