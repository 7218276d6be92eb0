/*
 * Starts the app through JsSide, where Host calls set the device state a test needs (network,
 * secure lock, the user's answer, screen off) and Native calls query the modules under test.
 * Emitted events collect in js.events as the event name followed by its JSON body.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connectivity, app lock and secure screen, through the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
  }

  @Test
  public void isOnlineFollowsTheValidatedActiveNetwork() throws Exception {
    js.call("Host.network(true)");
    assertEquals(true, js.call("NativeConnectivity.isOnline()"));
    js.call("Host.network(false)");
    assertEquals(false, js.call("NativeConnectivity.isOnline()"));
  }

  @Test
  public void connectivityEventFiresOncePerRealChange() throws Exception {
    js.call("Host.network(true)");
    // A second true is no change, so three calls fire only two events.
    js.call("Host.network(true)");
    js.call("Host.network(false)");
    assertEquals(
        java.util.Arrays.asList("MineLioConnectivity {\"online\":true}", "MineLioConnectivity {\"online\":false}"),
        js.events);
  }

  @Test
  public void authenticateResolvesTheUsersAnswer() throws Exception {
    js.call("Host.secureDevice(true)");
    assertEquals(true, js.call("NativeAppLock.isAvailable()"));
    // begin returns at once with an Answer; the prompt stays open until Host.authenticate plays
    // the user's choice, and await then gives the result.
    JsSide.Answer yes = js.begin("NativeAppLock.authenticate(\"Unlock\", \"\")");
    js.call("Host.authenticate(true)");
    assertEquals(true, yes.await());
    JsSide.Answer cancelled = js.begin("NativeAppLock.authenticate(\"Unlock\", \"\")");
    js.call("Host.authenticate(false)");
    assertEquals(false, cancelled.await());
  }

  @Test
  public void authenticateIsFalseWithoutASecureDeviceOrActivity() throws Exception {
    // Without a secure lock the module is unavailable, and authenticate resolves false without
    // waiting for any answer.
    assertEquals(false, js.call("NativeAppLock.isAvailable()"));
    assertEquals(false, js.call("NativeAppLock.authenticate(\"Unlock\", \"\")"));
    js.call("Host.secureDevice(true)");
    // With the activity destroyed there is nothing to prompt on, so even a secure device answers
    // false.
    js.activity.pause().stop().destroy();
    assertEquals(false, js.call("NativeAppLock.authenticate(\"Unlock\", \"\")"));
  }

  @Test
  public void takeLeftAtGivesTheScreenOffTimeOnce() throws Exception {
    long before = System.currentTimeMillis();
    js.call("Host.screenOff()");
    // The screen-off time comes back as milliseconds in a double, checked to lie between the times
    // taken before and after.
    double leftAt = (Double) js.call("NativeAppLock.takeLeftAt()");
    assertTrue(leftAt >= before && leftAt <= System.currentTimeMillis());
    // Taking the time clears it, so a second take gives 0.
    assertEquals(0.0, js.call("NativeAppLock.takeLeftAt()"));
  }

  @Test
  public void secureScreenSetsAndClearsFlagSecure() throws Exception {
    js.call("NativeSecureScreen.activate()");
    int flags = js.activity.get().getWindow().getAttributes().flags;
    // Only the FLAG_SECURE bit of the window flags is compared.
    assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
    js.call("NativeSecureScreen.deactivate()");
    flags = js.activity.get().getWindow().getAttributes().flags;
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
  }
}
