/*
 * Describes the JSONC format as a shared singleton. It wraps a given Reader or Writer in a
 * JsonCReader or JsonCWriter, and it supplies the name, the extension and the comment markers that
 * JsonCWriter falls back on.
 */
package lgbt.greenhouse.polyamory.lang.jsonc.api;

import java.io.Reader;
import java.io.Writer;

import lgbt.greenhouse.polyamory.core.api.PolyamoryFormat;
import lgbt.greenhouse.polyamory.lang.jsonc.impl.JsonCReader;
import lgbt.greenhouse.polyamory.lang.jsonc.impl.JsonCWriter;

public class JsonCFormat implements PolyamoryFormat<JsonCReader, JsonCWriter> {
    public static final JsonCFormat INSTANCE = new JsonCFormat();

    /**
     * The constructor is protected, so code outside subclasses goes through INSTANCE.
     */
    protected JsonCFormat() {}

    @Override
    public JsonCReader reader(final Reader reader) {
        return new JsonCReader(reader);
    }

    @Override
    public JsonCWriter writer(final Writer writer) {
        return new JsonCWriter(writer);
    }

    public String name() {
        return "JSONC";
    }

    public String fileExtension() {
        return "jsonc";
    }

    public String singleLineStart() {
        return "//";
    }

    public String multiLineStart() {
        return "/*";
    }

    public String multilineEnd() {
        return "*/";
    }
}
