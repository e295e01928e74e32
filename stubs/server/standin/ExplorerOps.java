package standin;

import eye.EyeConstants;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (standin.PlayServer): the Explorer's operations on the stored records, by id. Renames,
 * deletes, copies (new ids), moves, re-ranks (a higher rank lists first in getHome) and group descriptions (the macro
 * labelled Template:&lt;group&gt;). Only the records of the asking account change; a refusal is a 411 with its message.
 */
class ExplorerOps {
	private final Store store;
	private final List<EyeRecord> records;

	ExplorerOps(Store store) {
		this.store = store;
		this.records = store.list("records");
	}

	void register(Map<String, PlayServer.Route> routes) {
		routes.put("AccountControl/rename", call -> rename(call.user(), call.record()));
		routes.put("AccountControl/deleteGroup", call -> deleteGroup(call.user(), call.record()));
		routes.put("AccountControl/copyGroup", call -> copyGroup(call.user(), call.record()));
		routes.put("AccountControl/moveGroup", call -> moveGroup(call.user(), call.record()));
		routes.put("AccountControl/renameGroup", call -> renameGroup(call.user(), call.record()));
		routes.put("FormulaControl/addGroupDescription", call -> addGroupDescription(call.user(), call.record()));
		// the Explorer's delete and rank go to the root of the page it is shown on; a page's own delete is the same request
		for (String root : new String[] { "Holding", "Formula", "PickFilter", "TradingModel", "Watchlist", "StockPick" }) {
			routes.putIfAbsent(root + "Control/delete", call -> delete(call.user(), Long.valueOf(call.params.get("id"))));
			routes.put(root + "Control/updateRank", call -> updateRank(call.user(), Long.valueOf(call.params.get("id")),
					Integer.parseInt(call.params.get("rank"))));
		}
	}

	/** newLabel replaces the last part of the label; the group stays */
	EyeRecord rename(String user, EyeRecord request) {
		synchronized (store) {
			EyeRecord r = mine(user, ((Number) request.require("id")).longValue());
			String label = group(r.getLabel()) + (String) request.require("newLabel");
			checkFree(user, (String) r.get("type"), label, r);
			r.setLabel(label);
			return new EyeRecord();
		}
	}

	EyeRecord delete(String user, long id) {
		synchronized (store) {
			EyeRecord r = mine(user, id);
			records.remove(r);
			return message("Deleted " + r.getLabel());
		}
	}

	EyeRecord updateRank(String user, long id, int rank) {
		synchronized (store) {
			EyeRecord r = mine(user, id);
			r.set("rank", rank);
			records.sort(Comparator.comparingInt((EyeRecord x) -> -((Number) x.get("rank", 0)).intValue()));
			return message(r.getLabel() + " now has rank " + rank);
		}
	}

	EyeRecord deleteGroup(String user, EyeRecord request) {
		synchronized (store) {
			records.removeAll(refs(user, request, true));
			return new EyeRecord();
		}
	}

	/** the copies go to the asking account, their group renamed "<group> copy" */
	EyeRecord copyGroup(String user, EyeRecord request) {
		synchronized (store) {
			List<EyeRecord> group = refs(user, request, false);
			String prefix = commonGroup(group);
			long id = newId();
			List<EyeRecord> copies = new ArrayList<>();
			for (EyeRecord r : group) {
				EyeRecord copy = EyeRecord.load(r.toYaml());
				copy.setId(id++);
				copy.set("account", user);
				copy.remove("rank");
				copy.setLabel(replaceGroup(r.getLabel(), prefix, prefix.isEmpty() ? "Copy" : prefix + " copy"));
				checkFree(user, (String) copy.get("type"), copy.getLabel(), null);
				copies.add(copy);
			}
			records.addAll(copies);
			return new EyeRecord();
		}
	}

	/** the group the records share goes under the target group */
	EyeRecord moveGroup(String user, EyeRecord request) {
		synchronized (store) {
			List<EyeRecord> group = refs(user, request, true);
			String prefix = commonGroup(group);
			String target = ((String) request.require("target")).trim();
			String parent = prefix.contains(":") ? prefix.substring(0, prefix.lastIndexOf(':')) : "";
			relabel(user, group, parent, parent.isEmpty() ? target : target + ":" + prefix.substring(parent.length() + 1));
			return new EyeRecord();
		}
	}

	/** the records' labels in group original move to group replacement (leaf: one record, either may be empty) */
	EyeRecord renameGroup(String user, EyeRecord request) {
		synchronized (store) {
			String original = ((String) request.require("original")).trim();
			String replacement = ((String) request.require("replacement")).trim();
			List<EyeRecord> group = refs(user, request, true);
			for (EyeRecord r : group)
				if (!original.isEmpty() && !r.getLabel().startsWith(original + ":"))
					throw refuse(r.getLabel() + " is not in " + original);
			relabel(user, group, original, replacement);
			return new EyeRecord();
		}
	}

	/** sets the description of the user's macro Template:<group>, made when there is none */
	EyeRecord addGroupDescription(String user, EyeRecord request) {
		synchronized (store) {
			String label = (String) request.require("label");
			EyeRecord template = null;
			for (EyeRecord r : records)
				if (r.get("account").equals(user) && EyeType.macro.name().equals(r.get("type")) && label.equalsIgnoreCase(r.getLabel()))
					template = r;
			if (template == null) {
				template = new EyeRecord();
				template.setId(newId());
				template.set("type", EyeType.macro.name());
				template.set("account", user);
				template.setLabel(label);
				records.add(template);
			}
			template.setDescription((String) request.get("description"));
			return new EyeRecord();
		}
	}

	long newId() {
		long id = 0;
		for (EyeRecord r : records)
			id = Math.max(id, r.getId());
		return id + 1;
	}

	private void relabel(String user, List<EyeRecord> group, String original, String replacement) {
		List<String> labels = new ArrayList<>();
		for (EyeRecord r : group) {
			String label = replaceGroup(r.getLabel(), original, replacement);
			checkFree(user, (String) r.get("type"), label, r);
			labels.add(label);
		}
		for (int i = 0; i < group.size(); i++)
			group.get(i).setLabel(labels.get(i));
	}

	/** the stored records of the request's typed-refs ([type, id, label] each); mine: all must be the user's */
	@SuppressWarnings("unchecked")
	private List<EyeRecord> refs(String user, EyeRecord request, boolean mine) {
		List<EyeRecord> found = new ArrayList<>();
		for (List<Object> ref : (List<List<Object>>) request.require("typed-refs")) {
			long id = ((Number) ref.get(1)).longValue();
			found.add(mine ? mine(user, id) : find(user, id));
		}
		if (found.isEmpty())
			throw refuse("The group holds no records");
		return found;
	}

	EyeRecord find(String user, long id) {
		for (EyeRecord r : records)
			if (r.getId() == id && (r.get("account").equals(user) || r.get("account").equals(EyeConstants.GLOBAL)))
				return r;
		throw refuse("There is no record " + id);
	}

	EyeRecord mine(String user, long id) {
		EyeRecord r = find(user, id);
		if (!r.get("account").equals(user))
			throw refuse(r.getLabel() + " is shared by " + r.get("account") + ": copy it to change it");
		return r;
	}

	/** refuses an empty name, and a label another record of the user's of that type has */
	private void checkFree(String user, String type, String label, EyeRecord self) {
		if (label.isEmpty() || label.endsWith(":"))
			throw refuse("Please enter a name");
		for (EyeRecord r : records)
			if (r != self && r.get("account").equals(user) && type.equals(r.get("type")) && label.equalsIgnoreCase(r.getLabel()))
				throw refuse("You already have a " + EyeType.valueOf(type).label() + " named " + label);
	}

	/** the label's group with its trailing ':', or "" */
	private static String group(String label) {
		return label.contains(":") ? label.substring(0, label.lastIndexOf(':') + 1) : "";
	}

	/** the longest group path (no trailing ':') all the labels are in */
	private static String commonGroup(List<EyeRecord> group) {
		String prefix = group(group.get(0).getLabel());
		for (EyeRecord r : group)
			while (!r.getLabel().startsWith(prefix))
				prefix = group(prefix.substring(0, prefix.length() - 1));
		return prefix.isEmpty() ? "" : prefix.substring(0, prefix.length() - 1);
	}

	private static String replaceGroup(String label, String original, String replacement) {
		String rest = original.isEmpty() ? label : label.substring(original.length() + 1);
		return replacement.isEmpty() ? rest : replacement + ":" + rest;
	}

	private static EyeRecord message(String text) {
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", text);
		return reply;
	}

	private static PlayServer.Reply refuse(String message) {
		return new PlayServer.Reply(HttpConnectionService.EXPECTED_ERROR, message);
	}
}
