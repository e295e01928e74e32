/*
 * Checks how ServiceEnv.submit carries the current environment into tasks. A task sees the env set
 * on the submitting thread but runs on another thread. A pooled thread reused for a later task
 * does not keep the env of an earlier task. TestEnv returns no connection service and does nothing
 * on the wait check, so nothing outside the process is touched.
 */
package eye.service;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ServiceEnvTest {

   static class TestEnv extends ServiceEnv {
      @Override
      public ConnectionService ensureConnectionService() {
         return null;
      }

      @Override
      protected void doNextWaitCheck() {
      }
   }

   @Test
   public void submitRunsWithTheEnvOnAnotherThread() throws InterruptedException {
      TestEnv env = new TestEnv();
      ServiceEnv.getter = null;
      ServiceEnv.setEnv(env);
      // One-element arrays let the lambda hand back what it saw, and the latch makes the test wait
      // until it has.
      ServiceEnv[] seen = new ServiceEnv[1];
      Thread[] thread = new Thread[1];
      CountDownLatch done = new CountDownLatch(1);

      ServiceEnv.submit(() -> {
         seen[0] = ServiceEnv.get();
         thread[0] = Thread.currentThread();
         done.countDown();
      });

      assertTrue(done.await(5, TimeUnit.SECONDS));
      assertSame(env, seen[0]);
      assertNotSame(Thread.currentThread(), thread[0]);
      // Reset so the static env does not carry over into other tests.
      ServiceEnv.setEnv(null);
   }

   @Test
   public void pooledThreadDropsTheEnvOfAnEarlierTask() throws Exception {
      ThreadPoolExecutor pool = ServiceEnv.executor;
      // A fixed pool of one thread makes the second task run on the same thread as the first.
      ServiceEnv.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
      try {
         ServiceEnv.getter = null;
         ServiceEnv.setEnv(new TestEnv());
         ServiceEnv.submit(() -> {});
         ServiceEnv.setEnv(null);
         // seen starts non-null, so the null assertion shows the task actually ran and found no
         // env.
         ServiceEnv[] seen = { new TestEnv() };
         CountDownLatch done = new CountDownLatch(1);
         ServiceEnv.submit(() -> {
            seen[0] = ServiceEnv.get();
            done.countDown();
         });
         assertTrue(done.await(5, TimeUnit.SECONDS));
         assertNull(seen[0]);
      } finally {
         // The temporary pool is shut down and the shared executor put back even when an assertion
         // fails.
         ServiceEnv.executor.shutdown();
         ServiceEnv.executor = pool;
      }
   }
}
