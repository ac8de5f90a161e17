package com.solrezo.resdev.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Blocks links matched by regular expressions, one a line, loaded from the
 * resource blocked-links.txt beside this class.
 */
public class RegexLinkFilter {
	private List<Pattern> patterns = new ArrayList<Pattern>();

	public RegexLinkFilter() throws IOException {
		// A missing resource makes the constructor throw.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				RegexLinkFilter.class.getResourceAsStream("blocked-links.txt"), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed, and blank lines and lines starting with # are skipped. A
				// pattern that does not compile makes the constructor throw.
				if (!(line = line.trim()).isEmpty() && !line.startsWith("#")) {
					patterns.add(Pattern.compile(line));
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * @return true when one of the expressions is found in the url
	 */
	public boolean isBlocked(String url) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(url).find()) {
				return true;
			}
		}
		return false;
	}
}
