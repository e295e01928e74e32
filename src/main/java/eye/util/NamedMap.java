package eye.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Items by name, in insertion order. Loose lookups (getAnyMatch, parseList) also accept names in
 * any case, the aliases of HasAliases items and, with useAcronyms, the acronym of a multi-word name
 * ("priceToBook" and "Price to book" give "ptb").
 */
public class NamedMap<T extends Namable> implements Iterable<T> {

	/**
	 * Read only while the loose index is built; a change shows after the next put, remove or
	 * clear.
	 */
	public boolean useAcronyms = true;

	/** synchronized, as a worker copies the values (a save marks the page's vodels clean) while the event thread adds */
	private final Map<String, T> map = Collections.synchronizedMap(new LinkedHashMap<>());
	/** lower-case names, aliases and acronyms; built on demand */
	private Map<String, T> loose;

	public void clear() {
		map.clear();
		loose = null;
	}

	public boolean containsKey(String name) {
		return map.containsKey(name);
	}

	public T get(String name) {
		return map.get(name);
	}

	/** the item with this exact name, or else the first loose match; null if none */
	public T getAnyMatch(String text) {
		// An exact, case sensitive match wins over loose keys.
		T t = map.get(text);
		if (t != null)
			return t;
		if (loose == null) {
			loose = new HashMap<>();
			for (T item : map.values())
				addLooseKeys(item);
		}
		// Trimming and lower-casing apply only to the loose lookup.
		return loose.get(text.trim().toLowerCase());
	}

	/** the items whose names start with prefix */
	public List<T> getPrefixMatches(String prefix) {
		List<T> result = new ArrayList<>();
		// Case sensitive, unlike the loose lookups.
		for (T t : map.values())
			if (t.getName().startsWith(prefix))
				result.add(t);
		return result;
	}

	/**
	 * Adds to result, in key order, at most maxSize items whose auto-suggest key starts with filter
	 * (ignoring case).
	 */
	@SuppressWarnings("unchecked")
	public void fillPrefixKeys(String filter, List result, int maxSize) {
		String f = filter.toLowerCase();
		// Sorted keys put all matches in one run starting at tailMap(f).
		TreeMap<String, T> m = new TreeMap<>();
		for (T t : map.values())
			addToAutoSuggest(m, f.length(), t);
		int added = 0;
		for (Map.Entry<String, T> e : m.tailMap(f).entrySet()) {
			// Past the run of matching keys no later key can match, so stop.
			if (added >= maxSize || !e.getKey().startsWith(f))
				break;
			// An item reached by several keys, or already in result, is added and counted once.
			if (!result.contains(e.getValue())) {
				result.add(e.getValue());
				added++;
			}
		}
	}

	/**
	 * Hook: puts the lower-case keys under which item is suggested into m; length is the length of
	 * the typed prefix. By default these are the name and the aliases.
	 */
	public void addToAutoSuggest(TreeMap<String, T> m, int length, T item) {
		// Lower-case to match the lower-cased filter; an equal key from a later item replaces the
		// earlier one.
		m.put(item.getName().toLowerCase(), item);
		if (item instanceof HasAliases)
			for (String alias : ((HasAliases) item).getAliases())
				if (alias != null)
					m.put(alias.toLowerCase(), item);
	}

	@Override
	public Iterator<T> iterator() {
		// Iterates over a copy, so items may be put or removed during the loop.
		return values().iterator();
	}

	/**
	 * Matches each comma separated entry of text with getAnyMatch. Unknown entries are skipped when
	 * allowInvalid is set; otherwise any unknown entry gives an empty list.
	 */
	public List<T> parseList(String text, boolean allowInvalid) {
		List<T> result = new ArrayList<>();
		// Empty entries, as in "a,,b" or a trailing comma, are ignored.
		for (String part : text.split(",")) {
			if (part.trim().isEmpty())
				continue;
			T t = getAnyMatch(part.trim());
			if (t != null)
				result.add(t);
			else if (!allowInvalid)
				return new ArrayList<>();
		}
		return result;
	}

	/** stores item under its name, replacing any item of that name */
	public void put(T item) {
		map.put(item.getName(), item);
		// Every change discards the loose index; getAnyMatch rebuilds it on demand.
		loose = null;
	}

	public void remove(String name) {
		map.remove(name);
		loose = null;
	}

	/** removes item if it is the one stored under its name */
	public void remove(T item) {
		map.remove(item.getName(), item);
		loose = null;
	}

	public T require(String name) {
		// Exact name only; loose matches are not tried.
		T t = map.get(name);
		if (t == null)
			throw new IllegalStateException("Cannot find " + name);
		return t;
	}

	/** a copy of the items, in insertion order */
	public List<T> values() {
		// Holding the map's lock keeps adds out while the copy is made.
		synchronized (map) {
			return new ArrayList<>(map.values());
		}
	}

	private void addLooseKeys(T item) {
		// putIfAbsent: on a shared key, e.g. two names with one acronym, the earliest item keeps
		// it.
		loose.putIfAbsent(item.getName().toLowerCase(), item);
		if (item instanceof HasAliases)
			for (String alias : ((HasAliases) item).getAliases())
				if (alias != null)
					loose.putIfAbsent(alias.toLowerCase(), item);
		if (useAcronyms) {
			// "priceToBook" becomes "price To Book", words price, To, Book, acronym "ptb";
			// underscores and dashes split too.
			String[] words = StringUtil.addSepToJavaNormalFormName(item.getName(), " ").split("[\\s_\\-]+");
			// Single words give no acronym, so no one-letter keys are created.
			if (words.length > 1) {
				StringBuilder acronym = new StringBuilder();
				for (String w : words)
					if (!w.isEmpty())
						acronym.append(Character.toLowerCase(w.charAt(0)));
				loose.putIfAbsent(acronym.toString(), item);
			}
		}
	}
}
