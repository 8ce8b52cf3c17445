/*
 * Binds PolyamoryOps to the JSONC format through one shared instance built on
 * JsonCFormat.INSTANCE, with JsonCWriter as its writer type.
 */
package lgbt.greenhouse.polyamory.lang.jsonc.api.dfu;

import lgbt.greenhouse.polyamory.dfu.api.PolyamoryOps;
import lgbt.greenhouse.polyamory.lang.jsonc.api.JsonCFormat;
import lgbt.greenhouse.polyamory.lang.jsonc.impl.JsonCWriter;

public class JsonCOps extends PolyamoryOps<JsonCWriter, JsonCFormat> {
    public static final JsonCOps INSTANCE = new JsonCOps(JsonCFormat.INSTANCE);

    protected JsonCOps(final JsonCFormat format) {
        super(format);
    }
}
