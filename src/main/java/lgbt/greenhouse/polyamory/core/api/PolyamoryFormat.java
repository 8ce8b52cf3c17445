package lgbt.greenhouse.polyamory.core.api;

import java.io.Reader;
import java.io.Writer;

/**
 * A text format that element trees are read from and written to.
 */
public interface PolyamoryFormat<R, W> {
    R reader(Reader reader);

    W writer(Writer writer);
}
