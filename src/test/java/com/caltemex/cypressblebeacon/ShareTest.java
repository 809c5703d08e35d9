/*
 * Checks the share menu item. With a log file present, it starts FileSelectActivity, which lists
 * file names from the log folder. Picking one sends that file's Uri through a system chooser
 * wrapped around ACTION_SEND, and the picker then finishes. With no log files, it shows a toast
 * and starts nothing.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Sharing a log file. */
public class ShareTest extends AppTestBase {

    @Test
    public void shareListsTheLogFileAndSendsTheChosenOne() {
        // Logging is turned on before start, so the packet below writes the single file the picker
        // should list.
        pref("enablelog", true);
        start();
        receive("00:00:00:00:00:01", beacon(CY_UUID, 300, 0x80, 0x64));
        shadowOf(app).clickMenuItem(R.id.share);
        Intent select = shadowOf(app).getNextStartedActivity();
        assertEquals(FileSelectActivity.class.getName(), select.getComponent().getClassName());

        FileSelectActivity chooser = Robolectric.buildActivity(FileSelectActivity.class, select).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.file_list);
        File log = CsvLogTest.logDir().listFiles()[0];
        assertEquals(1, list.getAdapter().getCount());
        // The list shows bare file names, not paths.
        assertEquals(log.getName(), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        Intent sent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent send = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the file Uri of the same File the log folder listing returns.
        assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void noLogFilesSaysSoAndOpensNothing() {
        start();
        shadowOf(app).clickMenuItem(R.id.share);
        assertEquals("No Log Files.", ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the toast is the only response.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
