package com.mh.docscan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Split strings and produce variations of strings.
 */
public final class Tokenizer {

	public static String normalize(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		return removeSpaces(foldAccents(text));
	}

	private static String removeSpaces(String text) {
		return text.replaceAll("\\s+", "");
	}

	private static String foldAccents(String text) {
		text = Normalizer.normalize(text, Normalizer.Form.NFD);
		// NFD splits off accents, which are then removed, e.g. é becomes e; đ does not decompose,
		// so it is mapped by hand.
		text = text.replaceAll("\\p{M}", "").toLowerCase().replaceAll("\u0111", "d");
		text = text.replaceAll("[,;\\-_.+*?^$()\\[\\]{}|\\\\/]", " ");
		return text;
	}

	/**
	 * foldAccents one char at a time, so that each offset stays that of the text: a char that
	 * folds to nothing, such as a separate accent, becomes a space, and one that folds to more
	 * than one, such as a Hangul syllable, stays as it is.
	 */
	private static String foldInPlace(String text) {
		HashMap<Character, String> folded = new HashMap<>();
		StringBuilder sb = new StringBuilder(text.length());
		for (char c: text.toCharArray()) {
			String f = folded.computeIfAbsent(c, k -> foldAccents(String.valueOf(k)));
			sb.append(f.isEmpty() ? " " : f.length() > 1 ? String.valueOf(c) : f);
		}
		return sb.toString();
	}

	/**
	 * Same split as in SearchIndex, but text between operators loses all whitespace; tokens are
	 * appended to searchKeys.
	 */
	public static void tokenize(LinkedList<Token> searchKeys, String searchString) {
		Pattern regex = Pattern.compile("\\s*&\\s*|\\s*\\|\\s*|\\)|\\(");
		Matcher matcher = regex.matcher(searchString);
		int pos = 0;

		while (matcher.find()) {

			int type;
			if ((type = matcher.group().replaceAll("\\s", "").charAt(0)) == ')' || type == '(') {
				if (matcher.start() > 0 && searchString.charAt(matcher.start() - 1) == '\\') {
					continue;
				}
			}
			if (pos < matcher.start()) {
				String txt = searchString.substring(pos, matcher.start()).replaceAll("\\s", "");
				if (txt != null && !txt.isEmpty()) {
					searchKeys.add(new Token(2, txt));
				}
			}
			searchKeys.add(new Token(1, type));
			pos = matcher.end();
		}
		if (pos < searchString.length()) {
			String txt = searchString.substring(pos).replaceAll("\\s", "");
			if (txt != null && !txt.isEmpty()) {
				searchKeys.addLast(new Token(2, txt));
			}
		}
	}

	/**
	 * Allows any whitespace between characters, e.g. "abc" gives a\s*b\s*c.
	 */
	private static String spacedPattern(String key) {
		StringBuilder sr = new StringBuilder();
		if (key.length() > 0) {
			sr.appendCodePoint(key.codePointAt(0));
		}
		if (key.length() >= 2) {
			for (int i = 1; i < key.length(); i++) {
				sr.append("\\s*"); // any amount of whitespace between characters
				sr.appendCodePoint(key.codePointAt(i));
			}
		}
		return sr.toString();
	}

	/**
	 * Create variations of string. Variants: - string without one char - string with
	 * one char replaced by one wildcard char - one wildcard char between other
	 * characters
	 *
	 */
	public static ArrayList<String> variants(String str, boolean addSpaces, boolean addGroup) {
		ArrayList<String> lst = new ArrayList<>();

		StringBuilder sb = new StringBuilder();

		// Strings shorter than 4 give no variants. For "abcd": 4 deletions, 2 inner replacements
		// and 3 insertions, 9 before distinct.
		if (str.length() >= 4) {
			// add str without char
			for (int i = 0; i < str.length(); i++) {
				sb.setLength(0);
				sb.append(str);
				sb.deleteCharAt(i);
				if (addSpaces) {
					lst.add(spacedPattern(sb.toString()));
				}
				else {
					lst.add(sb.toString());
				}
			}
			// add str with char replaced by one
			for (int i = 0; i < str.length(); i++) {
				sb.setLength(0);
				if (addSpaces) {
					if (i == 0 || i == str.length() - 1) {
						continue;
					}
					sb.append(str.substring(0, i));
					sb.append(".");
					sb.append(str.substring(i + 1));
					lst.add(spacedPattern(sb.toString()));
				}
				else {
					if (i == 0 || i == str.length() - 1) {
						continue;
					}
					sb.append(str);
					sb.setCharAt(i, '_');
					lst.add(sb.toString());
				}
			}
			// add str with added wildcard between characters
			for (int i = 1; i < str.length(); i++) {
				sb.setLength(0);
				if (addSpaces) {
					sb.append(spacedPattern(str.substring(0, i)));
					sb.append(".");
					sb.append("\\s*");
					sb.append(spacedPattern(str.substring(i)));
					lst.add(sb.toString());
				}
				else {
					sb.append(str);
					sb.insert(i, '_');
					lst.add(sb.toString());
				}
			}
		}
		return distinct(lst);
	}

	/**
	 * Keeps the first of equal strings, in order; "abbc" without either b gives "abc" twice.
	 */
	private static ArrayList<String> distinct(ArrayList<String> lst) {
		ArrayList<String> unique = new ArrayList<>();
		for (String s: lst) {
			boolean found = false;
			for (String s2: unique) {
				if (s2.compareTo(s) == 0) {
					found = true;
				}
			}
			if (!found) {
				unique.add(s);
			}
		}
		return unique;
	}

	/**
	 * Create text snippets.
	 *
	 * @param text    whole text
	 * @param keyword search string
	 * @return snippet for search result
	 */
	public static String snippet(String text, String keyword) {
		String result = text;
		if (text != null && !text.isEmpty() && keyword != null && !keyword.isEmpty()) {
			ArrayList<IndexInfo> info = findMatches(text, keyword, true);
			// Only matches with fail of 10 or less count. Fail 0 ends the scan; otherwise a tie
			// goes to the later match.
			int mindist = 10;
			int pos = -1;
			for (int j = 0; j < info.size(); j++) {
				if (info.get(j).fail <= mindist) {
					mindist = info.get(j).fail;
					pos = j;
					if (mindist == 0) {
						break;
					}
				}
			}
			if (pos >= 0) {
				IndexInfo i = info.get(pos);
				int idx = i.start;
				if (idx > 0) {
					// Steps back to a delimiter such as newline, period or comma, at most 70
					// chars, or to a space once more than 50 chars back.
					do {
						idx--;
					} while (!(text.codePointAt(idx) == '\n' || text.codePointAt(idx) == '.' || text.codePointAt(idx) == 12290
							|| text.codePointAt(idx) == ',' || text.codePointAt(idx) == ';' || text.codePointAt(idx) == ':') && (idx > 0)
							&& (i.start - idx < 70) && (i.start - idx <= 50 || text.codePointAt(idx) != ' '));
				}
				// Near the end of the text, keeps stepping back until at least 50 chars follow idx
				// or the start is reached.
				while (idx > 0 && (text.length() - idx < 50)) {
					do {
						idx--;
					} while (!(text.codePointAt(idx) == '\n' || text.codePointAt(idx) == '.' || text.codePointAt(idx) == 12290
							|| text.codePointAt(idx) == ',' || text.codePointAt(idx) == ';' || text.codePointAt(idx) == ':') && (idx > 0)
							&& (i.start - idx < 70) && (i.start - idx <= 50 || text.codePointAt(idx) != ' '));
				}
				if (idx < i.start && idx > 0) {
					idx++;
				}
				result = text.substring(idx);
			}
			// With no usable match the snippet is the start of the text; it is capped at 200 chars
			// either way.
			if (result.length() > 200) {
				result = result.substring(0, 200);
			}
		}
		return result;
	}

	public static ArrayList<IndexInfo> findMatches(String text, String keyword, boolean only1) {
		ArrayList<IndexInfo> matches = new ArrayList<>();

		String ltext = foldInPlace(text);
		ArrayList<Integer> lineEnds = lineBreaks(ltext);
		LinkedList<Token> searchKeys = new LinkedList<>();
		Tokenizer.tokenize(searchKeys, keyword);
		for (Token k: searchKeys) {
			if (k.type == 2) {
				String pattern = spacedPattern(removeSpaces(foldInPlace((String) k.data)));
				matchInto(ltext, pattern, lineEnds, matches, 0, only1);
			}
		}
		// With only1, variants are tried only when no exact pattern matched. Type 0 marks exact
		// matches, 1 variant matches.
		if (only1) {
			if (matches.size() > 0) {
				return matches;
			}
		}
		for (Token k: searchKeys) {
			if (k.type == 2) {
				String snorm = removeSpaces(foldInPlace((String) k.data));
				for (String str: variants(snorm, true, false)) {
					matchInto(ltext, str, lineEnds, matches, 1, only1);
				}
			}
		}
		return matches;
	}

	private static ArrayList<Integer> lineBreaks(String ltext) {
		ArrayList<Integer> lineEnds = new ArrayList<>();
		for (int i = 0; i < ltext.length(); i++) {
			if (ltext.codePointAt(i) == '\n') {
				lineEnds.add(i);
			}
		}
		// Requires non-empty ltext; the final offset puts every position on a listed line.
		if (ltext.codePointAt(ltext.length() - 1) != '\n') {
			lineEnds.add(ltext.length() - 1);
		}
		return lineEnds;
	}

	private static void matchInto(String ltext, String pattern, ArrayList<Integer> lineEnds, ArrayList<IndexInfo> matches, int type, boolean only1) {
		Pattern word = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher matcher = word.matcher(ltext);
		// We iterate with find until there are no more occurrences of the string.
		while (matcher.find()) {
			// matcher.start() is the starting index of the substring match
			// matcher.end() is 1 + the ending index
			int start = matcher.start();
			int end = matcher.end();
			int startLine = lineIndex(lineEnds, start);
			int endLine = lineIndex(lineEnds, end);
			IndexInfo i = new IndexInfo(start, end, end, startLine, endLine, endLine, 0, type);
			addMerged(matches, i);
			if (only1) {
				break;
			}
		}
	}

	/**
	 * Returns the index of the first break at or after idx; later offsets map to the last line.
	 */
	private static int lineIndex(ArrayList<Integer> lineEnds, int idx) {
		if (lineEnds.size() == 0 || idx <= lineEnds.get(0)) {
			return 0;
		}
		for (int i = 1; i < lineEnds.size(); i++) {
			if (idx > lineEnds.get(i - 1) && idx <= lineEnds.get(i)) {
				return i;
			}
		}
		return lineEnds.size() - 1;
	}

	/**
	 * Keeps matches ordered by start. A new match replaces an entry it covers, is dropped if it
	 * is covered, or else merges into the union with the lower fail.
	 */
	private static void addMerged(ArrayList<IndexInfo> matches, IndexInfo index) {
		boolean added = false;
		int i = 0;
		for (i = 0; i < matches.size(); i++) {
			if (matches.get(i).overlaps(index)) {
				IndexInfo existing = matches.get(i);
				if (index.covers(existing)) {
					matches.remove(i);
					matches.add(i, index);
				}
				else if (existing.covers(index)) {
					// existing match already covers the new one
				}
				else {
					index.start = Math.min(index.start, existing.start);
					index.wordEnd = Math.max(index.wordEnd, existing.wordEnd);
					index.lineStart = Math.min(index.lineStart, existing.lineStart);
					index.lineWordEnd = Math.max(index.lineWordEnd, existing.lineWordEnd);
					index.fail = Math.min(index.fail, existing.fail);
					matches.remove(i);
					matches.add(i, index);
				}
				added = true;
				break;
			}
			if (matches.get(i).startsAfter(index)) {
				break;
			}
		}
		if (!added) {
			matches.add(i, index);
		}
	}

}
