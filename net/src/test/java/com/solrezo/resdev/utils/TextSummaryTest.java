/*
 * Checks how TextSummary cuts segments around term occurrences, ignoring case, and that it returns
 * null when no term occurs.
 */
package com.solrezo.resdev.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TextSummaryTest {

	static List<String> segments(String text, String... terms) {
		List<String> segments = new ArrayList<String>();
		// With 1 and 2, the expected segments keep one word before and two after each occurrence.
		// Occurrences that lie close together merge into one segment, as oslo and years do.
		for (TextSummary.Segment segment : TextSummary.termsSummarization(text, terms, 1, 2).getSummarySegments()) {
			segments.add(segment.toString());
		}
		return segments;
	}

	@Test
	public void segmentsAroundOccurrences() {
		String text = "Jane was born in Oslo. Years later, far away and long after, JANE moved to Rome for good.";
		assertEquals(List.of("Jane was born", "after, JANE moved to"), segments(text, "jane"));
		assertEquals(List.of("in Oslo. Years later, far"), segments(text, "oslo", "years"));
		assertEquals(List.of("and long after, JANE moved to Rome for good."), segments(text, "long  after", "rome"));
		assertNull(TextSummary.termsSummarization(text, new String[] {"paris"}, 10, 100));
	}
}
