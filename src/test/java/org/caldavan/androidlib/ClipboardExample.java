/*
 * Runs the library end to end under Robolectric and prints each result. It wires SystemClipboard
 * to the test application, advertises plain text and HTML, and reads both back. It then reads the
 * clip's content URI through the ContentResolver, as another app would. Last, it opens and closes
 * one document through DocumentCloseService so the service's start and stop can be seen.
 */
package org.caldavan.androidlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as its caller uses it, under Robolectric: {@code mvn -q test -Dtest=ClipboardExample}.
 * It prints what came back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both statics are set before advertise, because with clipboardManager left null advertise
        // puts nothing on the clipboard (see SystemClipboardTest).
        SystemClipboard.appContext = app;
        SystemClipboard.clipboardManager = app.getSystemService(ClipboardManager.class);

        String[] formats = {"text/plain;charset=utf-8", "text/html"};
        SystemClipboard.advertise(formats, new byte[][] {
                "Hello".getBytes(StandardCharsets.UTF_8),
                "<p>Hello</p>".getBytes(StandardCharsets.UTF_8)});
        // Formats come back in the clipboard's order, HTML before plain text, rather than in the
        // order they were passed in.
        System.out.println("getMimeTypes: " + Arrays.toString(SystemClipboard.getMimeTypes()));
        for (String format : formats) {
            System.out.println("getData(" + format + "): "
                    + new String(SystemClipboard.getData(format), StandardCharsets.UTF_8));
        }
        System.out.println("ownsClipboard: " + SystemClipboard.ownsClipboard());

        // Another app reads the clip's content URI.
        Uri uri = SystemClipboard.clipboardManager.getPrimaryClip().getItemAt(0).getUri();
        ContentResolver resolver = app.getContentResolver();
        System.out.println("uri: " + uri);
        System.out.println("getType: " + resolver.getType(uri));
        // The cursor describes the file behind the URI: its name ends in .html and its size is the
        // 12 UTF-8 bytes of "<p>Hello</p>".
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            System.out.println("DISPLAY_NAME: "
                    + cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            System.out.println("SIZE: " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            System.out.println("content: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // A document opens, then closes.
        DocumentCloseService.adjustRefCounts(app, 1, 0);
        // The count rising from zero starts the service, and its return to zero stops it, so each
        // line prints that service's intent.
        System.out.println("started: " + shadowOf(app).getNextStartedService());
        DocumentCloseService.adjustRefCounts(app, -1, 0);
        System.out.println("stopped: " + shadowOf(app).getNextStoppedService());
    }
}
