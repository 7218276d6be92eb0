package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User agent, cookies and profiles (Robolectric's WebView has no MULTI_PROFILE). */
@RunWith(RobolectricTestRunner.class)
public class WebViewModulesTest {
  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
  }

  @Test
  public void defaultUserAgentIsWebViewsOwn() throws Exception {
    assertEquals(
        android.webkit.WebSettings.getDefaultUserAgent(js.activity.get()),
        js.call("NativeWebViewUserAgent.defaultUserAgent()"));
  }

  @Test
  public void setCookieFallsBackToTheDefaultStoreWithoutProfiles() throws Exception {
    assertEquals(false, js.call("NativeWebViewProfiles.isSupported()"));
    assertNull(js.call("NativeWebViewCookies.setCookie(\"https://metager.de\", \"key=abc\", \"work\")"));
    assertTrue(CookieManager.getInstance().getCookie("https://metager.de").contains("key=abc"));
  }

  @Test
  public void deleteDefaultDataWipesTheCookies() throws Exception {
    js.call("NativeWebViewCookies.setCookie(\"https://metager.de\", \"key=abc\", null)");
    assertNull(js.call("NativeWebViewProfiles.deleteDefaultData()"));
    js.idle();
    assertNull(CookieManager.getInstance().getCookie("https://metager.de"));
  }

  @Test
  public void profileCallsRejectWhereProfilesAreUnsupported() throws Exception {
    Object outcome = js.call("NativeWebViewProfiles.createProfile(\"work\")");
    assertEquals("webview_profiles", ((JsSide.Rejection) outcome).code);
  }
}
