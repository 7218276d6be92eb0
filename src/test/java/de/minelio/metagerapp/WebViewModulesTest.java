/*
 * Checks the WebView user agent, cookies kept per profile, and the profile list through their
 * JavaScript modules. Cookies are set through NativeWebViewCookies with a profile name, where null
 * means the default profile, and read back through Host.cookies for the same profile. The lists
 * shown here always start with Default. A profile that a tab's WebView has used is kept when
 * deletion is asked for.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import com.facebook.react.bridge.ReadableArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User agent, cookies and WebView profiles. */
@RunWith(RobolectricTestRunner.class)
public class WebViewModulesTest {
  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
  }

  @Test
  public void defaultUserAgentIsWebViewsOwn() throws Exception {
    // The module returns the same string that WebView itself reports for the activity.
    assertEquals(
        android.webkit.WebSettings.getDefaultUserAgent(js.activity.get()),
        js.call("NativeWebViewUserAgent.defaultUserAgent()"));
  }

  @Test
  public void profilesAreCreatedListedAndDeleted() throws Exception {
    assertEquals(true, js.call("NativeWebViewProfiles.isSupported()"));
    assertNull(js.call("NativeWebViewProfiles.createProfile(\"work\")"));
    // Creating an existing profile again also resolves null and adds no second entry.
    assertNull(js.call("NativeWebViewProfiles.createProfile(\"work\")"));
    assertEquals(Arrays.asList("Default", "work"), list());
    // deleteProfile resolves true only when a profile was removed; the second call finds nothing
    // and gives false.
    assertEquals(true, js.call("NativeWebViewProfiles.deleteProfile(\"work\")"));
    assertEquals(false, js.call("NativeWebViewProfiles.deleteProfile(\"work\")"));
    assertEquals(Collections.singletonList("Default"), list());
  }

  @Test
  public void eachProfileKeepsItsOwnCookiesAndOneInUseStays() throws Exception {
    js.call("NativeWebViewCookies.setCookie(\"https://metager.de\", \"key=work\", \"work\")");
    js.call("NativeWebViewCookies.setCookie(\"https://metager.de\", \"key=home\", \"home\")");
    js.call("NativeWebViewCookies.setCookie(\"https://metager.de\", \"key=abc\", null)");
    assertEquals("key=work", js.call("Host.cookies(\"https://metager.de\", \"work\")"));
    assertEquals("key=abc", js.call("Host.cookies(\"https://metager.de\", null)"));
    // deleteData wipes a single profile's data: work loses its cookie, while home and the default
    // profile keep theirs.
    assertNull(js.call("NativeWebViewProfiles.deleteData(\"work\")"));
    assertNull(js.call("Host.cookies(\"https://metager.de\", \"work\")"));
    assertEquals("key=home", js.call("Host.cookies(\"https://metager.de\", \"home\")"));
    assertEquals("key=abc", js.call("Host.cookies(\"https://metager.de\", null)"));
    // A profile that a tab's WebView has been put in is not deleted this session.
    js.call("Host.openTab(\"1\", \"https://metager.de\", \"home\")");
    // home is in use by tab "1", so deleting it is refused and it stays listed.
    assertEquals(false, js.call("NativeWebViewProfiles.deleteProfile(\"home\")"));
    assertEquals(Arrays.asList("Default", "work", "home"), list());
    // Deleting Default rejects with the webview_profiles code instead of resolving false.
    assertEquals("webview_profiles", ((JsSide.Rejection) js.call("NativeWebViewProfiles.deleteProfile(\"Default\")")).code);
  }

  /**
   * Converts the module's array to a list for comparison, keeping the module's order.
   */
  private List<Object> list() throws Exception {
    return ((ReadableArray) js.call("NativeWebViewProfiles.listProfiles()")).toArrayList();
  }

  @Test
  public void deleteDefaultDataWipesTheCookies() throws Exception {
    js.call("NativeWebViewCookies.setCookie(\"https://metager.de\", \"key=abc\", null)");
    assertNull(js.call("NativeWebViewProfiles.deleteDefaultData()"));
    // Runs pending work so that the wipe has finished before CookieManager is checked.
    js.idle();
    assertNull(CookieManager.getInstance().getCookie("https://metager.de"));
  }

}
