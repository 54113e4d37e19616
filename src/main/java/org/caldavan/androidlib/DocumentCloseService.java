/*
 * Keeps an Android service running for as long as any document or view is open, tracked by two
 * static counters that adjustRefCounts updates. The service changes state only at edges: it starts
 * when the combined count leaves zero and stops when it returns to zero. The service does no work
 * itself and is not recreated if the system kills it.
 */
package org.caldavan.androidlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

/**
 * Service that runs while documents or views are open; started and stopped
 * by reference counting in {@link #adjustRefCounts}.
 */
public class DocumentCloseService extends Service
{
    public static final Object lock = new Object();

    public static final Handler mainHandler = new Handler( Looper.getMainLooper() );

    public static int documentRefCount = 0;
    public static int viewRefCount     = 0;

    public static final HashMap documentRegistry  = new HashMap<>();
    public static final HashMap closeCallbacks    = new HashMap<>();

    /** Add the given deltas to the document and view counts; start the
     *  service when the total leaves zero and stop it when it returns to zero. */
    public static void adjustRefCounts( Context ctx, int documentDelta, int viewDelta )
    {
        // Only the combined total matters. From counts 0 and 0, deltas (1, 0) take the total from
        // 0 to 1 and start the service; a later (0, 1) goes from 1 to 2 and does nothing.
        int before = documentRefCount + viewRefCount;
        documentRefCount += documentDelta;
        viewRefCount += viewDelta;
        int after = documentRefCount + viewRefCount;
        if ( before == 0 && after > 0 )
        {
            try
            {
                // startService can throw IllegalStateException when the app may not start a
                // service from the background. The counts are already updated by then, so the
                // failure is only logged.
                ctx.startService( new Intent( ctx, DocumentCloseService.class ) );
            }
            catch ( IllegalStateException e )
            {
                Log.w( "DocumentCloseService",
                       "could not start: " + e.getMessage() );
            }
            return;
        }
        if ( before > 0 && after == 0 )
        {
            ctx.stopService( new Intent( ctx, DocumentCloseService.class ) );
        }
    }

    @Override
    public final IBinder onBind( Intent intent )
    {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public final int onStartCommand( Intent intent, int flags, int startId )
    {
        // START_NOT_STICKY tells the system not to recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
