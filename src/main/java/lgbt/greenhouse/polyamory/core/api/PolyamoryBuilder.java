package lgbt.greenhouse.polyamory.core.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment;

/**
 * Makes one element. Comments put on the builder go to the element that build() returns.
 */
public abstract class PolyamoryBuilder<T, E extends PolyamoryElement<T>> {
    private final Map<PolyamoryComment.Position, List<PolyamoryComment>> comments = new EnumMap<>(PolyamoryComment.Position.class);

    public Map<PolyamoryComment.Position, List<PolyamoryComment>> getComments() {
        return comments;
    }

    public E build() {
        final E element = create();
        // Each position gets its own list, so a tree built from another's comments shares none.
        comments.forEach((position, list) -> element.getComments().put(position, new ArrayList<>(list)));
        return element;
    }

    protected abstract E create();
}
