package com.solrezo.resdev.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the IEK entity-extraction service: a POST of UTF-8 text to /iekhandler answers
 * {"entities":[{"entityname":..,"matchedtxt":..,"entityscore":..}]}, found in that text by small rules:
 * e-mail addresses (EMAIL, 0.9), phone numbers (PHONE, 0.8), runs of capitalized words (PERSON, 0.6)
 * and single capitalized words inside a sentence (NAME, 0.2).
 * Usage: IEKServiceStub <port>
 */
public class IEKServiceStub {
	private static final Pattern email = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern phone = Pattern.compile("\\+?\\d[\\d -]{7,}\\d");
	private static final Pattern capitalized = Pattern.compile("\\p{Lu}\\p{Ll}+([ \\t]+\\p{Lu}\\p{Ll}+)*");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/iekhandler", ex -> {
			String text = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();
			find(text, email, "EMAIL", 0.9, entities);
			find(text, phone, "PHONE", 0.8, entities);
			Matcher m = capitalized.matcher(text);
			while (m.find()) {
				String before = text.substring(0, m.start()).trim();
				if (m.group(1) != null) {
					entities.add(WebSearchStub.map("entityname", "PERSON", "matchedtxt", m.group(), "entityscore", 0.6));
				} else if (!before.isEmpty() && ".!?".indexOf(before.charAt(before.length() - 1)) < 0) {
					entities.add(WebSearchStub.map("entityname", "NAME", "matchedtxt", m.group(), "entityscore", 0.2));
				}
			}
			WebSearchStub.reply(ex, WebSearchStub.map("entities", entities));
		});
		server.start();
		return server;
	}

	static void find(String text, Pattern pattern, String name, double score, List<Map<String, Object>> entities) {
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			entities.add(WebSearchStub.map("entityname", name, "matchedtxt", m.group(), "entityscore", score));
		}
	}
}
