/*
 * Dumps the device log to a timestamped text file in the background, then opens an email chooser
 * with that file attached so the user can send it as feedback. The constructor picks the output
 * directory once, and doInBackground writes the dump, waits for it and builds the send intent. The
 * context is held weakly, so the chooser is not shown if it has been reclaimed.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LogcatAsyncTask extends AsyncTask {
    private static final String LOG_APP_NAME = "logcat_%s.txt";
    private final WeakReference<Context> mContext;
    private String mPath;

    public LogcatAsyncTask(Context context) {
        mContext = new WeakReference<Context>(context);

        // Uses the external storage root when it is mounted, otherwise a subdirectory of the app's
        // internal files directory.
        mPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory().toString() :
                context.getApplicationContext().getFilesDir().toString() + "/com.calmeria.radiodanza/";
    }

    @Override
    protected Void doInBackground(Object[] objects) {
        // The name uses whole seconds, so 5000 ms gives logcat_5.txt.
        File outputFile = new File(mPath, String.format(LOG_APP_NAME, System.currentTimeMillis() / 1000));
        // Creates the fallback directory when it is missing, and the result is ignored.
        outputFile.getParentFile().mkdirs();
        try {
            // The -d flag dumps the current buffer and exits, and waitFor blocks so the file is
            // complete before it is attached. If the dump fails, the intent is still built.
            Runtime.getRuntime().exec("logcat -v time -d -f " + outputFile.getAbsolutePath()).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("vnd.android.cursor.dir/email");
        String to[] = {"feedback.one@mail.example", "feedback.two@mail.example"};
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        ArrayList<Uri> attachmentUris = new ArrayList<>();
        attachmentUris.add(Uri.parse("file://" + outputFile.getAbsolutePath()));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback info");
        intent.putExtra(Intent.EXTRA_TEXT, "VERSION_CODE: 7");
        // The context may have been reclaimed while the dump ran.
        final Context context = mContext.get();
        if (context != null) {
            context.startActivity(Intent.createChooser(intent, "Send Email"));
        }
        return null;
    }
}
