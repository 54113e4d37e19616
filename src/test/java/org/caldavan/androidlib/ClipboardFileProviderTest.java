/*
 * Checks ClipboardFileProvider from the side of another app. The setup advertises plain text and
 * HTML and keeps the URI of the resulting clip. The tests then read that URI through the
 * ContentResolver and confirm that writes are refused. They also confirm that URIs with another
 * authority or with '..' segments resolve to no file.
 */
package org.caldavan.androidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardFileProviderTest {

    Application app;
    ContentResolver resolver;
    Uri uri;

    @Before
    public void advertise() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        SystemClipboard.appContext = app;
        SystemClipboard.clipboardManager = app.getSystemService(ClipboardManager.class);
        SystemClipboard.advertise(new String[] {"text/plain;charset=utf-8", "text/html"},
                new byte[][] {"hi".getBytes(StandardCharsets.UTF_8),
                        "<b>hi</b>".getBytes(StandardCharsets.UTF_8)});
        uri = SystemClipboard.clipboardManager.getPrimaryClip().getItemAt(0).getUri();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, so no assertion leaves a descriptor open.
     */
    static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void anotherAppReadsTheAdvertisedClip() throws Exception {
        // An untyped read returns the HTML, which is also the type getType reports; the plain text
        // is reached only by asking for text/plain.
        assertEquals("<b>hi</b>", read(resolver.openInputStream(uri)));
        AssetFileDescriptor plain = resolver.openTypedAssetFileDescriptor(uri, "text/plain", null);
        assertEquals("hi", read(plain.createInputStream()));
        assertEquals("text/html", resolver.getType(uri));
        assertArrayEquals(new String[] {"text/html", "text/plain"},
                resolver.getStreamTypes(uri, "text/*"));

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("clipboard.html",
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 9 is the UTF-8 length of "<b>hi</b>": three bytes for <b>, two for hi and four for
            // </b>.
            assertEquals(9, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void providerIsReadOnly() {
        // Write modes fail on open with FileNotFoundException, while insert, update and delete
        // throw UnsupportedOperationException.
        assertThrows(FileNotFoundException.class, () -> resolver.openAssetFileDescriptor(uri, "w"));
        assertThrows(FileNotFoundException.class, () -> resolver.openAssetFileDescriptor(uri, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void resolvesNoUriOutsideItsAuthorityOrFolder() {
        // The real file name is reused, so each null comes from the authority or the path and not
        // from a missing file.
        String name = uri.getLastPathSegment();
        assertNull(ClipboardFileProvider.resolveClipboardFile(app,
                Uri.parse("content://org.caldavan.androidlib.other/" + name)));
        // A bare '..' segment, which would name the parent of the clipboard folder, resolves to
        // null, as does '..' joined to the real name below.
        assertNull(ClipboardFileProvider.resolveClipboardFile(app,
                uri.buildUpon().path("").appendPath("..").build()));
        assertNull(ClipboardFileProvider.resolveClipboardFile(app,
                uri.buildUpon().path("").appendPath("../" + name).build()));
    }
}
