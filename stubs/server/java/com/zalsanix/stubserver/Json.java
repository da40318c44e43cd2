/*
 * Part of the stand-in for the app's remote brand API (see ApiServer): a tiny JSON reader and
 * writer over Map/List/String/Long/Double/Boolean/null, plus the XML rendering of the same trees
 * (root element <response>, element names = JSON keys, array items named by ITEM).
 */
package com.zalsanix.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A recursive-descent reader moves a cursor over the text, and parse rejects anything but
 * whitespace after the value. Integers become Long, other numbers Double, and objects keep their
 * key order. write and xml walk the same trees: an XML list repeats an element named through ITEM
 * by its parent key, defaulting to "item", and a null becomes an empty element.
 */
final class Json {

	/** Item element name for an array under the given key. */
	static final Map<String, String> ITEM = Map.ofEntries(
			Map.entry("offers", "offer"), Map.entry("locations", "location"),
			Map.entry("categories", "category"), Map.entry("children", "category"),
			Map.entry("offer_categories", "category"), Map.entry("imgs", "img"),
			Map.entry("offer_slides", "offer_slide"), Map.entry("offer_banners", "offer_banner"),
			Map.entry("states", "state"), Map.entry("areas", "area"), Map.entry("cities", "city"));

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) throw p.error();
		return v;
	}

	private Object value() {
		ws();
		switch (s.charAt(i)) {
		case '{':
			Map<String, Object> map = new LinkedHashMap<>();
			i++;
			ws();
			if (s.charAt(i) == '}') { i++; return map; }
			while (true) {
				ws();
				String key = string();
				ws();
				expect(':');
				map.put(key, value());
				ws();
				if (s.charAt(i) == ',') { i++; continue; }
				expect('}');
				return map;
			}
		case '[':
			List<Object> list = new ArrayList<>();
			i++;
			ws();
			if (s.charAt(i) == ']') { i++; return list; }
			while (true) {
				list.add(value());
				ws();
				if (s.charAt(i) == ',') { i++; continue; }
				expect(']');
				return list;
			}
		case '"': return string();
		case 't': return literal("true", Boolean.TRUE);
		case 'f': return literal("false", Boolean.FALSE);
		case 'n': return literal("null", null);
		default:
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String t = s.substring(start, i);
			if (t.isEmpty()) throw error();
			// Unlike standard JSON, a number is any run of + - digits . e E, so +1 or 1. is read
			// as the Double 1.0 instead of rejected.
			return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			char e = s.charAt(i++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
			default: sb.append(e);
			}
		}
	}

	private Object literal(String word, Object v) {
		if (!s.startsWith(word, i)) throw error();
		i += word.length();
		return v;
	}

	private void expect(char c) {
		if (s.charAt(i) != c) throw error();
		i++;
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at offset " + i);
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				quote(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				sb.append(sep);
				write(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else {
			sb.append(v); // numbers, booleans, null
		}
	}

	private static void quote(StringBuilder sb, String t) {
		sb.append('"');
		for (char c : t.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}

	/** Renders a response root object as XML by the rule of the API contract. */
	static String xml(Map<String, Object> root) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
		for (Map.Entry<String, Object> e : root.entrySet()) element(sb, e.getKey(), e.getValue());
		return sb.append("</response>\n").toString();
	}

	private static void element(StringBuilder sb, String name, Object v) {
		sb.append('<').append(name).append('>');
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) element(sb, e.getKey().toString(), e.getValue());
		} else if (v instanceof List) {
			String item = ITEM.getOrDefault(name, "item");
			for (Object o : (List<?>) v) element(sb, item, o);
		} else if (v != null) {
			sb.append(escape(v.toString()));
		}
		sb.append("</").append(name).append('>');
	}

	static String escape(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
