/*
 * Collects elements in order and builds a list element from them.
 */
package lgbt.greenhouse.polyamory.core.api.builder;

import java.util.ArrayList;
import java.util.List;

import lgbt.greenhouse.polyamory.core.api.PolyamoryBuilder;
import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryList;

public class PolyamoryListBuilder extends PolyamoryBuilder<List<PolyamoryElement<?>>, PolyamoryList> {
    private final List<PolyamoryElement<?>> values = new ArrayList<>();

    public PolyamoryListBuilder add(final PolyamoryElement<?> value) {
        values.add(value);
        return this;
    }

    /**
     * PolyamoryReader uses this count as the next element's index, as in "[2]".
     */
    public int size() {
        return values.size();
    }

    @Override
    protected PolyamoryList create() {
        // PolyamoryList copies values, so add() after build() does not change a list already
        // built.
        return new PolyamoryList(values);
    }
}
