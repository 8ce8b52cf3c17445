/*
 * List element over an immutable copy of its values: later changes to the source list don't show,
 * null elements throw, and the iterator refuses remove().
 */
package lgbt.greenhouse.polyamory.core.api.data;

import java.util.Iterator;
import java.util.List;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;

public class PolyamoryList extends PolyamoryElement<List<PolyamoryElement<?>>> implements Iterable<PolyamoryElement<?>> {
    private final List<PolyamoryElement<?>> values;

    public PolyamoryList(final List<PolyamoryElement<?>> values) {
        this.values = List.copyOf(values);
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<PolyamoryElement<?>> iterator() {
        return values.iterator();
    }
}
