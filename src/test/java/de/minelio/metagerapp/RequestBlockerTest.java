/*
 * Checks the request blocker on tab "2", whose pages are opened by a main-frame request followed
 * by a page start. start installs three lists through updateRules: block rules, rules that apply
 * only to third parties, and exceptions. The tests then send subresource requests tagged with
 * their page URL and read whether Host answers with the empty response or the network. The
 * per-page reports, blockedOnPage and thirdPartiesOnPage, count only requests tied to the page
 * currently open in the tab.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The blocklist and its per-page reports, through a tab handed to the tab hook. */
@RunWith(RobolectricTestRunner.class)
public class RequestBlockerTest {
  private static final String SHOP = "https://shop.example/";
  private static final String TRACKER = "https://pixel.tracker.example/p.gif";

  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    js.call("Host.openTab(\"2\", \"" + SHOP + "\")");
    js.call("NativeRequestBlocker.updateRules([\"tracker.example\"], [\"ads.example\"], [\"OK.tracker.example\"])");
    open(SHOP);
  }

  /**
   * The main-frame request has to come before the page start; without it the page has no report,
   * as reportsRejectForATabNeverInterceptedOrAStalePage shows.
   */
  private void open(String url) throws Exception {
    js.call("Host.request(\"2\", \"" + url + "\", true, null)");
    js.call("Host.pageStart(\"2\", \"" + url + "\")");
  }

  /**
   * Sends a subresource request: false marks it as not main frame, and page is the URL of the page
   * it belongs to.
   */
  private Object request(String url, String page) throws Exception {
    return js.call("Host.request(\"2\", \"" + url + "\", false, \"" + page + "\")");
  }

  @Test
  public void blockedRequestsGetTheEmptyResponseAndAreReportedForThePage() throws Exception {
    assertEquals("empty response", request(TRACKER, SHOP));
    // ok.tracker.example matches the exception OK.tracker.example regardless of case, so it passes
    // even though tracker.example is blocked.
    assertEquals("network", request("https://ok.tracker.example/lib.js", SHOP));
    assertEquals("empty response", request("https://cdn.ads.example/banner.js", SHOP));
    // static.shop.example belongs to the page's own site, so it is neither blocked nor listed
    // below as a third party.
    assertEquals("network", request("https://static.shop.example/app.js", SHOP));
    assertEquals("network", request("https://fonts.example/font.woff", SHOP));
    // Two requests were blocked, the tracker pixel and the ads banner; the count arrives as a
    // JavaScript number, hence 2.0.
    assertEquals(2.0, js.call("NativeRequestBlocker.blockedOnPage(\"2\")"));
    // Third parties come sorted by host, each with whether it was blocked; hosts that passed, such
    // as fonts.example, are listed too.
    assertEquals("[{\"host\":\"cdn.ads.example\",\"blocked\":true},{\"host\":\"fonts.example\",\"blocked\":false},"
        + "{\"host\":\"ok.tracker.example\",\"blocked\":false},{\"host\":\"pixel.tracker.example\",\"blocked\":true}]",
        js.call("NativeRequestBlocker.thirdPartiesOnPage(\"2\")"));
  }

  @Test
  public void thirdPartyOnlyRulesGoByRegistrableDomain() throws Exception {
    js.call("NativeRequestBlocker.updateRules([], [\"co.uk\"], [])");
    open("https://www.shop.co.uk/");
    assertEquals("network", request("https://img.shop.co.uk/a.png", "https://www.shop.co.uk/"));
    assertEquals("empty response", request("https://cdn.other.co.uk/a.js", "https://www.shop.co.uk/"));
  }

  @Test
  public void pausedSitesAndDisablingLetRequestsThrough() throws Exception {
    // Paused sites match regardless of case, so Shop.Example pauses blocking on shop.example
    // pages.
    js.call("NativeRequestBlocker.setPausedSites([\"Shop.Example\"])");
    assertEquals("network", request(TRACKER, SHOP));
    js.call("NativeRequestBlocker.setPausedSites([])");
    js.call("NativeRequestBlocker.setEnabled(false)");
    assertEquals("network", request(TRACKER, SHOP));
    js.call("NativeRequestBlocker.setEnabled(true)");
    assertEquals("empty response", request(TRACKER, SHOP));
  }

  @Test
  public void aLateRequestOfThePreviousPageCountsForIt() throws Exception {
    open("https://news.example/");
    // The request still names the old shop page, so it is blocked, yet the news page's reports
    // stay empty.
    assertEquals("empty response", request(TRACKER, SHOP));
    assertEquals(0.0, js.call("NativeRequestBlocker.blockedOnPage(\"2\")"));
    assertEquals("[]", js.call("NativeRequestBlocker.thirdPartiesOnPage(\"2\")"));
  }

  @Test
  public void reportsRejectForATabNeverInterceptedOrAStalePage() throws Exception {
    // Tab "7" was never intercepted, so the report rejects with unknown_tab.
    assertEquals("unknown_tab", ((JsSide.Rejection) js.call("NativeRequestBlocker.blockedOnPage(\"7\")")).code);
    // A page that starts without a main-frame request of its own (from the history).
    js.call("Host.pageStart(\"2\", \"https://shop.example/cart\")");
    assertEquals("unknown_tab", ((JsSide.Rejection) js.call("NativeRequestBlocker.thirdPartiesOnPage(\"2\")")).code);
    // A fresh main-frame request for the page brings the reports back, starting from zero.
    open(SHOP);
    assertEquals(0.0, js.call("NativeRequestBlocker.blockedOnPage(\"2\")"));
  }
}
