package lgbt.greenhouse.polyamory.core.api;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment;

/**
 * A node of an element tree. It keeps the comments that stand around it, by position.
 */
public abstract class PolyamoryElement<T> {
    private final Map<PolyamoryComment.Position, List<PolyamoryComment>> comments = new EnumMap<>(PolyamoryComment.Position.class);

    public Map<PolyamoryComment.Position, List<PolyamoryComment>> getComments() {
        return comments;
    }
}
