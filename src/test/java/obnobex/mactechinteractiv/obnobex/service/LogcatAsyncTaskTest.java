/*
 * Runs the log-export task against a real activity. It must finish within ten seconds and start a
 * Send Email chooser wrapping a multi-attachment mail intent with fixed recipients, subject and
 * version text. Exactly one file must be attached: a file URI in a fixed folder under the app's
 * files directory, named logcat_ plus Unix seconds, that exists on disk.
 */
package obnobex.mactechinteractiv.obnobex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogcatAsyncTaskTest {

    @Test
    public void writesTheLogAndOpensTheMailChooser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Taken in seconds before the task runs, to bound the timestamp in the file name.
        long before = System.currentTimeMillis() / 1000;

        // get blocks until the task's result is ready, throwing if ten seconds pass first.
        new LogcatAsyncTask(activity).execute().get(10, TimeUnit.SECONDS);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send Email", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("vnd.android.cursor.dir/email", mail.getType());
        assertArrayEquals(new String[]{"feedback.one@mail.example", "feedback.two@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback info", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("VERSION_CODE: 7", mail.getStringExtra(Intent.EXTRA_TEXT));

        List<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        File log = new File(streams.get(0).getPath());
        assertEquals("file", streams.get(0).getScheme());
        assertEquals(new File(activity.getFilesDir(), "com.calmeria.radiodanza"), log.getParentFile());
        // The regex keeps only the digits, e.g. logcat_42.txt gives 42; a name that does not match
        // stays whole and makes parseLong throw.
        long seconds = Long.parseLong(log.getName().replaceAll("logcat_(\\d+)\\.txt", "$1"));
        assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
        assertTrue(log + " exists", log.exists());
    }
}
