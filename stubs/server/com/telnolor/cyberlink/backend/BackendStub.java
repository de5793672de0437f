/*
 * Stand-in for the app's backend server, used by the tests and the README's start command; not part
 * of the app. It answers the protocol of DESIGN.md ("/rest/<action>", GET query or multipart POST,
 * JSON replies) from in-memory data seeded by /backend-seed.json, keeps what the app sends and
 * serves a generated solid-colour PNG under "/img/<name>.png" for the image URLs it hands out.
 */
package com.telnolor.cyberlink.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendStub {

	private static final String[] MESSAGE_FIELDS = {"message_id", "message_type", "status", "description", "detail",
			"email", "fullname", "sender", "created_date", "formatted_date", "has_audio"};
	private static final String[] NEWS_FIELDS = {"news_id", "title", "text", "date_created", "formatted_date"};
	private static final String[] PARTNER_FIELDS = {"partner_id", "name", "fullname", "company_function", "address",
			"city", "phone", "nr_of_employees", "description", "contact_person_id", "photo_url"};
	private static final String[] SEARCHED_FIELDS = {"name", "fullname", "description", "address", "company_function"};

	private final HttpServer server;
	private final List<Map<String, Object>> users, partners, news, messages;
	private final Map<String, Map<String, String>> devices = new HashMap<>();
	private final List<String> requests = new ArrayList<>();
	private int nextMessageId;

	/**
	 * Loads the seed, binds 127.0.0.1 on a free port and starts serving.
	 */
	public static BackendStub start() throws IOException {
		BackendStub stub = new BackendStub(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		stub.server.start();
		return stub;
	}

	@SuppressWarnings("unchecked")
	private BackendStub(HttpServer server) throws IOException {
		this.server = server;
		try (InputStream in = BackendStub.class.getResourceAsStream("/backend-seed.json")) {
			Map<String, Object> seed = (Map<String, Object>) new JsonReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
			users = (List<Map<String, Object>>) seed.get("users");
			partners = (List<Map<String, Object>>) seed.get("partners");
			news = (List<Map<String, Object>>) seed.get("news");
			messages = (List<Map<String, Object>>) seed.get("messages");
		}
		for (Map<String, Object> p : partners) {
			p.put("photo_url", imageUrl((String) p.remove("photo")));
		}
		for (Map<String, Object> n : news) {
			n.put("formatted_date", formatted((String) n.get("date_created")));
		}
		for (Map<String, Object> m : messages) {
			m.put("formatted_date", formatted((String) m.get("created_date")));
			m.putIfAbsent("has_audio", "0");
			if ("1".equals(m.get("has_audio"))) {
				byte[] audio = new byte[2048];
				for (int i = 0; i < audio.length; i++) {
					audio[i] = (byte) (i * 37 + 11);
				}
				m.put("audio", audio);
			}
			nextMessageId = Math.max(nextMessageId, (Integer) m.get("message_id") + 1);
		}
		server.createContext("/rest/", this::rest);
		server.createContext("/img/", this::image);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String serviceHost() {
		return "http://127.0.0.1:" + port() + "/rest";
	}

	public void stop() {
		server.stop(0);
	}

	/** A copy of the message (with "owner" and, if any, the "audio" bytes), or null. */
	public synchronized Map<String, Object> message(int id) {
		for (Map<String, Object> m : messages) {
			if (m.get("message_id").equals(id)) {
				return new LinkedHashMap<>(m);
			}
		}
		return null;
	}

	public synchronized List<Map<String, Object>> messages(String email) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> m : messages) {
			if (m.get("owner").equals(email)) {
				list.add(new LinkedHashMap<>(m));
			}
		}
		return list;
	}

	/** The values of the user's last registerDevice: regid and notification_status. */
	public synchronized Map<String, String> device(String email) {
		return devices.get(email);
	}

	/** The action names received, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	private synchronized void rest(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().substring("/rest/".length());
		requests.add(action);
		Map<String, Object> p = params(ex);
		Map<String, Object> user = null;
		for (Map<String, Object> u : users) {
			if (u.get("email").equals(p.get("email")) && u.get("password").equals(p.get("password"))) {
				user = u;
			}
		}
		if (user == null) {
			reply(ex, 0, 151, null);
			return;
		}
		String email = (String) user.get("email");
		Map<String, Object> msg = null;
		for (Map<String, Object> m : messages) {
			if (m.get("owner").equals(email) && String.valueOf(m.get("message_id")).equals(p.get("message_id"))) {
				msg = m;
			}
		}
		if (msg == null && List.of("setMessageStatus", "poke", "deleteMessage").contains(action)) {
			reply(ex, 0, 404, null);
			return;
		}
		switch (action) {
			case "checkLogin" -> reply(ex, 1, 150, Map.of());
			case "getSettings" -> {
				if (Boolean.TRUE.equals(user.get("has_contacts"))) {
					Map<String, Object> settings = new LinkedHashMap<>();
					settings.put("kam_contact_photo_url", imageUrl((String) user.get("kam_photo")));
					settings.put("can_send_leads", user.get("can_send_leads"));
					reply(ex, 1, 200, settings);
				} else {
					reply(ex, 0, 214, null);
				}
			}
			case "registerDevice" -> {
				Map<String, String> device = new LinkedHashMap<>();
				device.put("regid", (String) p.get("regid"));
				if (p.get("notifications") != null) {
					Map<?, ?> notifications = (Map<?, ?>) new JsonReader((String) p.get("notifications")).value();
					device.put("notification_status", String.valueOf(notifications.get("notification_status")));
				}
				devices.put(email, device);
				reply(ex, 1, 700, Map.of());
			}
			case "getAnfragenList" -> messageList(ex, email, m -> List.of("1", "2", "3", "4").contains(m.get("message_type")));
			case "getLeadsList" -> messageList(ex, email, m -> "5".equals(m.get("message_type")));
			case "getPartnerMessagesReceivedList" -> messageList(ex, email, m -> "6".equals(m.get("message_type")) && !"".equals(text(m, "sender")));
			case "getPartnerMessagesSentList" -> messageList(ex, email, m -> "6".equals(m.get("message_type")) && !"".equals(text(m, "fullname")));
			case "getNewsList" -> {
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> n : news) {
					list.add(pick(n, NEWS_FIELDS));
				}
				reply(ex, 1, 200, list);
			}
			case "getPartners" -> {
				String term = text(p, "search_term").toLowerCase();
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> partner : partners) {
					if (Arrays.stream(SEARCHED_FIELDS).anyMatch(f -> text(partner, f).toLowerCase().contains(term))) {
						list.add(pick(partner, PARTNER_FIELDS));
					}
				}
				Map<String, Object> data = new LinkedHashMap<>();
				data.put("can_send_leads", user.get("can_send_leads"));
				data.put("list", list);
				reply(ex, 1, 200, data);
			}
			case "setMessageStatus" -> {
				msg.put("status", p.get("new_status"));
				reply(ex, 1, 220, Map.of());
			}
			case "poke" -> reply(ex, 1, 222, Map.of());
			case "deleteMessage" -> {
				messages.remove(msg);
				reply(ex, 1, 221, Map.of());
			}
			case "getAudio" -> {
				if (msg == null || msg.get("audio") == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
				} else {
					send(ex, "audio/mp4", (byte[]) msg.get("audio"));
				}
			}
			case "insertAnfragenMessage", "insertLeadMessage", "insertPartnerMessage" -> {
				String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				String fullname = "";
				for (Map<String, Object> partner : partners) {
					if (partner.get("contact_person_id").equals(p.get("contact_person_id"))) {
						fullname = (String) partner.get("fullname");
					}
				}
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("message_id", nextMessageId++);
				m.put("owner", email);
				m.put("message_type", p.get("message_type"));
				m.put("status", "1");
				m.put("description", p.get("message_text"));
				m.put("detail", p.get("message_text"));
				m.put("email", email);
				m.put("fullname", fullname);
				m.put("created_date", now);
				m.put("formatted_date", formatted(now));
				m.put("has_audio", p.get("file") == null ? "0" : "1");
				m.put("audio", p.get("file"));
				messages.add(m);
				reply(ex, 1, 220, Map.of("message_id", m.get("message_id")));
			}
			default -> reply(ex, 0, 404, null);
		}
	}

	private void messageList(HttpExchange ex, String email, Predicate<Map<String, Object>> filter) throws IOException {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> m : messages) {
			if (m.get("owner").equals(email) && filter.test(m)) {
				list.add(pick(m, MESSAGE_FIELDS));
			}
		}
		reply(ex, 1, 200, list.isEmpty() ? list : Map.of("list", list));
	}

	/** The query parameters, plus the parts of a multipart/form-data body (the part "file" as bytes). */
	private static Map<String, Object> params(HttpExchange ex) throws IOException {
		Map<String, Object> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (boundary.find()) {
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			// each part: delimiter, headers, empty line, content, line break; "--" after the last delimiter
			while (at >= 0 && body[at + delimiter.length] != '-') {
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
				int next = indexOf(body, delimiter, headersEnd);
				Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(new String(body, at, headersEnd - at, StandardCharsets.UTF_8));
				name.find();
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
				p.put(name.group(1), "file".equals(name.group(1)) ? content : new String(content, StandardCharsets.UTF_8));
				at = next;
			}
		}
		return p;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
				return i;
			}
		}
		return -1;
	}

	/** Serves a 32x32 PNG in one colour taken from the image name. */
	private void image(HttpExchange ex) throws IOException {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = ex.getRequestURI().getPath().hashCode() & 0xffffff;
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, "image/png", png.toByteArray());
	}

	private String imageUrl(String name) {
		return "http://127.0.0.1:" + port() + "/img/" + name + ".png";
	}

	private static void reply(HttpExchange ex, int status, int message, Object data) throws IOException {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("status", status);
		answer.put("message", message);
		if (data != null) {
			answer.put("data", data);
		}
		answer.put("ad", "");
		send(ex, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, Object> pick(Map<String, Object> from, String[] fields) {
		Map<String, Object> to = new LinkedHashMap<>();
		for (String f : fields) {
			to.put(f, from.get(f) == null ? "" : from.get(f));
		}
		return to;
	}

	private static String text(Map<String, Object> from, String key) {
		return from.get(key) == null ? "" : from.get(key).toString();
	}

	/** "yyyy-MM-dd HH:mm:ss" to "dd.MM.yyyy". */
	private static String formatted(String date) {
		return date.substring(8, 10) + "." + date.substring(5, 7) + "." + date.substring(0, 4);
	}

	private static String json(Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			return String.valueOf(o);
		}
		if (o instanceof Map<?, ?> map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			map.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
			return j.toString();
		}
		if (o instanceof List<?> list) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			list.forEach(v -> j.add(json(v)));
			return j.toString();
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : o.toString().toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	/** Reads JSON text into maps, lists, strings, Integers, Doubles, Booleans and null. */
	private static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object value() {
			char c = next();
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				while (next() != '}') {
					String key = (String) value();
					next();
					i++; // the colon
					map.put(key, value());
					if (next() == ',') {
						i++;
					}
				}
				i++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				while (next() != ']') {
					list.add(value());
					if (next() == ',') {
						i++;
					}
				}
				i++;
				return list;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				i++;
				for (char d; (d = s.charAt(i++)) != '"'; ) {
					if (d == '\\') {
						d = s.charAt(i++);
						d = switch (d) {
							case 'n' -> '\n';
							case 'r' -> '\r';
							case 't' -> '\t';
							case 'b' -> '\b';
							case 'f' -> '\f';
							case 'u' -> (char) Integer.parseInt(s.substring(i, i += 4), 16);
							default -> d;
						};
					}
					b.append(d);
				}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			switch (word) {
				case "true": return Boolean.TRUE;
				case "false": return Boolean.FALSE;
				case "null": return null;
				default: return word.matches("-?\\d+") ? (Object) Integer.valueOf(word) : Double.valueOf(word);
			}
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}
	}
}
