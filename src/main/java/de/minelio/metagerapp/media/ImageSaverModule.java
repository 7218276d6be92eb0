/*
 * Downloads an image from a URL passed in from JS and stores it as a new entry in the shared image
 * collection through MediaStore. saveImage queues every request on one background thread, so saves
 * run one at a time in call order and the calling thread never waits on the network.
 * saveImageOnExecutor reuses the HTTP client registered with OkHttpClientProvider or builds and
 * registers one, fetches the body, inserts a MediaStore row named fileName, streams the bytes into
 * it and then settles the promise. invalidate stops the executor from taking new saves.
 */
package de.minelio.metagerapp.media;

import com.facebook.react.modules.network.OkHttpClientProvider;

import com.facebook.react.modules.network.ReactCookieJarContainer;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeImageSaverSpec;

import imagesaver.ImageSaverCompanion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves a result image into the device's shared picture collection.
 *
 * <p>The image is downloaded on a background thread and written into a new MediaStore entry.</p>
 */
@ReactModule(name = ImageSaverModule.NAME)
public final class ImageSaverModule extends NativeImageSaverSpec {

    public static final String NAME = "NativeImageSaver";
    public static final ImageSaverCompanion Companion = new ImageSaverCompanion();

    /**
     * A single worker thread runs the tasks in the order they were submitted, so two saves never
     * write to MediaStore at the same time.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(ImageSaverModule::newSaverThread);

    public ImageSaverModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private static Thread newSaverThread(Runnable runnable) {
        return new Thread(runnable, "MineLioImageSaver");
    }

    /**
     * Rejects with PERMISSION_DENIED for a SecurityException and with SAVE_FAILED for an I/O
     * failure, an unusable answer or any other exception. Resolves with null once the image is stored.
     */
    private static void saveImageOnExecutor(String url, Promise promise, ImageSaverModule module, String fileName) {
        try {
            // Create the shared HTTP client on first use.
            OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
            // With no client registered yet, one is built and registered so later saves reuse it;
            // a timeout of 0 means OkHttp applies no connect, read or write limit.
            if (client == null) {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                clientBuilder.connectTimeout(0L, unit);
                clientBuilder.readTimeout(0L, unit);
                clientBuilder.writeTimeout(0L, unit);
                clientBuilder.cookieJar(new ReactCookieJarContainer());
                OkHttpClientProvider.setOkHttpClient(client = clientBuilder.build());
            }
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            // Try-with-resources closes the response, and with it the body stream, on every exit,
            // including the early rejections below.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    promise.reject("SAVE_FAILED", "Fetching the picture failed (" + response.code() + ")");
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    promise.reject("SAVE_FAILED", "The picture proxy answered with no body");
                    return;
                }
                ContentResolver contentResolver = module.getReactApplicationContext().getContentResolver();
                MediaType contentType = body.contentType();
                String mimeType;
                // image/jpeg is used only when the response has no Content-Type; otherwise the
                // full header value, for example "image/png", is stored as the MIME type.
                if (contentType == null || (mimeType = contentType.toString()) == null) {
                    mimeType = "image/jpeg";
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                int sdkInt = Build.VERSION.SDK_INT;
                // RELATIVE_PATH and IS_PENDING exist only from Android 10 (API 29), so older
                // versions get a row with just the name and type.
                if (sdkInt >= Build.VERSION_CODES.Q) {
                    // Keep the entry pending until the bytes are written.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/MineLio");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                }
                // insert returns null when the provider does not create the row; no bytes have
                // been written at that point.
                Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    promise.reject("SAVE_FAILED", "MediaStore refused the entry");
                    return;
                }
                // On a failed copy the row is deleted, then the exception is rethrown to the outer
                // catch, which rejects with SAVE_FAILED.
                try (OutputStream output = contentResolver.openOutputStream(uri)) {
                    if (output != null) {
                        try (InputStream input = body.source().inputStream()) {
                            ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // Do not leave a broken entry behind.
                    contentResolver.delete(uri, null, null);
                    throw e;
                }
                // values is cleared first so that the update touches only IS_PENDING; setting it
                // to 0 makes the finished entry visible to other apps.
                if (sdkInt >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    contentResolver.update(uri, values, null, null);
                }
                promise.resolve(null);
            }
        } catch (SecurityException e) {
            promise.reject("PERMISSION_DENIED", e.getMessage(), e);
        } catch (IOException | RuntimeException e) {
            // A malformed URL or any other failure rejects too, instead of escaping the saver thread.
            promise.reject("SAVE_FAILED", e.getMessage(), e);
        }
    }

    @Override
    public @NonNull String getName() {
        return NAME;
    }

    @Override
    public void saveImage(@NonNull String url, @NonNull String fileName, @NonNull Promise promise) {
        // The lambda captures url, fileName and the promise; the promise is settled later on the
        // saver thread, after this method has returned.
        executor.execute(() -> saveImageOnExecutor(url, promise, this, fileName));
    }

    @Override
    public void invalidate() {
        // Saves already queued still run; the saver thread ends after them.
        executor.shutdown();
        super.invalidate();
    }
}
