/*
 * Checks refill scheduling through NativeTokenScheduler and WorkManager. scheduleRefill enqueues
 * unique work under WORK. The tests read the newest WorkSpec from WorkManager's own database to
 * check its delay, network constraint and input. Host.runRefill runs that work and reports its
 * final state. With the app in the background the work runs a headless JavaScript task; in the
 * foreground it succeeds without starting one.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenRefillTest {
  /**
   * The unique work name for the refill; scheduling again keeps only one job enqueued under it.
   */
  private static final String WORK = "de.minelio.metagerapp.token_refill";
  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
  }

  private List<WorkInfo> work() throws Exception {
    return WorkManager.getInstance(js.activity.get()).getWorkInfosForUniqueWork(WORK).get();
  }

  /**
   * Takes the newest entry for the unique name and loads its WorkSpec by id, to read the stored
   * delay, constraints and input.
   */
  private WorkSpec spec() throws Exception {
    String id = work().get(work().size() - 1).getId().toString();
    return WorkManagerImpl.getInstance(js.activity.get()).getWorkDatabase().workSpecDao().getWorkSpec(id);
  }

  @Test
  public void scheduleRefillQueuesOneJobWithClampedDelay() throws Exception {
    js.call("NativeTokenScheduler.scheduleRefill(30000, \"morning\")");
    // 30 seconds is raised to the one-minute minimum, and the job waits for a connected network.
    assertEquals(60_000, spec().initialDelay);
    assertEquals(NetworkType.CONNECTED, spec().constraints.getRequiredNetworkType());
    js.call("NativeTokenScheduler.scheduleRefill(172800000, \"evening\")");
    // 48 hours is lowered to the 24-hour maximum, and the alarm name travels in the input data.
    assertEquals(86_400_000, spec().initialDelay);
    assertEquals("evening", spec().input.getString("alarm"));
    // The second schedule replaced the first, so only one job is still enqueued.
    assertEquals(1, work().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).count());
    js.call("NativeTokenScheduler.cancelRefill()");
    assertEquals("CANCELLED", js.call("Host.refillWork()"));
  }

  @Test
  public void backgroundRefillSucceedsWhenTheHeadlessTaskFinishes() throws Exception {
    AtomicInteger finished = new AtomicInteger();
    // The listener is registered before scheduling, so that the task's finish is counted.
    HeadlessJsTaskContext.getInstance(js.context()).addTaskEventListener(new HeadlessJsTaskEventListener() {
      @Override
      public void onHeadlessJsTaskStart(int taskId) {}

      @Override
      public void onHeadlessJsTaskFinish(int taskId) {
        finished.incrementAndGet();
      }
    });
    js.call("NativeTokenScheduler.scheduleRefill(60000, \"morning\")");
    // In the background the refill runs as a headless task, and the work succeeds after that task
    // has finished exactly once.
    js.call("Host.background()");
    assertEquals("SUCCEEDED", js.call("Host.runRefill()"));
    assertEquals(1, finished.get());
  }

  @Test
  public void foregroundRefillSucceedsAtOnceWithoutATask() throws Exception {
    AtomicInteger started = new AtomicInteger();
    HeadlessJsTaskContext.getInstance(js.context()).addTaskEventListener(new HeadlessJsTaskEventListener() {
      @Override
      public void onHeadlessJsTaskStart(int taskId) {
        started.incrementAndGet();
      }

      @Override
      public void onHeadlessJsTaskFinish(int taskId) {}
    });
    js.call("NativeTokenScheduler.scheduleRefill(60000, \"morning\")");
    // In the foreground the work reports success right away, and the start counter shows no
    // headless task was started.
    assertEquals("SUCCEEDED", js.call("Host.runRefill()"));
    assertEquals(0, started.get());
  }
}
