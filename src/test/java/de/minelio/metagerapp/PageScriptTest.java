/*
 * Evaluates document.title in tab 1 through NativePageScript while Host.scriptAnswer plays the
 * page's reply, and checks when the result is that answer and when it is null.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Scripts evaluated in a tab handed to the tab hook; the host plays the page's answer. */
@RunWith(RobolectricTestRunner.class)
public class PageScriptTest {
  /**
   * The last argument caps the answer's length: the 15-character answer fits 20 but not the 10
   * used below.
   */
  private static final String EVALUATE = "NativePageScript.evaluate(\"1\", \"document.title\", 20)";
  /**
   * The page answers with a JSON string, quotes included.
   */
  private static final String ANSWER = "Host.scriptAnswer(\"1\", \"\\\"Weather today\\\"\")";

  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    js.call("Host.openTab(\"1\", \"https://weather.example/\")");
  }

  @Test
  public void evaluateResolvesThePagesAnswer() throws Exception {
    JsSide.Answer title = js.begin(EVALUATE);
    js.call(ANSWER);
    assertEquals("\"Weather today\"", title.await());
  }

  @Test
  public void anAnswerOverTheLimitIsNull() throws Exception {
    JsSide.Answer text = js.begin("NativePageScript.evaluate(\"1\", \"document.title\", 10)");
    js.call(ANSWER);
    assertNull(text.await());
  }

  @Test
  public void anAnswerAfterThePageNavigatedIsNull() throws Exception {
    JsSide.Answer title = js.begin(EVALUATE);
    // A navigation before the answer arrives makes the result null.
    js.call("Host.pageStart(\"1\", \"https://weather.example/week\")");
    js.call(ANSWER);
    assertNull(title.await());
  }

  @Test
  public void evaluateIsNullAfterTheTimeoutAndForAnUnknownTab() throws Exception {
    JsSide.Answer title = js.begin(EVALUATE);
    // Ten seconds of host time pass the evaluation's timeout.
    js.call("Host.elapse(10000)");
    assertNull(title.await());
    // The late answer settles nothing a second time.
    js.call(ANSWER);
    // An unknown tab gives null right away.
    assertNull(js.call("NativePageScript.evaluate(\"9\", \"document.title\", 20)"));
  }
}
