/*
 * Checks that NativeAppStore keeps its values through a reload of the JavaScript host, lists keys
 * in the order they were first set, and that removing an absent key changes nothing.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.ReadableArray;

import java.util.Arrays;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
  @Test
  public void valuesAreKeptAcrossARestartOfTheModule() throws Exception {
    JsSide js = JsSide.start();
    js.call("NativeAppStore.set(\"theme\", \"dark\")");
    js.call("NativeAppStore.set(\"lang\", \"de\")");
    // The reload restarts the module, so the reads below show what was stored.
    js.host.reload("test");
    assertEquals("dark", js.call("NativeAppStore.get(\"theme\")"));
    assertEquals(Arrays.asList("theme", "lang"), ((ReadableArray) js.call("NativeAppStore.keys()")).toArrayList());
    js.call("NativeAppStore.remove(\"theme\")");
    js.call("NativeAppStore.remove(\"missing\")");
    assertNull(js.call("NativeAppStore.get(\"theme\")"));
    assertEquals(Arrays.asList("lang"), ((ReadableArray) js.call("NativeAppStore.keys()")).toArrayList());
  }
}
