/*
 * Drives find-in-page and pull-to-refresh on tab "1", which start opens before every test. Each
 * test calls NativePageTools methods and plays the page engine with Host calls. The map from tab()
 * records the last find command sent to the engine. Results come back as MineLioFindResult events
 * in js.events, and found builds those events for comparison. The pull tests read the progress
 * events and the reload count the tab reports.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Find in page and pull to refresh, through a tab handed to the tab hook. */
@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {
  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    js.call("Host.openTab(\"1\", \"https://weather.example/\")");
  }

  private Map<?, ?> tab() throws Exception {
    return (Map<?, ?>) js.call("Host.tab(\"1\")");
  }

  /**
   * Builds the event text exactly as it is emitted, with the fields in the order tabId,
   * activeMatch, matchCount, done, so it can be compared as a plain string.
   */
  private static String found(int active, int count, boolean done) {
    return "MineLioFindResult {\"tabId\":\"1\",\"activeMatch\":" + active + ",\"matchCount\":" + count
        + ",\"done\":" + done + "}";
  }

  @Test
  public void findRunsOnTheTabAndReportsTheEnginesResults() throws Exception {
    js.call("NativePageTools.find(\"1\", \"rain\")");
    assertEquals("findAllAsync(\"rain\")", tab().get("find"));
    js.call("Host.findResult(\"1\", 0, 3, true)");
    js.call("NativePageTools.findNext(\"1\", false)");
    assertEquals("findNext(false)", tab().get("find"));
    js.call("Host.findResult(\"1\", 2, 3, true)");
    assertEquals(Arrays.asList(found(0, 3, true), found(2, 3, true)), js.events);
  }

  @Test
  public void anEmptyQueryReportsNoMatchesAndClearDetachesTheListener() throws Exception {
    // Tab "9" was never opened, so this find adds no event; the only event recorded is the
    // zero-match one for the empty query.
    js.call("NativePageTools.find(\"9\", \"rain\")");
    js.call("NativePageTools.find(\"1\", \"\")");
    assertEquals("clearMatches()", tab().get("find"));
    assertEquals(Arrays.asList(found(0, 0, true)), js.events);
    js.call("NativePageTools.find(\"1\", \"rain\")");
    js.call("NativePageTools.clear(\"1\")");
    // After clear, the engine's result finds no listener on the tab, so Host.findResult returns
    // false.
    assertEquals(false, js.call("Host.findResult(\"1\", 0, 3, true)"));
  }

  @Test
  public void aPullReportsProgressIn5PercentStepsAndReloadsPastTheThreshold() throws Exception {
    js.call("NativePageTools.setPullToRefresh(true)");
    js.call("Host.pull(\"1\", 30, false)");
    // Going from 30 to 33 stays inside the same 5 percent step as the reported 0.3125, so only one
    // event is kept.
    js.call("Host.pull(\"1\", 33, false)");
    assertEquals(1, js.events.size());
    assertTrue(js.events.get(0).contains("\"progress\":0.3125,\"released\":false"));
    assertEquals(1, ((Map<?, ?>) js.call("Host.pull(\"1\", 120, true)")).get("reloads"));
    // Index 2 is the release event; its progress is capped at 1 even though the pull went past the
    // threshold.
    assertTrue(js.events.get(2).endsWith("\"progress\":1,\"released\":true,\"refreshing\":true}"));
  }

  @Test
  public void aShortReleaseOrAPullWhileOffDoesNotReload() throws Exception {
    js.call("NativePageTools.setPullToRefresh(true)");
    js.call("Host.pull(\"1\", 50, true)");
    // A released pull of 50 emits a progress event and then a release event with refreshing false,
    // so no reload starts.
    assertTrue(js.events.get(1).endsWith("\"released\":true,\"refreshing\":false}"));
    js.call("NativePageTools.setPullToRefresh(false)");
    // With the feature off, even a pull of 120 neither reloads nor adds events, so the count stays
    // at the two from before.
    assertEquals(0, ((Map<?, ?>) js.call("Host.pull(\"1\", 120, true)")).get("reloads"));
    assertEquals(2, js.events.size());
  }
}
