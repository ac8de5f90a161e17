/*
 * Checks that RegexLinkFilter blocks by file ending, ignoring case and any query string. A media
 * word elsewhere in the path or query does not block.
 */
package com.solrezo.resdev.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegexLinkFilterTest {

	@Test
	public void blocksMediaAndArchivesByEnding() throws Exception {
		RegexLinkFilter filter = new RegexLinkFilter();
		assertTrue(filter.isBlocked("http://x.org/a.JPG?s=1"));
		assertTrue(filter.isBlocked("http://x.org/songs/b.mp3"));
		assertTrue(filter.isBlocked("http://x.org/c.tar.gz"));
		assertFalse(filter.isBlocked("http://x.org/a.html"));
		assertFalse(filter.isBlocked("http://x.org/jpg/index.php?f=a.jpg.html"));
	}
}
