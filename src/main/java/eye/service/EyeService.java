package eye.service;

import com.google.common.util.concurrent.Monitor;

import eye.util.ExceptionUtil;
import eye.util.HasType;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.ObjectUtil;
import eye.util.ReflectUtil;
import eye.util.StopWatch;
import eye.util.UserException;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * base class that provides services for task submission, preferences, etc.
 * in general
 */
public abstract class EyeService implements HasType {
   /**
    * Named lock for one kind of service task. The Monitor gives the exclusive hold, and the
    * completed flag lets threads wait until the task has finished.
    */
   public class MyLock {

      public String name;
      private Monitor lock;
      private Monitor.Guard finished;
      public ServiceTask current;
      public boolean completed;

      public MyLock(String name) {
         this.name = name;
         // Registers itself in the service's lock map, so the map must exist before any MyLock is
         // built.
         locks.put(name, this);
         lock = new Monitor();
         finished = new Monitor.Guard(lock) {
            @Override
            public boolean isSatisfied() {
               return completed;
            }
         };
      }

      public boolean hasQueuedThreads() {
         return lock.hasQueuedThreads();
      }

      public boolean isLocked() {
         return lock.isOccupied();
      }

      public boolean isLockedByCurrent() {
         return lock.isOccupiedByCurrentThread();
      }

      public void lock(ServiceTask current) {
         try {
            assert current != null : EyeService.this
                  + " should not be trying to lock a null task";
            // The boolean result is not checked, so after five minutes without entry the call
            // still goes on and records current.
            this.lock.enterInterruptibly(5, TimeUnit.MINUTES);
            this.current = current;
            config("aquired lock " + this + " for ", current);
         } catch (InterruptedException e) {
            // canceled
            configControl(e.getMessage());
            throw new Interupt(e);
         }
      }

      public void manualLock() {
         try {
            this.lock.enterInterruptibly(5, TimeUnit.MINUTES);
            config("manual lock of " + this);
         } catch (InterruptedException e) {
            // canceled
            configControl(e.getMessage());
            throw new Interupt(e);
         }
      }

      @Override
      public String toString() {
         return name + " of " + getName();
      }

      public void unlock() {
         assert (lock.isOccupied()) : this + " should be locked";
         EyeService.this.config("unlock " + this);
         // Marks the task finished before releasing, so threads parked in waitForComplete see the
         // guard satisfied once the monitor is free.
         completed = true;
         current = null;
         try {
            // Only the owning thread may leave a Monitor. From any other thread the monitor is
            // replaced instead, and later waiters use the fresh one.
            if (lock.isOccupiedByCurrentThread()) {
               lock.leave();
            } else {
               // default back to new lock
               lock = new Monitor();
            }
         } catch (Throwable e) {
            ServiceEnv.adminReport(e);
         }
      }

      public void waitForComplete() {
         // Skips the wait if an earlier unlock already marked this lock complete.
         if (completed)
            return;
         boolean entered = false;
         try {
            EyeService.this.config("waiting for" + this);
            // Enters only once completed is true, or gives up after five minutes. The finally
            // block unlocks only after an entry, so a waiter that gives up leaves the lock as is.
            entered = lock.enterWhen(finished, 5, TimeUnit.MINUTES);
            // Runs while holding the monitor, so an init failure or close is reported to the
            // waiter as an exception.
            checkForClose();
         } catch (InterruptedException e) {
            // canceled in res monitor
            configControl(e.getMessage());
            throw new Interupt(e);
         } finally {
            if (entered)
               unlock();
         }
      }
   }

   public class RunnableServiceTask extends ServiceTask {
      private final Runnable content;

      public RunnableServiceTask(String name, Runnable content) {
         super(EyeService.this, name);
         this.content = content;
         assert(content !=null);
         // Submits from the constructor, so simply creating the task starts it.
         this.submit();
      }

      @Override
      public String toString() {
         return getName() + ":" + content.toString();
      }

      @Override
      protected void runTask() {
         content.run();
      }

   }

   public static boolean USE_ASYNC = true;
   /**
    * Captured once at class load. Changing USE_ASYNC later does not change this value.
    */
   public static boolean USE_LAZY_INIT = USE_ASYNC;

   public static final String TASK_UPDATE = "update!", TASK_INIT = "init",
         TASK_SAVE = "save";
   private static final String TASK_PENDING = "pending";
   public boolean USE_GLOBAL_SERVICES = true;

   private List<Runnable> pendingTasks;
   private ConcurrentHashMap<String, MyLock> locks;
   public boolean DEBUG;

   protected boolean globalService, optionalService;
   private Preferences sysPrefs;
   public boolean useLazyInit;
   public StopWatch watch = new StopWatch(toString(), false);
   protected String catName = ServiceUtil.getCat(getClass());
   private boolean closed;
   private Throwable errorOnInit;

   public void addPending(Runnable runnable) {
      // run immediately if ready and updated
      if (isReady() && isUpdated()) {
         runnable.run();
      }
      // otherwise add to pending list
      else {
         if (pendingTasks == null)
            pendingTasks = new ArrayList<Runnable>();
         pendingTasks.add(runnable);
      }
   }

   public void assertReady() {
      // This only checks when assertions are enabled.
      assert (isReady()) : this + " should be ready";
   }

   /**
    * cancels the task, which interrupts the thread.
    */
   public void cancel() {
      for (ServiceTask task : getTasks()) {
         try {
            Log.fine("In " + getName() + " start task cancel " + task,
                  "control.flow");
            task.cancel();
            Log.fine("In" + getName() + " finish task cancel " + task,
                  "control.flow");
         } catch (Exception e) {
            Log.config(e, "control.flow");
         }
      }
   }

   public void cancel(String lockName) {
      MyLock lock = locks.get(lockName);
      if (lock == null)
         return;
      ServiceTask task = lock.current;
      if (task == null)
         return;
      config("canceling " + task);
      task.cancel();
   }

   public void checkIfUIThread() {
      ServiceEnv.assertNotUIThread();
   }

   /**
    * closes the service once; tasks are only cancelled if it was started.
    */
   public final void close() {
      if (!isClosed()) {
         // Tasks exist only after start, so a service that was never started is just marked
         // closed.
         if (isStarting()) {
            doClose();
         }
         closed = true;
      }
   }

   public void config(Object... message) {
      if (Log.isConfig(catName))
         Log.config(ObjectUtil.format(message), catName);
   }

   /**
    * try/catches and rethrows runnable errors.
    */
   public void fine(Callable<String> runnable) {
      if (Log.isFine(catName))
         try {
            Log.fine(runnable.call(), catName);
         } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
         }
   }

   public void fine(Object... message) {
      if (Log.isFine(catName))
         Log.fine(ObjectUtil.format(message), catName);
   }

   public String getName() {
      return getClass().getSimpleName();
   }

   public Float getSystemFloat(String key) {
      String string = getSystemKey(key);
      if (string == null)
         return null;
      // A malformed stored value throws NumberFormatException. A missing key gives null.
      return Float.valueOf(string);
   }

   public String getSystemKey(String key) {
      return sysPrefs.get(key, null);
   }

   /**
    * gets the current running task on this lock. Warning: This can throw an
    * NPE if there is no currentTask
    */
   public ServiceTask getTask(String name) {
      // Throws NullPointerException if no lock has this name. It returns null when the lock is
      // idle.
      return locks.get(name).current;
   }

   /**
    * consistent service type
    */
   @Override
   public final String getType() {
      return ServiceUtil.getDefaultTypeName(getClass());
   }

   public void handleInitException(Throwable t) {

      // The error is recorded first so that later ready or checkForClose calls rethrow it, even
      // when this method returns normally.
      errorOnInit = t;
      // Login errors always reach the caller, whatever the service's criticality.
      if (t instanceof LoginEx) {
         throw (LoginEx) t;
      } else if (isCritical()) {
         ServiceEnv.fatalError(t);
      } else {
         ServiceEnv.adminReport(t);
         // Optional services pass the failure on. Other non-critical ones only show a message and
         // carry on.
         if (optionalService)
            throw ExceptionUtil.wrap(t);
         ServiceEnv.report(
               "Sorry, there was a problem starting " + getName());
      }
   }

   public void info(String message) {
      Log.info(message, catName);
   }

   /**
    * 
    * Clients and subclasses must access the value through this method!
    * 
    * @return
    */
   public boolean isClosed() {
      return closed;
   }

   public boolean isCritical() {
      return true;
   }

   public boolean isDebug() {
      return Log.isFine(catName);
   }

   public boolean isGlobalService() {
      return USE_GLOBAL_SERVICES ? globalService : false;
   }

   /**
    * must ALWAYS be thread safe This state will continue to return false if init
    * task throws exception
    * 
    * @return true if the init method has completed
    */
   public final boolean isReady() {
      // Asking a closed service for readiness is an assertion failure, not a false result.
      assert (!isClosed()) : this + " is closed";
      // Before start there are no locks, so the service is not ready.
      if (locks == null)
         return false;
      else
         return getLock(TASK_INIT).completed;
   }

   public boolean isStarting() {
      return locks != null;
   }

   /**
    * a service is updated when there are no pending tasks
    * 
    * @return
    */
   public boolean isUpdated() {
      return isReady();
   }

   /**
    * 
    * this is the "safe" accessor. whenever getting the service, it is tested
    * for right being in not isClosed, and properly initialized.
    * 
    * Two steps needed when calling the ready method: 1. the caller must call
    * ready on the field, and test isClosed after it: Modelx m =
    * Modelx.s().ready(); if (m.isClosed()) throw new
    * IllegalStateException("This should not happen, as the page should have been canceled before the model was closed");
    * 
    * 2. the caller needs to implement its listener to call checkForFinished ,
    * which throws a Cancel, on the task. note testing for "canceling" somewhere
    * called in onSuccess method will not work, as sometimes the running method
    * throws because of other than a cancel, but is right canceling (warning:
    * this code below the method call will not throw)
    * 
    * try { ... sourceMgr.saveRecord(productRecord); ... } catch (Throwable e)
    * { Modelx.s().ready().getSourceService().checkForFinished(this); }
    * 
    * @param <T>
    *            default is ModelService
    */
   @SuppressWarnings("unchecked")
   public <T extends EyeService> T ready() {
      checkForClose();
      if (locks == null)
         throw new IllegalStateException(this + " was not started");
      // Waiting may block for up to five minutes, which is why it is refused on the UI thread.
      if (!isReady()) {

         checkIfUIThread();

         // now wait on lock
         MyLock lock = locks.get(EyeService.TASK_INIT);
         configControl("Waiting for task ");
         lock.waitForComplete();
         configControl("Finished Waiting for: " + this);
         if (!isReady()) {
            Log.warning(this + " should have been ready!");
            assert (isReady());
         }

      }
      return (T) this;
   }

   /**
    * this is the "safe" way to create exceptions. Clients should only call
    * report(e), so that it can handle:
    * 
    * 
    * debug mode 1, all stack traces 2validationSteps mode 3 customer, report
    * through e-mail 4 admin mode: e-mail developers
    * 
    * @param t
    * @return
    */
   public Interupt report(Throwable t) {
      ServiceEnv.get();
      ServiceEnv.report(t);
      return new Interupt(t);
   }

   public final void runLazy(String name, Runnable runnable) {

      MyLock lock = getLock(name);
      // Resets completion before submitting, so waiters on this lock block until the new run ends.
      lock.completed = false;
      // the task submits itself when constructed; the lock will set current
      new RunnableServiceTask(name, runnable);
   }

   /**
    * check if pendingTasks is not null. if it is not, then runs
    * pendingTasks.remove(0) until empty.
    */
   public void runPending() {
      if (pendingTasks != null) {
         assert (isReady());
         Runnable runnable = () -> {
            Log.fine("Pending tasks for Finished " + getName(),
                  "control.flow");
            while (pendingTasks != null && pendingTasks.size() > 0) {
               // Drains in insertion order. Tasks added while draining are still run, because the
               // loop checks the size again.
               pendingTasks.remove(0).run();
            }
            pendingTasks = null;
         };

         runLazy(TASK_PENDING, runnable);
      }
   }

   public void setLogLevel(Level level) {
      Log.setLevel(catName, level);
   }

   public void setSysPrefs(Preferences prefs) {
      this.sysPrefs = prefs;
   }

   /**
    * not thread safe
    * 
    * @param key
    * @param value
    */
   public void setSystemKey(String key, String value) {
      // Passing null deletes the key. Any non-null value replaces the old entry and is flushed at
      // once.
      getSysPrefs().remove(key);
      if (value != null) {
         getSysPrefs().put(key, value);
         // have to flush or else it wont get written right away !
         try {
            getSysPrefs().flush();
         } catch (BackingStoreException e) {
            throw ExceptionUtil.wrap(e);
         }
      }
   }

   /**
    * runs init either lazily as a submitted task or eagerly on the calling
    * thread, holding the init lock.
    */
   public void start(ServiceEnv env) {
      // Locks exist only after start, so a second start is a no-op.
      if (locks != null) {
         config(this + " is already starting");
         return;
      }
      setSysPrefs(Preferences.userRoot().node(getClass().getSimpleName()));
      locks = new ConcurrentHashMap<>();
      addLocks();
      // Lazy init needs the instance flag and both static switches. Otherwise init runs on the
      // calling thread.
      if (useLazyInit && USE_LAZY_INIT && USE_ASYNC) {
         config("Prepare for lazy Init " + this);
         ServiceTask task = new ServiceTask(this, TASK_INIT) {

            @Override
            protected void runTask() {
               String message = "Start lazy init " + EyeService.this
                     + " with code " + EyeService.this.hashCode() + " global:"
                     + EyeService.this.isGlobalService();
               EyeService.this.config(message);
               try {
                  EyeService.this.watch.report("Start lazy init");
                  EyeService.this.watch.reset();
                  EyeService.this.init();
                  EyeService.this.watch.report("Finished lazy init");
               } catch (Throwable t) {
                  EyeService.this.handleInitException(t);
               }
               EyeService.this.config("End lazy init " + EyeService.this);
            }
         };
         config("Submitting task " + this);
         task.submit();
         config("Finished launching start " + this);

      } else {
         config("Start eager Init " + this);
         // service should be mt-safe from outside of task.
         MyLock lock = getLock(TASK_INIT);
         // Holding the init lock makes concurrent ready() callers wait until init has finished.
         lock.manualLock();
         try {
            watch.report("Starting actual init");
            watch.reset();
            init();
            watch.report("Finished init (eager)");
         } catch (Throwable e) {
            handleInitException(e);
         } finally {
            config("End eager Init " + this);
            // Runs even when handleInitException throws, so waiters are never left blocked on the
            // init lock.
            getLock(TASK_INIT).unlock();
         }
      }
   }

   @Override
   public String toString() {
      String string = getClass().getSimpleName();
      if (isGlobalService()) {
         string += "(global)";
      }
      return string;
   }

   protected void addLocks() {
      // These four locks must exist before any task or readiness check asks for them.
      new MyLock(TASK_INIT);
      new MyLock(TASK_UPDATE);
      new MyLock(TASK_SAVE);
      new MyLock(TASK_PENDING);
   }

   // this should never be called unless within appropriate lock
   protected void checkForClose() {
      if (isErrorOnInit()) {
         // An optional service with a failed init passes this check, and is not tested for being
         // closed either.
         if (!optionalService) {
            if (errorOnInit instanceof UserException) {
               // re-throw exception
               throw (UserException) errorOnInit;
            } else {
               throw new IllegalStateException(this
                     + " had an error on startup. Please restart your client, and if that doesn't work, send us an e-mail");
            }
         }
      } else if (isClosed()) {
         // A closed service is removed from the environment before the error, so later lookups do
         // not return it.
         ServiceEnv.get().removeService(this);
         throw new IllegalStateException(this + " is already closed");
      }
   }

   protected void checkStatus(ServiceTask task) {
      // this should catch the case where task is queued, then another
      // task is run and uses a service that is closed - that should not
      // force the next one to fail - but curretnly will unless task clean
      // up is better.
      if (isClosed()) {
         // A queued task that reaches a closed service is cancelled rather than run.
         task.ensureCanceled();
         throw new Interupt("Cannot run " + task + "  on closed service");
      }

      if (task.isCancelling()) {
         // simple exception because this is an expected event
         throw new Interupt("Someone canceled " + task);
      } else if (task.isDone()) {
         throw new Interupt("This task is already done");
      }
      assert (ServiceEnv.assertNotUIThread());
   }

   protected void debug(final Runnable runner) {
      if (isDebug())
         runner.run();
   }

   protected void debug(String message) {
      Log.fine(message, catName);
   }

   /**
    * called to clean up shop - cancels all current tasks.
    */
   protected void doClose() {
      for (ServiceTask task : getTasks()) {
         task.cancel();
      }
   }

   /**
    * 
    * @param task
    *           is run immediately on the calling thread.
    * @return always null
    */
   protected Future doSubmitEager(ServiceTask task) {
      // The task runs to completion on the calling thread, so there is no Future to hand back.
      task.run();
      return null;
   }

   protected Future doSubmitLazy(ServiceTask task) {
      return ServiceEnv.executor.submit(task);
   }

   protected void fine(String message) {
      Log.fine(message, catName);
   }

   protected abstract void init();

   /**
    * indicates if init failed
    * 
    * @return
    */
   protected boolean isErrorOnInit() {
      return errorOnInit != null;
   }

   protected void onThrowable(Throwable t) {
      if (t instanceof Interupt) {
         throw (Interupt) t;
      }
      throw report(t);
   }

   void configControl(String message) {
      if (Log.isLoggable(Level.CONFIG, "control.flow")) {
         Log.config(message + " on " + this + " called from "
               + ReflectUtil.getCallingMethodHandle("eye.service."),
               "control.flow");
      }
   }

   void fineControl(String message) {
      if (Log.isLoggable(Level.FINE, "control.flow")) {
         Log.fine(message + " on " + this + " called from "
               + ReflectUtil.getCallingMethodHandle("eye.service."),
               "control.flow");
      }
   }

   // warning - not thread safe
   MyLock getLock(ServiceTask task) {
      return getLock(task.getName());
   }

   MyLock getLock(String name) {
      MyLock lock = locks.get(name);
      // A missing lock is reported, then recreated. putIfAbsent keeps whichever instance was
      // registered first.
      if (lock == null) {
         ServiceEnv.adminReport(new IllegalStateException(
               getName() + " " + name + " missing. Current keys are "
                     + locks.keySet()));
         // put it back in
         lock = locks.get(name);
         if (lock == null) {
            lock = new MyLock(name);
            locks.putIfAbsent(name, lock);
         }
      }
      return lock;
   }

   /**
    * @return the currentTasks
    */
   ArrayList<ServiceTask> getTasks() {
      ArrayList<ServiceTask> result = new ArrayList<ServiceTask>();
      // Only locks with a running task contribute, so idle locks are skipped on cancel and close.
      for (MyLock lock : locks.values()) {
         if (lock.current != null) {
            result.add(lock.current);
         }
      }
      return result;
   }

   private Preferences getSysPrefs() {
      return sysPrefs;
   }

}
