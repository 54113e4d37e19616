/*
 * Checks SystemClipboard against Robolectric's clipboard: what advertise writes to the ClipData
 * and to the cache folder, and how getMimeTypes and getData read it back. It also covers how
 * ownsClipboard compares labels. A clip labelled by another session of the app is read from its
 * payload file instead of its item. Each test first wires the statics as the caller does.
 */
package org.caldavan.androidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemClipboardTest {

    static final String PLAIN = "text/plain;charset=utf-8";

    Application app;
    ClipboardManager manager;

    @Before
    public void assignAsTheCallerDoes() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(ClipboardManager.class);
        SystemClipboard.appContext = app;
        SystemClipboard.clipboardManager = manager;
        // Clears the last read file and payload that the class keeps in statics, so a read left
        // from an earlier test cannot answer this one.
        SystemClipboard.lastReadFile = null;
        SystemClipboard.lastReadPayload = null;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void advertise(String[] formats, String... data) {
        byte[][] payloads = new byte[data.length][];
        for (int i = 0; i < data.length; i++) payloads[i] = utf8(data[i]);
        SystemClipboard.advertise(formats, payloads);
    }

    /** Puts the given item on the clipboard as another process of this app would label it. */
    void setFromOtherSession(ClipData.Item item, String... mimeTypes) {
        manager.setPrimaryClip(new ClipData(
                new ClipDescription(SystemClipboard.sessionLabel + "-1", mimeTypes), item));
    }

    @Test
    public void advertisePutsFormatsOnTheSystemClipboard() throws Exception {
        advertise(new String[] {PLAIN, "text/html"}, "hi", "<b>hi</b>");

        ClipData clip = manager.getPrimaryClip();
        assertEquals(SystemClipboard.sessionLabel, clip.getDescription().getLabel().toString());
        // The description lists HTML first and plain text without its charset parameter, unlike
        // the order and types passed to advertise.
        assertEquals("text/html", clip.getDescription().getMimeType(0));
        assertEquals("text/plain", clip.getDescription().getMimeType(1));
        ClipData.Item item = clip.getItemAt(0);
        assertEquals("hi", item.getText().toString());
        assertEquals("<b>hi</b>", item.getHtmlText());
        Uri uri = item.getUri();
        assertEquals("content", uri.getScheme());
        assertEquals("org.caldavan.androidlib.clipboard", uri.getAuthority());

        // The payload file sits in cache/clipboard under the URI's last segment, with the HTML and
        // the text written beside it as .html and .txt files.
        File data = new File(new File(app.getCacheDir(), "clipboard"), uri.getLastPathSegment());
        assertTrue(data.isFile());
        assertEquals("<b>hi</b>", new String(Files.readAllBytes(
                ClipboardFileProvider.withExtension(data, "html").toPath()), StandardCharsets.UTF_8));
        assertEquals("hi", new String(Files.readAllBytes(
                ClipboardFileProvider.withExtension(data, "txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void getMimeTypesListsTheClipboardFormats() {
        advertise(new String[] {PLAIN, "text/html"}, "hi", "<b>hi</b>");
        // getMimeTypes keeps the charset but follows the clipboard's order, HTML first.
        assertArrayEquals(new String[] {"text/html", PLAIN}, SystemClipboard.getMimeTypes());
    }

    @Test
    public void getDataReturnsTheBytesOfOneFormat() {
        advertise(new String[] {PLAIN, "text/html"}, "hi", "<b>hi</b>");
        assertArrayEquals(utf8("hi"), SystemClipboard.getData(PLAIN));
        assertArrayEquals(utf8("<b>hi</b>"), SystemClipboard.getData("text/html"));
    }

    @Test
    public void ownsClipboardTellsOurClipFromAnothers() {
        advertise(new String[] {PLAIN}, "hi");
        assertTrue(SystemClipboard.ownsClipboard());

        // The same item under another session's label no longer counts as ours, so ownership
        // follows the label, not the content.
        setFromOtherSession(manager.getPrimaryClip().getItemAt(0), "text/plain");
        assertFalse(SystemClipboard.ownsClipboard());

        manager.setPrimaryClip(ClipData.newPlainText("other app", "hi"));
        assertFalse(SystemClipboard.ownsClipboard());
    }

    @Test
    public void otherSessionsClipIsReadFromItsPayloadFile() {
        advertise(new String[] {PLAIN, "text/html", "application/x-engine"}, "hi", "<b>hi</b>", "raw");
        // The description claims only HTML and plain text, yet all three stored formats come back
        // with the charset kept, so they are read from the payload file. getData matches formats
        // exactly, hence null for bare text/plain.
        setFromOtherSession(manager.getPrimaryClip().getItemAt(0), "text/html", "text/plain");

        assertArrayEquals(new String[] {PLAIN, "text/html", "application/x-engine"},
                SystemClipboard.getMimeTypes());
        assertArrayEquals(utf8("raw"), SystemClipboard.getData("application/x-engine"));
        assertNull(SystemClipboard.getData("text/plain"));
    }

    @Test
    public void payloadFileOfAnotherClassIsRefused() throws Exception {
        File dir = new File(app.getCacheDir(), "clipboard");
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(dir, "clip-1.data")))) {
            // A Date rather than a ClipPayload is serialized, so the file is refused and both
            // calls fall back to the item's own text under the plain-text format.
            out.writeObject(new Date());
        }
        Uri uri = Uri.parse("content://org.caldavan.androidlib.clipboard/clip-1.data");
        setFromOtherSession(new ClipData.Item("own text", null, null, uri), "text/plain");

        assertArrayEquals(new String[] {PLAIN}, SystemClipboard.getMimeTypes());
        assertArrayEquals(utf8("own text"), SystemClipboard.getData(PLAIN));
    }

    @Test
    public void largeTextTravelsOnlyThroughTheUri() {
        // 300 * 1024 ASCII 'x' characters make 307,200 UTF-8 bytes; text this large leaves the
        // item's text empty and is read back whole through the URI.
        char[] chars = new char[300 * 1024];
        Arrays.fill(chars, 'x');
        String large = new String(chars);
        advertise(new String[] {PLAIN}, large);

        ClipData.Item item = manager.getPrimaryClip().getItemAt(0);
        assertNull(item.getText());
        assertTrue(item.getUri() != null);
        assertArrayEquals(utf8(large), SystemClipboard.getData(PLAIN));
    }

    @Test
    public void advertiseBeforeInitializeChangesNothing() {
        // Without a ClipboardManager, advertise returns without touching the clipboard, and the
        // saved manager confirms it stays empty.
        SystemClipboard.clipboardManager = null;
        advertise(new String[] {PLAIN}, "hi");
        assertFalse(manager.hasPrimaryClip());
    }
}
