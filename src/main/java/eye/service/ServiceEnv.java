/*
 * Holds the registry of services for one context and the static entry points the rest of the code
 * uses to reach the current environment. The current env comes from the static getter callable
 * when one is set, otherwise from a thread-local filled by setEnv or, on pooled threads, by
 * doAssignToSlaveThread. Services flagged global go into one static map shared by every env, the
 * rest into the env's own map, and lookups try the local map first. requireService creates and
 * starts a service on first use, while startServices starts what is already registered in a lazy
 * pass and then an eager pass. Subclasses supply UI, reporting, scaling and wait-check behavior
 * through the do* hooks.
 */
package eye.service;

import eye.EyeInfo;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StopWatch;
import eye.util.TypedMap;
import eye.util.UserException;
import eye.util.logging.Log;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class ServiceEnv implements Cloneable {

   /**
    * Shared by every env; putService routes a service here when isGlobalService is true. close
    * leaves it alone, and ServiceUtil.clearGlobalServices replaces it with a fresh map.
    */
   protected static TypedMap<EyeService> globalServices = new TypedMap<EyeService>();
   /**
    * When false, waitForInits calls ready only on global services and skips the local ones.
    */
   public static boolean WAIT_FOR_LOCAL_INITS;
   /**
    * Cached pool used by submit; ServiceUtil.resetExecutor shuts it down and installs a new pool,
    * so code should read this field each time instead of keeping the old reference.
    */
   public static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
   /**
    * When non-null, get and ServiceUtil.hasEnv use only this callable and ignore the thread-local,
    * so setEnv then has no effect on lookups.
    */
   public static Callable<ServiceEnv> getter;
   private static ThreadLocal<ServiceEnv> contextHolder = new ThreadLocal<ServiceEnv>();

   protected TypedMap<EyeService> services = new TypedMap<EyeService>();
   public final StopWatch serviceWatch = new StopWatch("Services", true);
   private boolean closed;
   /**
    * Read by ServiceUtil.checkWait; while true, doNextWaitCheck is skipped.
    */
   boolean suppressNextWaitCheck;

   /**
    * A missing or closed env falls back to a plain warning; otherwise the message is wrapped in a
    * UserException with the flag false, where report(String) passes true.
    */
   public static void adminReport(final String msg) {
      final ServiceEnv serviceEnv = get();
      if (serviceEnv == null || serviceEnv.closed)
         Log.warning(msg);
      else
         serviceEnv.doAdminReport(new UserException(msg, false));
   }

   /**
    * Unlike the String form, a closed env still receives the report. If reporting itself throws,
    * both the reporting failure and the original error are logged so neither is lost.
    */
   public static void adminReport(Throwable e) {
      try {
         final ServiceEnv serviceEnv = get();
         if (serviceEnv != null)
            serviceEnv.doAdminReport(e);
         else
            Log.severe(e);
      } catch (Throwable e1) {
         Log.warning("could not report", e1);
         Log.severe("Emergency logging", e);
      }
   }

   /**
    * Returns a boolean so it can sit inside an assert; with no env or no UI it passes, and only a
    * UI-running env consults its doAssertNotUIThread hook.
    */
   public static boolean assertNotUIThread() {
      final ServiceEnv serviceEnv = get();
      if (serviceEnv == null || !serviceEnv.isRunningUI())
         return true;
      return serviceEnv.doAssertNotUIThread();
   }

   /**
    * Under testing the error is rethrown instead of ending the process. With a UI, an emergency
    * report is shown first, and a debugging account gets an admin report instead of
    * System.exit(-1).
    */
   public static void fatalError(Throwable e) {
      if (EyeInfo.TESTING)
         throw ExceptionUtil.wrap(e);
      Log.fatal(e);
      if (get().isRunningUI()) {
         get().emergencyReport(e);
         if (!AuthService.get().isDebuggingAccount())
            System.exit(-1);
         else
            adminReport("If you were a normal user, you would have been logged out");
      }
      else
         System.exit(-1);
   }

   public static ServiceEnv get() {

      if (getter == null)
         return contextHolder.get();
      try {
         return getter.call();
      } catch (Exception e) {
         // Checked failures from the getter are rethrown unchecked, so callers of get need no
         // throws clause.
         throw ExceptionUtil.wrap(e);
      }
   }

   public static boolean isEventThread() {
      final ServiceEnv serviceEnv = get();
      // The assert only fires with assertions enabled; without them a missing env makes this
      // return false.
      assert serviceEnv != null;
      if (serviceEnv != null)
         return serviceEnv.doIsEventThread();
      else
         return false;
   }

   public static void report(String msg) {
      report(new UserException(msg, true));
   }

   /**
    * With ALL_REPORTED_EXCEPTIONS_SEVERE set, any error other than a UserException is rethrown
    * instead of reported. Anything doReport throws, including a missing env, is logged rather than
    * propagated.
    */
   public static void report(Throwable e) {
      if (EyeInfo.ALL_REPORTED_EXCEPTIONS_SEVERE && !(e instanceof UserException))
         throw ExceptionUtil.wrap(e);
      try {
         get().doReport(e);
      } catch (Throwable e1) {
         Log.severe("Error while reporting " + e.getMessage(), e1);
      }

   }

   public static int scale(int i) {
      // The base doScale returns its input unchanged, so only subclasses that override it change
      // sizes.
      return get().doScale(i);

   }

   public static void setEnv(ServiceEnv env) {
      // Null is allowed and unbinds the thread; a closed env must not be bound again.
      assert env == null || !env.isClosed() : "Why are we setting the env to the already closed " + env + "?";
      contextHolder.set(env);
   }

   /**
    * The env is captured on the submitting thread, because the pooled thread has its own
    * thread-local, which is cleared when the task ends. Without USE_ASYNC the task runs inline and
    * exceptions reach the caller; async failures are only logged.
    */
   public static void submit(Runnable r) {
      // Read from the thread-local directly, not through get, so an env supplied only by the
      // getter is not bound on the pooled thread.
      final ServiceEnv cur = contextHolder.get();
      if (!EyeService.USE_ASYNC)
         r.run();
      else
         executor.submit(new Runnable() {
            @Override
            public void run() {
               try {
                  if (cur != null)
                     cur.doAssignToSlaveThread();
                  r.run();
               } catch (Throwable e) {
                  Log.severe(e);
               } finally {
                  contextHolder.remove();
               }

            }
         });
   }

   /**
    * The cast is unchecked, so a caller expecting the wrong subtype fails with a
    * ClassCastException where the result is used; this bypasses the getter.
    */
   @SuppressWarnings("unchecked")
   static <EnvType extends ServiceEnv> EnvType getServiceEnv() {
      return (EnvType) contextHolder.get();
   }

   public void addToLog(StringBuilder b) {

   }

   /**
    * A second call is logged and ignored. Only local services are closed and cleared; the static
    * global ones stay for other envs.
    */
   public void close() {
      try {
         if (closed) {
            Log.severe("Why are we closing " + this + " twice?");
            return;
         }
         // Set before closing services, so the env counts as closed even if a service's close
         // throws; that exception ends the loop before clear and is logged, not thrown.
         closed = true;
         for (EyeService p : services)
            p.close();
         services.clear();
      } catch (Throwable e) {
         Log.severe("Error while closing " + this, e);
      }

   }

   public boolean doIsEventThread() {
      return false;
   }

   public void emergencyReport(Object o) {
      Log.warning(o);
   }

   public abstract ConnectionService ensureConnectionService();

   public Object ensureRef(Long id, EyeType type) {
      throw new IllegalStateException("Not supported");
   }

   /**
    * Looks up by the default type name and, if nothing is registered, creates the class through
    * its no-arg constructor and registers it without starting it, unlike requireService.
    */
   @SuppressWarnings("unchecked")
   public final <X extends EyeService> X ensureService(Class<X> c) {

      EyeService service = getService(ServiceUtil.getDefaultTypeName(c));

      if (service != null)
         return (X) service;
      try {
         service = c.newInstance();
      } catch (InstantiationException e) {
         throw ExceptionUtil.wrap(e);
      } catch (IllegalAccessException e) {
         throw ExceptionUtil.wrap(e);
      }

      putService(service);

      return (X) service;
   }

   @SuppressWarnings("unchecked")
   public final <X extends EyeService> X ensureService(EyeService other) {

      EyeService service = getService(other.getType());

      if (service != null)
         return (X) service;

      putService(other);

      return (X) other;
   }

   public String getLabelForId(long id) {
      throw new IllegalStateException("ID lookup not implemented");
   }

   /**
    * The key comes from ServiceUtil.getDefaultTypeName, so asking for a subclass can return the
    * instance registered under its parent's key.
    */
   @SuppressWarnings("unchecked")
   public <TService extends EyeService> TService getService(Class<? extends TService> c) {
      assert c != null;

      final String type = ServiceUtil.getDefaultTypeName(c);

      return (TService) getService(type);
   }

   /**
    * Under testing this always throws. Otherwise a critical service leads to fatalError and any
    * other is rethrown, which in startLazyOrEager stops the rest of the services in that pass from
    * starting.
    */
   public void handleInitException(EyeService service, Exception e) {
      final UserException exception = new UserException(service + " could not be initialized. See logs for more details", e);
      if (EyeInfo.TESTING)
         throw exception;
      if (service.isCritical())
         fatalError(exception);
      else
         throw exception;
   }

   public boolean isClosed() {
      return closed;
   }

   public boolean isRunningUI() {

      return false;
   }

   /**
    * Routing depends only on isGlobalService; the argument is returned so calls can be chained.
    */
   public <X extends EyeService> X putService(X service) {

      if (service.isGlobalService())
         globalServices.put(service);
      else
         services.put(service);

      return service;
   }

   /**
    * Only a started service is closed; removal is tried on both maps because the caller need not
    * know which one holds it.
    */
   public final void removeService(EyeService service) {
      if (service.isStarting())
         service.close();
      globalServices.remove(service);
      services.remove(service);

   }

   public final <W extends EyeService> W requireService(Class<? extends W> c) {
      return requireService(c, false);
   }

   @SuppressWarnings("unchecked")
   public final <W extends EyeService> W requireService(Class<? extends W> c, boolean replace) {
      EyeService sc;
      // Locks on the Class object so two threads asking for the same class cannot both create an
      // instance; different classes sharing one default key lock separately.
      synchronized (c) {

         sc = getService(ServiceUtil.getDefaultTypeName(c));
         // A service registered under the key that is neither an instance of c nor of the same
         // name is another implementation; it is removed and c started in its place. Without
         // replace, the assertion requires that service not to be ready yet. The call back into
         // requireService re-enters this monitor, which Java allows.
         if (sc != null && !c.isInstance(sc) && !c.getName().equals(sc.getName())) {
            if (!replace) {
               assert !sc.isReady() : c.getSimpleName() + " should not replace the active service " + sc.getClass().getSimpleName();
            }
            return restartService(c);
         }

         // Missing or closed: an abstract class cannot be created here, so a concrete default must
         // already be bound under its key.
         if (sc == null || sc.isClosed())
            if (Modifier.isAbstract(c.getModifiers()))
               throw new UserException("You must include a default binding for " + c + " current services are " + services.keySet(), false);
            else
               try {
                  serviceWatch.mark();
                  sc = c.newInstance();
                  // Registered before start, so lookups made while it starts find this instance.
                  putService(sc);
                  sc.useLazyInit = false;
                  sc.start(this);
               } catch (InstantiationException e) {
                  final Throwable ex = ExceptionUtil.getRootCause(e);
                  throw new RuntimeException("While creating " + c + ", we had a fatal exception", ex);
               } catch (IllegalAccessException e) {
                  final Throwable ex = ExceptionUtil.getRootCause(e);
                  throw new RuntimeException("While creating " + c + ", we had a fatal exception", ex);
               }
         else if (!sc.isStarting()) {
            sc.useLazyInit = false;
            sc.start(this);
         }
      }
      return (W) sc;
   }

   /**
    * Checks only the local map and by sc.getName(), not by default type name; if a service is
    * already there, sc is neither registered nor started.
    */
   public final void requireServiceFromDefault(EyeService sc) {
      EyeService sv = services.get(sc.getName());
      if (sv == null) {
         putService(sc);
         sc.useLazyInit = false;
         sc.start(this);
      }

   }

   /**
    * Whatever holds the key is removed first so requireService builds and starts a fresh instance
    * of c.
    */
   @SuppressWarnings("unchecked")
   public final <W extends EyeService> W restartService(Class<? extends W> c) {
      EyeService service = getService(ServiceUtil.getDefaultTypeName(c));
      if (service != null)
         removeService(service);
      return requireService(c);

   }

   /**
    * Starts only services whose useLazyInit equals lazy, locals before globals, passing any start
    * failure to handleInitException.
    */
   public void startLazyOrEager(ArrayList<EyeService> local, ArrayList<EyeService> globals, boolean lazy) {

      for (EyeService p : local)
         try {
            if (p.useLazyInit == lazy) {
               p.start(this);
            }
         } catch (Exception e) {
            handleInitException(p, e);
         }

      for (EyeService p : globals)
         try {
            if (p.useLazyInit == lazy) {
               p.start(this);
            }
         } catch (Exception e) {
            handleInitException(p, e);
         }

      Log.config("Services:" + local, "services");
   }

   public void startServices() {
      FetchService.get();
      // Both maps are copied into lists so that registrations made while services start do not
      // change the collections being iterated.
      final ArrayList<EyeService> locals = new ArrayList<EyeService>(services.getMap().values());
      final ArrayList<EyeService> globals = new ArrayList<EyeService>(globalServices.getMap().values());
      // The pass for services with useLazyInit true runs before the pass for the others.
      startLazyOrEager(locals, globals, true);
      startLazyOrEager(locals, globals, false);

   }

   /**
    * Calls ready on each global service, then on local ones only when WAIT_FOR_LOCAL_INITS is set,
    * printing each local name afterwards.
    */
   public void waitForInits() {
      for (EyeService p : globalServices)
         p.ready();

      if (WAIT_FOR_LOCAL_INITS)
         for (EyeService p : services) {
            p.ready();
            System.out.println(p.getName() + " is ready");
         }

      if (!EyeInfo.TESTING)
         Log.info("Waiting for inits to finish");
   }

   /**
    * An Interupt is passed through unchanged; anything else is logged and wrapped in a new
    * Interupt.
    */
   protected Interupt doAdminReport(Throwable e) {
      if (e instanceof Interupt)
         return (Interupt) e;
      Log.report(e);
      return new Interupt(e);
   }

   protected boolean doAssertNotUIThread() {
      return true;
   }

   /**
    * Binds this env to the calling thread, which is how submit's pooled tasks see the submitter's
    * env.
    */
   protected void doAssignToSlaveThread() {
      contextHolder.set(this);
      assert getServiceEnv() != null;
   }

   protected abstract void doNextWaitCheck();

   protected void doReport(Throwable e) {
      Log.report(e);
   }

   protected int doScale(int i) {
      return i;
   }

   /**
    * Empty hook called by ServiceTask.submit(Future) before the task is queued.
    */
   protected void setHash(ServiceTask task) {
   }

   @SuppressWarnings("unchecked")
   private <TService extends EyeService> TService getService(String type) {
      // The local map is tried first, so a local service shadows a global one with the same key.
      EyeService service = services.get(type);
      if (service == null)
         service = globalServices.get(type);
      return (TService) service;
   }

}
