/*
 * Answers the three engine APIs from the HTML files of one folder rather than a web index. Paging
 * parameters are never read, so every response starts at the first hit, and API keys are not
 * checked.
 */
package com.solrezo.resdev.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Stand-in for the web search engines (Google AJAX Search, Bing API 2.0, Yahoo BOSS v1) and the pages they find:
 * serves the HTML pages of a folder at /pages/<file> and answers each engine's API, at the path of its public
 * endpoint, by searching that folder. A page matches when it holds every quoted phrase and word of the query
 * (case-insensitive, tags stripped); hits are ranked by number of occurrences.
 * Usage: WebSearchStub <port> <folder>
 */
public class WebSearchStub {
	private static final Pattern termPattern = Pattern.compile("\"([^\"]+)\"|(\\S+)");
	private static final Pattern titlePattern = Pattern.compile("(?is)<title>(.*?)</title>");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/pages/", ex -> {
			File page = new File(folder, ex.getRequestURI().getPath().substring("/pages/".length()));
			if (page.isFile()) {
				reply(ex, 200, "text/html; charset=UTF-8", Files.readString(page.toPath()));
			} else {
				reply(ex, 404, "text/plain", "not found");
			}
		});
		server.createContext("/ajax/services/search/web", ex -> {
			Map<String, String> params = params(ex);
			List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
			int total = search(ex, folder, params.get("q"), params.get("rsz"), (url, title, snippet) -> results.add(
					map("url", url, "unescapedUrl", url, "visibleUrl", host(ex), "cacheUrl", "", "title", title,
							"titleNoFormatting", title, "content", snippet)));
			// estimatedResultCount is the exact number of matching files here, not an estimate.
			reply(ex, map("responseData", map("results", results, "cursor", map("estimatedResultCount", "" + total)),
					"responseDetails", null, "responseStatus", 200));
		});
		server.createContext("/json.aspx", ex -> {
			Map<String, String> params = params(ex);
			List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
			int total = search(ex, folder, params.get("Query"), params.get("Web.Count"), (url, title, snippet) -> results.add(
					map("Title", title, "Description", snippet, "Url", url, "DisplayUrl", url.substring(7), "CacheUrl", "")));
			reply(ex, map("SearchResponse", map("Version", "2.2", "Query", map("SearchTerms", params.get("Query")),
					"Web", map("Total", total, "Offset", 0, "Results", results))));
		});
		server.createContext("/ysearch/web/v1/", ex -> {
			String query = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/ysearch/web/v1/".length()), "UTF-8");
			List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
			int total = search(ex, folder, query, params(ex).get("count"), (url, title, snippet) -> results.add(
					map("abstract", snippet, "clickurl", url, "dispurl", url.substring(7), "title", title, "url", url)));
			reply(ex, map("ysearchresponse", map("responsecode", "200", "totalhits", "" + total,
					"count", "" + results.size(), "start", "0", "resultset_web", results)));
		});
		server.start();
		return server;
	}

	interface Hits {
		void add(String url, String title, String snippet);
	}

	/**
	 * Searches the folder, hands on at most count hits, best first, and returns the number of matches.
	 */
	static int search(HttpExchange ex, File folder, String query, String count, Hits hits) throws IOException {
		List<String> terms = new ArrayList<String>();
		Matcher m = termPattern.matcher(query.toLowerCase());
		while (m.find()) {
			terms.add((m.group(1) != null ? m.group(1) : m.group(2)).trim().replaceAll("\\s+", " "));
		}
		Map<File, Integer> matches = new HashMap<File, Integer>();
		Map<File, String> texts = new HashMap<File, String>();
		File[] files = folder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			// A page matches on its whole tag-stripped text by plain substring search, so a term
			// also matches inside longer words.
			String text = Files.readString(file.toPath()).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			String lower = text.toLowerCase();
			int occurrences = 0;
			boolean all = true;
			for (String term : terms) {
				int n = 0;
				for (int i = lower.indexOf(term); i >= 0; i = lower.indexOf(term, i + 1)) {
					n++;
				}
				all &= n > 0;
				occurrences += n;
			}
			if (all && occurrences > 0) {
				matches.put(file, occurrences);
				texts.put(file, text);
			}
		}
		List<File> ranked = new ArrayList<File>(matches.keySet());
		ranked.sort((a, b) -> matches.get(b) - matches.get(a));
		// Any count is honoured, whereas the public APIs cap the page size.
		int limit = count == null ? ranked.size() : Math.min(ranked.size(), Integer.parseInt(count));
		for (File file : ranked.subList(0, limit)) {
			String text = texts.get(file);
			int at = text.toLowerCase().indexOf(terms.get(0));
			Matcher title = titlePattern.matcher(Files.readString(file.toPath()));
			hits.add("http://" + host(ex) + "/pages/" + file.getName(), title.find() ? title.group(1).trim() : file.getName(),
					text.substring(Math.max(0, at - 60), Math.min(text.length(), at + 140)));
		}
		return ranked.size();
	}

	static String host(HttpExchange ex) {
		return ex.getRequestHeaders().getFirst("Host");
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return params;
	}

	static Map<String, Object> map(Object... namesAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return map;
	}

	static void reply(HttpExchange ex, Map<String, Object> answer) throws IOException {
		reply(ex, 200, "application/json; charset=UTF-8", JSON.toString(answer));
	}

	static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
