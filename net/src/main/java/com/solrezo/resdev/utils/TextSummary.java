package com.solrezo.resdev.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A summary of a text: the segments around the occurrences of search terms.
 */
public class TextSummary {
	private static final Pattern wordPattern = Pattern.compile("\\S+");

	private List<Segment> segments = new ArrayList<Segment>();

	/**
	 * Summarizes a text around each occurrence of the terms, ignoring case.
	 * 
	 * @param text - the text to summarize
	 * @param terms - words or phrases to look for
	 * @param leading - words kept before an occurrence
	 * @param trailing - words kept after an occurrence
	 * @return the summary, its overlapping or touching segments merged, or
	 * null when no term occurs in the text.
	 */
	public static TextSummary termsSummarization(String text, String[] terms, int leading, int trailing) {
		// Each entry holds the start and end offsets of one run of non-whitespace.
		List<int[]> words = new ArrayList<int[]>();
		Matcher word = wordPattern.matcher(text);
		while (word.find()) {
			words.add(new int[] {word.start(), word.end()});
		}
		List<int[]> ranges = new ArrayList<int[]>();
		for (String term : terms) {
			StringBuilder phrase = new StringBuilder();
			// Words of a term match across any run of whitespace, so "solar cell" also finds
			// "solar\n  cell". The quoting makes regex characters literal.
			for (String part : term.trim().split("\\s+")) {
				phrase.append(phrase.length() > 0 ? "\\s+" : "").append(Pattern.quote(part));
			}
			Matcher m = Pattern.compile(phrase.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
			while (m.find()) {
				// A range is in word indices, widened and then clamped to the text. Example: a
				// match in word 5 with leading 2 and trailing 3 gives words 3 to 8.
				ranges.add(new int[] {Math.max(0, wordAt(words, m.start()) - leading),
						Math.min(words.size() - 1, wordAt(words, m.end() - 1) + trailing)});
			}
		}
		if (ranges.isEmpty()) {
			return null;
		}
		Collections.sort(ranges, (a, b) -> a[0] - b[0]);
		TextSummary summary = new TextSummary();
		int[] current = ranges.get(0);
		for (int[] range : ranges) {
			// Ranges touching or overlapping the current one merge into it: 3..8 and 9..12 become
			// 3..12, while 3..8 and 10..12 stay apart.
			if (range[0] > current[1] + 1) {
				summary.addSegment(text, words, current);
				current = range;
			} else {
				current[1] = Math.max(current[1], range[1]);
			}
		}
		summary.addSegment(text, words, current);
		return summary;
	}

	private void addSegment(String text, List<int[]> words, int[] range) {
		// Runs from the first character of the first word to the last character of the last word,
		// so inner whitespace is kept as it appears in the text.
		segments.add(new Segment(text.substring(words.get(range[0])[0], words.get(range[1])[1])));
	}

	private static int wordAt(List<int[]> words, int offset) {
		int i = 0;
		// Finds the first word that ends after the offset. An offset in whitespace maps to the
		// next word, and one past the end maps to the last word.
		while (i < words.size() - 1 && words.get(i)[1] <= offset) {
			i++;
		}
		return i;
	}

	/**
	 * @return the segments in text order
	 */
	public Collection<Segment> getSummarySegments() {
		return segments;
	}

	public static class Segment {
		private final String text;

		Segment(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
