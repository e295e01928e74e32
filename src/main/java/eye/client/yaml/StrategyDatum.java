/*
 * Converts a page's strategy vodel to and from nested records. On save, toRecord walks each root
 * term recursively and writes its op name, its flags, one value key chosen by the value's kind,
 * and its children as args. On load, fromRecord rebuilds the terms while gathering named terms and
 * pending value references, and readRoots resolves those references only after every root exists.
 * mergeInRootTerm and saveRootTerm reuse these paths to copy single roots between strategies and
 * records.
 */
package eye.client.yaml;

import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.swing.term.StrategyView;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.ClassifyCode;
import eye.vodel.term.ClassifyService;
import eye.vodel.term.ImportProp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueFormatter;
import eye.vodel.term.ValueOp;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The strategy (the root terms) of a page, held in the record as EyeData "strategy": a list
 * "roots", one record per root term, each term a record of its op name, its fields, its value
 * and its "args".
 */
public class StrategyDatum extends WidgetDatum<StrategyVodel> {

   /** adds the root terms of another record's strategy, naming its main term name */
   public static void mergeInRootTerm(StrategyVodel strategy, EyeData data, String name) {
      // The first root of the merged data is treated as its main term, so the data needs at least
      // one root.
      List<RootTermVodel> roots = readRoots(data);
      RootTermVodel main = roots.get(0);
      // The main root loses its label, and its first child gets the given name with local turned
      // off, so toRecord writes that name and local=false for it.
      main.setLabel(null);
      main.getChild(0).setName(name);
      main.getChild(0).setLocal(false);
      for (RootTermVodel root : roots)
         strategy.add(root);
   }

   /** writes one root term of the strategy into the record */
   public static void saveRootTerm(StrategyVodel strategy, EyeRecord record, RootTermVodel root) {
      // The strategy's EyeData and its empty roots list are created on the first call, so later
      // calls for the same record append to that one list.
      EyeData data = (EyeData) record.get(strategy.getName());
      if (data == null) {
         data = new EyeData(strategy.getName());
         data.set("roots", new ArrayList<Object>());
         record.set(strategy.getName(), data);
      }
      EyeRecord r = toRecord(root);
      // Only labelled roots carry a label key, and readRoots puts it back with setLabel.
      if (root.isLabelled())
         r.set("label", root.getLabel());
      ((List<Object>) data.get("roots")).add(r);
   }

   public StrategyDatum() {
      super(StrategyVodel.class);
   }

   @Override
   public void load(StrategyVodel vodel, Object value) {
      List<RootTermVodel> roots = readRoots((EyeData) value);
      // Existing roots are killed before the loaded ones are added, so load replaces the strategy
      // rather than merging into it.
      for (RootTermVodel root : vodel.getRootTerms())
         root.kill(true);
      for (RootTermVodel root : roots)
         vodel.add(root);
      // a page already shown (e.g. given back its record by a save) shows the new roots, as after undo
      if (vodel.getWidget() instanceof StrategyView)
         ((StrategyView) vodel.getWidget()).render();
   }

   @Override
   protected Object getValue(StrategyVodel vodel) {
      // The scratch record exists only so saveRootTerm can find and fill the EyeData; that EyeData
      // alone is returned for save to store under the vodel's name.
      EyeRecord record = new EyeRecord();
      record.set(vodel.getName(), new EyeData(vodel.getName()));
      ((EyeData) record.get(vodel.getName())).set("roots", new ArrayList<Object>());
      for (RootTermVodel root : vodel.getRootTerms())
         saveRootTerm(vodel, record, root);
      return record.get(vodel.getName());
   }

   private static EyeRecord toRecord(TermVodel term) {
      EyeRecord r = new EyeRecord();
      r.set("op", term.op.getName());
      if (term.getName() != null)
         r.set("name", term.getName());
      // Only values that differ from what fromRecord assumes are written: local defaults to true,
      // special and verticalLayout to false.
      if (!term.isLocal())
         r.set("local", false);
      if (term.special)
         r.set("special", true);
      if (term.verticalLayout)
         r.set("verticalLayout", true);
      if (term.getToolTip() != null)
         r.set("tooltip", term.getToolTip());
      // The value's kind picks the key that fromRecord reads back: a Prop and a referenced term go
      // by name, classify codes and coded numbers by their server value, and other values get no
      // key.
      Object value = term.getValue();
      if (value instanceof Prop)
         r.set("prop", ((Prop) value).getName());
      else if (value instanceof TermVodel)
         r.set("ref", ((TermVodel) value).getName());
      else if (value instanceof ClassifyCode)
         r.set("code", ((ClassifyCode) value).getServerValue());
      else if (value instanceof ValueFormatter.CodedValue)
         r.set("number", ((ValueFormatter.CodedValue) value).getServerValue());
      else if (value instanceof Number)
         r.set("number", value);
      else if (value instanceof Boolean)
         r.set("boolean", value);
      else if (value instanceof Date)
         r.set("date", value);
      else if (value instanceof String)
         r.set("string", value);
      // Children are written in order as args, so each argument reloads in the same position.
      if (term.getChildCount() > 0) {
         List<Object> args = new ArrayList<>();
         for (TermVodel child : term.iter())
            args.add(toRecord(child));
         r.set("args", args);
      }
      return r;
   }

   /** the root terms of the data, references between its terms resolved */
   private static List<RootTermVodel> readRoots(EyeData data) {
      // named maps term names to terms across all roots; refs holds value terms whose ref names
      // wait until every term has been read.
      Map<String, TermVodel> named = new HashMap<>();
      Map<ValueTermVodel, String> refs = new HashMap<>();
      List<RootTermVodel> roots = new ArrayList<>();
      if (data != null)
         for (Object o : (List<?>) data.get("roots", new ArrayList<>())) {
            EyeRecord r = (EyeRecord) o;
            RootTermVodel root = (RootTermVodel) fromRecord(r, new RootTermVodel(), named, refs);
            if (r.get("label") != null)
               root.setLabel((String) r.get("label"));
            roots.add(root);
         }
      // A ref name not among the loaded terms is looked up with Env.get. The op is captured before
      // setValue and written back after it, so the term keeps the operator it was loaded with.
      for (Map.Entry<ValueTermVodel, String> e : refs.entrySet()) {
         ValueTermVodel term = e.getKey();
         Operator op = term.op;
         Vodel var = named.containsKey(e.getValue()) ? named.get(e.getValue()) : Env.get(e.getValue());
         term.setValue(var, false);
         term.op = op;
      }
      return roots;
   }

   private static TermVodel fromRecord(EyeRecord r, TermVodel term, Map<String, TermVodel> named,
         Map<ValueTermVodel, String> refs) {
      Operator op = findOp((String) r.get("op"));
      // A null term means a child: value operators get a ValueTermVodel and others a plain
      // TermVodel, while readRoots passes in its own RootTermVodel.
      if (term == null)
         term = op instanceof ValueOp ? new ValueTermVodel() : new TermVodel();
      if (term instanceof ValueTermVodel) {
         ValueTermVodel value = (ValueTermVodel) term;
         // prop takes precedence over code, and code over the plain kinds; among number, boolean,
         // date and string, the last one present is the one set.
         if (r.get("prop") != null)
            value.setValue(findProp((String) r.get("prop")), false);
         else if (r.get("code") != null) {
            // Classify codes are shown through the CLASSIFY formatter and are looked up in
            // ClassifyService by their saved server value.
            value.codedFormatter = Ops.CLASSIFY;
            value.setValue(ClassifyService.get().get(r.get("code")), false);
         } else {
            for (String kind : new String[] { "number", "boolean", "date", "string" })
               if (r.get(kind) != null)
                  value.setValue(r.get(kind), false);
         }
         // The ref is only noted here, since the term it names may come later in the data.
         if (r.get("ref") != null)
            refs.put(value, (String) r.get("ref"));
      }
      term.op = op;
      term.setName((String) r.get("name"));
      // Missing flags load as local, not special and not vertical, which matches what toRecord
      // leaves out.
      term.setLocal(!Boolean.FALSE.equals(r.get("local")));
      term.special = Boolean.TRUE.equals(r.get("special"));
      term.verticalLayout = Boolean.TRUE.equals(r.get("verticalLayout"));
      term.setToolTip((String) r.get("tooltip"));
      // A later term with the same name replaces the earlier one in named, so references resolve
      // to the last one read.
      if (term.getName() != null)
         named.put(term.getName(), term);
      for (Object arg : (List<?>) r.get("args", new ArrayList<>()))
         term.add(fromRecord((EyeRecord) arg, null, named, refs));
      return term;
   }

   /** the operator by name: a known one, a saved formula used as an operator, else the placeholder */
   private static Operator findOp(String name) {
      Operator op = OpService.get().allOperators.get(name);
      // An unknown name that ends in _Macro goes to NavService.ensureImportOp; any other unknown
      // name falls back to the placeholder op, so the term still loads.
      if (op == null && name.endsWith("_Macro"))
         op = NavService.get().ensureImportOp(name);
      return op == null ? Ops.PLACEHOLDER : op;
   }

   /** the prop by name: an imported formula, a prop the server offers, else a prop of that name */
   private static Prop findProp(String name) {
      // Import_ names go to ImportProp. A name the server does not offer becomes a wildcard prop,
      // so toRecord writes the same name back on the next save.
      if (name.startsWith("Import_"))
         return ImportProp.importSavedFormula(name);
      Prop prop = PropLookupService.get().getProp(name);
      return prop != null ? prop : new Prop(name, OpType.wildcardOp);
   }
}
