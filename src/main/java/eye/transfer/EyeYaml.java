/*
 * Builds a SnakeYAML instance whose constructor and representer map the transfer types to and from
 * YAML. Loading starts from SafeConstructor, then replaces the integer and mapping constructors
 * and adds the custom tags, so every untagged mapping becomes an EyeRecord and every plain integer
 * that fits an int becomes a Long. Dumping registers exact-class representers for Integer,
 * Object[] and EyeData and class-hierarchy representers for enums, EyeRecord, EyeRef and EyeTable.
 * The two sides mirror each other: a table's Integer column is written as plain numbers and
 * restored to Integer from its column type.
 */
package eye.transfer;

import eye.page.stock.EyeRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.Construct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * The YAML text form. A record is a mapping in key order; nested records are plain mappings;
 * plain integers are Long and Integer is tagged !int; dates are YAML timestamps; enums are written
 * by name. EyeData is tagged !data, EyeRef !ref {type, id, label, name, description, data} and
 * EyeTable !table {name, columns, types, labels, descriptions, zoom, useIndex, rows}, with one
 * flow sequence per row. Not thread safe: use one instance per thread.
 */
public class EyeYaml {
	/**
	 * Local tags for the types that plain YAML cannot tell apart.
	 */
	private static final Tag INT = new Tag("!int"), DATA = new Tag("!data"), REF = new Tag("!ref"),
			TABLE = new Tag("!table");

	private final Yaml yaml;

	public EyeYaml() {
		DumperOptions options = new DumperOptions();
		// Block style by default; table rows ask for flow style explicitly.
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// Objects shared in the graph are written out in full at each use, with no anchors or
		// aliases in the text.
		options.setDereferenceAliases(true);
		// Maximum width keeps long values from being wrapped over several lines.
		options.setWidth(Integer.MAX_VALUE);
		LoaderOptions loaderOptions = new LoaderOptions();
		// Lifts the loader's input size limit so large documents can be read.
		loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
		yaml = new Yaml(new EyeConstructor(loaderOptions), new EyeRepresenter(options), options, loaderOptions);
	}

	public String dump(Object o) {
		return yaml.dump(o);
	}

	public Object load(String text) {
		return yaml.load(text);
	}

	/** an empty document gives an empty record */
	public EyeRecord loadRecord(String text) {
		Object o = load(text);
		return o == null ? new EyeRecord() : (EyeRecord) o;
	}

	public EyeTable loadTable(String text) {
		return (EyeTable) load(text);
	}

	private class EyeConstructor extends SafeConstructor {
		EyeConstructor(LoaderOptions options) {
			super(options);
			// Keeps the standard int constructor and wraps it: a value it returns as Integer is
			// widened to Long, e.g. "5" loads as 5L, while larger values stay as it built them.
			final Construct yamlInt = yamlConstructors.get(Tag.INT);
			yamlConstructors.put(Tag.INT, new AbstractConstruct() {
				@Override
				public Object construct(Node node) {
					Object o = yamlInt.construct(node);
					return o instanceof Integer ? Long.valueOf((Integer) o) : o;
				}
			});
			yamlConstructors.put(INT, new AbstractConstruct() {
				@Override
				public Object construct(Node node) {
					// Parsed with Integer.valueOf, so a value outside the int range fails with
					// NumberFormatException.
					return Integer.valueOf(constructScalar((ScalarNode) node));
				}
			});
			yamlConstructors.put(Tag.MAP, new AbstractConstruct() {
				@Override
				public Object construct(Node node) {
					// Every untagged mapping, nested ones included, becomes an EyeRecord; keys go
					// through String.valueOf, so a key 1 becomes "1".
					return fill(new EyeRecord(), node);
				}
			});
			yamlConstructors.put(DATA, new AbstractConstruct() {
				@Override
				public Object construct(Node node) {
					// Starts with a null name; fill sets it from the mapping's name key if
					// present.
					return fill(new EyeData(null), node);
				}
			});
			yamlConstructors.put(REF, new AbstractConstruct() {
				@Override
				public Object construct(Node node) {
					Map<Object, Object> map = constructMapping((MappingNode) node);
					// The type key is taken out before the loop so only the remaining keys reach
					// put; a missing type makes valueOf fail.
					EyeRef ref = new EyeRef(EyeType.valueOf((String) map.remove("type")));
					for (Map.Entry<Object, Object> e : map.entrySet())
						ref.put((String) e.getKey(), e.getValue());
					return ref;
				}
			});
			yamlConstructors.put(TABLE, new AbstractConstruct() {
				@Override
				@SuppressWarnings("unchecked")
				public Object construct(Node node) {
					Map<Object, Object> map = constructMapping((MappingNode) node);
					EyeTable t = new EyeTable();
					t.name = (String) map.get("name");
					t.addColumnNames((List<String>) map.get("columns"));
					List<String> types = (List<String>) map.get("types");
					if (types != null) {
						t.columnTypes = new ArrayList<>();
						for (String type : types)
							t.columnTypes.add(EyeType.valueOf(type));
					}
					// Label and description mappings were already turned into EyeRecord by the
					// mapping constructor, hence the cast.
					t.labels = toStrings((EyeRecord) map.get("labels"));
					t.descriptions = toStrings((EyeRecord) map.get("descriptions"));
					t.zoom = (List<String>) map.get("zoom");
					// An absent or non-true value gives false.
					t.useIndex = Boolean.TRUE.equals(map.get("useIndex"));
					for (List<Object> cells : (List<List<Object>>) map.get("rows")) {
						Object[] row = cells.toArray();
						// Numbers are converted by column type, e.g. 3 in an Integer column,
						// loaded as 3L, becomes Integer 3, and 2 in a Price column becomes 2.0.
						if (t.columnTypes != null)
							for (int c = 0; c < row.length; c++)
								row[c] = fromYaml(t.columnTypes.get(c), row[c]);
						// A new table has no row map yet, so addRow only appends and the id index
						// is built on first lookup.
						t.addRow(row);
					}
					return t;
				}
			});
		}

		private EyeRecord fill(EyeRecord r, Node node) {
			for (Map.Entry<Object, Object> e : constructMapping((MappingNode) node).entrySet())
				r.set(String.valueOf(e.getKey()), e.getValue());
			return r;
		}
	}

	/** the mapping, read as a record, as a map of strings */
	private static Map<String, String> toStrings(EyeRecord r) {
		if (r == null)
			return null;
		Map<String, String> m = new LinkedHashMap<>();
		// Each value is cast to String, so a non-string label or description fails with
		// ClassCastException.
		r.map.forEach((k, v) -> m.put(k, (String) v));
		return m;
	}

	private static Object fromYaml(EyeType type, Object o) {
		// Strings, dates and nulls pass through unchanged.
		if (!(o instanceof Number))
			return o;
		switch (type) {
		case Integer:
			return ((Number) o).intValue();
		case Float:
		case Price:
		case Percent:
			return ((Number) o).doubleValue();
		default:
			return o;
		}
	}

	private class EyeRepresenter extends Representer {
		EyeRepresenter(DumperOptions options) {
			super(options);
			// Integers outside tables get the !int tag so they load back as Integer instead of
			// Long.
			representers.put(Integer.class, data -> representScalar(INT, data.toString(), DumperOptions.ScalarStyle.PLAIN));
			// Object arrays, which are table rows, are written as one-line flow sequences.
			representers.put(Object[].class,
					data -> representSequence(Tag.SEQ, Arrays.asList((Object[]) data), DumperOptions.FlowStyle.FLOW));
			// An exact-class entry, checked before the class-hierarchy ones, so EyeData gets the
			// !data tag instead of a plain mapping.
			representers.put(EyeData.class, data -> representMapping(DATA, ((EyeRecord) data).map, DumperOptions.FlowStyle.AUTO));
			// Enums become plain strings and load back as String; table types and ref types are
			// turned back into EyeType by valueOf.
			multiRepresenters.put(Enum.class, data -> representScalar(Tag.STR, ((Enum<?>) data).name()));
			multiRepresenters.put(EyeRecord.class,
					data -> representMapping(Tag.MAP, ((EyeRecord) data).map, DumperOptions.FlowStyle.AUTO));
			multiRepresenters.put(EyeRef.class, data -> {
				EyeRef ref = (EyeRef) data;
				Map<String, Object> m = new LinkedHashMap<>();
				// Type is always written because the loader requires it; the other fields are
				// written only when non-null and load back absent.
				m.put("type", ref.recordType);
				putIfSet(m, "id", ref.recordId);
				putIfSet(m, "label", ref.recordLabel);
				putIfSet(m, "name", ref.recordName);
				putIfSet(m, "description", ref.recordDescription);
				putIfSet(m, "data", ref.recordData);
				return representMapping(REF, m, DumperOptions.FlowStyle.AUTO);
			});
			multiRepresenters.put(EyeTable.class, data -> {
				EyeTable t = (EyeTable) data;
				Map<String, Object> m = new LinkedHashMap<>();
				putIfSet(m, "name", t.getName());
				// Columns are always written, even when empty, since the loader reads them
				// unconditionally.
				m.put("columns", t.getColumnNames());
				putIfSet(m, "types", t.getColumnTypes());
				putIfSet(m, "labels", t.labels);
				putIfSet(m, "descriptions", t.descriptions);
				putIfSet(m, "zoom", t.zoom);
				if (t.useIndex)
					m.put("useIndex", true);
				List<Object[]> rows = new ArrayList<>();
				for (int i = 0; i < t.getRowCount(); i++) {
					// Cloned so widening Integer cells to Long leaves the table's own rows
					// untouched.
					Object[] row = t.getRow(i).clone();
					// Integer columns are written plain and read back as Integer by column type
					for (int c = 0; c < row.length; c++)
						if (row[c] instanceof Integer && t.getColumnTypes() != null && t.getColumnTypes().get(c) == EyeType.Integer)
							row[c] = ((Integer) row[c]).longValue();
					rows.add(row);
				}
				// Always written, even as an empty list, because the loader iterates over it
				// without a null check.
				m.put("rows", rows);
				return representMapping(TABLE, m, DumperOptions.FlowStyle.AUTO);
			});
		}
	}

	private static void putIfSet(Map<String, Object> m, String key, Object value) {
		// A null value leaves the key out, which the loader reads back as null anyway.
		if (value != null)
			m.put(key, value);
	}
}
