/*
 * Exercises EyeService.MyLock. A thread in waitForComplete stays blocked while the lock is held
 * and returns once it is unlocked, with completed set. A waiter that is already interrupted throws
 * Interupt and leaves the lock held and incomplete. TestService has an empty init, so starting it
 * with ServiceEnvTest's TestEnv needs no other setup.
 */
package eye.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import eye.util.Interupt;

public class EyeServiceTest {

   static class TestService extends EyeService {
      @Override
      protected void init() {
      }
   }

   @Test
   public void waitForCompleteBlocksUntilUnlock() throws InterruptedException {
      TestService service = new TestService();
      service.start(new ServiceEnvTest.TestEnv());
      assertTrue(service.isReady());
      EyeService.MyLock lock = service.new MyLock("job");
      lock.manualLock();
      assertTrue(lock.isLockedByCurrent());

      Thread waiter = new Thread(lock::waitForComplete);
      waiter.start();
      // The thread is still alive after 300 ms, which shows waitForComplete is blocked rather than
      // returned.
      waiter.join(300);
      assertTrue(waiter.isAlive());

      lock.unlock();
      waiter.join(5000);
      assertFalse(waiter.isAlive());
      assertTrue(lock.completed);
      assertFalse(lock.isLocked());
   }

   @Test
   public void interruptedWaiterLeavesLockIncomplete() throws InterruptedException {
      TestService service = new TestService();
      service.start(new ServiceEnvTest.TestEnv());
      EyeService.MyLock lock = service.new MyLock("job");
      lock.manualLock();
      Thread waiter = new Thread(() -> {
         // The interrupt flag is set before waitForComplete runs, so the wait meets an interrupted
         // thread.
         Thread.currentThread().interrupt();
         assertThrows(Interupt.class, lock::waitForComplete);
      });
      waiter.start();
      waiter.join(5000);
      assertFalse(lock.completed);
      // The test thread still holds the lock, so it releases it by hand.
      assertTrue(lock.isLockedByCurrent());
      lock.unlock();
   }
}
