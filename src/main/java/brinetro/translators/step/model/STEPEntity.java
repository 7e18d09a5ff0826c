package brinetro.translators.step.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance of an ISO 10303-21 DATA section, parsed from the text after "#id=".
 * Parameters are kept as the callers read them: references "#12", numbers, enumerations ".T.",
 * "$", "*", quoted strings and typed values (e.g. "PARAMETER_VALUE(0.5)") as trimmed Strings,
 * aggregates as nested Lists. A complex instance "(A(..)B(..))" takes its first part as its type;
 * its parameters are the parts' arguments in inheritance order (REPRESENTATION_ITEM's name first,
 * then the parts as listed), which puts e.g. a complex B-spline's attributes where the simple
 * entity has them.
 */
public class STEPEntity {
	private final String id;
	private final String type;
	private final List<String> allTypes;
	private final List<Object> parameters;
	private final Map<String, List<Object>> partParameters;

	private STEPEntity(String id, String type, Map<String, List<Object>> parts) {
		this.id = id;
		this.type = type;
		this.partParameters = parts;
		this.allTypes = new ArrayList<>(parts.keySet());
		if (!allTypes.contains(type))
			allTypes.add(0, type);
		List<Object> all = new ArrayList<>();
		List<Object> item = parts.size() > 1 ? parts.get("REPRESENTATION_ITEM") : null;
		if (item != null)
			all.addAll(item);
		for (Map.Entry<String, List<Object>> e : parts.entrySet())
			if (e.getValue() != item)
				all.addAll(e.getValue());
		this.parameters = all;
	}

	/** Parse the content of one record (text after '=', without the final ';'). Never returns null. */
	public static STEPEntity parse(String id, String content) {
		String s = stripComments(content == null ? "" : content).trim();
		Map<String, List<Object>> parts = new LinkedHashMap<>();
		String first = null;
		try {
			int[] pos = {0};
			boolean complex = s.startsWith("(");
			if (complex)
				pos[0]++;
			while (pos[0] < s.length()) {
				skipSpace(s, pos);
				if (pos[0] >= s.length() || s.charAt(pos[0]) == ')')
					break;
				int start = pos[0];
				while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '_' || s.charAt(pos[0]) == '!'))
					pos[0]++;
				String name = s.substring(start, pos[0]).toUpperCase();
				skipSpace(s, pos);
				if (name.isEmpty() || pos[0] >= s.length() || s.charAt(pos[0]) != '(')
					break;
				pos[0]++;
				List<Object> args = parseList(s, pos);
				if (first == null)
					first = name;
				parts.putIfAbsent(name, args);
				if (!complex)
					break;
			}
		} catch (RuntimeException ex) {
			// A malformed record keeps the parts read so far.
		}
		if (first == null) {
			int p = s.indexOf('(');
			first = (p >= 0 ? s.substring(0, p) : s).replace("(", "").trim().toUpperCase();
		}
		return new STEPEntity(id, first, parts);
	}

	/** Read a comma-separated list after its '(' up to and including the matching ')'. */
	private static List<Object> parseList(String s, int[] pos) {
		List<Object> list = new ArrayList<>();
		while (true) {
			skipSpace(s, pos);
			if (pos[0] >= s.length())
				return list;
			char c = s.charAt(pos[0]);
			if (c == ')') {
				pos[0]++;
				return list;
			}
			if (c == ',') {
				pos[0]++;
				continue;
			}
			if (c == '(') {
				pos[0]++;
				list.add(parseList(s, pos));
			} else if (c == '\'') {
				int start = pos[0]++;
				while (pos[0] < s.length()) {
					if (s.charAt(pos[0]) == '\'') {
						if (pos[0] + 1 < s.length() && s.charAt(pos[0] + 1) == '\'')
							pos[0] += 2;
						else
							break;
					} else
						pos[0]++;
				}
				pos[0] = Math.min(pos[0] + 1, s.length());
				list.add(s.substring(start, pos[0]));
			} else {
				// Reference, number, enumeration, $, *, binary or typed value: text up to the next
				// ',' or ')' at this level; a typed value keeps its own parentheses.
				int start = pos[0], depth = 0;
				boolean quoted = false;
				while (pos[0] < s.length()) {
					char d = s.charAt(pos[0]);
					if (d == '\'')
						quoted = !quoted;
					else if (!quoted && d == '(')
						depth++;
					else if (!quoted && d == ')') {
						if (depth == 0)
							break;
						depth--;
					} else if (!quoted && d == ',' && depth == 0)
						break;
					pos[0]++;
				}
				list.add(s.substring(start, pos[0]).trim());
			}
		}
	}

	private static void skipSpace(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
	}

	/** Remove comments outside string literals. */
	private static String stripComments(String s) {
		if (!s.contains("/*"))
			return s;
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			if (!quoted && c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
				int end = s.indexOf("*/", i + 2);
				i = end < 0 ? s.length() : end + 1;
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** The reference form of this entity's id, e.g. "#12". */
	public String getId() {
		return id;
	}

	/** The entity keyword; the first part of a complex instance. */
	public String getType() {
		return type;
	}

	/** Every part keyword of a complex instance, or the type alone. */
	public List<String> getAllTypes() {
		return Collections.unmodifiableList(allTypes);
	}

	/** The name attribute without quotes (null when the first attribute is not a string). */
	public String getName() {
		Object p = parameters.isEmpty() ? null : parameters.get(0);
		if (!(p instanceof String) || !((String) p).startsWith("'"))
			return null;
		String v = (String) p;
		return v.substring(1, Math.max(1, v.length() - 1)).replace("''", "'");
	}

	public List<Object> getParameters() {
		return parameters;
	}

	/** Parameter i, or null when out of range. */
	public Object getParameter(int i) {
		return i >= 0 && i < parameters.size() ? parameters.get(i) : null;
	}

	/** Parameter i if it is an aggregate, else null. */
	@SuppressWarnings("unchecked")
	public List<Object> getListParameter(int i) {
		Object p = getParameter(i);
		return p instanceof List ? (List<Object>) p : null;
	}

	/** The arguments of one part of a complex instance (of the entity itself when simple), or null. */
	public List<Object> getParametersForType(String partType) {
		return partParameters.get(partType);
	}

	@Override
	public String toString() {
		return id + "=" + type + parameters;
	}
}
