/*
 * Static helpers around the current ServiceEnv: status queries that tolerate a missing env,
 * creation and replacement of services, teardown of local and global services and of the executor,
 * and version markers kept under system keys. Each helper fetches the env through ServiceEnv.get
 * on every call instead of holding one.
 */
package eye.service;

import eye.EyeConstants;
import eye.client.yaml.HasAccountDataService;
import eye.transfer.HttpRequestRegistry;
import eye.util.ExceptionUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.TypedMap;
import eye.util.logging.Log;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public class ServiceUtil {
   /**
    * False when there is no env or no service registered under the class's key.
    */
   public static boolean checkForErrorOnInit(Class<? extends EyeService> serviceClass) {
      if (ServiceEnv.get() == null)
         return false;
      EyeService service = ServiceEnv.get().getService(serviceClass);
      if (service != null && service.isErrorOnInit())
         return true;
      else
         return false;
   }

   /**
    * Always returns true so it can be used in an assert; its only effect is calling
    * doNextWaitCheck, unless there is no env or the check is suppressed.
    */
   public static boolean checkWait() {
      final ServiceEnv serviceEnv = ServiceEnv.get();
      if (serviceEnv == null)
         return true;
      if (serviceEnv.suppressNextWaitCheck) {
         return true;
      }
      serviceEnv.doNextWaitCheck();
      return true;
   }

   /**
    * Closes the env and unbinds it from the thread-local; when a getter is set, later calls to get
    * are unaffected by the unbinding.
    */
   public static void clearEnv() {
      ServiceEnv env = ServiceEnv.get();
      if (env != null)
         env.close();
      ServiceEnv.setEnv(null);
   }

   /**
    * Each close failure is reported separately so one bad service does not stop the rest. The map
    * is then replaced instead of cleared, and the HTTP registry and the client update id are reset
    * as well.
    */
   public static void clearGlobalServices() {

      for (EyeService s : ServiceEnv.globalServices)
         try {
            s.close();
         } catch (Throwable e) {
            ServiceEnv.report(e);
         }
      ServiceEnv.globalServices = new TypedMap<EyeService>();
      HttpRequestRegistry.clear();
      HasAccountDataService.CLIENT_UPDATE_ID = null;
   }

   /**
    * Unlike ServiceEnv.close, the env stays open and usable; an env must be bound, since get is
    * dereferenced directly.
    */
   public static void clearLocalServices() {
      TypedMap<EyeService> services = ServiceEnv.get().services;
      for (EyeService p : services)
         p.close();
      services.clear();
   }

   /**
    * Closes only a started service that is not yet closed, and leaves it registered.
    */
   public static void ensureClosed(Class<? extends EyeService> service) {

      EyeService eyeService = ServiceEnv.get().getService(service);

      if (eyeService != null && !eyeService.isClosed()&& eyeService.isStarting())
         eyeService.close();
   }

   /**
    * For example a class whose default key is BaseService logs under "services.BaseService".
    */
   public static String getCat(Class<? extends EyeService> c) {
      return "services." + getDefaultTypeName(c);
   }

   /**
    * Walks up the superclasses while they end in "Service", so a subclass shares its parent's key.
    * It stops at EyeService, at a name ending in "PageService", and at one starting with
    * "Abstract"; that prefix is tested on the simple name, as getName includes the package.
    */
   @SuppressWarnings("unchecked")
   public static String getDefaultTypeName(Class<? extends EyeService> c) {
      // A class MyService whose superclass BaseService extends EyeService gets the key
      // "BaseService"; if that parent were AbstractBaseService the walk stops and the key is
      // "MyService". A class whose own name does not end in "Service" keeps its simple name.
      assert c != null;
      Class<? extends EyeService> st = c;
      if (st.getName().endsWith("Service")) {

         assert st != null;
         Class<? extends Object> superclass = st.getSuperclass();
         while (!superclass.equals(EyeService.class))
            if (superclass.getName().endsWith("PageService"))
               break;
            else if (superclass.getSimpleName().startsWith("Abstract"))
               break;
            else if (superclass.getName().endsWith("Service")) {
               st = (Class<? extends EyeService>) superclass;
               superclass = st.getSuperclass();
            }
            else
               break;
      }
      return st.getSimpleName();
   }

   /**
    * Returns the service only if it has started; a registered but unstarted one gives null.
    */
   @SuppressWarnings("unchecked")
   public static <Z extends EyeService> Z getServiceIfStarted(Class<? extends Z> c) {
      if (ServiceEnv.get() == null)
         return null;
      else {
         EyeService service = ServiceEnv.get().getService(c);
         if (service != null && service.isStarting())
            return (Z) service;
         else
            return null;
      }
   }

   /**
    * Unlike get, a failing getter yields false instead of an exception.
    */
   public static boolean hasEnv() {
      if (ServiceEnv.getter == null)
         return ServiceEnv.getServiceEnv() != null;
      try {
         return ServiceEnv.getter.call() != null;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * False when there is no env or nothing registered under the class's key.
    */
   public static boolean isReady(Class<? extends EyeService> serviceClass) {

      if (ServiceEnv.get() == null)
         return false;
      EyeService service = ServiceEnv.get().getService(serviceClass);
      if (service == null)
         return false;
      else
         return service.isReady();
   }

   @SuppressWarnings("deprecation")
   public static boolean isReady(EyeService eyeService) {
      return eyeService != null && eyeService.isReady();
   }

   public static boolean isSameVersion(EyeService service, String key) {
      // Keys without that substring skip the version check and always count as current.
      if (!key.contains("equitieslab") )
         return true;
      // The marker lives under "v-" plus the key's hashCode, so keys with equal hash codes share
      // one marker.
      final String versionKey = "v-" + key.hashCode();
      final String value = service.getSystemKey(versionKey);
      if (ObjectUtil.equals(value, EyeConstants.VERSION))
         return true;
      Log.info(service.getName() + " is invalidating key " + key + " due to incompatable versions. \n" +
            " written in:" + value + " current:" + EyeConstants.VERSION);
      // A missing marker is stamped with the current version and accepted; only a differing
      // non-empty marker makes this return false.
      if (StringUtil.isEmpty(value)) {
         Log.warning(key + " should have been updated with a version");
         updateVersion(service, key);
         return true;
      }
      return false;
   }

   /**
    * Only a started service is removed; a registered one not yet started is simply overwritten by
    * putService. startEagerly starts the new one eagerly.
    */
   public static <T extends EyeService> T replaceService(T eyeService, boolean startEagerly) {
      // Looked up through the default type name, so a started service registered under the same
      // key is removed even if it is a different class.
      final EyeService serviceIfStarted = getServiceIfStarted(eyeService.getClass());
      if (serviceIfStarted != null) {
         final ServiceEnv serviceEnv = ServiceEnv.get();
         serviceEnv.removeService(serviceIfStarted);
      }
      ServiceEnv.get().putService(eyeService);
      if (startEagerly) {
         eyeService.useLazyInit = false;
         eyeService.start(ServiceEnv.get());
      }
      return eyeService;
   }

   /**
    * Unlike requireService below, the returned instance is not checked against c.
    */
   public static <S extends EyeService> S reqService(Class<S> c) {

      return ServiceEnv.get().requireService(c);
   }

   public static <T extends EyeService> T requireService(Class<T> c) {

      T eyeService = ServiceEnv.get().requireService(c);
      // If the instance under the key is not assignable to c, which the log message ties to a
      // changed classpath, it is removed and required once more.
      if (!c.isAssignableFrom(eyeService.getClass())) {
         Log.warning("Classpath for " + c + " has changed, need a new instance");
         final ServiceEnv serviceEnv = ServiceEnv.get();
         serviceEnv.removeService(eyeService);
         eyeService = serviceEnv.requireService(c);
      }
      return eyeService;
   }

   public static void resetExecutor() {
      try {
         System.out.println("start shutdown of running executor tasks: ");
         // shutdownNow interrupts running tasks and returns the queued ones, which are printed; a
         // new pool is installed so later submits still work.
         List<Runnable> pending = ServiceEnv.executor.shutdownNow();
         ServiceEnv.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
         System.out.println(pending.size() + " tasked stopped");
         for (Runnable runnable : pending)
            System.out.println("Stopped " + runnable);
      } catch (Exception e) {
         throw ExceptionUtil.wrap(e);
      }

   }

   public static void setConfig(Class<? extends EyeService> cat) {
      Log.setLevel(cat, Level.CONFIG);
   }

   public static void suppressNextWaitCheck() {
      ServiceEnv.get().suppressNextWaitCheck = true;
   }

   /**
    * Writes the marker under the same "v-" plus hashCode key that isSameVersion reads.
    */
   public static void updateVersion(EyeService service, String key) {
      service.setSystemKey("v-" + key.hashCode(), EyeConstants.VERSION);
   }

}
