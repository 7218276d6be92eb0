/*
 * Checks per-site JavaScript, page darkening and permission prompts on tab "1". Site settings take
 * effect when Host reports a page start. The returned map shows the tab's javascript and darkening
 * state and how many reloads the tab has done. Permission requests are started with js.begin and
 * announced to JavaScript as MineLioSitePermissionRequest events carrying a request id. They
 * settle with the list of granted Android resource names once answerPermission or a cancel
 * arrives.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** JavaScript per site, darkening and permission requests, through a tab handed to the tab hook. */
@RunWith(RobolectricTestRunner.class)
public class SitePolicyTest {
  /**
   * WebView's resource names for camera and microphone; the events carry them as the kinds camera
   * and microphone.
   */
  private static final String CAMERA = "android.webkit.resource.VIDEO_CAPTURE";
  private static final String MICROPHONE = "android.webkit.resource.AUDIO_CAPTURE";

  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    js.call("Host.openTab(\"1\", \"https://weather.example/\")");
  }

  /**
   * Reports a page start in tab "1" and returns the tab's state afterwards.
   */
  private Map<?, ?> pageStart(String url) throws Exception {
    return (Map<?, ?>) js.call("Host.pageStart(\"1\", \"" + url + "\")");
  }

  @Test
  public void javascriptIsOffOnAListedHostAndItsSubdomains() throws Exception {
    // Host names match regardless of case and cover subdomains: m.news.example is blocked, while
    // news.example.org is not.
    js.call("NativeSitePolicy.setJavascriptBlockedSites([\"News.Example\"])");
    js.call("Host.request(\"1\", \"https://m.news.example/\", true, null)");
    Map<?, ?> page = pageStart("https://m.news.example/");
    assertEquals(false, page.get("javascript"));
    // The main-frame request set it before the page started: no reload.
    assertEquals(0, page.get("reloads"));
    js.call("Host.request(\"1\", \"https://news.example.org/\", true, null)");
    assertEquals(true, pageStart("https://news.example.org/").get("javascript"));
  }

  @Test
  public void aPageStartedOnAMismatchedSettingReloadsOnce() throws Exception {
    js.call("NativeSitePolicy.setJavascriptBlockedSites([\"weather.example\"])");
    // No main-frame request came first, so the page began with JavaScript on, and the tab reloads
    // once to apply the setting.
    Map<?, ?> page = pageStart("https://weather.example/");
    assertEquals(false, page.get("javascript"));
    assertEquals(1, page.get("reloads"));
    // Starting the same page again leaves the count at 1, because the setting already matches and
    // no further reload is needed.
    assertEquals(1, pageStart("https://weather.example/").get("reloads"));
  }

  @Test
  public void darkenPagesAppliesOnTheNextPage() throws Exception {
    js.call("NativeSitePolicy.setDarkenPages(true)");
    // The darkening flag is read from the next page start, not applied to a page already showing.
    assertEquals(true, pageStart("https://weather.example/").get("darkening"));
    js.call("NativeSitePolicy.setDarkenPages(false)");
    assertEquals(false, pageStart("https://weather.example/").get("darkening"));
  }

  @Test
  public void answerPermissionGrantsTheListedKindsAndDeniesTheRest() throws Exception {
    JsSide.Answer media = js.begin(
        "Host.permission(\"1\", \"https://weather.example\", [\"" + CAMERA + "\", \"" + MICROPHONE + "\"])");
    // Request ids start at 1, the slashes in the origin are escaped by the JSON writer, and both
    // resource names are mapped to kinds.
    assertEquals(Collections.singletonList("MineLioSitePermissionRequest {\"requestId\":1,\"tabId\":\"1\","
        + "\"origin\":\"https:\\/\\/weather.example\",\"kinds\":[\"camera\",\"microphone\"]}"), js.events);
    // The answer lists the kinds to grant. Camera was asked for and is granted, geolocation was
    // not asked for and is ignored, and microphone, being absent, is denied.
    js.call("NativeSitePolicy.answerPermission(1, [\"camera\", \"geolocation\"])");
    assertEquals(Collections.singletonList(CAMERA), media.await());

    JsSide.Answer location = js.begin("Host.permission(\"1\", \"https://weather.example\", [\"geolocation\"])");
    assertTrue(js.events.get(1).contains("\"kinds\":[\"geolocation\"]"));
    // Ids count up per request, so the second request is 2; an empty answer denies everything.
    js.call("NativeSitePolicy.answerPermission(2, [])");
    assertEquals(Collections.emptyList(), location.await());
  }

  @Test
  public void aRequestThePageCancelsIsDeniedAndReported() throws Exception {
    JsSide.Answer media = js.begin("Host.permission(\"1\", \"https://weather.example\", [\"" + MICROPHONE + "\"])");
    // The page withdraws the request, which settles with nothing granted while JavaScript gets a
    // cancel event for the same id.
    js.call("Host.cancelPermission(\"1\")");
    assertEquals(Collections.emptyList(), media.await());
    assertEquals("MineLioSitePermissionCancel {\"requestId\":1}", js.events.get(1));
    // A late answer to the cancelled request changes nothing.
    js.call("NativeSitePolicy.answerPermission(1, [\"microphone\"])");
    assertEquals(2, js.events.size());
  }

  @Test
  public void aRequestForResourcesWithoutAKindIsDeniedUnasked() throws Exception {
    JsSide.Answer unknown = js.begin(
        "Host.permission(\"1\", \"https://weather.example\", [\"android.webkit.resource.UNKNOWN\"])");
    // A resource with no matching kind is denied at once, without any event asking JavaScript.
    assertEquals(Collections.emptyList(), unknown.await());
    assertTrue(js.events.isEmpty());
  }
}
