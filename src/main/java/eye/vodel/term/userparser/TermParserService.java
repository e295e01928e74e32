package eye.vodel.term.userparser;

import eye.EyeInfo;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.EditorPropService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;
import eye.util.BooleanUtil;
import eye.util.NumberUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;
import eye.vodel.VodelVisitor;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.ClassifyOp;
import eye.vodel.term.CompoundOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.InfixOp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.SubRoutineOp;
import eye.vodel.term.TemplateOp;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A parser turns text into a lisp style list and then into a TermVodel.
 * 
 * This depends on details of Vodels (eg initValue) so needs to be different for each implementation of a vodel.
 * 
 * Some sample terms:
 * 
 * performance is new b
 * b is performance < 25
 * performance 2 years ago of b
 * performance of b 2 years ago
 * performance is new of b
 * ((b.performance > 25) and (performance <0)) or b.sector is food
 * performance < 0 or b.performance > 25
 * prevailing trend of b energy
 * prevailing trend of (b or c) sector is energy or transportation
 */
public class TermParserService extends EyeService {
	/**
	 * These all follow an infix operator.
	 * 
	 * Add parenth so they don't end up in adjacent ops.
	 */
	public static String[] infixOps = "< > = / * + ( )".split(" ");

	/**
	 * Words that are simply used for construction, and reasonable in any order. Commas and "of" are always
	 * optional.
	 */
	public static String FILLER = "ago, years, of, by, days, day, to, of, where";

	public static TermParserService get() {
		return ServiceUtil.requireService(TermParserService.class);
	}

	/**
	 * Is the string an expression?
	 */
	public static boolean isExpr(String s) {
		// Strings shorter than three characters are never treated as expressions, and neither is
		// any text holding "//".
		if (s.length() < 3 || s.contains("//"))
			return false;
		if (s.contains(" "))
			return true;
		for (String o : infixOps)
			if (s.contains(o))
				return true;
		return false;
	}

	/**
	 * Does string hold a possible human readable property name?
	 */
	public static boolean isPossiblyProp(String s) {
		// The Java-style name is split at its word boundaries with spaces first, so a single
		// camel-case word can still yield two or more tokens.
		s = StringUtil.addSepToJavaNormalFormName(s, " ");
		String[] tokens = s.split(" ");
		if (tokens.length < 2)
			return false;
		// it has two or more tokens: all but the last are alpha, the last one
		// is alphanumeric
		for (int i = 0; i < tokens.length; i++) {
			String t = tokens[i];
			if (i == tokens.length - 1) {
				if (!StringUtils.isAlphanumeric(t))
					return false;
			} else {
				if (!StringUtils.isAlpha(t))
					return false;
			}
			// A token that reads as a boolean or names an operator disqualifies the whole phrase,
			// so "is new" or "a and b" go through normal parsing.
			if (BooleanUtil.toBooleanObject(t) != null)
				return false;
			if (OpService.get().allOperators.get(t) != null)
				return false;
		}
		return true;

	}

	/**
	 * Matches only a single nonzero digit followed by q or y, such as "2y" or "3Q"; "10y" and "0y"
	 * do not match.
	 */
	private static Pattern Q_OR_Y = Pattern.compile("[1-9](q|Q|y|Y)");

	public static TermVodel parse(String text) {
		if (StringUtil.isEmpty(text)) {
			throw new UserParseException("Cannot parse empty text!");
		}
		try {
			return get().doParse(text);
		} catch (Throwable e) {
			if (UserException.isExpected(e))
				throw (UserException) e;
			// Only short, single-line text without braces is logged, so pasted code blocks and
			// test runs do not flood the warning log.
			if (text.length() < 100 && !StringUtil.containsAny(text, BLOCKERS) && !EyeInfo.TESTING)
				Log.warning("parseException='" + text + "'");
			throw new UserParseException("Could not understand " + text, e);
		}
	}

	public EditorPropService propService;

	/**
	 * Holds the operators as they are found in the tree, sorted by rank
	 */
	private List<Operator> ops;

	/**
	 * The text being parsed, for debugging
	 */
	private String current;

	Tokenizer tokenizer;

	/**
	 * Holds various patter matching and replacement detection
	 */
	private static class Tokenizer {
		private static String CAT = ServiceUtil.getCat(TermParserService.class);

		/**
		 * These phrases should be replaced with a fully specified op.
		 * 
		 * It is necessary to do some replacements before tokenizing, especially of compound operator names, or
		 * else we won't find them.
		 */
		List<String> opNamesWithSpaces;
		List<String> opNames;

		/**
		 * These all are contatenated with the keywords they are associated with.
		 */
		private final HashSet<String> suffixes;

		/**
		 * These may be omitted from a postfix op if they exist. Typically they are just chatter that's unnecessary
		 * 
		 * 'of' is hard wired.
		 */
		private HashSet<String> filler;

		/**
		 * Detect and replace these phrases after normal tokenization and preformatting.
		 * 
		 * These are not named as operators, but they are operators at some other level
		 */
		private HashMap<String, String> replacements;

		Pattern preservedSep;

		/**
		 * matches "(a or b or c or d) is in the top 20%"
		 */
		private final Pattern topX = Pattern.compile("(\\S+) is in the top ([0-9][0-9]?)[%]");

		/**
		 * match any number followed by year, y or years
		 */
		private final Pattern numberYear = Pattern.compile("(^|[ ])([0-9]+) +(year|y|years)($|[ ])");

		private Tokenizer() {
			// Matches any of the single infix characters, each kept as its own token
			String mush = new String();
			for (String s : TermParserService.infixOps) {
				if (mush.length() > 0)
					mush += "|";
				mush += "[" + s + "]";
			}
			preservedSep = Pattern.compile(mush);

			opNamesWithSpaces = new ArrayList<>();
			opNames = new ArrayList<>();
			replacements = new HashMap<>();
			suffixes = new HashSet<>();
			filler = new HashSet<>();

			for (Operator op : OpService.get().allOperators) {
				if (op instanceof CompoundOp && op.isUserOp()) {
					if (op.syn != null) {
						// Only the text before the first comma of syn is used as a match.
						addMatch(op, StringUtil.substring(op.syn, null, ",", false));
					}
					if (op.getName().length() > 4) {
						/**
						 * For user ops, we try to do some postfix parsing:
						 */
						String phrase = op.getName().replaceAll("[-_]", " ");
						if (!op.getName().equals(phrase)) {
							addMatch(op, phrase);
							addMatch(op, phrase.replace(" ", ""));

							// Suffix is the last word by convention:
							String suf = StringUtils.substringAfterLast(op.getName(), "-");
							suffixes.add(suf);
						}
						if (op instanceof TemplateOp) {
							TemplateOp template = (TemplateOp) op;
							for (Object part : template.template) {
								if (part instanceof String) {
									filler.add((String) part);
								}
							}
						}
					}
				}
			}

			// This replaces the whole set, so template words gathered into filler above are
			// discarded and only the FILLER list applies.
			filler = new HashSet<>(ArrayUtil.toList(FILLER.split(", *")));

			/**
			 * The presence of !=, equals has problems due to the mangle routine. To get around this, we detect !=
			 * and swap it out.
			 */
			addToPreFormat("!=", Ops.NOT_EQUALS);
			// Entries are applied in order after the op-name replacements added earlier, so a
			// double space becomes a comma only after those have run.
			addToPreFormat("  ", ",");
		}

		/**
		 * Perform some global comparisons and replacements elsewhere.
		 */
		String preFormat(String text) {
			// Only the first "is in the top N%" occurrence is rewritten; N is one or two digits,
			// so "x is in the top 20%" becomes "rank-top x 20".
			Matcher m = topX.matcher(text);
			if (m.find()) {
				String a = m.group(1);
				String b = m.group(2);
				String r = "rank-top " + a + " " + b;
				text = text.replace(m.group(0), r);
			}

			// Only the first match is rewritten: " 2 years " becomes " 2y ", which Q_OR_Y later
			// parses as a number. The match consumes its surrounding spaces, so they are put back.
			m = numberYear.matcher(text);
			if (m.find()) {
				String txt = m.group(2);
				txt = " " + txt;
				txt += "y ";
				text = text.substring(0, m.start()) + txt + text.substring(m.end());
			}

			// Replacement runs in registration order, so an earlier phrase can change text a later
			// phrase would have matched.
			for (int i = 0; i < opNamesWithSpaces.size(); i++) {
				text = text.replace(opNamesWithSpaces.get(i), opNames.get(i));
			}
			return text;
		}

		/**
		 * Tokenize an expression, handling string literals, and any other problem
		 * 
		 * Builds a list of tokens separated out, while preserving some with internal spaces.
		 */
		LinkedList<String> tokenize(String text) {
			text = preFormat(text);
			Log.config("preformat: " + text, CAT);
			LinkedList<String> tokens = new LinkedList<>();

			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				String s = Character.toString(c);
				boolean comma = c == ',';
				// Character 160 is the non-breaking space, which isWhitespace does not report.
				boolean sep = Character.isWhitespace(c) || c == 160;
				if (comma || sep || preservedSep.matcher(s).matches()) {
					if (buffer.length() > 0) {
						tokens.add(buffer.toString());
						buffer = new StringBuilder();
					}
					if (comma) {
						tokens.add(",");
					}
				} else {
					buffer.append(s);
				}
				// Infix characters end the current word and are then added as their own token, so
				// "a<3" yields "a", "<", "3".
				if (preservedSep.matcher(s).matches()) {
					assert s.length() > 0;
					tokens.add(s);
				}
			}
			if (buffer.length() > 0) {
				tokens.add(buffer.toString());
			}

			/**
			 * Detect fillers (sector of x)
			 */
			for (int i = 1; i < tokens.size(); i++) {
				String tok = tokens.get(i);
				if (filler.contains(tok)) {
					// remove(Object) deletes the first equal token, which may lie before i; the
					// index is stepped back either way.
					tokens.remove(tok);
					i--;
				} else {

					if (suffixes.contains(tok)) {
						// We have one of the special suffixes! Search
						// backwards for the first match in this remaining
						// list of tokens.
						for (int j = i - 1; j >= 0; j--) {
							String w = tokens.get(j);
							String ww = w + "-" + tok;
							Operator op = OpService.get().allOperators.get(ww);
							if (op != null) {
								tokens.set(j, ww);
								tokens.remove(i);
								i--;
								break;
							}
						}
					}
				}
			}

			/**
			 * Replacements
			 */
			for (int i =0; i < tokens.size(); i++) {
				String tok = tokens.get(i);
				String replacement = replacements.get(tok);
				if (replacement != null) {
					Log.config(tok + "->" + replacement, CAT);
					tokens.set(i, replacement);
				}
			}

			return tokens;
		}

		/**
		 * Note that if the two match strings are identical we need to check and make sure they don't get double
		 * processed.
		 * 
		 * @param op
		 * @param match
		 */
		private void addMatch(Operator op, String match) {
			// Phrases with spaces must be replaced in the raw text before tokenizing, since
			// tokenizing would split them; single words are swapped per token.
			if (match.contains(" ")) {
				opNamesWithSpaces.add(match);
				opNames.add(op.getName());
			} else {
				replacements.put(match, op.getName());
			}
		}

		private void addToPreFormat(String old, Operator op) {
			opNamesWithSpaces.add(old);
			opNames.add(op.getName());

		}

		private void addToPreFormat(String old, String newName) {
			opNamesWithSpaces.add(old);
			opNames.add(newName);

		}
	}

	public TermParserService() {
	}

	@Override
	protected void init() {
		tokenizer = new Tokenizer();
		this.propService = PropLookupService.get();
	}

	private static String[] BLOCKERS = new String[] { "\n", "\t", "{" };

	public TermVodel doParse(String text) {
		/**
		 * Check for straight property name match with no look ahead!
		 * 
		 * We do this BEFORE tokenizing, so preformat's replacement of prop names with op names has not happened yet.
		 */
		if (isPossiblyProp(text)) {
			Prop prop = PropLookupService.get().guessByAnyPhrase(text);
			if (prop != null) {
				Log.info("Using prop guessing, " + text + " became " + prop);
				return new ValueTermVodel(prop);
			}
		}

		this.current = text;
		LinkedList<String> tokens = tokenizer.tokenize(text);
		config("tokens:" + tokens);

		ParserNode root = new ParserNode();
		// ops is reset per parse; this instance field makes concurrent parses on the shared
		// service interfere.
		ops = new ArrayList<>();
		addOps(tokens, root);
		config("ops:" + ops);
		assert ops != null;
		config("nodes:" + root.toPrettyString() + "\n");
		TermVodel clause = root.collapse();

		// The constructor alone runs the visit; the object is not kept.
		new Cleanup(clause);

		return clause;
	}

	/**
	 * Take out redundant terms
	 * 
	 */
	private static class Cleanup extends VodelVisitor<TermVodel> {

		public Cleanup(TermVodel vodel) {
			super(TermVodel.class);
			vodel.getChildren().visit(this);
		}

		@Override
		public boolean beginVisit(TermVodel term) {
			return true;
		}

		@Override
		public void endVisit(TermVodel term) {
			cleanupInfix(term);
			term.becomeOp(term.op);
		}

		/**
		 * Collapse (!a and b) and c to !a and b and c
		 * 
		 * @param term
		 */
		private void cleanupInfix(TermVodel term) {
			if (term.op instanceof InfixOp) {
				if (term.getChildCount() > 0) {
					// Remember: getX from Term are fixed
					TermVodel x = (TermVodel) term.getLastChild();
					// Only the last child is merged, and only when it uses the same op instance,
					// so "(a and b) and c" flattens but a differing op stays nested.
					if (x.op == term.op) {
						x.removeFromParent();
						term.getChildren().addAll(x);
					}
				}
			}
		};
	}

	/**
	 * 
	 * 
	 *         An unprocessed tree node. Typically used either holds an op, or a term. We collapse it when we are
	 *         ready
	 */

	private class ParserNode extends LinkedList<ParserNode> implements PrettyPrintable {
		public String parsingText;
		public TermVodel result;
		public Operator op;
		boolean parsed;

		/**
		 * Turn a text node to a term processing node
		 */
		public TermVodel ensureTerm() {
			assert op != null;
			// A node is turned into a term once; after this op is cleared and result carries it.
			if (result != null) {
				assert result.op == op;
				return result;
			}
			assert result == null : result + " should not exist ";
			result = new TermVodel();
			result.op = op;
			op = null;

			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// Identity equality is needed because indexOf, remove and contains on the parent list
			// must find this exact node, not an equal-looking sibling list.
			return this == obj;
		}

		public String getHandle() {
			if (op != null)
				return op.getName();
			if (result != null)
				return result.getHandle();
			if (parsingText != null)
				return parsingText;
			if (size() > 0)
				return super.toString();
			if (size() == 0 && result == null && op == null) {
				return "empty node";
			}
			return "bad node";
		}

		@Override
		public void toPrettyString(String indent, StringBuilder buf) {
			buf.append(indent);
			String ind = indent + "    ";

			if (result != null) {
				buf.append("{");
				result.toPrettyString(ind, buf);
				buf.append("}");
			} else if (size() > 0 && result == null && op == null) {
				buf.append("()");
			} else
				buf.append(getHandle());
			for (ParserNode child : this) {
				child.toPrettyString(ind, buf);
			}
		}

		@Override
		public String toString() {
			if (size() > 0)
				return super.toString();
			return getHandle();
		}

		public TermVodel toTerm() {
			if (this.parsed)
				return result;
			if (this.size() > 0) {
				result = collapse();
			} else {
				assert result != null : "Cannot parse " + toPrettyString();
			}
			parsed = true;

			return result;
		}

		/**
		 * Evidentally this xNode is being used as an arg. Consume it.
		 * 
		 * @param xNode
		 * @param follows
		 *            bind an unparsed op in xNode instead of taking it as a bare term
		 */
		protected TermVodel ensureTerm(ParserNode xNode, boolean follows) {
			if (!xNode.parsed) {
				if (xNode.op != null) {
					if (follows) {
						bindOp(xNode);
						assert xNode.parsed;
					} else {
						// We don't bind classify, prev, and so on
						TermVodel term = new TermVodel();
						term.op = xNode.op;
						xNode.result = term;
						xNode.parsed = true;
					}
				}
			}
			return xNode.toTerm();
		}

		/**
		 * Walk the text node list looking for base operators AND for appropriate children, combine them.
		 * 
		 * @param canBiteMuch
		 *            We don't scan for infix and so on operators unless they accept their immediate neighbors.
		 * 
		 * @return true if any operator was bound
		 */
		protected boolean scanForOps(boolean canBiteMuch) {
			boolean parsed = false;
			// Operators are tried in rank order
			for (Operator x : ops) {
				// Only the rightmost unparsed occurrence per op is bound on each pass, so repeated
				// ops are bound one per pass, right to left.
				int idx = findLastOp(x, canBiteMuch);

				if (idx == -1)
					continue;
				ParserNode yNode = get(idx);
				bindOp(yNode);
				parsed = true;
			}
			return parsed;

		}

		private boolean accepts(OpType t) {
			if (result != null)
				return result.getCurrentType().accepts(t);
			if (op != null) {
				return op.getReturnType().accepts(t);
			}
			// A plain text node accepts any type.
			return true;
		}

		private void bindAbstractSeq(final ParserNode yNode) {
			yNode.ensureTerm();
			// last operator consumes the rest
			for (int i = indexOf(yNode) + 1; i < size();) {
				ParserNode child = get(i);
				if (!consumeSibling(yNode, child, true)) {
					break;
				}
			}
		}

		private ParserNode bindClassify(final ParserNode yNode) {
			TermVodel term = yNode.ensureTerm();
			ClassifyOp classifier = (ClassifyOp) term.op;

			for (int i = indexOf(yNode) + 1; i < size();) {
				ParserNode op = get(i);
				if (op.op instanceof ClassifyOp) {
					// Consume this new ffs classifier
					if (op.result != null)
						term.getChildren().addAll(op.result);

					// A classifier node with no children is dropped; otherwise its first child is
					// taken as the value text.
					if (op.size() == 0) {
						remove(i);
						continue;
					} else
						op = op.removeFirst();
				} else if (op.op == null) {

				} else
					break;

				ValueTermVodel arg = new ValueTermVodel();
				arg.codedFormatter = classifier;
				try {
					arg.callSetValue(op.parsingText);
					term.add(arg);
					remove(i);
				} catch (Throwable e) {
					Log.info(e, "term.parser");
					// This is the way we exit for now
					break;
				}
			}
			return yNode;

		}

		/**
		 * This has been parsed into an infix expression
		 * 
		 * @param yNode
		 */
		private void bindInfix(final ParserNode yNode) {
			/**
			 * x has been parsed, we need to figure out right args
			 */

			TermVodel term = yNode.ensureTerm();
			InfixOp infix = (InfixOp) term.op;
			ParserNode xNode;

			/**
			 * We bind two ways, depending on what kind of op it is. Some like = and "and" eat lists while others
			 * eat a single neighbor.
			 */
			/**
			 * If it's an = or a greater than, eat a serious number of args.
			 */
			if (indexOf(yNode) >= 2 && infix.argType == OpType.boolOp) {
				xNode = new ParserNode();
				while (indexOf(yNode) != 0) {
					xNode.add(this.remove(0));
				}
				this.add(0, xNode);
			} else {
				// unary prefix: eat just the previous.
				xNode = previous(yNode);
			}

			// =a =3 =b is 5;
			consumeSibling(yNode, xNode, false);
			if (!contains(yNode))
				return;

			// Chains of the same infix op, like 1<2>3<4>5, fold into this term; a missing left
			// operand is filled with an empty value.
			while (previous(yNode) != null && previous(yNode).op == infix) {
				// 1<2>3<4>5
				// the first time through, we remove the classifyNode
				// and add the new phrase as the left hand side:
				// result:([1,2],3<4>5)
				// 2nd time through, we put the new phrase as the left
				// side:
				// [[[1,2],3],[4,5]
				xNode = previous(yNode);
				remove(xNode);
				if (!consumeSibling(yNode, previous(yNode), false, true)) {
					term.add(0, new ValueTermVodel());
				}
			}

			if (term.getChildCount() == 0) {
				// Bad parse: not sure if this can ever happen
				/// try to double up
				term.add(new ValueTermVodel());
			}
			// A missing right operand is filled with an empty ValueTermVodel so the infix term
			// always has a right side.
			if (!consumeSibling(yNode, next(yNode), true)) {
				term.add(new ValueTermVodel());
			}

		}

		/**
		 * This operator has been discovered in the tree. See if it consumes any near neighbors
		 * 
		 * @param yNode
		 * @return the bound node
		 * 
		 */

		private ParserNode bindOp(final ParserNode yNode) {
			assert !yNode.parsed;

			CompoundOp x = (CompoundOp) yNode.op;
			assert x != null : yNode + " does not have an op";
			if (x instanceof InfixOp) {
				bindInfix(yNode);
			} else if (x instanceof TemplateOp) {
				bindTemplate(yNode);
			} else if (x instanceof ClassifyOp) {
				bindClassify(yNode);
			} else if (x instanceof AbstractSeqOp) {
				bindAbstractSeq(yNode);
			} else {
				throw new UserParseException("Could not parse " + this);
			}

			yNode.parsed = true;
			assert yNode.result != null;
			return yNode;
		}

		/**
		 * We bind the given template as required, bind as many args as needed then bind all trailing args
		 * 
		 * @param yNode
		 */
		private void bindTemplate(final ParserNode yNode) {
			TemplateOp x = (TemplateOp) yNode.op;
			TermVodel v = yNode.ensureTerm();

			/**
			 * If we don't have any lead args, see if they exist.
			 */
			{
				assert this.contains(yNode);
				int argsLeft = x.leadingArgs;
				while (argsLeft > 0) {
					ParserNode tNode = previous(yNode);
					if (!consumeSibling(yNode, tNode, false)) {
						if (!contains(yNode))
							return;
						break;
					}
					argsLeft--;
				}

				// Missing leading args are padded with empty values so arg positions stay fixed.
				while (v.getChildCount() < x.leadingArgs)
					v.add(new ValueTermVodel());
			}

			// comma and numbers don't increase on the second iteration, they
			// consume the same
			// rightside.

			{
				assert this.contains(yNode);
				int argsSet = 0;
				int i = indexOf(yNode) + 1;
				assert yNode.result == v;
				while (i < size() && argsSet < x.trailingArgs) {
					ParserNode tNode = get(i);
					if (consumeSibling(yNode, tNode, true)) {
						argsSet++;
						assert contains(yNode) : tNode + " should not have somehow removed " + x;
						continue;
					}
					break;
				}
			}

		}

		/**
		 * Called to collapse a phrase in parenthesis. Returns it as a term.
		 */
		private TermVodel collapse() {
			if (size() == 0) {
				return this.toTerm();
			}
			collapseCompound();

			// A parse that leaves more than one node here is a failure; the message carries the
			// full text for debugging.
			assert size() == 1 : this + " should have exactly one node left. Original text:\n" + current + "\n"
					+ " current " + this.toPrettyString();
			ParserNode child = pop();
			result = child.toTerm();
			return result;
		}

		/**
		 * Turn this into a term, scanning recursively for substuctures.
		 */
		private void collapseCompound() {
			// Recurse down a step
			for (ParserNode yNode : this) {
				if (yNode.size() > 0) {
					yNode.collapse();
				}
			}

			/**
			 * Scan the top until it settles down.
			 * 
			 */
			for (int i = 0; i < 10; i++) {
				if (!scanForOps(true))
					break;
			}
			/**
			 * One final pass, less tollerant
			 */
			scanForOps(false);

			parsed = true;
		}

		/**
		 * Postfix operators are applied first immediately. Once that's done, then infix operators bind to their
		 * neighbors.
		 * 
		 * @param me
		 *            the node holding the operator
		 * @param nate
		 *            the neighbouring node to consume
		 * @param isPrefix
		 *            bind an unparsed op in nate first
		 * @return true if nate was consumed
		 */
		private boolean consumeSibling(final ParserNode me, final ParserNode nate, boolean isPrefix) {
			return consumeSibling(me, nate, isPrefix, false);
		}

		/**
		 * 
		 * @param prepend
		 *            put the child at the head of the list
		 */
		private boolean consumeSibling(final ParserNode me, final ParserNode nate, boolean isPrefix,
				boolean prepend) {

			if (nate == null)
				return false;
			assert this.contains(nate);
			TermVodel yResult = ensureTerm(nate, isPrefix);
			// If nate's term already contains me, me was bound elsewhere; me is dropped from this
			// list and nothing is consumed.
			if (me.result.isDescendantOf(yResult)) {
				/**
				 * This can happen when an xNode gets parsed somewhere else earlier in the list.
				 */
				config(me + " has already been consumed by " + yResult);
				assert this.contains(nate);
				assert !this.contains(me);
				assert me.parsed;
				this.remove(me);
				return false;
			}
			assert me.result.getParent() == null;

			assert this.contains(nate) : me.result.toPrettyString() + " is trying to aquire  " + yResult.toPrettyString();

			// Nate is consumed only when the op accepts its type; otherwise both nodes stay where
			// they are.
			if (me.result.op.matchesAnyChild(yResult.getCurrentType())) {
				assert this.contains(nate) : this.toPrettyString() + " does not contain " + nate;
				assert nate.parsed;
				this.remove(nate);

				if (prepend)
					me.result.add(0, yResult);
				else
					me.result.add(yResult);
				return true;
			}
			assert this.contains(nate);
			return false;

		}

		private int findLastOp(Operator x, boolean mustAcceptNeighbors) {
			for (int i = this.size() - 1; i >= 0; i--) {
				ParserNode yNode = this.get(i);
				if (yNode.op == x && !yNode.parsed) {
					if (mustAcceptNeighbors) {
						if (x instanceof InfixOp) {
							InfixOp op = (InfixOp) x;
							boolean ok = true;
							if (i > 0) {
								ParserNode tNode = get(i - 1);
								if (!tNode.accepts(op.argType)) {
									ok = false;
								}
								if (!ok) {
									TermParserService.this.config(yNode + "[" + i
											+ "] is delayed as it did not accept previous " + tNode);
									continue;
								}
							}

							if (i < size() - 1) {
								ParserNode tNode = get(i + 1);
								if (!tNode.accepts(op.argType)) {
									ok = false;
								}
								if (!ok) {
									TermParserService.this.config(yNode + "[" + i + "] is delayed as it did not accept "
											+ tNode);
									continue;
								}
							}
						}
					}
					return i;
				}
			}
			return -1;
		}

		private ParserNode next(ParserNode yNode) {
			int i = this.indexOf(yNode);
			i++;
			if (i < this.size()) {
				return this.get(i);
			}
			return null;
		}

		private ParserNode previous(ParserNode yNode) {
			int i = this.indexOf(yNode);
			i--;
			if (i < 0) {
				return null;
			}
			return this.get(i);
		}

	}

	/**
	 * Try to parse it. Low level parsing: tokens to term
	 * 
	 * The tree can end up with tokenNodes as children, onces at the top level. They represent groupings which
	 * should take affect at the top, such as (...):
	 * 
	 * <pre>
	 *    a = b or (c and d)
	 *    ->[a,=,b,or,[c,and,d]]
	 *
	 * This is better than making a term since it lets us get rid of extraneous grouping
	 * </pre>
	 * 
	 * @param tokens
	 * @param parent
	 * @throws UserParseException
	 */
	private void addOps(LinkedList<String> tokens, ParserNode parent) {
		boolean lastWasFormatter = false;

		while (!tokens.isEmpty()) {
			String t = tokens.pop();
			ParserNode child = new ParserNode();
			Operator xop = null;
			// Words starting with an upper-case letter are never looked up as operators.
			if (!StringUtil.isFirstLetterUpperCase(t)) {
				xop = OpService.get().allOperators.get(t);
			}
			if (xop instanceof CompoundOp) {
				child.op = xop;
				ops.add(xop);
			} else if (t.equals("(")) {
				child.parsingText = "(";
				addOps(tokens, child);
			} else if (t.equals(")")) {
				// A closing parenthesis ends this level without sorting ops; the sort runs when
				// the outermost call finishes.
				return;
			} else if (t.equals("?")) {
				child.result = new ValueTermVodel();
			} else if (t.equalsIgnoreCase("import") || t.equalsIgnoreCase("$")) {
				child.result = createImport(tokens);
			} else if (lastWasFormatter) {
				child.parsingText = t;
			} else {
				if (Q_OR_Y.matcher(t).matches()) {
					double a = NumberUtil.parseWithTradingDays(t);
					child.result = new ValueTermVodel(a);
				} else if (","
						.contentEquals(t) || "over".contentEquals(t)) {
					/**
					 * This is such a common, benign thing that we do nothing.
					 */
					this.config("Skipping seperators");
					// Commas and "over" add no node and leave lastWasFormatter unchanged.
					continue;
				} else {
					/**
					 * The only case where the subtree IS important is when it's terminal. This lets us stop parsing
					 * and treat it as a numeric value.
					 */
					Prop prop = checkForExactPropertyLabelMatch(t, tokens);
					if (prop != null) {
						child.result = new ValueTermVodel(prop);
						this.config("Found " + prop);

					}

					if (child.result == null) {
						/**
						 * This is the truly terminal case. We haven't found a child or an promising label.
						 * 
						 * We can parse it as a straight terminal literal value by passing it to the appropriate
						 * formatter!
						 */

						child.result = new ValueTermVodel().populateUserValue(t);
						this.config("Hail mary parse of " + t + "->" + child.result);
						// A literal that parses into a subroutine op is also registered as an op
						// so it gets bound to arguments.
						xop = child.result.op;
						if (xop instanceof SubRoutineOp) {
							child.op = xop;
							ops.add(xop);
						}
					}

				}
			}
			assert child.result != null || child.op != null || child.size() > 0 || lastWasFormatter;
			parent.add(child);
			lastWasFormatter = xop instanceof ClassifyOp;
		}

		ops.sort(new Comparator<Operator>() {

			@Override
			public int compare(Operator op1, Operator op2) {
				return Integer.compare(op1.rank, op2.rank);
			}
		});
	}

	/**
	 * returns the matching prop or null. If non-null, we also take labels out.
	 * 
	 * @param arg
	 * @param tokens
	 */
	private Prop checkForExactPropertyLabelMatch(String arg, LinkedList<String> tokens) {
		int i = 0;
		String bestMatchPhrase = arg;
		Prop bestMatch = null;

		// Extends the phrase word by word while the longer phrase still names a prop, keeping the
		// longest one. The first word alone is never looked up; a match needs at least one
		// following word.
		while (i < tokens.size()) {
			String t2 = tokens.get(i);
			if (StringUtils.isAlphanumeric(t2)) {
				String tentativePhrase = bestMatchPhrase + " " + t2;
				Prop tentative = propService.getByPhrase(tentativePhrase);
				if (tentative != null) {
					i++;
					bestMatch = tentative;
					bestMatchPhrase = tentativePhrase;
					continue;
				}
			}
			break;
		}
		if (bestMatch == null)
			return null;
		// The following words used by the match are consumed only when a prop was found.
		for (int k = 0; k < i; k++)
			tokens.pop();
		return bestMatch;
	}

	private TermVodel createImport(LinkedList<String> tokens) {
		// Throws if "import" or "$" is the last token, since no phrase follows.
		String phrase = tokens.pop();
		while (true) {
			if (tokens.size() > 0) {
				String next = tokens.getFirst();
				// The phrase runs until a parenthesis, comma, number or operator name, or the end
				// of the tokens.
				if (!isStop(next)) {
					phrase += " " + tokens.pop();
					continue;
				}
			}
			break;
		}

		this.config("Checking for import of " + phrase);
		LoadTreeVodel.LoadNode load = NavService.get().getLoadNode(phrase, EyeType.macro);

		EyeRef ref;
		// A macro load node is tried first; the formula map is the fallback, and failing both
		// gives a user-facing error.
		if (load == null) {
			ref = NavService.get().ensureFormulaMap().getAnyMatch(phrase);
			if (ref == null) {
				throw new UserException("<HTML>Cannot find formula: <b>" + phrase
						+ "</b>. <br>You can search in the tools menu for all current formulas and drag them into your term.", true);
			}
		} else
			ref = NavService.get().ensureRef(load);
		Prop prop = ImportProp.importRef(ref);
		return new ValueTermVodel(prop);
	}

	private boolean isStop(String next) {
		/**
		 * Quick cheats:
		 */
		if (next.equals(")") || next.equals("(") || next.equals(","))
			return true;

		if (StringUtil.isNumeric(next))
			return true;

		Operator o = OpService.get().allOperators.get(next);
		if (o != null)
			return true;
		return false;
	}

}
