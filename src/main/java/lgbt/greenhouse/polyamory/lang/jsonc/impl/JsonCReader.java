/*
 * Parses JSON with comments, extending PolyamoryReader: peekTypeToken skips whitespace and
 * classifies the next token from lookahead alone, and the begin, end and read overrides then
 * consume that token's characters and return builders. A deque of Optional<Boolean> holds one
 * comma state per open list or map, so handleCommaDeque, readCustom, endList and endMap can demand
 * a comma between values and reject a trailing one unless allowTrailingCommas was called. Comments
 * are placed by peekComment from state left by the previous peek: whether a newline came between,
 * whether a list or map just closed, and whether a key's ':' was seen. readComments then consumes
 * them into PolyamoryComment objects.
 */
package lgbt.greenhouse.polyamory.lang.jsonc.impl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import lgbt.greenhouse.polyamory.core.api.PolyamoryBuilder;
import lgbt.greenhouse.polyamory.core.api.PolyamoryReader;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryBooleanBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryDecimalBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryIntBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryListBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryMapBuilder;
import lgbt.greenhouse.polyamory.core.api.builder.PolyamoryStringBuilder;
import lgbt.greenhouse.polyamory.core.api.data.PolyamoryComment;
import lgbt.greenhouse.polyamory.core.impl.LookaheadReader;
import lgbt.greenhouse.polyamory.lang.jsonc.api.JsonCFormat;

public final class JsonCReader extends PolyamoryReader<JsonCReader> {

	/**
	 * Characters that can open a JSON value; peekComment uses them to decide whether a comment
	 * run, or a block comment, stands in front of a value.
	 */
	private static final char[] VALUE_STARTS = new char[]{ '[', '{', '\"', 't', 'f', 'n', '-', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', '0' }; 
	/**
	 * Stop set for the text quoted in the 'Could not parse JSON value' errors.
	 */
	private static final char[] VALUE_ENDS = new char[]{ '"', ',', ']', '}' };
	/**
	 * Ends a number in readNumber; '/' is included so a comment written right after a number, as
	 * in 12// note, is not read into it, and whitespace so that 12 } stops before the space.
	 */
	private static final char[] VALUE_ENDS_WITH_WHITESPACE = new char[]{ '/', '"', ',', ']', '}', ' ', '\t', '\n', '\r' };
	private static final char[] COMMENT_END_VALUES = new char[]{ '[', '{', '\"', 't', 'f', 'n', '-', '1', '2', '3',
			'4',
			'5', '6', '7', '8', '9', '0', ',', ']', '}', ':', '\n' };
	private static final char[] COMMENT_CHARS = new char[]{ '/', '*' };
	/**
	 * Read at every endList and endMap, so it only affects collections closed after it is set.
	 */
	private boolean allowTrailingCommas = false;
	/**
	 * One entry per open list or map, innermost last: empty right after the opening bracket, true
	 * after a comma, false after a value. A value is accepted when the entry is empty or true, and
	 * a closing bracket is rejected on true unless trailing commas are allowed. Trace for [1,2]:
	 * empty, the value gives false, the comma gives true, the value gives false, and ']' passes.
	 */
	private final Deque<Optional<Boolean>> hasComma = new ArrayDeque<>();
	/**
	 * True when the whitespace skipped in the current peek moved to another line than the previous
	 * peek ended on; only while it is false can a '//' or line-ending block comment be an inline
	 * comment after the previous token.
	 */
	private boolean hasNewLineBetweenPeekedAndPrevious = false;
	/**
	 * Picks TRAILING_INLINE_COMMENT over SUFFIX_INLINE_COMMENT for a comment on the same line as a
	 * just-closed list or map.
	 */
	private boolean previousWasEndOfObjectOrArray = false;
	/**
	 * Line the reader stood on at the end of the last peekTypeToken, after its whitespace skip.
	 */
	private int previousLine = 0;
	/**
	 * Set after a key or an after-key comment, so a block comment in front of a value is classed
	 * as BEFORE_VALUE_INLINE_COMMENT rather than PREFIX_INLINE_COMMENT; any other peeked token
	 * clears it.
	 */
	private boolean keyValueSeparatorRead = false;

	public JsonCReader(Reader reader) {
		super(reader);
	}

	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public JsonCReader allowTrailingCommas() {
		this.allowTrailingCommas = true;
		return this;
	}

	/**
	 * Consumes only whitespace; the token itself stays in the reader for the matching begin, end
	 * or read method. The first remaining character decides the token, and 't', 'f' and unquoted
	 * text reach the default branch.
	 */
	@Override
	protected DataTypeToken peekTypeToken(LookaheadReader reader) throws IOException {
		this.startPath();
		this.hasNewLineBetweenPeekedAndPrevious = false;
		reader.readAndSkip(WHITESPACE, 0);
		// Compared after the whitespace skip, so any newline between the two tokens moves the line
		// and sets the flag.
		if (reader.line() != this.previousLine) {
			this.hasNewLineBetweenPeekedAndPrevious = true;
		}
		DataTypeToken token;
		int peekedValue = reader.peek();
		switch (peekedValue) {
			// end of file
			case -1: {
				token = DataTypeToken.END_OF_FILE;
			}
			break;
			// start of string
			case '"': {
				token = this.peekKeyOrString(reader);
			}
			break;
			// comma separator
			case ',': {
				// The comma is returned as CUSTOM and consumed by readCustom, which records it in
				// the comma deque.
				token = DataTypeToken.CUSTOM;
			}
			break;
			// start of number
			case '-':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9': {
				token = DataTypeToken.NUMBER;
			}
			break;
			// if this / is a comment
			case '/': {
				token = this.peekComment(reader);
			}
			break;
			// start of list
			case '[': {
				token = this.peekList(reader);
			}
			break;
			// end of list
			case ']': {
				token = DataTypeToken.END_LIST;
			}
			break;
			// null values
			case 'n': {
				// Only the first letter is checked here; readNull verifies all four.
				token = DataTypeToken.NULL;
			}
			break;
			// start of map
			case '{': {
				token = this.peekMap(reader);
			}
			break;
			// end of map
			case '}': {
				token = DataTypeToken.END_MAP;
			}
			break;
			default: {
				// peekedBoolean needs the whole word, so 'tru' falls through to the key or string
				// check.
				if (this.peekedBoolean(reader)) {
					token = DataTypeToken.BOOLEAN;
				} else {
					DataTypeToken defaultToken = this.peekKeyOrString(reader);
					if (defaultToken != null) {
						token = defaultToken;
					} else {
						throw new IOException("Could not parse JSON value '" + PolyamoryReader.toString(reader.readUntil(VALUE_ENDS, 0)) + "'");
					}
				}
			}
		}
		// Only tokens accepted by isTokenForObjectCreation inside a collection go through
		// handleCommaDeque, which demands a comma before each value but the first and marks the
		// new value as seen.
		if (this.isAppending() && this.isTokenForObjectCreation(token)) {
			this.handleCommaDeque();
		}
		// A comma keeps the flag, so a comment after "]," still follows the closed list or map.
		if (token != DataTypeToken.CUSTOM) {
			this.previousWasEndOfObjectOrArray = token == DataTypeToken.END_LIST || token == DataTypeToken.END_MAP;
		}
		this.keyValueSeparatorRead = token == DataTypeToken.KEY || token == DataTypeToken.AFTER_KEY_INLINE_COMMENT;
		// The helpers above only peek, so this is still the line on which the token starts.
		this.previousLine = reader.line();
		return token;
	}

	private DataTypeToken peekList(LookaheadReader reader) throws IOException {
		return DataTypeToken.BEGIN_LIST;
	}

	@Override
	protected void beginList(LookaheadReader reader) throws IOException {
		// The marker is pushed as empty, meaning no value yet, so the first element needs no comma
		// and a ']' straight after '[' is not a trailing comma.
		this.hasComma.add(Optional.empty());
		reader.read();
	}

	@Override
	protected void endList(LookaheadReader reader, PolyamoryListBuilder list) throws IOException {
		// A true top entry means a comma was the last thing read before the bracket. For [1,] the
		// entry goes empty, false, true, and the close throws unless trailing commas are allowed.
		if (!this.allowTrailingCommas && !this.hasComma.isEmpty() && this.hasComma.getLast().orElse(false)) {
			throw new IOException("Trailing commas are not supported within this reader");
		}
		// Popped so the enclosing collection's comma state is on top again.
		this.hasComma.removeLast();
		reader.read();
	}

	private DataTypeToken peekMap(LookaheadReader reader) throws IOException {
		return DataTypeToken.BEGIN_MAP;
	}

	@Override
	protected void beginMap(LookaheadReader reader) throws IOException {
		this.hasComma.add(Optional.empty());
		reader.read();
	}

	@Override
	protected void endMap(LookaheadReader reader, PolyamoryMapBuilder map) throws IOException {
		if (!this.allowTrailingCommas && !this.hasComma.isEmpty() && this.hasComma.getLast().orElse(false)) {
			throw new IOException("Trailing commas are not supported within this reader");
		}
		if (!this.keyStack.isEmpty()) {
			throw new IllegalStateException("Unresolved key in map");
		}
		this.hasComma.removeLast();
		reader.read();
	}

	/**
	 * Looks ahead without consuming, walking over a run of comments from the current position
	 * until what follows decides the token. Each pass skips whitespace and delimiter characters at
	 * toSkip and peeks the rest of that line, and toSkip then advances past what was examined. A
	 * '//' comment counts as inline only with no newline since the previous token; otherwise the
	 * scan passes over its line and looks at what comes next.
	 */
	private DataTypeToken peekComment(LookaheadReader reader) throws IOException {
		int toSkip = 0;
		while (true) {
			int[] skippedWhitespace = reader.peekAndSkip(WHITESPACE, toSkip);
			int[] skipped = reader.peekAndSkip(COMMENT_CHARS, toSkip + skippedWhitespace.length);
			int[] peeked = reader.peekUntil(new char[]{ '\n' }, toSkip + skippedWhitespace.length + skipped.length);
			// No delimiter here means the scan has left the comments and is looking at what they
			// precede.
			if (skipped.length == 0) {
				if (peeked.length == 0) {
					return DataTypeToken.FOOTER_COMMENT;
				}
				// Before a ']' or '}' the comments close the collection and count as a footer.
				if (containsChar(peeked[0], new char[]{ ']', '}' })) {
					return DataTypeToken.FOOTER_COMMENT;
				}
				// Any value start on that line, not only its first character, makes the comments a
				// header; a line with none is passed over and the next pass looks further on.
				for (int c : peeked) {
					if (containsChar(c, VALUE_STARTS)) {
						return DataTypeToken.HEADER_COMMENT;
					}
				}
			} else if (isMultiLineComment(reader, toSkip + skippedWhitespace.length)) {
				// The block comment is scanned to its end, and the scan goes on after it. The
				// inline flag is set from the first segment only.
				int futureMultiLineOffset = toSkip + skippedWhitespace.length;
				Optional<Boolean> shouldResolveAsInline = Optional.empty();
				while (true) {
					// Next '*' or '/' from the current offset; the text in between is comment
					// body.
					int[] skipToMultiLine = reader.peekUntil(COMMENT_CHARS, futureMultiLineOffset);
					int newLines = (int) Arrays.stream(skipToMultiLine).filter(value -> value == '\n').count();
					if (shouldResolveAsInline.isEmpty()) {
						shouldResolveAsInline = Optional.of(newLines == 0);
					}
					int multiLineOffset = futureMultiLineOffset + skipToMultiLine.length;
					int peek = reader.peek(multiLineOffset);
					if (peek == -1) {
						throw new IOException("Multi-line comment has no end point");
					}
					if (isEndOfMultilineComment(reader, multiLineOffset)) {
						int endOfMultilineWhitespaceSkip = reader.peekUntil(COMMENT_END_VALUES, multiLineOffset + 2).length;
						int peekAhead = reader.peek(multiLineOffset + 2 + endOfMultilineWhitespaceSkip);
						if (peekAhead == ':') {
							return DataTypeToken.AFTER_KEY_INLINE_COMMENT;
						} else if (peekAhead == ',') {
							return DataTypeToken.BEFORE_COMMA_INLINE_COMMENT;
						} else if (containsChar(peekAhead, VALUE_STARTS)) {
							return this.keyValueSeparatorRead ? DataTypeToken.BEFORE_VALUE_INLINE_COMMENT : DataTypeToken.PREFIX_INLINE_COMMENT;
						} else if (shouldResolveAsInline.get() && (peekAhead == '\n' || peekAhead == -1)) {
							if (!this.hasNewLineBetweenPeekedAndPrevious) {
								return this.previousWasEndOfObjectOrArray ? DataTypeToken.TRAILING_INLINE_COMMENT : DataTypeToken.SUFFIX_INLINE_COMMENT;
							}
						}
						toSkip = multiLineOffset + 2;
						break;
					} else {
						// A '*' or '/' inside the comment: step just past it, or past the "/*".
						futureMultiLineOffset = multiLineOffset + (isStartOfMultilineComment(reader, multiLineOffset) ? 2 : 1);
					}
				}
				continue;
			} else {
				// A '//' on the line of the previous token belongs to it; one on its own line is
				// skipped to its end by the advance below.
				if (!this.hasNewLineBetweenPeekedAndPrevious) {
					return this.previousWasEndOfObjectOrArray ? DataTypeToken.TRAILING_INLINE_COMMENT : DataTypeToken.SUFFIX_INLINE_COMMENT;
				}
			}
			toSkip += skippedWhitespace.length + skipped.length + peeked.length;
		}
	}

	/**
	 * Consumes the comments peekComment classified and returns them with the given position.
	 * Consecutive '//' lines are gathered into one SINGLE_LINE comment and each block comment
	 * becomes one MULTILINE comment; for inline positions the method stops after the first
	 * comment. Delimiters and leading whitespace go into prefixes and suffixes, apart from the
	 * text.
	 */
	@Override
	protected List<PolyamoryComment> readComments(LookaheadReader reader, PolyamoryComment.Position position) throws IOException {
		List<PolyamoryComment> list = new ArrayList<>();
		boolean previousSingleLineState = false;
		List<String> linePrefixes = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		String currentPrefix = "";
		String currentSuffix = "";
		// Labeled for the inline exit after a block comment.
		commentLoop:
		do {
			int peeked = reader.peek();
			// Stops at the first character that is not '/' or '*', leaving the reader on the token
			// the comments precede.
			if (peeked == -1 || !containsChar(peeked, COMMENT_CHARS)) {
				break;
			}
			boolean isSingleLine = this.isSingleLineComment(reader, 0);
			boolean isMultiLine = this.isStartOfMultilineComment(reader, 0);
			// A lone '/' starts no comment, and nothing would consume it.
			if (!isSingleLine && !isMultiLine) {
				throw new IOException("Could not parse comment '" + toString(reader.peekUntil(WHITESPACE, 0)) + "'");
			}
			// construct previous single line comment to the list
			if (previousSingleLineState && (position.isInline() || !isSingleLine)) {
				list.add(new PolyamoryComment(currentPrefix, currentSuffix, linePrefixes, lines, PolyamoryComment.Style.SINGLE_LINE, position, JsonCFormat.INSTANCE));
				previousSingleLineState = false;
				linePrefixes = new ArrayList<>();
				lines = new ArrayList<>();
				currentPrefix = "";
				currentSuffix = "";
				if (position.isInline()) {
					break;
				}
			}
			// read single line comments
			if (isSingleLine) {
				previousSingleLineState = true;
				// skip the comment start
				reader.read(1);
				// The prefix is '//' plus the whitespace after it; an inline comment also gets a
				// leading space.
				linePrefixes.add((position.isInline() ? " " : "") + "//" + toString(reader.readAndSkip(WHITESPACE, 0)));
				int[] lineChars = reader.readUntil(new char[]{ '\n' }, 0);
				String lineText = toString(lineChars);
				lines.add(lineText);
				// Skipping the newline and indentation lets the next pass see whether another
				// comment follows on the next line.
				reader.readAndSkip(WHITESPACE, 0);
			}
			// read multiline comments
			if (isMultiLine) {
				// skip the comment start
				reader.read(1);
				currentPrefix = "/*" + toString(reader.readAndSkip(new char[]{ '*' }, 0));
				// With text on the opening line, that text counts as content from its first
				// character and no decorative '*' is expected; after a newline the body starts at
				// the next line's indentation.
				boolean peekNewLine = reader.peek() == '\n';
				if (peekNewLine) {
					reader.readAndSkip(WHITESPACE, 0);
				}
				// Each pass reads one body line, putting leading whitespace and a decorative '*'
				// into the line prefix and the rest into the text. For the line '   * text' the
				// indentation was already skipped, so the prefix becomes ' * ' and the text
				// 'text'.
				while (!isEndOfMultilineComment(reader, 0)) {
					boolean peekedAsterisk = !peekNewLine;
					boolean peekedWhitespace = false;
					boolean foundValue = !peekNewLine;
					List<Integer> linePrefix = new ArrayList<>();
					List<Integer> line = new ArrayList<>();
					while (true) {
						if (isEndOfMultilineComment(reader, 0)) {
							int[] lineArray = line.stream().mapToInt(value -> value).toArray();
							currentSuffix = PolyamoryReader.toString(lineArray);
							break;
						}
						int[] commentChars = reader.readUntil(new char[]{ '*', '\n' }, 0);
						for (int ch : commentChars) {
							if (!containsChar(ch, WHITESPACE)) {
								foundValue = true;
							} else {
								peekedWhitespace = true;
							}
							if (foundValue) {
								line.add(ch);
							} else {
								linePrefix.add(ch);
							}
						}
						// skip the *
						if (!isEndOfMultilineComment(reader, 0) && reader.peek() == '*') {
							// A '*' that is not the closer: the first one on a line with no
							// earlier asterisk gets a space put before it in the prefix, and one
							// met after whitespace once an asterisk was seen starts the text.
							int asterisk = reader.read();
							if (!peekedAsterisk) {
								linePrefix.add((int) ' ');
							} else if (peekedWhitespace) {
								foundValue = true;
							}
							if (foundValue) {
								line.add(asterisk);
							} else {
								linePrefix.add(asterisk);
							}
							peekedAsterisk = true;
						}
						if (reader.peek() == '\n' || reader.peek() == -1) {
							break;
						}
					}
					// Only lines before the closing one are stored; the closing line's text went
					// to the suffix.
					if (!isEndOfMultilineComment(reader, 0)) {
						int[] linePrefixArray = linePrefix.stream().mapToInt(value -> value).toArray();
						int[] lineArray = line.stream().mapToInt(value -> value).toArray();
						String linePrefixString = PolyamoryReader.toString(linePrefixArray);
						String lineString = PolyamoryReader.toString(lineArray);
						// only add the line if its prefix is pure whitespace, or the line itself has content
						if (linePrefixString.isBlank() || !lineString.isBlank()) {
							linePrefixes.add(linePrefixString);
							lines.add(lineString);
						}
						// Skipping the newline and the next indentation means each later line
						// starts at its '*' or its text.
						reader.readAndSkip(WHITESPACE, 0);
					}
				}
				// add the finished multiline comment
				{
					reader.read(1);
					reader.readAndSkip(WHITESPACE, 0);
					list.add(new PolyamoryComment(currentPrefix, currentSuffix + ((currentSuffix.isEmpty() && !position.isInline()) ? " " : "") + "*/", linePrefixes, lines, PolyamoryComment.Style.MULTILINE, position, JsonCFormat.INSTANCE));
					linePrefixes = new ArrayList<>();
					lines = new ArrayList<>();
					currentPrefix = "";
					currentSuffix = "";
					// Inline positions take a single comment.
					if (position.isInline()) {
						break commentLoop;
					}
				}
			}
		} while (true);
		// A group of '//' lines still open when the comments end is added here.
		if (previousSingleLineState) {
			list.add(new PolyamoryComment(currentPrefix, currentSuffix, linePrefixes, lines, PolyamoryComment.Style.SINGLE_LINE, position, JsonCFormat.INSTANCE));
		}
		// An after-key comment sits before the ':'; the ':' is consumed here with the separator
		// flag set, so the next peek starts at the value.
		if (position == PolyamoryComment.Position.AFTER_KEY_INLINE) {
			reader.readAndSkip(WHITESPACE, 0);
			if (reader.peek() == ':') {
				reader.read();
				this.keyValueSeparatorRead = true;
			}
		}
		return list;
	}

	/**
	 * True only when both of the next two characters are '/'.
	 */
	private boolean isSingleLineComment(LookaheadReader reader, int offset) throws IOException {
		char[] peeked = new char[2];
		reader.peek(peeked, offset);
		for (char c : peeked) {
			if (c != '/') {
				return false;
			}
		}
		return true;
	}

	private boolean isMultiLineComment(LookaheadReader reader, int offset) throws IOException {
		char[] peeked = new char[2];
		reader.peek(peeked, offset);
		for (char c : peeked) {
			if (c == '*') {
				return true;
			}
		}
		return false;
	}

	private boolean isStartOfMultilineComment(LookaheadReader reader, int offset) throws IOException {
		char[] peeked = new char[2];
		reader.peek(peeked, offset);
		return peeked[0] == '/' && peeked[1] == '*';
	}

	private boolean isEndOfMultilineComment(LookaheadReader reader, int offset) throws IOException {
		char[] peeked = new char[2];
		reader.peek(peeked, offset);
		return peeked[0] == '*' && peeked[1] == '/';
	}

	/**
	 * Follows 'true' and 'false' together, the first character choosing which; returns true only
	 * once every letter of the chosen word matched. For 'fals' the walk stops at offset 4 and
	 * returns false.
	 */
	private boolean peekedBoolean(LookaheadReader reader) throws IOException {
		char[] trueChars = new char[]{ 't', 'r', 'u', 'e' };
		char[] falseChars = new char[]{ 'f', 'a', 'l', 's', 'e' };
		int offset = 0;
		boolean checkingForTrue = true;
		boolean checkingForFalse = true;
		while ((checkingForTrue && trueChars[offset] == reader.peek(offset)) || (checkingForFalse && falseChars[offset] == reader.peek(offset))) {
			if (checkingForTrue && trueChars[offset] == reader.peek(offset)) {
				offset++;
				checkingForTrue = true;
				checkingForFalse = false;
				if (offset == trueChars.length) {
					return true;
				}
			} else if (checkingForFalse && falseChars[offset] == reader.peek(offset)) {
				offset++;
				checkingForTrue = false;
				checkingForFalse = true;
				if (offset == falseChars.length) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scans ahead from the opening quote, without consuming, to tell a key from a string.
	 * Unescaped quotes are counted from 1, for the opening one; the first unescaped quote leaves
	 * the string, and a ':' outside a string or block comment after it makes the text a key.
	 * Outside strings and block comments the scan stops at a comma, newline, '//' or end of input.
	 * For "a": 1 it stops at ':' with two quotes and returns KEY; for "a", it stops at ',' and
	 * returns STRING.
	 */
	private DataTypeToken peekKeyOrString(LookaheadReader reader) throws IOException {
		int peekOffset = 1;
		int singleValueOffset = 0;
		int quoteAmounts = 1;
		int peekForSeparator = reader.peek(peekOffset);
		boolean currentlyInComment = false;
		boolean currentlyInString = true;
		boolean isKey = false;
		while ((peekForSeparator != -1 && peekForSeparator != '\n' && peekForSeparator != ',') || (peekForSeparator != -1 && (currentlyInComment || currentlyInString))) {
			if (reader.peek(peekOffset) == '"') {
				int backpeek = 0;
				//check for escape character amounts
				while (reader.peek(peekOffset - backpeek - 1) == '\\') {
					backpeek++;
				}
				// An odd run of backslashes escapes the quote: in "a\"b" the inner quote follows
				// one backslash and stays inside the string.
				boolean isEscaped = backpeek % 2 == 1;
				if (!isEscaped) {
					currentlyInString = false;
					if (++quoteAmounts == 2) {
						// singleValueOffset marks the character after the closing quote; it stays
						// 0 until one is found, and the error messages below read from it.
						singleValueOffset = peekOffset + 1;
					}
				}
			}
			if (reader.peek(peekOffset) == ':') {
				if (!currentlyInComment && !currentlyInString) {
					isKey = singleValueOffset > 0;
					break;
				}
			}
			peekOffset++;
			// A '//' outside the string ends the scan, so a comment after a value cannot turn it
			// into a key.
			if (!currentlyInString && isSingleLineComment(reader, peekOffset)) {
				break;
			}
			if (!currentlyInString && this.isStartOfMultilineComment(reader, peekOffset)) {
				currentlyInComment = true;
			}
			if (!currentlyInString && this.isEndOfMultilineComment(reader, peekOffset)) {
				currentlyInComment = false;
			}
			peekForSeparator = reader.peek(peekOffset);
		}
		if (quoteAmounts == 0) {
			return null;
		}
		// An even count means every quote was closed.
		if (quoteAmounts % 2 == 0) {
			if (isKey) {
				return DataTypeToken.KEY;
			}
			return DataTypeToken.STRING;
		} else {
			// An odd count is an error: three quotes with no ':' throw the key message below, any
			// other odd count, or an odd count with a ':', throws the value message.
			if (quoteAmounts != 3 || isKey) {
				int[] value = reader.peekUntil(new char[]{ ',', '\n' }, singleValueOffset);
				int firstChar = 0;
				for (int i = 0; i < value.length; i++) {
					int ch = value[i];
					if (ch == '"' && i != value.length - 1) {
						firstChar = i + 1;
						break;
					} else if (ch != ':') {
						firstChar = i + 1 + reader.peekAndSkip(WHITESPACE, singleValueOffset + i + 1).length;
					}
				}
				throw new IOException("Value '" + PolyamoryReader.toString(reader.peekUntil(new char[]{ '"', ',', '\n' }, singleValueOffset + firstChar)) + "' does not have an enclosing '\"'");
			}
		}
		throw new IOException("Key '" + PolyamoryReader.toString(reader.peekUntil(new char[]{ ':' }, 1)) + "' does not have an enclosing '\"'");
	}

	@Override
	protected String readKey(LookaheadReader reader) throws IOException {
		// readString consumes the quoted text; whitespace and one ':' after it are then consumed,
		// so the next peek starts at the value.
		PolyamoryStringBuilder key = (PolyamoryStringBuilder) readString(reader);
		reader.readAndSkip(WHITESPACE, 0);
		if (reader.peek() == ':') {
			reader.read();
		}
		keyValueSeparatorRead = true;
		return key.build().value();
	}

	@Override
	protected PolyamoryBuilder<?, ?> readNumber(LookaheadReader reader) throws IOException {
		// The number runs up to the first terminator in VALUE_ENDS_WITH_WHITESPACE, sign and
		// exponent included.
		int[] chars = reader.readUntil(VALUE_ENDS_WITH_WHITESPACE, 0);
		String value = PolyamoryReader.toString(chars);
		// A '.', 'e' or 'E' makes a double, so 1e5 reads as 100000.0 and 2.50 as 2.5.
		if (value.contains(".") || value.contains("e") || value.contains("E")) {
			return new PolyamoryDecimalBuilder(Double.parseDouble(value));
		}
		// A leading zero with more digits after the optional sign is refused: -012 gives
		// checkValue 012 and the octal exception, while 0 and -0 pass.
		String checkValue = chars[0] == '-' ? value.substring(1) : value;
		if (checkValue.startsWith("0") && checkValue.length() > 1) {
			if (checkValue.startsWith("0x")) {
				throw new UnsupportedOperationException("Hexadecimal values are not supported within the JSONC format");
			} else if (checkValue.startsWith("0b")) {
				throw new UnsupportedOperationException("Binary values are not supported within the JSONC format");
			} else {
				throw new UnsupportedOperationException("Octal values are not supported within the JSONC format");
			}
		}
		// Long.parseLong throws NumberFormatException for integers outside the long range or with
		// stray characters.
		return new PolyamoryIntBuilder(Long.parseLong(value));
	}

	@Override
	protected PolyamoryBuilder<?, ?> readBoolean(LookaheadReader reader) throws IOException {
		// Peeks five characters and tests the prefix after four and after five; only the matched
		// word is consumed, so 'true,' leaves the comma in the reader.
		char[] buf = new char[5];
		reader.peek(buf, 0);
		Optional<Boolean> value = Optional.empty();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			builder.append(buf[i]);
			if (i == 3 && builder.toString().equals("true")) {
				value = Optional.of(true);
				reader.read(new char[4], 0, 4);
			} else if (i == 4 && builder.toString().equals("false")) {
				value = Optional.of(false);
				reader.read(new char[5], 0, 5);
			}
		}
		if (value.isEmpty()) {
			throw new IOException("Could not parse JSON value '" + toString(reader.peekUntil(VALUE_ENDS, 0)) + "'");
		}
		return new PolyamoryBooleanBuilder(value.get());
	}

	/**
	 * Collects characters from just after the opening quote until a quote not escaped by an odd
	 * number of backslashes, then consumes the content and both quotes. Escapes are kept as
	 * written: the input "a\"b" yields a\"b with its backslash.
	 */
	@Override
	protected PolyamoryBuilder<?, ?> readString(LookaheadReader reader) throws IOException {
		List<Integer> charList = new ArrayList<>();
		int peekOffset = 1;
		while (true) {
			int peekForEndValue = reader.peek(peekOffset);
			// a quote is only escaped by an odd number of preceding backslashes
			int backslashes = 0;
			while (reader.peek(peekOffset - backslashes - 1) == '\\') {
				backslashes++;
			}
			if (reader.peek(peekOffset) != '"' || backslashes % 2 == 1) {
				charList.add(peekForEndValue);
				peekOffset++;
				continue;
			}
			int[] contentChars = charList.stream().mapToInt(value -> value).toArray();
			// contentChars.length + 2 covers the opening and closing quotes.
			for (int i = 0; i < contentChars.length + 2; i++) {
				reader.read();
			}
			return new PolyamoryStringBuilder(PolyamoryReader.toString(contentChars));
		}
	}

	/**
	 * A comma marks the innermost collection's entry true, which the next value or closing bracket
	 * then checks. Returns null because a comma builds nothing.
	 */
	@Override
	protected PolyamoryBuilder<?, ?> readCustom(LookaheadReader reader) throws IOException {
		// With no open list or map there is no entry to mark.
		if (this.hasComma.isEmpty()) {
			throw new IOException("Unable to add comma to the end of a file");
		}
		this.hasComma.removeLast();
		this.hasComma.addLast(Optional.of(true));
		reader.read();
		return null;
	}

	@Override
	protected void readNull(LookaheadReader reader) throws IOException {
		char[] nullChars = new char[]{ 'n', 'u', 'l', 'l' };
		char[] readChars = new char[nullChars.length];
		// Consumes exactly four characters and requires them to spell null; a short read at the
		// end of input is also rejected.
		int bytesRead = reader.read(readChars, 0, nullChars.length);
		if (bytesRead == nullChars.length && Arrays.equals(readChars, nullChars)) {
			return;
		}
		throw new IOException("Expected null value");
	}

	/**
	 * collectionStack is held by the base reader; non-empty means a list or map is open.
	 */
	private boolean isAppending() {
		return !this.collectionStack.isEmpty();
	}

	/**
	 * An empty top entry is read as true, so the first value in a collection needs no comma; false
	 * means a value came just before without a comma, as in [1 2]. The entry is then set to false
	 * until the next comma.
	 */
	private void handleCommaDeque() throws IOException {
		if (!this.hasComma.isEmpty()) {
			boolean prefixedWithComma = this.hasComma.removeLast().orElse(true);
			if (!prefixedWithComma) {
				throw new IOException("Value is not separated from the previous value using a comma");
			}
			this.hasComma.addLast(Optional.of(false));
		}
	}

	/**
	 * Seeds the base reader's pathStack with the root '$' whenever it is empty, so every path
	 * starts at the root.
	 */
	private void startPath() {
		if (this.pathStack.isEmpty()) {
			this.pathStack.add("$");
		}
	}
}
