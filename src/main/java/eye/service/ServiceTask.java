/*
 * A named unit of work bound to one EyeService and guarded by a lock the service keeps for that
 * task name. submit may cancel the task currently holding the lock, when this task's name contains
 * "!", and hands this task to the service lazily or eagerly. run then takes the lock in begin,
 * calls runTask, and releases it in finishTask, or cancels on failure. The flags canceled,
 * startedCancel and done together with the future track progress, and cancel, ensureCanceled and
 * finishTask each release the lock so the next task for that name can proceed.
 */
package eye.service;

import eye.EyeInfo;
import eye.transfer.HttpRequestRegistry;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.NamedObject;
import eye.util.ReflectUtil;
import eye.util.logging.Log;

import java.util.concurrent.Future;

public abstract class ServiceTask extends NamedObject implements Runnable {
   final EyeService eyeService;
   /**
    * Set by submit and cleared by cancel, ensureCanceled and finishTask.
    */
   Future myFuture;
   public int currentHash;
   boolean canceled = false;
   boolean startedCancel = false;
   boolean done;
   /**
    * Set when begin runs and shown by toString.
    */
   long timestamp;
   /**
    * Recorded by run so cancel can interrupt HTTP requests made on that thread.
    */
   private Thread taskThread;

   public ServiceTask(EyeService eyeService, String name) {
      this.eyeService = eyeService;
      setName(name);
   }

   /**
    * Returns a boolean for use in asserts. It checks that the service's task for this name is this
    * one and that the current thread holds the lock; the result is true only when this task is the
    * lock's current owner.
    */
   public boolean assertHasLock() {
      assert !canceled : "Why are we asking about a canceled lock of " + this;
      assert !done : "Why are we asked for a lock when we are done?";
      final EyeService.MyLock lock = eyeService.getLock(getName());
      final ServiceTask task = eyeService.getTask(getName());
      if (task == null)
         assert false : this + " should not have a null lock";
      else assert task.equals(this) : task + " should be " + this;
      assert lock.isLocked();
      assert lock.isLockedByCurrent();
      return this == lock.current;
   }

   /**
    * startedCancel is set first, so a second call, including the one run makes from its catch
    * block, logs and stops. The lock is released only when this task owns it; then the future is
    * canceled with interruption and HTTP requests on the task thread are interrupted.
    */
   public void cancel() {

      if (startedCancel) {
         Log.severe(new IllegalStateException("Started cancel already " + this));
         return;
      }
      startedCancel = true;
      if (canceled) {
         Log.maybeAssert("Calling cancel on already canceled task " + this);
         return;
      }
      if (done) {
         Log.maybeAssert("Calling cancel on completed task " + this);
         return;
      }
      final EyeService.MyLock lock = eyeService.getLock(getName());
      if (this == lock.current) {
         lock.unlock();
         eyeService.configControl("canceled");
      } else {
         Log.warning(new IllegalStateException("How come I am not the owner of my own lock?"));
      }
      if (myFuture != null) {
         try {
            // true interrupts the thread if the task is already running.
            myFuture.cancel(true);
            eyeService.configControl("request cancelation");
         } catch (Throwable e) {
            Log.config(e, "control.flow");
         }
      }
      myFuture = null;
      canceled = true;

      HttpRequestRegistry.interupt(taskThread);
   }

   /**
    * Returns quietly when the lock is free and this task has already finished and dropped its
    * future. It does nothing when another task holds the lock.
    */
   public void ensureCanceled() {
      try {
         final EyeService.MyLock lock = eyeService.getLock(this);
         if (!lock.isLocked() && lock.current == null && (canceled || done) && myFuture == null)
            return;
         if (lock.current != this) {
            Log.warning("how did we get two update tasks?");
            return;
         }
         // Reached only while this task holds the lock. A flag already set with the lock still
         // held is treated as an odd state: a non-done task releases the lock and marks itself
         // canceled without calling cancel.
         if (canceled || done) {
            if (done)
               Log.warning("This was done before it could be canceled.");
            else {
               Log.warning(this + " is in weird state, should have been canceled or done");
               try {
                  lock.unlock();
               } catch (Throwable e) {
               }
               myFuture = null;
               canceled = true;
            }
            return;
         }
         cancel();
      } catch (Throwable e) {
         Log.severe(e);
      }
   }

   public boolean isCancelling() {
      // Also counts a cancel in progress and a future canceled from outside.
      return canceled || startedCancel || (myFuture != null && myFuture.isCancelled());
   }

   public boolean isCancelPrevious() {
      // For example "update!" cancels the task holding the same lock when submitted.
      return getName().contains("!");
   }

   public boolean isDone() {
      return done || canceled;
   }

   @Override
   public final void run() {
      try {
         // A task canceled while queued returns without touching the lock.
         if (isCancelling()) {
            eyeService.configControl("canceled before run");
            return;
         }

         taskThread = Thread.currentThread();

         eyeService.configControl("begin  " + getName());
         begin();

         eyeService.fineControl("Start run task " + getName());
         assert assertHasLock();
         runTask();
         eyeService.fineControl("Finished run task " + getName());

         // Checked again between runTask and finishTask, as the state may have changed while it
         // ran.
         eyeService.checkStatus(this);
         assert assertHasLock();
         finishTask();
      } catch (Throwable e) {
         // A failure after finishing or after cancellation has already had its lock released, so
         // it is only logged.
         if (done) {
            Log.warning("How did we get here with " + this, e);
            return;
         }
         if (canceled) {
            Log.config("We already canceled " + this, e, "control.flow");
            return;
         }
         try {
            // Releases the lock this task holds so queued tasks can run; failures here are
            // swallowed so the original error is what gets handled.
            cancel();
         } catch (Throwable e1) {
         }
         // An Interupt is rethrown without reporting.
         if (e instanceof Interupt)
            throw (Interupt) e;

         // In synchronous mode with severe reporting, the error reaches the caller of submit
         // instead of being reported.
         if (EyeInfo.ALL_REPORTED_EXCEPTIONS_SEVERE && !EyeService.USE_ASYNC)
            throw ExceptionUtil.wrap(e);
         Log.warning("Finished with error " + getName() + "using " + ReflectUtil.getCallingMethod(), e);

         ServiceEnv.report(e);
      }
   }

   /**
    * Synchronized on this task, while submit(Future) itself is not.
    */
   public synchronized void submit() {
      submit(null);
   }

   public void submit(Future future) {
      ServiceEnv.get().setHash(this);
      final EyeService.MyLock lock = eyeService.getLock(this);
      // Read before this task is queued, so it is the task holding the lock at submission.
      final ServiceTask previous = lock.current;
      if (previous != null && isCancelPrevious())
         previous.cancel();

      // With no future and async mode, the service schedules the task and returns its future.
      // Otherwise the given future, possibly null, is kept and the service runs the task eagerly,
      // passing failures to onThrowable.
      if (future == null && EyeService.USE_ASYNC) {
         eyeService.fineControl("Submitting task " + getName());
         myFuture = eyeService.doSubmitLazy(this);
      } else
         try {
            myFuture = future;
            eyeService.doSubmitEager(this);
         } catch (Throwable e) {
            eyeService.onThrowable(e);
         }
   }

   @Override
   public String toString() {
      return getName() + "." + eyeService.getClass().getSimpleName() + "(" + timestamp + ")";
   }

   protected abstract void runTask();

   /**
    * Blocks until the lock is free, checking status before and after the wait since things may
    * change meanwhile. In async mode myFuture is assigned only after doSubmitLazy returns, so a
    * task that starts first waits 100 ms for that assignment.
    */
   private void begin() throws InterruptedException {
      eyeService.checkStatus(this);

      timestamp = System.currentTimeMillis();
      eyeService.getLock(this).lock(this);
      eyeService.checkStatus(this);
      assertHasLock();
      if (EyeService.USE_ASYNC)
         if (myFuture == null) {
            Thread.sleep(100L);
            assert myFuture != null;
         }

      assert assertHasLock();

   }

   /**
    * done is set before unlocking, so a cancel arriving later sees a finished task. After release,
    * only tasks named "init" or "update!" make the service run its pending work.
    */
   private void finishTask() {
      assert !done;
      assert !canceled;
      done = true;
      if (Log.isConfig("control.flow"))
         if (eyeService.getLock(getName()).hasQueuedThreads() || Log.isFine("control.flow"))
            eyeService.configControl("finished task <" + this + ">");
      try {
         myFuture = null;
         final EyeService.MyLock lock = eyeService.getLock(this);
         assert lock.current == this;
         lock.unlock();
      } catch (Throwable e) {
         ServiceEnv.adminReport(e);
         return;
      }
      if (getName().equals("init") || getName().equals("update!"))
         eyeService.runPending();

   }

}
