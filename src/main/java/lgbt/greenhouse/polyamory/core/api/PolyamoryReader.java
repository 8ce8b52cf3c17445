/*
 * Builds an element tree from text by driving a format's token methods in a loop. read() peeks a
 * token, lets the matching abstract method consume it, and keeps three stacks in step: the open
 * builders, the path of the value being read, and the keys whose value has not begun. A scalar
 * goes into the innermost open list or map at once. A list or map goes in when its closing token
 * arrives. Comment tokens are read as they come, then held for the next value or given to the last
 * one, by their position.
 */
package lgbt.greenhouse.polyamory.core.api;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryListBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryMapBuilder;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryNull;
import lgbt.greenhouse.polyamory.core.impl.LookaheadReader;

/**
 * Reads a whole input into an element tree. read() drives a format's token methods: it peeks one
 * token, calls the method that consumes it, and places what it gives in the tree.
 */
public abstract class PolyamoryReader<R extends PolyamoryReader<R>> {
    /**
     * Whitespace chars for subclasses, for example as a set for containsChar or the
     * LookaheadReader scans.
     */
    protected static final char[] WHITESPACE = { ' ', '\t', '\n', '\r' };
    /**
     * Tokens that start a value; isTokenForObjectCreation uses them outside of maps.
     */
    private static final Set<DataTypeToken> VALUES = EnumSet.of(DataTypeToken.STRING, DataTypeToken.NUMBER, DataTypeToken.BOOLEAN, DataTypeToken.NULL, DataTypeToken.BEGIN_LIST, DataTypeToken.BEGIN_MAP);
    /**
     * Comments at these positions belong to the next value; the others to the previous one.
     */
    private static final Set<PolyamoryComment.Position> BEFORE_VALUE = EnumSet.of(PolyamoryComment.Position.HEADER, PolyamoryComment.Position.PREFIX_INLINE, PolyamoryComment.Position.AFTER_KEY_INLINE, PolyamoryComment.Position.BEFORE_VALUE_INLINE);

    /**
     * The path of the value being read: "$", then ".key" or "[index]" for each level.
     */
    protected final Deque<String> pathStack = new ArrayDeque<>();
    /**
     * A key read whose value has not begun yet.
     */
    protected final Deque<String> keyStack = new ArrayDeque<>();
    /**
     * The builder of each open list or map, innermost last.
     */
    protected final Deque<PolyamoryBuilder<?, ?>> collectionStack = new ArrayDeque<>();
    /**
     * Not touched until read(), which copies all of it into a LookaheadReader at its start.
     */
    private final Reader reader;

    protected PolyamoryReader(final Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads the whole input and returns its root element.
     */
    public PolyamoryElement<?> read() throws IOException {
        final LookaheadReader input = new LookaheadReader(reader);
        // Comments waiting for the next value to begin.
        final List<PolyamoryComment> pending = new ArrayList<>();
        // Comment map of the element last begun or finished; comments that follow it go here.
        // While a list or map is open, this is its builder's map, which build() copies.
        Map<PolyamoryComment.Position, List<PolyamoryComment>> previous = null;
        // Set only when a top-level value is placed.
        PolyamoryElement<?> root = null;
        while (true) {
            final DataTypeToken token = peekTypeToken(input);
            final PolyamoryBuilder<?, ?> parent = collectionStack.peekLast();
            // A comment token: read the comment whole, decide where it belongs, then peek again.
            if (token.position != null) {
                final List<PolyamoryComment> comments = readComments(input, token.position);
                // Before any value exists everything waits, so even a footer comment at the very
                // start goes to the first value.
                if (previous == null || BEFORE_VALUE.contains(token.position)) {
                    pending.addAll(comments);
                } else {
                    attach(comments, previous);
                }
                continue;
            }
            switch (token) {
                case END_OF_FILE:
                    // An open collection at the end of input, or no value at all, is an error;
                    // otherwise the finished root is returned.
                    if (parent != null) throw error("End of input inside a list or map");
                    if (root == null) throw error("Empty input");
                    return root;
                case CUSTOM:
                    // The builder it returns is not used.
                    readCustom(input);
                    break;
                case KEY:
                    // A key is only allowed directly inside a map; it waits on keyStack until its
                    // value begins.
                    if (!(parent instanceof PolyamoryMapBuilder)) throw error("Key outside of a map");
                    keyStack.addLast(readKey(input));
                    break;
                case END_LIST:
                case END_MAP:
                    // The closing token must match the innermost open collection: ']' for a list,
                    // '}' for a map.
                    if (parent instanceof PolyamoryListBuilder list && token == DataTypeToken.END_LIST) {
                        endList(input, list);
                    } else if (parent instanceof PolyamoryMapBuilder map && token == DataTypeToken.END_MAP) {
                        endMap(input, map);
                    } else {
                        throw error("Unexpected " + (token == DataTypeToken.END_LIST ? "']'" : "'}'"));
                    }
                    // Pop before place(), so place() finds the enclosing collection and not this
                    // one.
                    collectionStack.removeLast();
                    final PolyamoryElement<?> collection = parent.build();
                    // After build() the comments live in the element, so later comments, such as a
                    // footer, go to it and not to the spent builder.
                    previous = collection.getComments();
                    root = place(collection, root);
                    break;
                default:
                    // A second top-level value is rejected; inside a collection the check does not
                    // apply.
                    if (parent == null && root != null) throw error("More than one root value");
                    if (parent instanceof PolyamoryMapBuilder && keyStack.isEmpty()) throw error("Value in a map has no key");
                    if (parent != null) {
                        // The segment is pushed as the value begins and popped by place() when it
                        // ends; for a map the waiting key is taken off keyStack here. Example: in
                        // {"a": [1, 2]}, ".a" is already on the stack from the list's start, and
                        // reading 2 pushes "[1]" because the list holds one element.
                        pathStack.addLast(parent instanceof PolyamoryListBuilder list ? "[" + list.size() + "]" : "." + keyStack.removeLast());
                    }
                    if (token == DataTypeToken.BEGIN_LIST || token == DataTypeToken.BEGIN_MAP) {
                        final PolyamoryBuilder<?, ?> builder;
                        if (token == DataTypeToken.BEGIN_LIST) {
                            beginList(input);
                            builder = new PolyamoryListBuilder();
                        } else {
                            beginMap(input);
                            builder = new PolyamoryMapBuilder();
                        }
                        // The builder becomes the parent of everything read until its closing
                        // token; it is placed then, not now.
                        collectionStack.addLast(builder);
                        previous = builder.getComments();
                    } else {
                        final PolyamoryElement<?> element;
                        // Null is the shared instance; comments attached to it go to a new map
                        // each time and are not kept.
                        if (token == DataTypeToken.NULL) {
                            readNull(input);
                            element = PolyamoryNull.INSTANCE;
                        } else {
                            // STRING, NUMBER and BOOLEAN each return a builder that is built at
                            // once.
                            element = (token == DataTypeToken.STRING ? readString(input) : token == DataTypeToken.NUMBER ? readNumber(input) : readBoolean(input)).build();
                        }
                        previous = element.getComments();
                        root = place(element, root);
                    }
                    // Waiting comments go to the value just begun; for a list or map that is its
                    // builder, whose comments build() copies later.
                    attach(pending, previous);
                    pending.clear();
            }
        }
    }

    /**
     * Files each comment under its own position, appending in reading order and making the list on
     * first use.
     */
    private static void attach(final List<PolyamoryComment> comments, final Map<PolyamoryComment.Position, List<PolyamoryComment>> target) {
        for (final PolyamoryComment comment : comments) {
            target.computeIfAbsent(comment.getPosition(), position -> new ArrayList<>()).add(comment);
        }
    }

    /**
     * Adds a finished element to the open list or map, under the key its path ends in, and
     * returns the root: the element itself when nothing is open.
     */
    private PolyamoryElement<?> place(final PolyamoryElement<?> element, final PolyamoryElement<?> root) {
        final PolyamoryBuilder<?, ?> parent = collectionStack.peekLast();
        if (parent == null) return element;
        // Pops the segment pushed when this value began; for a map it is ".key", and substring(1)
        // drops the dot.
        final String segment = pathStack.removeLast();
        if (parent instanceof PolyamoryListBuilder list) {
            list.add(element);
        } else {
            ((PolyamoryMapBuilder) parent).put(segment.substring(1), element);
        }
        return root;
    }

    /**
     * The message ends with the path, as in "Unexpected ']' at .a" inside the map under key a; at
     * the top level the path is empty.
     */
    private IOException error(final String message) {
        return new IOException(message + " at " + String.join("", pathStack));
    }

    /**
     * True when token may start the next entry of the innermost collection: only KEY in a map, any
     * value token in a list or at the top.
     */
    protected boolean isTokenForObjectCreation(final DataTypeToken token) {
        return collectionStack.peekLast() instanceof PolyamoryMapBuilder ? token == DataTypeToken.KEY : VALUES.contains(token);
    }

    /**
     * Turns code points, as the LookaheadReader scans return them, into a String.
     */
    public static String toString(final int[] chars) {
        return new String(chars, 0, chars.length);
    }

    /**
     * Linear search; value is an int, so -1 for end of input matches no char.
     */
    public static boolean containsChar(final int value, final char[] chars) {
        for (final char c : chars) {
            if (c == value) return true;
        }
        return false;
    }

    /**
     * Tells what the next token is; read() then calls the matching method, which consumes it.
     */
    protected abstract DataTypeToken peekTypeToken(LookaheadReader reader) throws IOException;

    protected abstract void beginList(LookaheadReader reader) throws IOException;

    /**
     * Gets the list's builder before it is built and popped.
     */
    protected abstract void endList(LookaheadReader reader, PolyamoryListBuilder list) throws IOException;

    protected abstract void beginMap(LookaheadReader reader) throws IOException;

    protected abstract void endMap(LookaheadReader reader, PolyamoryMapBuilder map) throws IOException;

    /**
     * Reads the comment that starts at the next token; position is the one its token carries.
     */
    protected abstract List<PolyamoryComment> readComments(LookaheadReader reader, PolyamoryComment.Position position) throws IOException;

    /**
     * The key is used as returned, both in the path and as the map entry's key.
     */
    protected abstract String readKey(LookaheadReader reader) throws IOException;

    protected abstract PolyamoryBuilder<?, ?> readNumber(LookaheadReader reader) throws IOException;

    protected abstract PolyamoryBuilder<?, ?> readBoolean(LookaheadReader reader) throws IOException;

    protected abstract PolyamoryBuilder<?, ?> readString(LookaheadReader reader) throws IOException;

    /**
     * Reads a format's own token, such as a separator; it gives no value (null).
     */
    protected abstract PolyamoryBuilder<?, ?> readCustom(LookaheadReader reader) throws IOException;

    protected abstract void readNull(LookaheadReader reader) throws IOException;

    /**
     * Kinds of token peekTypeToken can report; the comment kinds carry the position their comment
     * gets.
     */
    public enum DataTypeToken {
        END_OF_FILE, CUSTOM, NUMBER, STRING, KEY, BOOLEAN, NULL, BEGIN_LIST, END_LIST, BEGIN_MAP, END_MAP,
        HEADER_COMMENT(PolyamoryComment.Position.HEADER),
        FOOTER_COMMENT(PolyamoryComment.Position.FOOTER),
        PREFIX_INLINE_COMMENT(PolyamoryComment.Position.PREFIX_INLINE),
        SUFFIX_INLINE_COMMENT(PolyamoryComment.Position.SUFFIX_INLINE),
        TRAILING_INLINE_COMMENT(PolyamoryComment.Position.TRAILING_INLINE),
        AFTER_KEY_INLINE_COMMENT(PolyamoryComment.Position.AFTER_KEY_INLINE),
        BEFORE_VALUE_INLINE_COMMENT(PolyamoryComment.Position.BEFORE_VALUE_INLINE),
        BEFORE_COMMA_INLINE_COMMENT(PolyamoryComment.Position.BEFORE_COMMA_INLINE);

        /**
         * The position of the comment this token starts; null for other tokens.
         */
        private final PolyamoryComment.Position position;

        /**
         * Tokens that are not comments have a null position, which read() tests to tell the two
         * apart.
         */
        DataTypeToken() {
            this(null);
        }

        DataTypeToken(final PolyamoryComment.Position position) {
            this.position = position;
        }
    }
}
