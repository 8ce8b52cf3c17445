package lgbt.greenhouse.polyamory.core.api.data;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;

/**
 * The null value. INSTANCE is shared by every tree, so it holds no comments: each call of
 * getComments() gives a new empty map, and what is put there is dropped.
 */
public final class PolyamoryNull extends PolyamoryElement<Void> {
    public static final PolyamoryNull INSTANCE = new PolyamoryNull();

    private PolyamoryNull() {}

    @Override
    public Map<PolyamoryComment.Position, List<PolyamoryComment>> getComments() {
        return new EnumMap<>(PolyamoryComment.Position.class);
    }
}
