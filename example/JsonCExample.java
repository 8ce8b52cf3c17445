import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;

import lgbt.greenhouse.polyamory.core.api.PolyamoryElement;
import lgbt.greenhouse.polyamory.lang.jsonc.api.JsonCFormat;

/**
 * Reads the JSONC file named on the command line and prints it as JsonCWriter writes it, comments
 * included. A read error prints the reader's message and exits with 1.
 */
public class JsonCExample {
    public static void main(final String[] args) throws Exception {
        final PolyamoryElement<?> tree;
        try (Reader in = new FileReader(args[0])) {
            tree = JsonCFormat.INSTANCE.reader(in).read();
        } catch (final Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        final StringWriter out = new StringWriter();
        JsonCFormat.INSTANCE.writer(out).write(tree);
        System.out.println(out);
    }
}
