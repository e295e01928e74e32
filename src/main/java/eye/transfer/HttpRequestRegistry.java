/*
 * Records the latest HTTP request of each thread so that another thread can abort it. Weak keys
 * and values let an entry vanish once its thread or request is collected.
 */
package eye.transfer;

import com.google.common.collect.MapMaker;

import eye.util.logging.Log;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpRequestRegistry {
   private static Map<Thread, HttpRequestBase>  calls = new MapMaker().weakValues().weakKeys().makeMap();

   public static void addCall(HttpRequestBase request) {
      calls.put(Thread.currentThread(), request);
   }

   public static void clear() {
      calls = new MapMaker().weakValues().weakKeys().makeMap();
   }

   public static void interupt(Thread t) {
      HttpRequestBase req = calls.get(t);
      if (req!=null) {
         Log.info("Canceling " + " Call " + req);
         try {
            req.abort();
         } catch (Throwable e) {
            Log.severe(e);
         }
      }

   }

   /**
    * Removes the entry for the current thread, whichever request it holds.
    */
   public static void removeCall() {
      calls.remove(Thread.currentThread());

   }

}
