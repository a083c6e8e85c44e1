/**
 * Decides how much of a line's remaining text fits in a width, advancing the LineState offset past
 * it and recording its measured width and its wrapped, ended or newline flags. wrapText handles
 * no-wrap and preformatted modes itself and passes the rest to wrapWords, which measures word by
 * word or, when allowed, character by character.
 */
public class LineWrapper {
	public static void wrapFirstLine(TextContext context, LineState line, int maxWidth, WrapOptions options) {
		TextStyle style = options.resolveStyle(context);
		// Takes the first word even when it alone is wider than maxWidth; the line is then marked
		// wrapped and ended.
		line.setOffset(findWordEnd(line.getText(), line.getOffset()));
		line.setLineWidth(context.getMeasurer().measureWidth(context.getFont(), style, line.getLine()));
		if (line.getLineWidth() > maxWidth) {
			line.setWrapped(true);
			line.setEnded(true);
		}
	}
	
	/**
	 * Returns the index of the first space character after the first run of non-space
	 * characters, or the text length if there is none; leading spaces are skipped.
	 */
	private static int findWordEnd(String text, int from) {
		// State 0 means only spaces seen so far and 1 means inside the word; for example, "  ab c"
		// from 0 gives 4.
		int state = 0;
		int len = text.length();
		for (int i=from; i<len; i++) {
			char ch = text.charAt(i);
			if (!CharClassifier.isSpace(ch)) {
				state = 1;
			}
			else if (state != 0) {
				return i;
			}
		}
		return len;
	}
	
	public static void wrapText(TextContext context, LineState line, int maxWidth, WrapOptions options) {
		TextStyle style = options.resolveStyle(context);
		FormatType wrapMode = options.getWrapMode();
		if (wrapMode == FormatType.NO_WRAP) {
			line.setOffset(line.getStart());
			line.setLineWidth(context.getMeasurer().measureWidth(context.getFont(), style, line.getLine()));
			return;
		}
		if (wrapMode == FormatType.PRE_LINE ||
				wrapMode == FormatType.PRE ||
				wrapMode == FormatType.PRE_WRAP) {
			int lfIndex = line.getRemaining().indexOf("\n");
			if (lfIndex > -1) {
				line.setOffset(line.getOffset()+lfIndex+1);
				line.setLineWidth(context.getMeasurer().measureWidth(context.getFont(), style, line.getLine()));
				line.setWrapped(true);
				line.setNewline(true);
			}
			else if (wrapMode == FormatType.PRE_LINE) {
				line.setOffset(line.getStart());
				line.setLineWidth(context.getMeasurer().measureWidth(context.getFont(), style, line.getLine()));				
			}
		}

		// A newline-ended line that fits is done; a wider one is rewrapped from the line start as
		// ordinary words.
		if (wrapMode == FormatType.PRE_LINE || 
				(line.isNewline() && line.getLineWidth() <= maxWidth)) {
			return;
		}
		else {
			if (line.isNewline()) {
				line.setOffset(line.getStart());
			}
			line.setNewline(false);
			wrapWords(context, line, maxWidth, options, false);
		}
	}
	
	private static void wrapWords(TextContext context, LineState line, int maxWidth, WrapOptions options, boolean character) {
		TextStyle style = options.resolveStyle(context);
		String remaining = line.getRemaining();
		int linebreak = 0, next = 0, lastWidth = 0, length = 0;
		int last = 0;
		if (character) {
			next = 1;
		}
		else {
			next = remaining.indexOf(" ", last+1);
		}
		// Each piece runs from one space to the next and so includes its leading space; linebreak
		// is the start of the last piece measured, and lastWidth the width before it. Example with
		// each character 10 wide and maxWidth 50: "aa bb cc" measures 20, then 50, then 80, so the
		// break falls at 5 with width 50.
		while (next > 0 && length <= maxWidth) {
			lastWidth = length;
			
			length += context.getMeasurer().measureWidth(context.getFont(), style, remaining.substring(last, next));
			linebreak = last;
			last = next;
			
			if (character) {
				// The modulo turns the index past the end into 0, which ends the loop.
				next = (next+1) % remaining.length();
			}
			else {
				next = remaining.indexOf(" ", last+1);
			}
		}
		
		if (length <= maxWidth) {
			linebreak = last;
			lastWidth = length;
			length += context.getMeasurer().measureWidth(context.getFont(), style, remaining.substring(last));
		}
			
		if (length <= maxWidth) {
			line.setLineWidth(length);
			line.setOffset(line.getText().length());
			return;
		}
		
		line.setWrapped(true);
		
		// No break point was found, so with BREAK_WORDS the text is retried one character at a
		// time.
		if (linebreak == 0 && 
				options.getBreakMode() == FormatType.BREAK_WORDS &&
				!character) {
			wrapWords(context, line, maxWidth, options, true);
			return;
		}
		
		if (linebreak != 0) {
			line.setOffset(line.getOffset()+linebreak); 
			line.setLineWidth(lastWidth);
		}
		else {
			// No space was found at all, so the whole unbreakable text is taken and the line ends
			// even though it overflows.
			if (last == 0) {
				last = remaining.length();
			}
			
			line.setOffset(line.getOffset()+last);
			line.setEnded(true);
			
			if (last == remaining.length()) {
				line.setLineWidth(context.getMeasurer().measureWidth(context.getFont(), style, line.getLine()));
			}
			else {
				line.setLineWidth(length);
			}
		}
	}
}
