package standin;

import eye.EyeMetaInfo;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (standin.PlayServer): courses and their homeworks. A course is a stored record of type
 * course owned by its teacher; its name is the code students join with, a private one (public: false) only with a
 * student id; members lists [account, student id]. A homework is a stored record of type homework naming its course,
 * holding its requirements (home-reqs' min-score, max-std, max-cvar, max-beta, max-drawdown) and the dates it is
 * evaluated over (meta-eval-start-date, meta-eval-end-date). A member who saves a homework saves a copy of their own,
 * which delete (Reset) drops, as does Reset database; the teacher saves the homework itself.
 */
class School {
	private final Store store;
	private final List<EyeRecord> records;
	/** per account, its copies of the homeworks by homework id */
	private final Map<String, Map<Long, EyeRecord>> copies = new HashMap<>();

	School(Store store) {
		this.store = store;
		this.records = store.list("records");
	}

	/**
	 * the routes; backtest and update hand a homework to the screener's own routes (registered before), the
	 * backtest over the homework's evaluation dates
	 */
	void register(Map<String, PlayServer.Route> routes) {
		routes.put("AccountControl/getCourses", call -> courses());
		routes.put("AccountControl/joinCourse", call -> join(call.user(), call.params.get("course"), call.params.get("studentId")));
		routes.put("CourseControl/load", call -> course(call.user(), id(call)));
		routes.put("HomeworkFilterControl/load", call -> homework(call.user(), id(call)));
		routes.put("HomeworkFilterControl/save", call -> save(call.user(), call.record()));
		routes.put("HomeworkFilterControl/delete", call -> reset(call.user(), id(call)));
		PlayServer.Route update = routes.get("PickFilterControl/update"), backtest = routes.get("PickFilterControl/backtest");
		if (update != null)
			routes.put("HomeworkFilterControl/update", update);
		if (backtest != null)
			routes.put("HomeworkFilterControl/backtest", call -> backtest.answer(evaluated(call)));
	}

	/** the courses the user joined and their homeworks, added to the user's home listing (a teacher's are there) */
	EyeRecord home(String user, EyeRecord reply) {
		EyeTable home = (EyeTable) reply.require("home");
		synchronized (store) {
			for (EyeRecord course : records)
				if (EyeType.course.name().equals(course.get("type")) && member(course, user) instanceof List) {
					addRow(home, course);
					for (EyeRecord homework : homeworks(course))
						addRow(home, homework);
				}
		}
		return reply;
	}

	/** the public courses: code and label */
	EyeRecord courses() {
		EyeTable listings = new EyeTable();
		listings.addColumnNames("name", "label");
		synchronized (store) {
			for (EyeRecord course : records)
				if (EyeType.course.name().equals(course.get("type")) && Boolean.TRUE.equals(course.get("public")))
					listings.addRow(course.getName(), course.getLabel());
		}
		EyeRecord reply = new EyeRecord();
		reply.set("listings", listings);
		return reply;
	}

	@SuppressWarnings("unchecked")
	EyeRecord join(String user, String code, String studentId) {
		synchronized (store) {
			EyeRecord course = null;
			for (EyeRecord r : records)
				if (EyeType.course.name().equals(r.get("type")) && r.getName().equalsIgnoreCase(code))
					course = r;
			if (course == null)
				throw refuse("There is no course with the code " + code + ". Check the code with your teacher.");
			if (!Boolean.TRUE.equals(course.get("public")) && (studentId == null || studentId.isEmpty()))
				throw refuse(course.getLabel() + " is a private course: enter your student id to join it");
			if (member(course, user) == null)
				((List<Object>) course.require("members")).add(List.of(user, studentId == null ? "" : studentId));
			EyeRecord reply = new EyeRecord();
			reply.setId(course.getId());
			reply.setLabel(course.getLabel());
			return reply;
		}
	}

	/** the course and its homeworks, with the asking member's grade and submission date of each */
	EyeRecord course(String user, long id) {
		synchronized (store) {
			EyeRecord course = find(id, EyeType.course);
			if (member(course, user) == null)
				throw refuse("You are not in the course " + course.getLabel());
			EyeTable table = new EyeTable();
			table.addColumns("id:Long, label:String, description:String, " + EyeMetaInfo.HOMEWORK_GRADE + ":Float, submitted-on:Date");
			for (EyeRecord homework : homeworks(course)) {
				EyeRecord copy = copies.getOrDefault(user, Map.of()).get(homework.getId());
				table.addRow(homework.getId(), homework.getLabel(), homework.getDescription(),
						copy == null ? null : copy.get(EyeMetaInfo.HOMEWORK_GRADE), copy == null ? null : copy.get("submitted-on"));
			}
			EyeRecord reply = new EyeRecord();
			reply.setId(course.getId());
			reply.setLabel(course.getLabel());
			reply.setDescription(course.getDescription());
			reply.set("homeworks", table);
			return reply;
		}
	}

	/** the member's copy of the homework, or the homework itself before the member saves one */
	EyeRecord homework(String user, long id) {
		synchronized (store) {
			EyeRecord homework = find(id, EyeType.homework);
			if (member(course(homework), user) == null)
				throw refuse("You are not in the course of " + homework.getLabel());
			EyeRecord copy = copies.getOrDefault(user, Map.of()).get(id);
			return page(copy != null ? copy : homework);
		}
	}

	/** a student saves a copy; the teacher saves the homework itself (the values sent, not the empty ones); the reply is the saved page */
	EyeRecord save(String user, EyeRecord request) {
		synchronized (store) {
			EyeRecord homework = find(request.getId(), EyeType.homework);
			EyeRecord course = course(homework);
			if (member(course, user) == null)
				throw refuse("You are not in the course of " + homework.getLabel());
			EyeRecord target = homework;
			if (!user.equals(course.get("account"))) {
				Map<Long, EyeRecord> mine = copies.computeIfAbsent(user, u -> new HashMap<>());
				target = mine.get(homework.getId());
				if (target != null && target.get("submitted-on") != null)
					throw refuse("You have already submitted " + homework.getLabel());
				if (target == null)
					mine.put(homework.getId(), target = copy(homework));
			}
			for (Map.Entry<String, Object> e : request.getEntries())
				if (!e.getKey().equals("id") && !e.getKey().equals("client-task-id") && e.getValue() != null)
					target.set(e.getKey(), e.getValue());
			return page(target);
		}
	}

	/** Reset: drops the student's copy, unless it is submitted */
	EyeRecord reset(String user, long id) {
		synchronized (store) {
			EyeRecord copy = copies.getOrDefault(user, Map.of()).get(id);
			if (copy != null && copy.get("submitted-on") != null)
				throw refuse("Sorry, once you submit your homework, only your professor can reset it.");
			if (copy != null)
				copies.get(user).remove(id);
			EyeRecord reply = new EyeRecord();
			reply.set("userMessage", "Your homework has been reset");
			return reply;
		}
	}

	/** Reset database: the members' copies go with the rest, the homeworks being the seed's again */
	void resetDB() {
		synchronized (store) {
			copies.clear();
		}
	}

	/** the backtest request over the homework's evaluation dates */
	private PlayServer.Call evaluated(PlayServer.Call call) {
		EyeRecord request = call.record();
		synchronized (store) {
			EyeRecord homework = find(request.getId(), EyeType.homework);
			if (homework.get(EyeMetaInfo.EVAL_START_DATE) != null)
				request.set("backtestBegin", homework.get(EyeMetaInfo.EVAL_START_DATE));
			if (homework.get(EyeMetaInfo.EVAL_END_DATE) != null)
				request.set("backtestEnd", homework.get(EyeMetaInfo.EVAL_END_DATE));
		}
		return new PlayServer.Call(call.account, call.params, request.toYaml());
	}

	private static long id(PlayServer.Call call) {
		return Long.parseLong(call.params.get("id"));
	}

	private static PlayServer.Reply refuse(String message) {
		return new PlayServer.Reply(HttpConnectionService.EXPECTED_ERROR, message);
	}

	private static void addRow(EyeTable home, EyeRecord r) {
		home.addRow(r.getLabel(), r.getDescription(), r.get("account"), r.getId(), r.get("type"), false);
	}

	/** the page's view of a stored record: without the stand-in's own keys */
	private static EyeRecord page(EyeRecord r) {
		EyeRecord reply = copy(r);
		for (String key : new String[] { "type", "account", "course" })
			reply.remove(key);
		return reply;
	}

	private static EyeRecord copy(EyeRecord r) {
		EyeRecord copy = new EyeRecord();
		for (Map.Entry<String, Object> e : r.getEntries())
			copy.set(e.getKey(), e.getValue());
		return copy;
	}

	/** the teacher, or the member's [account, student id]; null for neither */
	@SuppressWarnings("unchecked")
	private static Object member(EyeRecord course, String user) {
		if (user.equals(course.get("account")))
			return user;
		for (List<Object> m : (List<List<Object>>) course.require("members"))
			if (user.equals(m.get(0)))
				return m;
		return null;
	}

	private List<EyeRecord> homeworks(EyeRecord course) {
		List<EyeRecord> list = new ArrayList<>();
		for (EyeRecord r : records)
			if (EyeType.homework.name().equals(r.get("type")) && course.getId().equals(((Number) r.require("course")).longValue()))
				list.add(r);
		return list;
	}

	private EyeRecord course(EyeRecord homework) {
		return find(((Number) homework.require("course")).longValue(), EyeType.course);
	}

	private EyeRecord find(Long id, EyeType type) {
		for (EyeRecord r : records)
			if (type.name().equals(r.get("type")) && r.getId().equals(id))
				return r;
		throw refuse("There is no " + type.label() + " " + id);
	}
}
