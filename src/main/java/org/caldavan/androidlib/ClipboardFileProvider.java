/*
 * Serves read-only clipboard payloads to other apps. Every read goes through resolveClipboardFile,
 * which checks the scheme, the authority and a single path segment, and keeps the file inside the
 * clipboard cache directory. withExtension then picks the .html or .txt sibling, and isFile
 * confirms that it exists. findClipboardFile prefers HTML, while the typed-open path follows the
 * requested MIME filter. Opened files come back as read-only descriptors that span the whole file,
 * query reports a fixed display name with the real size, and every write operation throws.
 */
package org.caldavan.androidlib;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Read-only {@link ContentProvider} that exposes clipboard exchange files
 * to other applications.
 *
 * <h3>URI contract</h3>
 * <pre>
 * content://&lt;authority&gt;/&lt;name&gt;
 * </pre>
 * where {@code <authority>} is {@code <package>.clipboard} and
 * {@code <name>} names a file in {@code context.getCacheDir()/clipboard/}.
 * The provider adds the {@code .html} / {@code .txt} extensions itself --
 * callers do not need to know which format is present.
 */
public class ClipboardFileProvider extends ContentProvider
{
    public static final int NO_FLAGS = 0;

    /**
     * Resolve a {@code content://<authority>/<name>} URI back to a clipboard
     * exchange cache file.
     * Returns the clipboard file without the format extension (callers append
     * {@code .html} or {@code .txt} -- see {@link #withExtension}), or null if
     * the URI doesn't point at a file inside {@code <cache>/clipboard/}.
     */
    public static File resolveClipboardFile( Context context, Uri contentUri )
    {
        // A null URI, a non-content scheme, or any authority other than the package name plus
        // .clipboard yields null, so URIs meant for other providers never map to files here.
        if ( contentUri == null
                || !"content".equals( contentUri.getScheme() )
                || !( context.getPackageName() + ".clipboard" ).equals( contentUri.getAuthority() ) )
        {
            return null;
        }
        List<String> segments = contentUri.getPathSegments();
        if ( segments.size() != 1 )
            return null;

        File cacheDir = new File( context.getCacheDir(), "clipboard" );
        File cacheFile = new File( cacheDir, contentUri.getLastPathSegment() );
        try
        {
            // Canonicalising both sides resolves .. and symbolic links. A name of .. resolves to
            // the cache directory itself, whose parent differs, so it is rejected. The parent must
            // equal the clipboard directory exactly, and an IOException during canonicalisation is
            // treated as a mismatch.
            if ( !cacheFile.getCanonicalFile().getParentFile()
                    .equals( cacheDir.getCanonicalFile() ) )
                return null;
        }
        catch ( IOException ex )
        {
            return null;
        }
        return cacheFile;
    }

    /**
     * Swap the extension of {@code file} for {@code extension}, or append it
     * if the name has none.  Pure filesystem-name manipulation, no context
     * needed -- companion to {@link #resolveClipboardFile}.
     */
    public static File withExtension( File file, String extension )
    {
        String name = file.getName();
        // Requiring dot > 0 keeps a leading-dot name whole: .hidden becomes .hidden.txt,
        // notes.html becomes notes.txt, a.b.c becomes a.b.txt and notes becomes notes.txt.
        int dot = name.lastIndexOf( '.' );
        if ( dot > 0 )
            name = name.substring( 0, dot );
        // The new name stays in the same directory as the original, so a resolved file stays
        // inside the clipboard directory.
        return new File( file.getParentFile(), name + "." + extension );
    }

    /**
     * Returns null when the URI fails resolution or when neither sibling exists.
     */
    public final File findClipboardFile( Uri uri )
    {
        // Prefer HTML when both exist; plain text is the fallback.
        File html = findClipboardFileWithExtension( uri, "html" );
        if ( html != null )
            return html;
        return findClipboardFileWithExtension( uri, "txt" );
    }

    public final File findClipboardFileWithExtension( Uri contentUri, String extension )
    {
        // Resolution runs again on every call, so each format probe re-validates the URI
        // independently.
        File cacheFile = resolveClipboardFile( getContext(), contentUri );
        if ( cacheFile == null )
            return null;
        File result = withExtension( cacheFile, extension );
        // isFile rejects both a missing path and a directory with that name.
        return result.isFile() ? result : null;
    }

    @Override
    public final boolean onCreate()
    {
        // No setup is needed, because every request resolves files on demand from the context's
        // cache directory.
        return true;
    }

    @Override
    public final AssetFileDescriptor openTypedAssetFile( Uri uri, String mimeTypeFilter, Bundle opts )
            throws FileNotFoundException
    {
        // Serve HTML for text/html requests, plain text (falling back to
        // HTML) for text/plain, and whatever's available for */*.
        // compareMimeTypes handles the "*" wildcards.
        File file = null;
        if ( "*/*".equals( mimeTypeFilter ) )
        {
            file = findClipboardFile( uri );
        }
        else
        {
            String wanted = null;
            if ( mimeTypeFilter != null )
            {
                if ( ClipDescription.compareMimeTypes( "text/plain", mimeTypeFilter ) )
                    wanted = "text/plain";
                else if ( ClipDescription.compareMimeTypes( "text/html", mimeTypeFilter ) )
                    wanted = "text/html";
            }
            if ( "text/html".equals( wanted ) )
            {
                file = findClipboardFileWithExtension( uri, "html" );
            }
            else if ( "text/plain".equals( wanted ) )
            {
                file = findClipboardFileWithExtension( uri, "txt" );
                // Only a plain-text request falls back to HTML; a text/html request never receives
                // the .txt file.
                if ( file == null )
                    file = findClipboardFileWithExtension( uri, "html" );
            }
        }
        if ( file == null )
        {
            throw new FileNotFoundException( "no stream of type " + mimeTypeFilter
                    + " for " + uri );
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open( file,
                ParcelFileDescriptor.MODE_READ_ONLY );
        // Offset 0 and the stat size make the descriptor cover the whole payload.
        return new AssetFileDescriptor( pfd, 0, pfd.getStatSize() );
    }

    @Override
    public final AssetFileDescriptor openAssetFile( Uri uri, String mode ) throws FileNotFoundException
    {
        // Any mode other than exactly r, including rw or w, is refused before any file lookup.
        if ( !"r".equals( mode ) )
            throw new FileNotFoundException( "read-only provider" );
        File file = findClipboardFile( uri );
        if ( file == null )
            throw new FileNotFoundException( "no clipboard content for " + uri );
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open( file,
                ParcelFileDescriptor.MODE_READ_ONLY );
        return new AssetFileDescriptor( pfd, 0, pfd.getStatSize() );
    }

    @Override
    public final ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
    {
        // Delegating keeps the mode check and the HTML-first choice identical to openAssetFile.
        return openAssetFile( uri, mode ).getParcelFileDescriptor();
    }

    /**
     * Reports text/plain for a .txt payload, text/html otherwise.
     */
    @Override
    public final String getType( Uri uri )
    {
        File file = findClipboardFile( uri );
        if ( file == null )
            return null;
        // The .txt suffix check matches names built by withExtension; a null result signals that
        // no payload exists.
        return file.getName().endsWith( ".txt" ) ? "text/plain" : "text/html";
    }

    @Override
    public final String[] getStreamTypes( Uri uri, String mimeTypeFilter )
    {
        // Report each format whose file exists and matches the filter.
        boolean hasHtml = findClipboardFileWithExtension( uri, "html" ) != null
                && ClipDescription.compareMimeTypes( "text/html", mimeTypeFilter );
        boolean hasPlain = findClipboardFileWithExtension( uri, "txt" ) != null
                && ClipDescription.compareMimeTypes( "text/plain", mimeTypeFilter );
        // When both formats match, HTML is listed first, and null rather than an empty array means
        // nothing matched the filter.
        if ( hasHtml && hasPlain )
            return new String[] { "text/html", "text/plain" };
        if ( hasHtml )
            return new String[] { "text/html" };
        if ( hasPlain )
            return new String[] { "text/plain" };
        return null;
    }

    @Override
    public final Cursor query( Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder )
    {
        // Minimal query implementation returning DISPLAY_NAME / SIZE.
        if ( projection == null )
            projection = new String[] { android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE };
        // A missing payload still yields one row: the display name defaults to clipboard.html and
        // the size is null.
        File file = findClipboardFile( uri );
        MatrixCursor cursor = new MatrixCursor( projection, 1 );
        Object[] row = new Object[projection.length];
        for ( int i = 0; i < projection.length; ++i )
        {
            // Unrequested or unknown columns get null, so the row always has exactly
            // projection.length entries, as MatrixCursor requires.
            if ( android.provider.OpenableColumns.DISPLAY_NAME.equals( projection[i] ) )
                row[i] = ( file != null && file.getName().endsWith( ".txt" ) )
                        ? "clipboard.txt" : "clipboard.html";
            else if ( android.provider.OpenableColumns.SIZE.equals( projection[i] ) )
                row[i] = ( file != null ) ? file.length() : null;
            else
                row[i] = null;
        }
        cursor.addRow( row );
        return cursor;
    }

    @Override
    public final Uri insert( Uri uri, ContentValues values )
    {
        // All mutation entry points throw, so clients can only read.
        throw new UnsupportedOperationException( "read-only provider" );
    }

    @Override
    public final int update( Uri uri, ContentValues values, String selection,
            String[] selectionArgs )
    {
        throw new UnsupportedOperationException( "read-only provider" );
    }

    @Override
    public final int delete( Uri uri, String selection, String[] selectionArgs )
    {
        throw new UnsupportedOperationException( "read-only provider" );
    }
}
