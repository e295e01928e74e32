/*
 * Connects an account-backed page to its server endpoints. It turns the page's data widgets into
 * an EyeRecord, sends it as YAML to a path built from the page's dataPath, and writes the reply
 * back into the widgets. Outgoing data flows through createUpdateRecord, then autosave, then a
 * put, and the reply goes to populateFields, which queues populateBody on the rendering thread and
 * then refreshes the widgets and the page. init must run before any of this, because it builds the
 * datum registry and the root path prefix that conversions and requests depend on. Saves, updates,
 * backtests and small actions run as named ServiceTasks or lazy tasks, and the task names are how
 * they are looked up and canceled.
 */
package eye.client.yaml;

import eye.EyeConstants;
import eye.page.stock.FilterPage;
import eye.page.stock.FormulaPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.stock.HasAccountView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.BooleanUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.TypedMap;
import eye.util.UserException;
import eye.util.charactoristic.HasDataSource;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.DataVodel;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.service.DataService;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang3.RandomUtils;

public class HasAccountDataService<P extends HasAccountPage> extends DataService {

   private static final String TASK_SAVE_NOTE = "PositionControl/saveNote";
   private static final String TASK_UPDATE_RANK = "updateRank";
   /**
    * When false, autosave never writes the local backup copy, whatever the page's dirty state.
    */
   public static boolean SAVE_RECORD = true;
   private static String TASK_BACKTEST = "backtest", TASK_DELETE="delete";
   /**
    * Highest server play-version seen so far. It starts at the client's own version, so the
    * out-of-date alert fires only for newer versions, and each newer version alerts once per
    * process.
    */
   private static double PLAY_VERSION_CHECKED = EyeConstants.VERSION_NUM;
   /**
    * Generated lazily on the first createUpdateRecord and kept in a static field, so every update
    * record from this process carries the same client-task-id.
    */
   public static String CLIENT_UPDATE_ID;
   private final static String TASK_JOIN_COURSE = "AccountControl/joinCourse";
   private final static String TASK_GET_COURSES = "AccountControl/getCourses";
   
   /**
    * Maps each DataVodel to the WidgetDatum that copies its value into and out of an EyeRecord. It
    * is filled by addDatums during init.
    */
   public TypedMap<WidgetDatum> datums;

   /**
    * Path prefix such as "FilterControl/" for dataPath "Filter". It is set in init and prepended
    * to short action names.
    */
   protected String root;
   /**
    * Becomes true after a save or after any update task finishes, including a failed or canceled
    * one. isUpdated reports it.
    */
   private boolean updatedOnce;
   /**
    * Reply entry names that populateBody skips instead of routing to a widget.
    */
   public List metaFields= ListUtil.create("updateArgs");

   public static HasAccountDataService get() {
      return (HasAccountDataService) Env.getDataService();
   }

   /**
    * True only while a "save" task is registered on the environment's data service and has not
    * finished. It is false when there is no data service or no such task.
    */
   public static boolean isSaving() {
      DataService ds= Env.getDataService();
      if (ds == null) {
         return false;
      }
      ServiceTask task = ds.getTask("save");
      if (task == null) {
         return false;
      } else {
         return !task.isDone();
      }
   }

   /**
    * Keeps only the text after the first colon and collapses each run of non-word characters into
    * one underscore. For example, "Screen: My Pick #1" becomes "My_Pick_1", followed by "-" and
    * the current date in fileDateExt format. A label without a colon is used whole.
    */
   public static String toFileName(String label) {
      if (label.contains(":")) {
         label = label.substring(label.indexOf(":") + 1).trim();
      }
      // TODO use a savable name that reg ex above
      String fileName = label.replaceAll("\\W+", "_");
      fileName += "-" + EyeConstants.fileDateExt.format(new Date());
      return fileName;
   }

   public final void backtest(Future future) {

      // The record is built on the calling thread, so a validation failure throws here before any
      // task is submitted.
      final EyeRecord updateRec = createUpdateRecord();

      BacktestTask task = new BacktestTask(this, TASK_BACKTEST, updateRec);
      task.submit(future);
   }

   public void cancelBacktest() {
      cancel(TASK_BACKTEST);
   }

   public void cancelUpdate() {
      cancel("update!");
   }

   /**
    * Creates an update record whose update arguments request a backtest.
    */
   public EyeRecord createBacktestUpdateRecord() {
      EyeRecord record = createUpdateRecord();
      assert isCurrent();
      record.set("updateArgs","backtest");
      return record;
   }

   /**
    * Starts from the page's record id as "id", then adds alternating key, value pairs, with keys
    * cast to String. Enum values are sent by name() and other values by toString(). A later "id"
    * key replaces the page's id. For example, with page id 12, createLocalArgs("id", 40L) yields
    * id=40. An odd number of args leaves the last key without a value and indexes past the array.
    */
   public Map<String, String> createLocalArgs(Object ... args) {
      Map<String, String> params = createParams(
          getPage().getRecordId());
      if (args != null)
         for (int i = 0; i < args.length; i += 2) {
            String key = (String) args[i];
            Object value= args[i+1];
            String val ;
            if (value instanceof Enum) {
               val = ((Enum) value).name();
            } else {
               val = value.toString();
            }
            assert val != null : key + " should not have null value";
            params.put(key, val);
         }
      return params;
   }

   public Map<String, String> createParams(Long id) {
      Map<String, String> map = createParams();
      if (id != null) {
         map.put("id", id.toString());
      }
      return map;
   }

   /**
    * Runs the page's validate on its data first and throws a UserException carrying the message if
    * validation fails. Otherwise, every DataVodel marked saved is written into the record by its
    * datum, together with the out-of-date flag and the shared client task id.
    */
   public EyeRecord createUpdateRecord() {
      try {
         List data = getPage().getData();
         // if this page has a validation routine, run it now
         // unclear if the warning message will save us after this
         String error = getPage().validate(data);
         if (error != null) {
            throw new UserException(error, true);
         }
         EyeRecord theData = new EyeRecord();
         theData.setId(getPage().getRecordId());
         for (Object object : data) {
            DataVodel vodel = (DataVodel) object;
            if (vodel.isSaved()) {
               WidgetDatum datum = datums.require(vodel);
               datum.save(vodel, theData);
            }
         }
         theData.set("out-of-date", getPage().isOutOfDate());
         if (CLIENT_UPDATE_ID == null) {
            CLIENT_UPDATE_ID = "UPDATE-" + RandomUtils.nextLong(0, 10000000000l);
         }
         theData.set("client-task-id", CLIENT_UPDATE_ID);
         return theData;
      } finally {
         // This runs in finally, so the root view's preparing-update flag is cleared even when
         // validation throws.
         if (S.root!=null && S.root.isPreparingUpdate()) {
            S.root.setPreparingUpdate(false);
         }
      }
   }

   @Override
   public void delete() {
      Long id = getPage().getRecordId();
      // A record id of null or 0 means the record was never stored, so only a message is shown and
      // no request is sent.
      if (id == null || id == 0) {
         Env.getRenderingService().report("Cannot delete a " + getPage().getRecordType().label()
                         + " that has not been saved.");
      } else {
         Map<String, String> params = createParams(id);
         params.put("dataType", getPage().getRecordType().name());
         get(root + "delete", params);
         getPage().crumbs.updateOnReload();
         NavService.get().needsUpdate= true;
         getPage().crumbs.goBack();
      }
   }

   public void deleteItem(EyeType type, Long id, Runnable after) {
      // The given id overrides the page's own record id in the parameters. The request runs later
      // through submitAction under the "delete" lock name, and after runs on the rendering thread
      // only if the request succeeds.
      final Map<String, String> params = createLocalArgs("dataType", type, "id", id);
      submitAction(TASK_DELETE, null, params, after);
   }

   @Override
   public void doLoad(EyeRecord results) {
      watch.report("start load");
      populateFields(results);
      // additionally peform the 'onLoad' using the real
      // Rendering service, after the populateBody that populateFields queued there
      Env.getRenderingService().runOnRenderingThread(() -> getPage().onLoadRecord(), true);
      watch.report("finished load");
   }

   
   public EyeRecord doSave(EyeRecord saveRec) {

      // Captured before the request, because the label and description dirty flags decide whether
      // navigation must be refreshed, and the page and its data fields are marked clean after the
      // save.
      HasAccountPage page = (HasAccountPage) Env.getPage();
      boolean navChanged = page.isNewRecord()
                           || page.summary.labelBox.isDirty()
                           || (page.summary.description != null && page.summary.description.isDirty());

      Map<String, String> params = createLocalArgs();
      String theData = saveRec.toYaml();

      // Must run before setDirty(false), because autosave writes only while the page is still
      // dirty.
      autosave(theData);
      String path = root + "save";
      assert isCurrent();
      EyeRecord rec = put(path, theData, params);

      //TODO: we should update these as 'offloadWork' tasks
      populateFields(rec, getTask("save"));

      getPage().setDirty(false);
      Env.getPage().setOutOfDate(false);
      markFieldAsClean();

      // set actual saved record  to page --
      // this forces an update here
      getPage().setRecord(rec);
      updatedOnce = true;
      page.crumbs.updateOnReload();
      if (navChanged) {
         Log.config("Changed nav", "nav");
         NavService.get().needsUpdate = true;
         // Formula pages also appear in the tools menu, so it is flagged for rebuilding as well.
         if (Env.getPage() instanceof FormulaPage) {
            NavService.get().toolsNeedsUpdate = true;
         }
      }
      return rec;
   }
   

   public EyeTable getCourses() {
      Map<String, String> params = createLocalArgs();
      // A null record makes doEagerAction send a GET to the absolute path, synchronously on the
      // caller's thread. The reply must contain a "listings" table.
      EyeRecord rec = this.doEagerAction(TASK_GET_COURSES, null, params);
      return (EyeTable) rec.require("listings");
   }
   

   public final String getNote(String tkr) {
      assert tkr != null;
      // A synchronous GET with the page id and ticker as parameters. The note text comes back as
      // the record's description.
      EyeRecord rec = doEagerAction("PositionControl/getNote", 
               null, createLocalArgs("ticker", tkr));
      return rec.getDescription();
   }

   @Override
   public boolean isUpdated() {
      return updatedOnce;
   }

   /**
    * Calls joinCourse
    * 
    * @param key
    *       The key aka course code
    * @param studentId
    *       The student id to send, may be null
    * @return EyeRecord
    */
   public EyeRecord joinCourse(String key, String studentId) {
      // key must not be null because it is trimmed. studentId is trimmed and sent only when
      // present.
      Map<String, String> params = createLocalArgs();
      params.put("course", key.trim());
      if (studentId != null) {
         params.put("studentId", studentId.trim());
      }
      return this.doEagerAction(TASK_JOIN_COURSE, null, params);
   }

   @Override
   public final void load(final Long id) {
      // The fetch is deferred through runLazy under "init". It reads root + "load" with the id
      // parameter, then fills the page through doLoad.
      ready();
      runLazy("init", new Runnable() {
         public void run() {
            watch.report("start-load");
            Map<String, String> params = createParams(id);
            doLoad("load", params);
         };
      });
   }

   public EyeTable loadTearSheet(String ticker, Long id, Date date) {
      Map<String, String> params = createLocalArgs();
      // Request arguments go in a PUT body rather than in parameters. For example, ticker "ABC"
      // with id 7 is labeled "tearsheet-ABC-7", and as-of-date is added only when a date is given.
      // The reply must hold a "tickers" table.
      EyeRecord argRecord= new EyeRecord();
      argRecord.set("ticker", ticker);
      argRecord.set("tearSheet", id);
      argRecord.setLabel("tearsheet-"+ticker+"-"+id);
      if (date!=null) {
         argRecord.set("as-of-date",date);
      }
      EyeRecord rec = this.doEagerAction("getTearSheet", argRecord, params);
      return (EyeTable) rec.require("tickers");
   }

   /**
    * Must run on the rendering thread, because it writes into the widgets. It returns null without
    * touching the page once the service is no longer current.
    */
   public List<DataVodel> populateBody(EyeRecord results) {
      if (!isCurrent()) {
         return null;
      }
      watch.report("start populate");
      // if there is txt-- its a warning maybe the
      // last update didnt go too well
      checkForWarning(results);
      List<DataVodel> liveOnes = new ArrayList();
      Env.getPage().errorOnLoad = false;
      for (Map.Entry entry : results.getEntries()) {
         Object value = null;
         try {
            String name = (String) entry.getKey();
            if (metaFields.contains(name)) {
               // meta fields like "updateArgs" dont go to page
               continue;
            }
            // Entries named "meta-page…" are copied to the page's meta. They are not skipped, so
            // they still go through the data check below.
            if (name.startsWith("meta-page")) {
               Env.getPage().setMeta(name, (String) entry.getValue());
            }
            // look up the datatype for this
            if (results.isData(name)) {
               // Data entries are matched to widgets by name in the environment. A name with no
               // widget is logged and ignored rather than treated as an error.
               DataVodel vodel = (DataVodel) Env.get(name);
               if (vodel == null) {
                  // just ignore-- unnecessary data
                  Log.config(name + " has been given to the UI without a reciever", "data");
                  continue;
               } else {
                  value = entry.getValue();
                  WidgetDatum datum = datums.require(vodel);
                  datum.load(vodel, value);
                  // collect for live Synch
                  if (vodel instanceof HasDataSource) {
                     liveOnes.add(vodel);
                  }
               }
            } else if (results.isRef(name)) {
               throw new IllegalStateException("Where are we doing this with " + name);
            }
         } catch (Throwable x) {
            // Any failure marks the page as having a load error. If this service has been replaced
            // meanwhile, the failure becomes an Interupt; otherwise it is rethrown naming the
            // entry that failed.
            Env.getPage().errorOnLoad = true;
            if (!isCurrent()) {
               throw new Interupt(x);
            }
            throw new IllegalStateException("server error while loading " + entry.getKey(),
               x);
         }
      }
      watch.report("end populate");
      // Reached only if every entry loaded without an exception, so a failed load leaves the
      // out-of-date flag unchanged.
      Env.getPage().setOutOfDate(false);
      return liveOnes;
   }

   /**
    * Populates the page from the given record for the current update task.
    */
   public final void populateFields(EyeRecord results) {
      populateFields(results, getTask("update!"));
   }

   /**
    * Populates the page on the rendering thread unless the task has been canceled.
    */
   public final void populateFields(final EyeRecord results, final ServiceTask task) {
      // A canceled or superseded task is dropped here. A null results record is also ignored
      // silently.
      if (!isCurrent(task)) {
         Log.config("Canceled " + task, "control.flow");
         return;
      }
      if (results != null) {
         if (task != null) {
            assert !task.isCancelling() : task + " should not be canceled";
            assert isCurrent(task) : "Should not be canceled";
         }
         Log.config("Update recieved", "server.update");
         // we may get an update or we may just get an afterAction
         // todo: after action can be figured out another way
         // and only update as needed, this often causes bugs
         TickerService.get().ready();
         NavService.get().ready();
         Env.getRenderingService().runOnRenderingThread(new Runnable() {
            public void run() {
               // Checked again on the rendering thread, because the task may be canceled between
               // queuing and running.
               if (!isCurrent(task)) {
                  return;
               }
               List<DataVodel> liveOnes = populateBody(results);
               Log.fine("Updating: " + liveOnes, "server.update");
               for (DataVodel live : liveOnes) {
                  if (live.isLive()) {
                     live.refresh(VodelRefreshEvent.DATA);
                  }
               }
               // and dont forget to refresh ourselves after other
               // changed
               getPage().refresh(VodelRefreshEvent.DATA);
            }
         }, true);

      }
   }
   
   /**
    * Calls processSignal
    * @param watchlistId - the id of the watchlist
    * @param ticker - the ticker symbol of a pick
    * @param label - the ticker label, ("Company Name (ABC)")
    * @param pickId - the database id of the pick, unique for this watchlist
    * @return the user message of the response
    */
   public String processSignal(Long watchlistId, Signal signal, String ticker, String label,
      Long pickId) {
      // A PUT with the pick details in the body and the page id as a parameter. signal must not be
      // null because its name() is sent.
      String path = "WatchlistControl/processSignal";
      assert ticker != null : "ticker is null";
      assert watchlistId != null : " watchlist id";
      assert label != null : " label is null";
      assert pickId != null : "pick id is null";
      Map<String, String> params = createLocalArgs();
      EyeRecord rec = new EyeRecord();
      rec.set("ticker", ticker);
      rec.set("signal", signal.name() );
      rec.set("tickerLabel", label);
      rec.set("watchlistId", watchlistId);
      rec.set("pickId", pickId);
      EyeRecord resp = this.put(path, rec, params);
      return (String) resp.get("userMessage");
   }

   /**
    * A synchronous counterpart to BacktestTask that runs on the caller's thread. It neither sets
    * updateArgs nor populates the page; the caller receives the raw reply.
    */
   public final EyeRecord requestBacktest(EyeRecord updateRec) {
      String xml = updateRec.toYaml();
      autosave(xml);
      Map<String, String> params = createLocalArgs();
      String path = root + "backtest";
      Log.config("backtest request", "server.backtest");
      EyeRecord recievedData = getUpdateRecord(xml, params, path);
      Log.config("backtest response", "server.backtest");
      return recievedData;
   }
   @Override
   public final void save() {
      try {
         HasAccountPage page = (HasAccountPage) Env.getPage();
         // Save proceeds only when this service is still current and the page agrees to save.
         // Otherwise an Interupt is thrown, and the catch below reports and wraps it like any
         // other error.
         ready();

         if (!isCurrent())
            throw new Interupt();
         if (!page.shouldSave()) {
            throw new Interupt();
         }
         EyeRecord saveRequest = createUpdateRecord();
         // Homework filter pages are never marked out of date on save. When the user is a fake
         // student or only browsing, a notice is shown and nothing is sent.
         if (Env.getPage() instanceof HomeworkFilterPage) {
            saveRequest.set("out-of-date",false);//don't make this true for homework filterpage 
            HomeworkFilterPage page1 = (HomeworkFilterPage) Env.getPage();
            if (page1.fakeStudent || page1.browsing) {
               ServiceEnv.report("If you were really a student, your work would be saved");
               return;
            }
         }

         doSave(saveRequest);
      } catch (Throwable x) {
         Env.getRenderingService().report(x);
         throw ExceptionUtil.wrap(x);
      }
   }

   public final void save(Future future) {

      // The record is built on the caller's thread, so validation errors reach the caller instead
      // of the task.
      final EyeRecord updateRec = createUpdateRecord();

      new ServiceTask(this, "save") {

         @Override
         protected void runTask() {

            try {
               assert HasAccountDataService.this.isCurrent();
               doSave(updateRec);
               // assert that save is over
               assert this == HasAccountDataService.this.getTask("save");
            } catch (Throwable x) {
               // Interrupts pass through wrapped. Other errors become an Interupt, after a logged
               // warning, when the service was replaced during the save; otherwise they are
               // wrapped and rethrown.
               if (x instanceof Interupt) {
                  throw ExceptionUtil.wrap(x);
               } else if (!HasAccountDataService.this.isCurrent()) {
                  Log.warning(x);
                  throw new Interupt(x);
               } else {
                  throw ExceptionUtil.wrap(x);
               }
            }
         }
      }.submit(future);

   }

   final public void saveNote(TickerService.Ticker tk, String details) {

      // The note is sent asynchronously, but the ticker's local notes change at once, whether or
      // not the server accepts the note.
      this.setNote(tk.getId(), details);
      tk.notes = details;
      Log.config("Saving notes for " + tk + StringUtil.cutOff(details, 10), "note");
   }

   @Override
   public final void update() {
      update(null, null, "update!", null);
   }

   public final void update(Future future) {
      update(future, null, "update!", null);
   }

   public final void update(Future future, String param, Runnable runAfter) {
      update(future, param, "update!", runAfter);
   }

   /**
    * The task is registered as "update!", the name that cancelUpdate and populateFields(EyeRecord)
    * look up. param, when given, goes into the record's updateArgs.
    */
   public void update(Future future, String param, String name, final Runnable runAfterUpdate) {
      ready();
      // Built before the task, so validation runs on the calling thread and the task sends a fixed
      // snapshot of the page.
      final EyeRecord updateRec = createUpdateRecord();
      new ServiceTask(this, "update!") {

         Date started= new Date();
         
         public String toString() {
            return "update-"+DateUtil.taskFormat.format(started);
         }
         @Override
         protected void runTask() {
            try {
               ensureNotPreparingUpdate();
               if (param != null) {
                  updateRec.set("updateArgs", param);
               }
               // we need to backtest instead of update??
               TermVodel v = (TermVodel) Env.get("override_isBacktest");
               if (v != null && BooleanUtil.isTrue(v.getValue())) {
                  FilterPage p = (FilterPage) Env.getPage();
                  p.backtest.callBacktest();
                  Log.info("Switching update to backtest due to override");
                  return;
               }

               String xml = updateRec.toYaml();
               autosave(xml);
               
               // we purposly dont set dataType
               Map<String, String> params = createLocalArgs();
               String path = root + "update";
               EyeRecord recievedData = getUpdateRecord(xml, params, path);
               // A reply that arrives after cancellation, or after this task was superseded as the
               // registered update, is discarded without touching the page.
               if (isCancelling()) {
                  return;
               }
               final ServiceTask mytask = HasAccountDataService.this.getTask("update!");
               assert mytask != null;
               assert mytask == this;

               if (!HasAccountDataService.this.isCurrent(mytask)) {
                  return;
               }
               populateFields(recievedData, this);
               
               // Runs on the task thread once populateFields has returned. It is not called if the
               // update was canceled, redirected or failed.
               if (runAfterUpdate!=null) {
                  runAfterUpdate.run();
               }

            } catch (Throwable x) {
               if (x instanceof Interupt) {
                  throw x;
               }
               // Non-interrupt failures clear the preparing flag and always end as an Interupt.
               // The user sees the report only while this service is still current; otherwise the
               // failure is just logged.
               ensureNotPreparingUpdate();
               if (!HasAccountDataService.this.isCurrent()) {
                  Log.config(x, "control.flow");
                  throw new Interupt(x);
               }
               ServiceEnv.report(x);
               throw new Interupt(x);
            } finally {
               updatedOnce = true;
            }
         }
      }.submit(future);
   }

   public void updateRank(EyeType dataType, Long id, int rank) {
      // rank is sent as its decimal string, and the given id replaces the page's id. After the
      // server accepts the change, the navigation tree is reloaded on the rendering thread.
      final Map<String, String> params = createLocalArgs("dataType", dataType, "id", id, "rank", rank);
      submitAction(TASK_UPDATE_RANK, null, params, new Runnable() {
         @Override
         public void run() {
            NavService.get().update();
         }
      });
   }

   /**
    * subclass can override this to create their own typed map
    */
   protected void addDatums() {
      // Each datum is registered in the typed map. createUpdateRecord and populateBody then
      // require one matching each DataVodel they handle.
      datums = new TypedMap<WidgetDatum>();
      datums.put(new TimeChartDatum());
      datums.put(new StrategyDatum());
      datums.put(new StringDatum());
      datums.put(new FieldDatum());
      datums.put(new EyeTableDatum());
      datums.put(new ChoiceSummaryDatum());
      datums.put(new DoubleDatum());
      datums.put(new HasListDatum());
      datums.put(new RefDatum());
      datums.put(new RefListDatum());
      datums.put(new IntDatum());
   }

   @Override
   protected void addLocks() {
      // Adds a MyLock for each action name this class starts as a task, on top of the superclass
      // locks.
      super.addLocks();
      new MyLock(TASK_BACKTEST);
      new MyLock(TASK_DELETE);

      new MyLock(TASK_UPDATE_RANK);
      new MyLock(TASK_SAVE_NOTE);
      new MyLock(TASK_JOIN_COURSE);
      new MyLock(TASK_GET_COURSES);
   }


   protected void autosave(String data) {
      autosave(data, getPage().dataPath);
   }
   protected void autosave(String data, String dataPath) {
      // Writes to EqDir/autosave/<dataPath>/<label file name>.yaml.txt. For dataPath "Filter" and
      // label "My Screen", that is autosave/Filter/My_Screen-<date>.yaml.txt. Nothing is written
      // for a clean page or when SAVE_RECORD is off.
      if (SAVE_RECORD && Env.getPage().isDirty()) {
         // SaveFile
         String fn = toFileName(getPage().getLabel());
         String file = EyeConstants.getEqDir() + "/autosave/" + dataPath
                       + "/" + fn + ".yaml.txt";
         try {
            FileUtil.saveFile(file, data);
         } catch (Exception e) {
            // this is just a back up strategy
            ExceptionUtil.throwWhenAssert(e);
         }
      }
   }

   protected Map<String, String> createParams() {
      return new HashMap<String, String>();
   }

   /**
    * Runs synchronously on the calling thread: a GET when there is no record to send, otherwise a
    * PUT of the record.
    */
   protected EyeRecord doEagerAction(String name, EyeRecord rec, Map<String, String> params) {
      String path = getPath(name); 
      EyeRecord rez;
      if (rec==null) {
         rez = get(path, params);
      } else {
         rez = put(path, rec, params);
      }
      return rez;
   }

   protected EyeRecord doEagerAction(String name,  Object ... args) {
      // Unlike the other overload, the parameters come straight from args through
      // HttpConnectionService, without the page's record id. It always sends a GET.
      Map<String, String> params = HttpConnectionService.createParams(args);
      return get(getPath(name), params);
   }

   protected void doLoad(String name, Map<String, String> params) {
      try {
         String path = root + name;
         watch.mark();
         EyeRecord results = get(path, params);
         watch.report("got data");
         assert results != null : params + " should have returned results";
         // The record is set on the page before doLoad, so onLoadRecord, queued after population,
         // sees it.
         getPage().setRecord(results);
         doLoad(results);
         watch.report("end-load");
         assert !getPage().isNewRecord();
      } catch (Throwable x) {
         Env.getPage().errorOnLoad = true;
         // Runtime exceptions propagate unchanged. Checked throwables are passed to the rendering
         // service's report, and whatever it returns is thrown.
         if (x instanceof RuntimeException) {
            throw (RuntimeException)x;
         }
         throw Env.getRenderingService().report(x);
      }
   }

   /**
    * Clears the page view's preparing-update flag before a request goes out. With assertions
    * enabled, a failed check becomes an AssertionError that the catch logs as severe instead of
    * propagating.
    */
   protected void ensureNotPreparingUpdate() {
      if (getPage() != null) {
         try {
            Object widget = getPage().getWidget();
            if (widget instanceof HasAccountView) {
               HasAccountView view = (HasAccountView) widget;
               assert !view.isPreparingUpdate();
               view.setPreparingUpdate(false);
            }
         } catch (Throwable x) {
            Log.severe(x);
         }
      }
   }

   protected EyeRecord get(String path, Map<String, String> params) {
      return ConnectionService.get().get(path, params);
   }

   protected P getPage() {
      return (P) Env.getPage();
   }

   
   /**
    * Sends a PUT when there is YAML to send and a GET otherwise. Every caller in this class passes
    * the YAML produced by toYaml.
    */
   protected EyeRecord getUpdateRecord(String xml, Map<String, String> params, String path) {
      ensureNotPreparingUpdate();
      EyeRecord recievedData;
      if (xml!=null) {
         recievedData = put(path, xml, params);
      } else {
         recievedData = get(path, params);
      }
      return recievedData;
   }

   @Override
   protected void init() {
      // Datums are built first, so every record conversion has its registry before the first load
      // or update.
      addDatums();

      if (getPage().getType() == null) {
         throw new IllegalStateException(getPage() + " must have a name");
      }
      // set url->click->foo/barControl/save
      root = getPage().dataPath + "Control/";
      checkIfUIThread();
   }
   protected EyeRecord put(String path, EyeRecord rec, Map<String, String> params) {
       return ConnectionService.get().put(path, rec, params);
   }
   protected EyeRecord put(String path, String xml, Map<String, String> params) {
      return ConnectionService.get().put(path, xml, params);
   }

   protected void submitAction(String name, EyeRecord rec, Map<String, String> args) {
      submitAction(name, rec, args, null);
   }
   
   /**
    * Submits a  task that does not alter any values but 
    * optionally returns a userMessage 
    * Errors are reported through the rendering service
    * @param name the action name or path
    * @param rec the record to send, or null to do a get
    * @param args the request parameters
    * @param runnable run on the rendering thread afterwards, may be null
    */
   protected void submitAction(final String name, 
                               final EyeRecord rec, final Map<String, String> args, 
                               final Runnable runnable) {
      // The task is scheduled through the environment's current data service under the action
      // name, while the path and request go through this instance. Errors are reported instead of
      // thrown, and runnable is queued only after a successful reply.
      HasAccountDataService serv = HasAccountDataService.get();
      serv.runLazy(name, new Runnable() {  
         public void run() {
            try {
               EyeRecord rez; 
               String path= getPath(name);
               if (rec==null) {
                  rez= get(path, args);  
               } else {
                  rez = put(path, rec, args);  
               }
               // A "userMessage" from the server is shown by ClientConnectionService.connect, as for
               // every reply. The optional callback then runs on the rendering thread without waiting.
               if (runnable!=null) {
                  Env.getRenderingService().runOnRenderingThread(runnable, false);
               }
            } catch (Throwable e) {
               Env.getRenderingService().report(e);
            }
         }
      });
   }

   private void checkForWarning(EyeRecord results) {
      // A "user-warning-message" entry in the reply is shown through a LazyAction. The
      // play-version check runs whether or not a warning is present.
      String message = (String) results.get("user-warning-message");
      if (message != null) {
         new LazyAction() {
            @Override
            public void run() {
               SwingRenderingService.get();
               SwingRenderingService.userWarning(message);
            }
         };
      }
      checkPlayVersion(results);
   }
   
   private void checkPlayVersion(EyeRecord results) {
      // A reply without "play-version" yields -1.0. For example, with 3.2 already checked, a reply
      // carrying 3.3 raises the alert once and stores 3.3, so later 3.3 replies stay silent.
      double version = results.getDouble("play-version",-1.0);
      
      if (version> PLAY_VERSION_CHECKED) {
         String alert= "<HTML> Uh oh, your Market Workbench client is out of date.  "
                       + "We <b>HIGHLY</b> recommend you update your client. If you don't, Market Workbench may crash, "
                       + "be missing functionality or even force your computer to do the chicken dance. ";

         // On macOS the alert points to downloading a new version. Elsewhere it first suggests
         // restarting, which normally triggers an update.
         if (FileUtil.isMac()) {
            alert+=  "<br><br> Go to <a href='https://www.marketworkbench.example/myaccount/'>My Account</a> to download a new version of Market Workbench";
         } else {
            alert+= "<br><br> Normally, simply closing and re-running Market Workbench will trigger an update. "
                    + "If it doesn't, please download the new version at <a href='https://www.marketworkbench.example/myaccount/'>My Account</a>";
         }
         
         ServiceEnv.report(alert);
         PLAY_VERSION_CHECKED = version;
      }
   }
   private String getPath(String name) {
      String path;
      // Names containing a slash, such as "PositionControl/saveNote", are absolute paths. A bare
      // name such as "delete" becomes root + name, for example "FilterControl/delete".
      if (name.contains("/")) {
            path= name;
         } else {
            path= root + name;
      }
      return path;
   }

   private void markFieldAsClean() {
      // Clears the dirty flag on every DataVodel in the environment, including widgets not marked
      // as saved.
      for (Vodel vodel : Env.getMap()) {
         if (vodel instanceof DataVodel) {
            DataVodel dvodel = (DataVodel) vodel;
            dvodel.setDirty(false);
         }
      }

   }

   /**
    * The ticker id goes in the record's name and the note text in its description. The request is
    * a PUT submitted under the saveNote lock name, with no callback.
    */
   private void setNote(final String id, final String details) {
      final Map<String, String> params = createLocalArgs();
      EyeRecord rec = new EyeRecord();
      rec.set("name", id);
      rec.set("description", details);
      submitAction(TASK_SAVE_NOTE, rec, params);
   }
   /**
    * Runs one backtest request as a named ServiceTask and writes the reply into the page if the
    * task is still wanted.
    */
   public final class BacktestTask extends ServiceTask {
      private final EyeRecord updateRec;

      public BacktestTask(EyeService service, String name, EyeRecord updateRec) {
         super(service, name);
         this.updateRec = updateRec;
      }

      @Override
      protected void runTask() {
         assert HasAccountDataService.this.isCurrent();
         // Marks the shared record as a backtest request. The record is modified in place, so the
         // caller's record changes too.
         updateRec.set("updateArgs","backtest");
         String xml = updateRec.toYaml();
         autosave(xml);
         Map<String, String> params = createLocalArgs();
         String path = root + "backtest";
         EyeRecord recievedData = getUpdateRecord(xml, params, path);
         // The reply is dropped if the task is canceling, or if this service has been replaced or
         // closed while the request was running.
         if (isCancelling() || !HasAccountDataService.this.isCurrent()
                  || HasAccountDataService.this.isClosed()) {
            return;
         }
         assert this == HasAccountDataService.this.getTask(TASK_BACKTEST);
         populateFields(recievedData, this);
      }
   }
}
