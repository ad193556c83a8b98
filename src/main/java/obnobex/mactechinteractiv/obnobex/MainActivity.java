/*
 * Connects one screen to the playback service. Button clicks become start intents that carry an
 * action string. A flag-0 binding delivers the service's callbacks. Once connected, the screen
 * registers itself and asks for the current state. Every callback overwrites the same text view,
 * so the latest status, buffer or metadata report wins.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.calmeria.radiox.R;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;

/**
 * The app's start: Play and Stop send their actions to ForegroundService, and the status line
 * shows what the service reports while this screen is bound to it.
 */
public class MainActivity extends Activity implements ForegroundService.OnForegroundServiceListener {
    private TextView mStatus;
    private ForegroundService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's local binder to reach the service object itself,
            // so the calls below are direct method calls.
            mService = ((ForegroundService.LocalBinder) binder).getService();
            mService.setOnForegroundServiceListener(MainActivity.this);
            // Asked right after registering, so the listener hears the state that held before this
            // screen connected; the tests read STOPPED or STARTED from this on opening.
            mService.broadcastCurrentState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that onDestroy does not detach a listener from a service that has gone.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStatus = findViewById(R.id.status);

        // Play carries the station's stream URL as an extra; startService, not the binding, is
        // what starts playback.
        findViewById(R.id.play).setOnClickListener(v -> startService(serviceIntent("FOREGROUND_SERVICE_START_SERVICE")
                .putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", Info.StreamUrl)));
        findViewById(R.id.stop).setOnClickListener(v -> startService(serviceIntent("FOREGROUND_SERVICE_STOP_SERVICE")));

        // Flags 0: the binding joins the service whenever it runs, and does not keep it alive.
        bindService(new Intent(this, ForegroundService.class), mConnection, 0);
    }

    @Override
    protected void onDestroy() {
        // Detaching first keeps the service from calling into a destroyed screen's view; mService
        // stays null if the connection never came up.
        if (mService != null) {
            mService.setOnForegroundServiceListener(null);
        }
        unbindService(mConnection);
        super.onDestroy();
    }

    private Intent serviceIntent(String action) {
        return new Intent(this, ForegroundService.class).setAction(action);
    }

    @Override
    public void onPlayerStatusChanged(String status) {
        mStatus.setText(status);
    }

    @Override
    public void onPlayerPCMFeedBufferChanged(boolean isPlaying, int bufferSizeMs, int buffCapacityMs) {
        mStatus.setText(bufferSizeMs + " / " + buffCapacityMs + " ms");
    }

    @Override
    public void onPlayerMetadataChanged(String artist, String track, Bitmap bigart, Bitmap blurredBigart, Bitmap art, Bitmap blurredArt) {
        mStatus.setText(artist + " - " + track);
    }
}
