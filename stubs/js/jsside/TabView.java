// Stand-in for a tab's WebView as react-native-webview creates it on a device, with the state its
// engine keeps: Robolectric's WebView loads no page and drops the find listener. It keeps the
// page's URL (set by the host's page starts), the find listener, what the app last asked of the
// find controller and the page's last permission request, so that the host can play the engine.
package jsside;

import android.content.Context;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.json.JSONObject;

final class TabView extends WebView {
  String pageUrl;
  FindListener findListener;
  String findAsked = "";
  PermissionRequest permission;

  TabView(Context context) {
    super(context);
  }

  @Override
  public String getUrl() {
    return pageUrl;
  }

  @Override
  public void setFindListener(FindListener listener) {
    findListener = listener;
  }

  @Override
  public void findAllAsync(String find) {
    findAsked = "findAllAsync(" + JSONObject.quote(find) + ")";
  }

  @Override
  public void findNext(boolean forward) {
    findAsked = "findNext(" + forward + ")";
  }

  @Override
  public void clearMatches() {
    findAsked = "clearMatches()";
  }
}
