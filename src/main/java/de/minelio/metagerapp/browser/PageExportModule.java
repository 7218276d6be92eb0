/*
 * Lets JavaScript print a tab's WebView page, save it as a PDF, or share text through a system
 * chooser that leaves out this app's own share targets. Each bridge method moves its work to the
 * UI thread, and the public static run* methods just forward to the private helpers. A PDF save
 * opens a descriptor on a cache file, posts a one-minute timeout on the main handler and starts
 * the export. Whichever of the completion callback or the timeout arrives first passes through
 * finishSave, where the shared SaveState lets only the first one settle. The copy into shared
 * storage then runs on the single-thread io executor. On API 34 and above, chooser actions come
 * back as broadcasts that are re-emitted to JavaScript as device events.
 */
package de.minelio.metagerapp.browser;

import com.facebook.react.module.annotations.ReactModule;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.collections.SetsKt;

import androidx.core.content.ContextCompat;

import export.FileNames;
import export.OutcomeCallback;
import export.PageExportCompanion;
import export.PageExportRunnable;
import export.SavedFile;
import export.TimeoutRunnable;

import androidx.webkit.WebViewFeature;

import streams.ContentWriter;

import kotlin.jvm.internal.Intrinsics;
import internal.SaveState;

import receivers.ShareActionReceiver;

import media.MediaSaver;

import tasks.IndexedRunnable;

import kotlin.text.StringsKt;

import androidx.webkit.WebViewCompat;

import webviews.WebViewRegistry;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.print.PdfExport;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.service.chooser.ChooserAction;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import de.minelio.metagerapp.R;
import de.minelio.metagerapp.specs.NativePageExportSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

@ReactModule(name = PageExportModule.NAME)
public final class PageExportModule extends NativePageExportSpec {

  public static final String NAME = "NativePageExport";

  /**
   * Device event name that JavaScript listens on for chooser actions; the payload carries shareId
   * and action.
   */
  public static final String EVENT_SHARE_ACTION = "MineLioShareAction";

  public static final PageExportCompanion Companion = new PageExportCompanion();

  /**
   * Used both as the action of the chooser actions' pending intents and as the receiver's filter,
   * so the two must stay equal.
   */
  private static final String ACTION_SHARE_ACTION = "de.minelio.metagerapp.SHARE_ACTION";

  private static final String EXTRA_ACTION = "action";

  private static final String EXTRA_SHARE_ID = "shareId";

  private static final String EXPORT_DIRECTORY = "page-export";

  private static final String PDF = "application/pdf";

  /**
   * Country codes for which the PDF page is US Letter instead of A4; they are matched against the
   * default locale's country.
   */
  private static final Set<String> LETTER_COUNTRIES = SetsKt.setOf(new String[]{"US", "CA", "MX", "PH", "CL", "CO", "VE", "GT", "CR", "PA", "DO", "PR"});

  /**
   * The chooser actions offered on the share sheet, each an action key and its icon resource.
   */
  public static final List<Pair<String, Integer>> SHARE_ACTIONS = CollectionsKt.listOf(new Pair[]{
        new Pair<>("savePdf", Integer.valueOf(R.drawable.share_save_pdf)),
        new Pair<>("print", Integer.valueOf(R.drawable.share_print)),
        new Pair<>("qrCode", Integer.valueOf(R.drawable.share_qr_code))});
  /**
   * After one minute with no export outcome, the save is cancelled and resolves as failed.
   */
  private static final long SAVE_TIMEOUT_MS = 60000L;

  /**
   * Registered on the first shareWithActions call on API 34 or above, and unregistered and cleared
   * in invalidate.
   */
  private BroadcastReceiver shareActionReceiver;

  /**
   * A single thread, so cache-to-storage copies run one after another and off the UI thread. After
   * invalidate shuts it down, new saves are rejected and finishSave handles that.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  private final Handler main = new Handler(Looper.getMainLooper());

  public PageExportModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  public static void runPrint(PageExportModule module, String tabId, Promise promise, String jobName) {
    printPage(module, tabId, promise, jobName);
  }

  public static void runShareText(PageExportModule module, Promise promise, String text) {
    shareTextOnUi(module, promise, text);
  }

  /** Tells JS which chooser action the user took, and for which share. */
  public static void runShareAction(PageExportModule module, Intent intent) {
    // A broadcast without the extra reports share id 0.
    WritableMap payload = Arguments.createMap();
    payload.putInt(EXTRA_SHARE_ID, intent.getIntExtra(EXTRA_SHARE_ID, 0));
    payload.putString(EXTRA_ACTION, intent.getStringExtra(EXTRA_ACTION));
    module.getReactApplicationContext().emitDeviceEvent(EVENT_SHARE_ACTION, payload);
  }

  /**
   * Timeout path: cancels the running export and settles the save as failed.
   */
  public static void runSaveTimeout(CancellationSignal cancellation, SaveState state, ParcelFileDescriptor descriptor,
      PageExportModule module, File source, String fileName, Promise promise, String groupId) {
    saveFailed(cancellation, state, descriptor, module, source, fileName, promise, groupId);
  }

  public static void runSaveAsPdf(PageExportModule module, String tabId, Promise promise, String title) {
    saveAsPdfOnUi(module, tabId, promise, title);
  }

  public static Unit runSaveDone(PageExportModule module, TimeoutRunnable timeout, SaveState state,
      ParcelFileDescriptor descriptor, File source, String fileName, Promise promise, String groupId,
      PdfExport.Outcome outcome) {
    return onSaveDone(module, timeout, state, descriptor, source, fileName, promise, groupId, outcome);
  }

  /**
   * Opens the system print UI for the tab's page. Resolves {@code true} once the job is handed to the
   * print manager, {@code false} otherwise; never rejects.
   */
  @Override
  public void print(String tabId, String jobName, Promise promise) {
    // Runs on the UI thread, because the WebView and its print adapter must be used there.
    UiThreadUtil.runOnUiThread(new PageExportRunnable(this, tabId, promise, jobName, 0));
  }

  /**
   * Writes the tab's page as a PDF and resolves with an outcome map whose {@code outcome} is one of
   * {@code saved}, {@code unsupported} or {@code failed}. The capture is bounded by a one-minute timeout.
   */
  @Override
  public void saveAsPdf(String tabId, String title, Promise promise) {
    UiThreadUtil.runOnUiThread(new PageExportRunnable(this, tabId, promise, title, 1));
  }

  /**
   * Opens the share sheet with {@code text}. Resolves {@code false} when no activity is available.
   */
  @Override
  public void shareText(String text, Promise promise) {
    UiThreadUtil.runOnUiThread(new IndexedRunnable(this, promise, text, 10));
  }

  /**
   * Opens the share sheet with {@code text}; on API 34 and above the custom chooser actions are added,
   * labelled from {@code labels} and reporting back with {@code shareId}.
   */
  @Override
  public void shareWithActions(String text, String title, double shareId, ReadableMap labels, Promise promise) {
    // shareId arrives from JavaScript as a double and is truncated to an int only when the actions
    // are built.
    UiThreadUtil.runOnUiThread(() -> shareWithActionsOnUi(this, promise, text, title, shareId, labels));
  }

  @Override
  public void invalidate() {
    // Only a receiver registered by ensureShareActionReceiver is unregistered; the field is
    // cleared either way.
    BroadcastReceiver receiver = this.shareActionReceiver;
    if (receiver != null) {
      getReactApplicationContext().unregisterReceiver(receiver);
    }
    this.shareActionReceiver = null;
    // shutdown still lets copies that are already queued finish, but any later execute call throws
    // RejectedExecutionException.
    this.io.shutdown();
    super.invalidate();
  }

  private final void ensureShareActionReceiver() {
    // One receiver per module instance; later shares reuse it and tell their events apart by
    // shareId.
    if (this.shareActionReceiver != null) {
      return;
    }
    BroadcastReceiver receiver = new ShareActionReceiver(2, this);
    // Not exported, so broadcasts from other apps do not reach it.
    ContextCompat.registerReceiver(getReactApplicationContext(), receiver, new IntentFilter(ACTION_SHARE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    this.shareActionReceiver = receiver;
  }

  /**
   * An outcome map with the file metadata keys set to null, so every outcome carries the same keys.
   */
  private final WritableMap outcomeOnly(String outcome) {
    WritableMap map = Arguments.createMap();
    map.putString("outcome", outcome);
    for (String key : CollectionsKt.listOf(new String[]{"fileName", "mimeType", "totalBytes", "groupId",
        "downloadId", "contentUri"})) {
      map.putNull(key);
    }
    return map;
  }

  private final PrintAttributes pdfAttributes() {
    Locale defaultLocale = Locale.getDefault();
    // For example, a default locale country of "US" gives NA_LETTER, while "DE" or an empty
    // country gives ISO_A4.
    PrintAttributes.MediaSize mediaSize = LETTER_COUNTRIES.contains(defaultLocale.getCountry()) ? PrintAttributes.MediaSize.NA_LETTER : PrintAttributes.MediaSize.ISO_A4;
    // 300 dpi in both directions, with no minimum margins.
    return new PrintAttributes.Builder().setMediaSize(mediaSize).setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
  }

  private static final void printPage(PageExportModule module, String tabId, Promise promise, String jobName) {
    Activity activity = module.getReactApplicationContext().getCurrentActivity();
    WebView webView = WebViewRegistry.findWebView(activity, tabId);
    // The instanceof check turns a missing activity or an unexpected service object into null,
    // which takes the false branch below.
    Object systemService = activity == null ? null : activity.getSystemService(Context.PRINT_SERVICE);
    PrintManager printManager = systemService instanceof PrintManager ? (PrintManager) systemService : null;
    // A tab that is missing or has no print service resolves false instead of rejecting.
    if (webView == null || printManager == null) {
      promise.resolve(Boolean.FALSE);
      return;
    }
    try {
      String name = jobName;
      // The job name falls back from jobName to the page URL, then to a fixed string. For example,
      // a blank jobName with a null URL becomes "Example Browser".
      if (StringsKt.isBlank(name)) {
        String url = webView.getUrl();
        name = url == null ? "" : url;
      }
      if (StringsKt.isBlank(name)) {
        name = "Example Browser";
      }
      printManager.print(name, webView.createPrintDocumentAdapter(name), null);
      promise.resolve(Boolean.TRUE);
    } catch (Exception e) {
      promise.resolve(Boolean.FALSE);
    }
  }

  private static final void saveAsPdfOnUi(PageExportModule module, String tabId, Promise promise, String title) {
    String profile;
    WebView webView = WebViewRegistry.findWebView(module.getReactApplicationContext().getCurrentActivity(), tabId);
    if (webView == null) {
      promise.resolve(module.outcomeOnly("failed"));
      return;
    }
    // The WebView profile name becomes the outcome's groupId. It is "Default" when multi-profile
    // is unsupported, or when the lookup throws or returns a null name, since checkNotNull throws
    // and the catch handles it.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
      try {
        profile = WebViewCompat.getProfile(webView).getName();
        Intrinsics.checkNotNull(profile);
      } catch (Exception e) {
        profile = "Default";
      }
    } else {
      profile = "Default";
    }
    String url = webView.getUrl();
    String host = url != null ? Uri.parse(url).getHost() : null;
    // The file is named after the title, falling back to the host and then to "page".
    String baseName = StringsKt.trim(StringsKt.take(FileNames.sanitize(title), 100)).toString();
    // The title is cut to 100 characters after sanitizing and then trimmed, so a title that is
    // only whitespace still falls back to the host.
    if (baseName.length() == 0) {
      baseName = FileNames.sanitize(host == null ? "" : host);
    }
    String fileName = (baseName.length() == 0 ? "page" : baseName).concat(".pdf");
    File exportDirectory = new File(module.getReactApplicationContext().getCacheDir(), EXPORT_DIRECTORY);
    exportDirectory.mkdirs();
    // The cache file gets a random name, so saves that overlap don't share a file. The
    // user-visible name is only used when copying out.
    File source = new File(exportDirectory, UUID.randomUUID() + ".pdf");
    ParcelFileDescriptor descriptor;
    try {
      // If the open fails, the save resolves as failed before any timeout is posted or export is
      // started.
      descriptor = ParcelFileDescriptor.open(source,
          ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    } catch (Exception e) {
      promise.resolve(module.outcomeOnly("failed"));
      return;
    }
    CancellationSignal cancellation = new CancellationSignal();
    SaveState state = new SaveState();
    // The timeout and the completion callback share the same cancellation, state and descriptor,
    // so either one can finish the same save.
    TimeoutRunnable timeout = new TimeoutRunnable(cancellation, state, descriptor, module, source, fileName, promise, profile);
    // Posted before the export starts, so an export that never calls back still settles after
    // SAVE_TIMEOUT_MS.
    module.main.postDelayed(timeout, SAVE_TIMEOUT_MS);
    PdfExport pdfExport = PdfExport.INSTANCE;
    PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(fileName);
    PrintAttributes attributes = module.pdfAttributes();
    Intrinsics.checkNotNull(descriptor);
    pdfExport.write(adapter, attributes, descriptor, cancellation,
        new OutcomeCallback(module, timeout, state, descriptor, source, fileName, promise, profile));
  }

  /**
   * Settles a save once: closes the descriptor and hands the result to the background writer.
   */
  private static final void finishSave(SaveState state, ParcelFileDescriptor descriptor, PageExportModule module,
      File source, String fileName, Promise promise, String groupId, PdfExport.Outcome outcome) {
    // The second arrival, for example a timeout that fires after the callback has already
    // finished, returns here without touching the promise again.
    if (state.finished) {
      return;
    }
    state.finished = true;
    try {
      // A close failure is ignored, because the outcome has already been decided.
      descriptor.close();
    } catch (Exception e) {
      // ignored
    }
    try {
      module.io.execute(() -> completeSave(outcome, module, source, fileName, promise, groupId));
    } catch (RejectedExecutionException e) {
      // The module was invalidated while the save was pending: it settles as failed, without a copy.
      source.delete();
      promise.resolve(module.outcomeOnly("failed"));
    }
  }

  /**
   * Copies a written PDF out of the cache, resolves the outcome and deletes the cache file.
   */
  private static final void completeSave(PdfExport.Outcome outcome, PageExportModule module, File source,
      String fileName, Promise promise, String groupId) {
    WritableMap result;
    switch (outcome) {
      case UNAVAILABLE:
        result = module.outcomeOnly("unsupported");
        break;
      case FAILED:
        result = module.outcomeOnly("failed");
        break;
      case WRITTEN: {
        // An export that reports WRITTEN but leaves an empty file still counts as failed.
        if (source.length() == 0L) {
          result = module.outcomeOnly("failed");
          break;
        }
        ReactApplicationContext reactContext = module.getReactApplicationContext();
        ContentWriter target = new ContentWriter(5, source);
        SavedFile savedFile = null;
        try {
          // API 29 and above go through MediaStore; older versions use the legacy path.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            savedFile = MediaSaver.saveToMediaStore(reactContext, PDF, fileName, target);
          } else {
            savedFile = MediaSaver.saveLegacy(reactContext, PDF, fileName, target);
          }
        } catch (Exception e) {
          // treated as failed below
        }
        if (savedFile != null) {
          result = module.saved(savedFile, groupId);
          if (result != null) {
            break;
          }
        }
        result = module.outcomeOnly("failed");
        break;
      }
      default:
        throw new NoWhenBranchMatchedException();
    }
    // The cache copy is deleted for every outcome before the promise resolves.
    source.delete();
    promise.resolve(result);
  }

  private static final void saveFailed(CancellationSignal cancellation, SaveState state, ParcelFileDescriptor descriptor,
      PageExportModule module, File source, String fileName, Promise promise, String groupId) {
    // Cancelling first tells the export to stop before the descriptor is closed in finishSave.
    cancellation.cancel();
    finishSave(state, descriptor, module, source, fileName, promise, groupId, PdfExport.Outcome.FAILED);
  }

  private static final Unit onSaveDone(PageExportModule module, Runnable timeout, SaveState state,
      ParcelFileDescriptor descriptor, File source, String fileName, Promise promise, String groupId,
      PdfExport.Outcome outcome) {
    // Removing the pending timeout keeps it from running later; if it had already run, the
    // finished flag makes this call a no-op.
    module.main.removeCallbacks(timeout);
    finishSave(state, descriptor, module, source, fileName, promise, groupId, outcome);
    return Unit.INSTANCE;
  }

  private final WritableMap saved(SavedFile savedFile, String groupId) {
    WritableMap map = Arguments.createMap();
    map.putString("outcome", "saved");
    map.putString("fileName", savedFile.fileName);
    map.putString("mimeType", savedFile.mimeType);
    // Byte count and download id go in as doubles, because bridge maps carry numbers as doubles.
    map.putDouble("totalBytes", savedFile.totalBytes);
    map.putString("groupId", groupId);
    Number downloadId = savedFile.downloadId;
    if (downloadId != null) {
      map.putDouble("downloadId", downloadId.longValue());
    } else {
      map.putNull("downloadId");
    }
    map.putString("contentUri", savedFile.contentUri);
    return map;
  }

  /**
   * Builds a text share chooser that leaves out this app's own share targets.
   */
  private final Intent shareChooser(Context context, String text, String title) {
    // The plain-text send intent gets a title only when one is non-blank, so shareTextOnUi's empty
    // title adds none.
    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    if (!StringsKt.isBlank(title)) {
      intent.putExtra(Intent.EXTRA_TITLE, title);
    }
    Collection excluded;
    try {
      // Every activity that accepts this intent and belongs to this app's package becomes an
      // excluded component. If the app is itself a text share target, it does not show up in its
      // own chooser.
      List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(intent, 0);
      ArrayList<ActivityInfo> activities = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(resolved, 10));
      for (ResolveInfo info : resolved) {
        activities.add(info.activityInfo);
      }
      ArrayList<ActivityInfo> ownActivities = new ArrayList<>();
      for (ActivityInfo info : activities) {
        if (Intrinsics.areEqual(info.packageName, context.getPackageName())) {
          ownActivities.add(info);
        }
      }
      ArrayList<ComponentName> components = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ownActivities, 10));
      excluded = components;
      for (ActivityInfo info : ownActivities) {
        components.add(new ComponentName(info.packageName, info.name));
      }
    } catch (Exception e) {
      // If the query fails, nothing is excluded and the chooser is still shown.
      excluded = CollectionsKt.emptyList();
    }
    Intent chooserIntent = Intent.createChooser(intent, null);
    if (!excluded.isEmpty()) {
      chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, (Parcelable[]) excluded.toArray(new ComponentName[0]));
    }
    return chooserIntent;
  }

  private static final void shareTextOnUi(PageExportModule module, Promise promise, String text) {
    Activity activity = module.getReactApplicationContext().getCurrentActivity();
    if (activity == null) {
      promise.resolve(Boolean.FALSE);
      return;
    }
    promise.resolve(module.startChooser(activity, module.shareChooser(activity, text, "")));
  }

  private static final void shareWithActionsOnUi(PageExportModule module, Promise promise, String text, String title,
      double shareId, ReadableMap labels) {
    Activity activity = module.getReactApplicationContext().getCurrentActivity();
    if (activity == null) {
      promise.resolve(Boolean.FALSE);
      return;
    }
    Intent chooserIntent = module.shareChooser(activity, text, title);
    // Custom chooser actions exist only from API 34, so older devices get the plain chooser.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      module.ensureShareActionReceiver();
      // Truncates toward zero; for example, 7.9 becomes 7.
      int id = (int) shareId;
      List<Pair<String, Integer>> actions = SHARE_ACTIONS;
      ArrayList<ChooserAction> chooserActions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(actions, 10));
      int index = 0;
      for (Pair<String, Integer> shareAction : actions) {
        int next = index + 1;
        // Guards the counter against going negative; with the three SHARE_ACTIONS entries, index
        // takes 0, 1 and 2.
        if (index < 0) {
          CollectionsKt.throwIndexOverflow();
          throw null;
        }
        String action = shareAction.getFirst();
        int iconRes = shareAction.getSecond().intValue();
        Icon icon = Icon.createWithResource(activity, iconRes);
        // Labels are looked up by action key and fall back to the key itself; for example, a map
        // without "print" gives the label "print".
        String label = labels.getString(action);
        if (label == null) {
          label = action;
        }
        // The request code is the action's index, so the three pending intents stay distinct even
        // though they differ only in extras. FLAG_UPDATE_CURRENT replaces the extras with this
        // share's id and action.
        chooserActions.add(new ChooserAction.Builder(icon, label,
            PendingIntent.getBroadcast(activity, index,
                new Intent(ACTION_SHARE_ACTION).setPackage(activity.getPackageName())
                    .putExtra(EXTRA_SHARE_ID, id).putExtra(EXTRA_ACTION, action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        index = next;
      }
      chooserIntent.putExtra(Intent.EXTRA_CHOOSER_CUSTOM_ACTIONS,
          chooserActions.toArray(new ChooserAction[0]));
    }
    promise.resolve(module.startChooser(activity, chooserIntent));
  }

  /**
   * Returns false if the activity cannot be started, so callers resolve false instead of
   * rejecting.
   */
  private final boolean startChooser(Activity activity, Intent intent) {
    try {
      activity.startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public String getName() {
    return NAME;
  }
}
