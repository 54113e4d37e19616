/*
 * Checks that DocumentCloseService runs while either reference count is above zero. It is started
 * when a document opens and stopped only once documents and views are both back at zero.
 */
package org.caldavan.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DocumentCloseServiceTest {

    @Test
    public void runsWhileDocumentsOrViewsAreOpen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        // The counts are static, so they are zeroed first; every start and stop expected below
        // assumes counting from zero.
        DocumentCloseService.documentRefCount = 0;
        DocumentCloseService.viewRefCount = 0;

        DocumentCloseService.adjustRefCounts(app, 1, 0);
        Intent started = shadow.getNextStartedService();
        assertEquals(DocumentCloseService.class.getName(), started.getComponent().getClassName());

        // A view opens before the document closes, so the total never reaches zero and neither a
        // start nor a stop is recorded.
        DocumentCloseService.adjustRefCounts(app, 0, 1);
        DocumentCloseService.adjustRefCounts(app, -1, 0);
        assertNull(shadow.getNextStartedService());
        assertNull(shadow.getNextStoppedService());

        DocumentCloseService.adjustRefCounts(app, 0, -1);
        Intent stopped = shadow.getNextStoppedService();
        assertEquals(DocumentCloseService.class.getName(), stopped.getComponent().getClassName());
    }
}
