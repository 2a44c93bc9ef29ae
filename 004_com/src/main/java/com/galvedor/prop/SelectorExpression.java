/*
 * Parses a selector expression string into a flat token list, and later evaluates that list
 * against a Selector and environment properties. parse() is a recursive-descent pass through
 * parseOperators, parseOperand, parseNot and parseBuiltIn, which share one cursor and append
 * TokenData in source order. It must run before evaluation, rendering or reference queries,
 * because those read only the tokens. Evaluation walks the same list with a one-element index
 * array shared by eval and evalOperand, so every operand is consumed even when its value cannot
 * change the result. The token list also drives re-rendering into a normalized form, renaming of
 * references, and device and language verification.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.IntArrayList;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.util.WindowsLikeFilenameFilter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** 
 * Bare bone parser for the Selector Expressions
 * in Packages.
 */
public class SelectorExpression {

	/**
	 * Shared zero-length result that getReferences() returns when the expression holds no selector
	 * or Java class reference.
	 */
	final static public Reference [] EMPTY = new Reference[0];
	public final String expression;
	
	/**
	 * Tokens in source order, with operators in infix position; a NOT token always directly
	 * precedes the operand it negates. Only parse() fills this list.
	 */
	protected final ArrayList<TokenData> tokens = new ArrayList<TokenData>();

	/**
	 * cursor is the next offset to read, and tokenStart is the first non-whitespace offset found
	 * by the last skipWhitespace(). length is the string length until parse() finishes, after
	 * which it is -1 so the parser does not run again.
	 */
	private int cursor, tokenStart, length;
	private final StringBuilder buffer = new StringBuilder();
	private String errorMessage;
	private int errorOffset;
	
	/**
	 * Each length equals the character count of the keyword or operator as the parser accepts it,
	 * for example 6 for regexp and 2 for ||.
	 */
	public static enum Token {
		DEVICE    (3),
		LANGUAGE  (4),
		SELECTOR  (3),
		WILD_CARD (2),
		REG_EXP   (6),
		JAVA_CLASS(4),
		OPEN      (1),
		CLOSE     (1),
		OR        (2),
		AND       (2),
		NOT       (1),
		;
		public final int length;
		Token(int length) {
			this.length = length;
		}
	}

	public SelectorExpression(String expression) {
		this.expression = expression;
		length = expression.length();
	}

	/** Redefine to change what is a valid selector reference character */
	public boolean isValidWordCharacter(int c) {
		// Rejects the listed punctuation, '-' and whitespace. Any other character, including '(',
		// ')', '&', '|' and '!', can be part of a word, so a word ends only at a rejected
		// character or at the end of the string.
		return ":/\\{}\"'?*^,;".indexOf(c) < 0 
		    && " -\t\r\n".indexOf(c) < 0;
	}

	public boolean parse() {
		// Repeated calls return the stored outcome: true if the first parse succeeded, false if it
		// recorded an error.
		if(length < 0) return errorMessage == null;
		try {
			parseOperators();
			// Saved before whitespace is skipped, so the trailing-text error points just after the
			// last consumed character.
			int pos = cursor;
			skipWhitespace();
			if(cursor < length) {
				// A stray ')' reaches here because parseOperators() records it as CLOSE and steps
				// back, and at top level no '(' case consumes it.
				if(expression.charAt(cursor) == ')') {
					throw new ParseException("Unbalanced closing parenthesis", cursor);
				}
				throw new ParseException("Unexpected character: expected end of string", pos); 
			}
			length = -1;
			return true;
		} 
		catch(ParseException pe) {
			// The offset is where the failing read started, usually tokenStart, and
			// getErrorPosition() reports it.
			errorOffset  = pe.getErrorOffset();
			errorMessage = pe.getMessage();
			length = -1;
			return false;
		} 
	}
	
	/**
	 * Returns a valid error position only after a {@link #parse()}
	 * failed.
	 * @return -1 if there is no error.
	 */
	public int getErrorPosition() {
		return errorMessage != null ? errorOffset : -1;
	}
	
	/**
	 * Returns a valid error message only after a {@link #parse()}
	 * failed.
	 * @return null if there is no error.
	 */
	public String getError() {
		return errorMessage;
	}

	/**
	 * Reads operand (operator operand)* by recursion, calling itself after each || or &&, and
	 * stops at the end of input or at ')'. Operators are stored without precedence; eval() applies
	 * it.
	 */
	private void parseOperators() throws ParseException {
		parseOperand();
		skipWhitespace();
		// This should be an operator
		// After an operator here, we go back to parseOperators();
		int c = readChar();
		switch(c) {
		case -1:
			return;
		// Emits CLOSE but steps back, so the caller that opened the group, or parse() at top
		// level, reads and checks the ')' itself.
		case ')':
			tokens.add(new TokenData(Token.CLOSE, tokenStart));
			cursor--;
			return;
		case '|':
			// Both characters must match, so a single '|' or '&' is an error at the operator's
			// offset.
			if(readChar() != c) {
				throw new ParseException("Expected operator ||", tokenStart);
			}
			tokens.add(new TokenData(Token.OR, tokenStart));
			break;
		case '&':
			if(readChar() != c) {
				throw new ParseException("Expected operator &&", tokenStart);
			}
			tokens.add(new TokenData(Token.AND, tokenStart));
			break;
		default:
			throw new ParseException("Expected operator || or &&", tokenStart);
		}
		parseOperators();
	}

	/**
	 * Reads optional NOT prefixes and then either a {built-in} or a parenthesized group. The
	 * group's CLOSE token is added by the nested parseOperators(), not here.
	 */
	private void parseOperand() throws ParseException {
		parseNot();
		// Here, we are at the very beginning (or right after an operator)
		// This should be a word or an open parenthesis.
		// After an open parent here we go back to parseOperators();
		switch(readChar()) {
		default:
			throw new ParseException("Unexpected character: expected {expression}", tokenStart);
		case '{':
			parseBuiltIn();
			break;
		case '(':
			tokens.add(new TokenData(Token.OPEN, tokenStart));
			parseOperators();
			int pos = cursor;
			skipWhitespace();
			// pos was taken before whitespace, so a missing ')' is reported right after the
			// group's last character.
			if(readChar() != ')') {
				throw new ParseException("Unexpected end of string: expected closed parenthesis", pos);
			}
			break;
		case ')':
			throw new ParseException("Unbalanced parenthesis", tokenStart);
		}
	}

	/**
	 * Collects every consecutive '!' (whitespace between them allowed) into one NOT token that
	 * holds one offset per '!'. For example '! !{...}' gives two offsets and evaluates unnegated.
	 * End of input here is an error because an operand must follow.
	 */
	private void parseNot() throws ParseException {
		IntArrayList pos = null;
		while(true) {
			skipWhitespace();
			int c = readChar();
			if(c < 0) throw new ParseException("Unexpected end of string: expected {expression}", tokenStart);
			if(c != '!') break;
			if(pos == null) pos = new IntArrayList();
			pos.add(tokenStart);
		}
		// The loop read one non-'!' character; stepping back lets parseOperand() read it again.
		cursor--; // step back.
		if(pos != null) {
			int[] p = new int[pos.size()];
			int i = 0;
			for(int v : pos.toArray()) {
				p[i++] = v;
			}
			tokens.add(new TokenData(Token.NOT, p));
		}
	}

	/**
	 * Parses {name: ...} after the '{' has been read. pos collects the offsets of the '{', the
	 * name, each ':', each value and the closing '}'. Tokens for dev, lang, sel and java therefore
	 * hold five offsets, and wc and regexp hold seven.
	 */
	private void parseBuiltIn() throws ParseException {
		IntArrayList pos = new IntArrayList();
		// tokenStart still holds the '{' offset set by the whitespace skip in parseNot().
		pos.add(tokenStart);
		skipWhitespace();
		pos.add(tokenStart);
		String reference = readWord("built-in expression name");
		
		int qlen = -1;
		String sub = null;
		String text = null;
		Token token;
		Pattern pattern = null;
		int readChar = -1;
		// Names are matched case-insensitively, so {DEV:...} and {Dev:...} are the same; the
		// quoted value is kept as written.
		switch (reference.toLowerCase()) {
		case "dev" :
			skipWhitespace();
			pos.add(tokenStart);
			expectColon();
			skipWhitespace();
			pos.add(tokenStart);
			int start = tokenStart;
			text = readQuotedString();
			if(text.isEmpty()) {
				throw new ParseException("Device string is empty", tokenStart);
			}
			// Counts the value as written in the source: for 'a''b' the text is a'b (3 chars),
			// while qlen is 6.
			qlen = cursor - start;
			token = Token.DEVICE;
			break;
		case "lang" :
			skipWhitespace();
			pos.add(tokenStart);
			expectColon();
			skipWhitespace();
			pos.add(tokenStart);
			start = tokenStart;
			text = readQuotedString();
			if(text.isEmpty()) {
				throw new ParseException("Language string is empty", tokenStart);
			}
			qlen = cursor - start;
			token = Token.LANGUAGE;
			break;
		case "sel" :
			skipWhitespace();
			pos.add(tokenStart);
			expectColon();
			skipWhitespace();
			pos.add(tokenStart);
			start = tokenStart;
			text = readQuotedString();
			if(text.isEmpty()) {
				throw new ParseException("Selector reference is empty", tokenStart);
			}
			qlen = cursor - start;
			token = Token.SELECTOR;
			break;
		case "java" :
			skipWhitespace();
			pos.add(tokenStart);
			expectColon();
			skipWhitespace();
			pos.add(tokenStart);
			start = tokenStart;
			text = readQuotedString();
			if(text.isEmpty()) {
				throw new ParseException("Java class name is empty", tokenStart);
			}
			qlen = cursor - start;
			token = Token.JAVA_CLASS;
			break;
		case "wc" :
			skipWhitespace();
			pos.add(tokenStart);
			expectColon();
			skipWhitespace();
			pos.add(tokenStart);
			// The variable name is a bare word, not quoted; the pattern after the second ':' is
			// quoted and may be empty.
			text = readWord("environment variable");
			skipWhitespace();
			pos.add(tokenStart);
			expectColon();
			skipWhitespace();
			pos.add(tokenStart);
			start = tokenStart;
			sub = readQuotedString();
			qlen = cursor - start;
			token = Token.WILD_CARD;
			break;
		case "regexp" :
			skipWhitespace();
			pos.add(tokenStart);
			expectColon();
			skipWhitespace();
			pos.add(tokenStart);
			text = readWord("environment variable");
			if(text.isEmpty()) {
				throw new ParseException("Environment variable is empty", tokenStart);
			}
			skipWhitespace();
			pos.add(tokenStart);
			expectColon();
			skipWhitespace();
			pos.add(tokenStart);
			// Reads the quote to remember which character was used and sets start just past it,
			// then steps back so readQuotedString() reads the quote itself.
			readChar = readChar();
			if(readChar < 0) {
				throw new ParseException("Expected single or double quoted regular expression string", tokenStart);					
			}
			start = cursor;
			cursor--;
			int tstart = tokenStart;
			sub = readQuotedString();
			if(sub.isEmpty()) {
				throw new ParseException("Quoted regular expression string cannot be empty", tokenStart);					
			}
			qlen = cursor - tstart;
			token = Token.REG_EXP;
			try {
				pattern = Pattern.compile(sub);
			}
			catch (PatternSyntaxException e) {
				// Maps the index in the unescaped pattern back to the source, where each quote
				// character at or before the index was written doubled and so shifts the offset by
				// one. For regexp 'a''(' the pattern is a'( and an index of 2 counts one quote,
				// giving the opening quote's offset plus 1 + 1 + 2, which is the '('. An index of
				// -1 leaves the offset on the opening quote.
				int eindex = e.getIndex();
				if(eindex >= sub.length()) eindex = sub.length() - 1;
				int eoffset = eindex;
				while(eindex >= 0) {
					if(sub.charAt(eindex--) == readChar) {
						start++;
					}
				}
				throw new ParseException("Regular Expression error: "+e.getDescription(), start + eoffset);
			}
			break;
		default:
			throw new ParseException("Unknown built-in function: '"+reference+"'", tokenStart);					
		}
		skipWhitespace();
		// On a wrong character the cursor steps back so that character stays unconsumed; the error
		// points at the first non-whitespace character after the value.
		if((readChar = readChar()) != '}') {
			if(readChar >= 0) cursor--;
			throw new ParseException("Expected end of built-in expression: '}'", tokenStart);					
		}
		// tokenStart is now the offset of the '}' just read.
		pos.add(tokenStart);
		int[] p = new int[pos.size()];
		int i = 0;
		for(int v : pos.toArray()) {
			p[i++] = v;
		}
		TokenData td = new TokenData(token, text, sub, pattern, p);
		if(qlen >= 0) {
			// Length of the quoted string as written, quotes included
			td.quotedStringLength = qlen;
		}
		tokens.add(td);
	}

	/**
	 * Returns the next char as an int and advances, or returns -1 at the end without moving, so
	 * callers step back by one only when a character was read.
	 */
	private int readChar() {
		if(cursor >= length) {
			return -1;
		}
		return expression.charAt(cursor++);
	}
	
	/**
	 * Always leaves tokenStart at the first non-whitespace offset, or at length when only
	 * whitespace remains; most error offsets come from here.
	 */
	private void skipWhitespace() {
		while(cursor < length) {
			char c = expression.charAt(cursor);
			switch(c) {
			case ' ':
			case '\r':
			case '\n':
			case '\t':
				break;
			default:
				tokenStart = cursor;
				return;
			}
			cursor++;
		}
		tokenStart = cursor;
	}

	private void expectColon() throws ParseException {
		if(readChar() != ':') {
			throw new ParseException("Expected ':'", tokenStart);
		}
	}
	
	/**
	 * Returns a non-empty run of word characters and leaves the cursor on the character that ended
	 * it. It uses the shared buffer, which the next word or quoted-string read clears.
	 */
	String readWord(String for_what_human_readable) throws ParseException {
		buffer.setLength(0);
		int c = readChar();
		if(c < 0) {
			throw new ParseException("Expected a word ("+for_what_human_readable+")", tokenStart);
		}
		if(!isValidWordCharacter(c)) {
			throw new ParseException("Invalid first character in word", tokenStart);				
		}
		while(true) {
			buffer.append((char)c);
			c = readChar();
			if(c < 0) return buffer.toString();
			if(!isValidWordCharacter(c)) break;
		}
		cursor--;
		return buffer.toString();
	}

	/**
	 * Reads a string delimited by ' or ". Inside it, the same quote doubled stands for one literal
	 * quote, and the other kind of quote needs no escaping. The delimiters are not returned.
	 */
	private String readQuotedString() throws ParseException {
		buffer.setLength(0);
		String type;
		int quote = readChar();
		if(quote < 0) {
			throw new ParseException("Expected quoted string", tokenStart);
		}
		if(quote == '\'') {
			type = "single quote";
		}
		else if(quote == '"') {
			type = "double quote";
		}
		else {
			throw new ParseException("Invalid character for quoted string: must be a single or double quote character", tokenStart);
		}
		while(true) {
			int c = readChar();
			if(c < 0) {
				throw new ParseException("Unexpected end of string: expected ending "+type, tokenStart);									
			}
			if(c == quote) {
				// A quote followed by the same quote is an escaped quote: one is appended and the
				// second is skipped.
				if(cursor < length && expression.charAt(cursor) == quote) {
					buffer.append((char)c);
					cursor++;
					continue;
				}
				return buffer.toString();
			}
			buffer.append((char)c);
		}
	}
	
	/**
	 * Rebuilds a normalized form from the tokens, with fixed spacing and double quotes. For
	 * example !{dev:'x'}&&({sel:"a"}||{lang:'en'}) becomes ! { Dev: "x" } && ( { Sel: "a" } || {
	 * Lang: "en" } ). After a failed parse the original text is returned unchanged.
	 */
	public String getExpression() {
		if(errorMessage != null) {
			// Bad expression
			return expression;
		}
		StringBuilder sb = new StringBuilder();
		for(TokenData td : tokens) {
			sb.append(td.getString());
		}
		return sb.toString();
	}

	/**
	 * Returns a copy of the current expression where all occurences
	 * of java class references as named "javaClass" are changed
	 * into "newJavaClass".
	 * 
	 * @param javaClass the Java class name to refactor
	 * @param newJavaClass the new Java class name.
	 * @return A new string expression with all Java class references
	 *         changed.  
	 */
	public String getClassRefactoredExpression(String javaClass, String newJavaClass) {
		// Renders like getExpression(), except that Java tokens whose text equals javaClass
		// exactly are written with the new name.
		if(errorMessage != null) {
			// Bad expression
			return expression;
		}
		StringBuilder sb = new StringBuilder();
		for(TokenData td : tokens) {
			sb.append(td.refactorClass(javaClass, newJavaClass));
		}
		return sb.toString();
	}

	/**
	 * Returns a copy of the current expression where all occurences
	 * of selector references as named "selector" are changed
	 * into "newSelector".
	 * 
	 * @param selector the selector name to refactor
	 * @param newSelector the new selector name.
	 * @return A new string expression with all selector references
	 *         changed.  
	 */
	public String getSelectorRefactoredExpression(String selector, String newSelector) {
		if(errorMessage != null) {
			// Bad expression
			return expression;
		}
		StringBuilder sb = new StringBuilder();
		for(TokenData td : tokens) {
			sb.append(td.refactorSelector(selector, newSelector));
		}
		return sb.toString();
	}

	/**
	 * Lists selector and Java class references, each with the offset of its '{' in the source.
	 */
	public Reference[] getReferences() {
		ArrayList<Reference> list = null;
		for(TokenData td : tokens) {
			if(td.token == Token.SELECTOR || td.token == Token.JAVA_CLASS) {
				if(list == null) {
					list = new ArrayList<Reference>();
				}
				list.add(new Reference(td.token == Token.SELECTOR, td.text, td.pos[0]));
			}
		}
		if(list == null) return EMPTY;
		// Descending order of position.
		Collections.sort(list, (r1, r2) -> r2.position - r1.position);
		return list.toArray(new Reference[list.size()]);
	}
	
	/**
	 * Adds names to the caller's sets, where repeated references collapse into one entry.
	 */
	public void getReferences(HashSet<String> sel, HashSet<String> java) {
		for(TokenData td : tokens) {
			if(td.token == Token.SELECTOR) {
				sel.add(td.text);
			}
			else if(td.token == Token.JAVA_CLASS) {
				java.add(td.text);
			}
		}
	}

	/**
	 * Evaluates from token 0 with Java class tokens enabled. Any Throwable is logged and yields
	 * false, including the InternalError raised on an unexpected token sequence and the index
	 * error on an empty token list.
	 */
	public boolean isSelected(Selector selector, EnvProps props) {
		try {
			return eval(selector, props, new int[1], false);
		}
		catch(Throwable t) {
			ILog.SEVERE(getClass(), "Failed evaluting Selector expression", getExpression(), t);
			return false;
		}
	}
	
	/**
	 * Evaluates operands joined by && and || until CLOSE or the end of the list. && folds into set
	 * inside the loop, while || evaluates the whole remainder recursively, so && binds tighter: a
	 * || b && c is a || (b && c), and a && b || c is (a && b) || c.
	 */
	protected boolean eval(Selector selector, EnvProps props, int[] current_, boolean isSubEval) {
		boolean set = evalOperand(selector, props, current_, isSubEval);
		while(true) {
		int current = current_[0];
		// The index moves past the operator, or past the end, before the operator is inspected, so
		// on CLOSE the caller sees an index just past the ')'.
		current_[0]++;
		if(current == tokens.size()) {
			return set; // single {reference} or XX && YY, with end of expression.
		}
		TokenData td = tokens.get(current);
		switch(td.token) {
		case CLOSE:
			return set;
		case AND:
			// The operand is evaluated before it is combined, so no operand is skipped and
			// current_ stays aligned with the token list.
			boolean set2 = evalOperand(selector, props, current_, isSubEval);
			set = set && set2;
			continue;
		case OR:
			// The recursive call consumes everything up to the matching CLOSE or the end, so
			// nothing remains for this loop.
			set2 = eval(selector, props, current_, isSubEval);
			return set || set2;
		default:
			throw new InternalError("Expected operator || or &&, got [" + td.getString()+ "] in expression ["+getExpression()+"]");
		}
		}
	}
	
	/**
	 * Consumes one operand, with its optional NOT token, starting at current_[0], and leaves
	 * current_[0] on the following operator.
	 */
	private boolean evalOperand(Selector selector, EnvProps props, int[] current_, boolean ignoreJavaExpressions) {
		boolean neg = false;
		int current = current_[0];
		TokenData td = tokens.get(current);
		if(td.token == Token.NOT) {
			// An odd number of '!' negates; for !!!{...} the three offsets set neg to true.
			neg = (td.pos.length & 1) != 0;
			td = tokens.get(++current);
		}
		current_[0] = current + 1;
		boolean set;
		switch(td.token) {
		case DEVICE:
			set = DeviceMatch.match(props, td.text);
			break;
		case LANGUAGE:
			set = LanguageMatch.match(props, td.text);
			break;
		case SELECTOR:
			GProp<?> prop = selector.getPropFromReference(td.text);
			if(prop == null) {
				ILog.SEVERE(getClass(), "Selector '" +td.text+ "' not found: "+getExpression());
				set = false;
				break;
			}
			if(!(prop instanceof ISelectorExpression)) {
				ILog.SEVERE(getClass(), "Selector '" +td.text+ "' is not an instanceof ISelectorExpression", prop);
				set = false;
				break;
			}
			set = ((ISelectorExpression)prop).isSelected(props);
			break;
		case WILD_CARD:
			// A missing variable logs a warning and counts as false before any NOT is applied, so
			// !{WC: ...} is true when the variable is absent.
			String value = props.getClientEnv().getValue(td.text);
			if(value == null) {
				ILog.WARNING(getClass(), "Client environment did not contain the variable '" +td.text+ "'", getExpression(), props.getClientEnv().getStringMapAsStringArray("="));
				set = false;
				break;
			}
			set = WindowsLikeFilenameFilter.isMatching(value, td.match, true, false);
			break;
		case REG_EXP:
			value = props.getClientEnv().getValue(td.text);
			if(value == null) {
				ILog.WARNING(getClass(), "Client environment did not contain the variable '" +td.text+ "'", getExpression(), props.getClientEnv().getStringMapAsStringArray("="));
				set = false;
				break;
			}
			// matches() requires the whole value to match, not just a part of it.
			set = td.pattern.matcher(value).matches();
			break;
		case JAVA_CLASS:
			// When a caller asks to ignore Java expressions, each Java token counts as true.
			if(ignoreJavaExpressions) {
				set = true;
				break;
			}
			ISelectorExpression javaSelExp = selector.getJavaClassInstance(td.text);
			try {
				// A missing instance, or an exception thrown by it, yields false.
				set = javaSelExp != null ? javaSelExp.isSelected(props) : false;
			}
			catch(Throwable t) {
				ILog.SEVERE(getClass(), "Failed executing custom Java Selector Expression in class '"+td.text+"'", t);
				set = false;
			}
			break;
		case OPEN:
			set = eval(selector, props, current_, ignoreJavaExpressions);
			// The nested eval() has moved past its CLOSE, so the token just before the index must
			// be that CLOSE.
			Token lastToken = current_[0] > 0 ? tokens.get(current_[0]-1).token : null;
			if(lastToken != Token.CLOSE) {
				throw new InternalError("Unexpected end of expression: expected CLOSE, found "+lastToken);
			}
			break;
		default:
			throw new InternalError("Unexpected token in subEval ["+td.getString()+"] in expression ["+getExpression()+"]");
		}
		return neg ? !set : set;
	}

	/** Adds a verification error for every unknown device or language in the expression. */
	void verify(StringProp prop, PropVerification verification) {
		// errors numbers the entries, so each error added by one call gets a distinct id (exist1,
		// exist2 and so on) in token order.
		int errors = 0;
		for(TokenData td : tokens) {
			switch(td.token) {
			case DEVICE:
				if(!DeviceMatch.exists(td.text)) {
					errors++;
					verification.add(new PropVerificationError("exist"+errors, PropVerificationError.Severity.ERROR,
							"expression", prop, "Device '" +td.text+ "' is unknown"));
				}
				break;
			case LANGUAGE:
				if(!LanguageMatch.exists(td.text)) {
					errors++;
					verification.add(new PropVerificationError("exist"+errors, PropVerificationError.Severity.ERROR,
							"expression", prop, "Language '" +td.text+ "' does not exist"));
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * An immutable selector or Java class name, together with the offset of its '{' in the parsed
	 * string.
	 */
	public static class Reference {
		private Reference(boolean isSel, String ref, int pos) {
			this.isSelectorReference = isSel;
			this.reference = ref;
			this.position = pos;
		}
		public final boolean isSelectorReference;
		public final String reference;
		public final int position;
		public String toString() {
			return (isSelectorReference ? "Selector \"" : "Class \"") + reference+ "\" [" + position + ']';
		}
	}

	/**
	 * One parsed token. text holds the dev, lang, sel or java value, or the wc or regexp variable
	 * name; match holds the wc or regexp pattern, pattern the compiled regexp, and pos the source
	 * offsets of the token's parts. Operator tokens carry only offsets.
	 */
	public static class TokenData {
		private TokenData(Token t, String text, String finalText, Pattern pattern, int ... pos) {
			this.token = t;
			this.text = text;
			this.match = finalText;
			this.pattern = pattern;
			this.pos = pos;
		}
		private TokenData(Token t, int ... pos) {
			this.token = t;
			this.text = this.match = null;
			this.pattern = null;
			this.pos = pos;
		}
		/**
		 * Length of the quoted value as written, delimiters and doubled quotes included; 0 on
		 * operator tokens.
		 */
		public int getQuotedStringLength() {
			return quotedStringLength;
		}
		/**
		 * Renders the normalized text used by getExpression(), requoting values with double quotes
		 * and doubling any embedded double quote so the output parses back to the same token.
		 */
		public String getString() {
			switch(token) {
			case DEVICE:
				return "{ Dev: \"" +text.replace("\"", "\"\"")+ "\" }";
			case LANGUAGE:
				return "{ Lang: \"" +text.replace("\"", "\"\"")+ "\" }";
			case SELECTOR:
				return "{ Sel: \"" +text.replace("\"", "\"\"")+ "\" }";
			case WILD_CARD:
				return "{ WC: " +text+ ": \"" +match.replace("\"", "\"\"")+ "\" }";
			case REG_EXP:
				return "{ RegExp: " +text+ ": \"" +match.replace("\"", "\"\"")+ "\" }";
			case JAVA_CLASS:
				return "{ Java: \"" +text.replace("\"", "\"\"")+ "\" }";
			case OPEN:
				return "( ";
			case CLOSE:
				return " )";
			case OR:
				return " || ";
			case AND:
				return " && ";
			case NOT:
				// One '! ' per recorded '!', so the parity of the negation is preserved.
				return "! ".repeat(pos.length);				
			default:
				return "<unknown>";
			}
		}
		private String refactorClass(String fromClass, String toClass) {
			if(token == Token.JAVA_CLASS && text.equals(fromClass)) {
				return "{ Java: \"" +toClass.replace("\"", "\"\"")+ "\" }";
			}
			return getString();
		}
		private String refactorSelector(String fromSel, String toSel) {
			if(token == Token.SELECTOR && text.equals(fromSel)) {
				return "{ Sel: \"" +toSel.replace("\"", "\"\"")+ "\" }";
			}
			return getString();
		}
		public final Token token;
		public final String text, match;
		public final Pattern pattern;
		public final int [] pos;
		private int quotedStringLength;
	}

	/**
	 * Command-line check that joins the arguments with spaces, parses them, and prints the
	 * normalized form and the references. It then either evaluates against a new Selector and
	 * EnvProps, discarding the result, or prints the error with a line of dashes ending in '!'.
	 */
	public static void main(String [] args) {
		StringBuilder sb = new StringBuilder();
		for(String s : args) {
			if(sb.length() > 0) sb.append(' ');
			sb.append(s);
		}
		String expression = sb.toString();
		SelectorExpression sexp = new SelectorExpression(expression);
		boolean valid = sexp.parse();
		System.out.println("Selector expression:\n[" +expression+ "]\n\nis valid:\n\n"+sexp.getExpression());
		System.out.println("\nReferences:");
		for(Reference ref : sexp.getReferences()) {
			System.out.println(" - "+ref);
		}
		if(valid) {
			sexp.isSelected(new Selector(Atom.SYSTEM), new EnvProps(Atom.CLIENT));
		}
		else {
			sb.setLength(0);
			sb.append("Selector expression:\n[" +expression+ "]\n\nis in error --> ").append(sexp.getError()).append("\n\n");
			int pos = sexp.getErrorPosition();
			// pos dashes put the '!' in the column of the zero-based error offset.
			while(--pos >= 0) {
				sb.append('-');
			}
			sb.append('!');
			System.out.println(sb.toString());
		}
	}
	
}
