/*
 * Runs a foreground radio service that handles play, pause, resume and stop commands sent as
 * intent actions, and keeps an ongoing notification and a single listener in step with them.
 * onStartCommand dispatches on the action. The start action stores the stream URL, sets the
 * running flag, creates the low-importance channel and posts notification 101. The pause, resume
 * and notification-button actions drive the AudioTrack, flip mIsPausing and rebuild the
 * notification through changeNotificationState. Bound clients reach the instance through
 * LocalBinder, register an OnForegroundServiceListener and get status strings, buffer levels and
 * metadata. Every stop path clears the running flag through stopMusic, then drops foreground state
 * and cancels notification 101.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.calmeria.radiox.R;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;

public class ForegroundService extends Service {
    private static final String TAG = ForegroundService.class.getSimpleName();

    /**
     * Fetched in onCreate; used to create the channel and to post and cancel notification 101.
     */
    private NotificationManager mNotificationManager;
    /**
     * Replaced on start and on each state change; initNotificationWithCover edits it in place, so
     * it needs the start action to have built one first.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    private String mUrl;

    /**
     * Set by playMusic and cleared by stopMusic; pause, resume and toggle commands are ignored
     * while it is false.
     */
    private boolean mIsRunning;
    private boolean mIsPlaying;
    /**
     * True while paused by the user; changeNotificationState reads it to pick the Play or Pause
     * button.
     */
    private boolean mIsPausing;

    private AudioTrack mAudioTrack;

    /**
     * Buffer fill and capacity in milliseconds; broadcastCurrentState reports them only when both
     * are non-zero.
     */
    private int mAudioBufferSizeMs;
    private int mAudioBufferCapacityMs;
    private String mArtist;
    private String mTrack;
    /**
     * Song art takes precedence over album art in initNotificationWithCover; each blurred copy
     * uses radius 40 and is sent to the listener alongside the original.
     */
    private Bitmap mLargeSongArt;
    private Bitmap mBlurLargeSongArt;
    private Bitmap mLargeAlbumArt;
    private Bitmap mBlurLargeAlbumArt;
    /**
     * broadcastCurrentState resends metadata only when both mKey and mValue are non-empty.
     */
    private String mKey;
    private String mValue;

    public ForegroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the notification body opens MainActivity.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // The notification button sends the toggle action back to this service, where
        // onStartCommand treats it as play/pause.
        final Intent playIntent = new Intent(this, ForegroundService.class);
        playIntent.setAction("FOREGROUND_SERVICE_PLAYER_ACTION");
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);

        // When the system restarts a sticky service it passes a null intent, so nothing is
        // dispatched.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "FOREGROUND_SERVICE_START_SERVICE":
                    Log.i(TAG, "Received Start Foreground Intent ");
                    mUrl = intent.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM");
                    playMusic(mUrl);

                    // The builders below and in changeNotificationState use this id. The channel is
                    // created only on O and later, where it is required.
                    String NOTIFICATION_CHANNEL_ID = "radio_channel";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(
                                NOTIFICATION_CHANNEL_ID,
                                Info.StationName,
                                NotificationManager.IMPORTANCE_LOW
                        );
                        mNotificationManager.createNotificationChannel(channel);
                    }

                    // The first action is Pause because playback has just been marked as running.
                    mNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(Info.StationName)
                            .setTicker(Info.StationName)
                            .setContentText(Info.StationName)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .addAction(android.R.drawable.ic_media_pause, "Pause", playPendingIntent);


                    Notification notification = mNotificationBuilder.build();
                    // Id 101 is shared with changeNotificationState, initNotificationWithCover and
                    // the cancel calls, so later posts replace this notification.
                    startForeground(101, notification);
                    break;
                case "FOREGROUND_SERVICE_PAUSE_SERVICE":
                    Log.i(TAG, "Received Pause Foreground Intent");

                    // Commands that arrive before start or after stop find mIsRunning false and do
                    // nothing.
                    if (mIsRunning) {
                        // Without an initialized track there is nothing to pause, so the service
                        // reports STOPPED and tears itself down.
                        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            mIsPausing = true;
                            mAudioTrack.pause();

                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");
                            }

                            changeNotificationState(pendingIntent, playPendingIntent);
                        } else {
                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            }

                            forceStopAll();
                        }
                    }
                    break;
                case "FOREGROUND_SERVICE_RESUME_SERVICE":
                    Log.i(TAG, "Received Resume Foreground Intent");

                    if (mIsRunning) {
                        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            mIsPausing = false;
                            mAudioTrack.play();

                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");
                            }

                            changeNotificationState(pendingIntent, playPendingIntent);
                        } else {
                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            }

                            forceStopAll();
                        }
                    }
                    break;
                case "FOREGROUND_SERVICE_PLAYER_ACTION":
                    Log.i(TAG, "Clicked Play/Pause");

                    if (mIsRunning) {
                        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            // The flag is flipped first so the branch and the rebuilt button
                            // agree: false becomes true, the track pauses and the button turns to
                            // Play.
                            mIsPausing = !mIsPausing;

                            if (mIsPausing) {
                                mAudioTrack.pause();

                                if (mListener != null) {
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");
                                }
                            } else {
                                mAudioTrack.play();

                                if (mListener != null) {
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");
                                }
                            }

                            changeNotificationState(pendingIntent, playPendingIntent);
                        } else {
                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            }

                            forceStopAll();
                        }
                    }
                    break;
                case "FOREGROUND_SERVICE_STOP_SERVICE":
                    Log.i(TAG, "Received Stop Foreground Intent");

                    // The track is flushed, stopped and released only when initialized; the field
                    // still holds the released object afterwards.
                    if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        mAudioTrack.flush();
                        mAudioTrack.stop();
                        mAudioTrack.release();
                    }

                    stopMusic();

                    // stopForeground(true) removes the notification, and cancel(101) then clears
                    // it by id as well.
                    stopForeground(true);
                    stopSelf();

                    mNotificationManager.cancel(101);
                    break;
            }
        }

        // Tells the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    /**
     * Builds a fresh notification rather than reusing the old builder, so the only action matches
     * mIsPausing: paused shows the Play icon and label, playing shows Pause. It relies on the
     * "radio_channel" channel from the start branch, and notify with id 101 replaces the
     * foreground notification in place.
     */
    private void changeNotificationState(PendingIntent pendingIntent, PendingIntent playPendingIntent) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
        mNotificationBuilder = new NotificationCompat.Builder(this, "radio_channel")
                .setContentTitle(Info.StationName)
                .setTicker(Info.StationName)
                .setContentText(Info.StationName)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(mIsPausing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, mIsPausing ? "Play" : "Pause", playPendingIntent);

        Notification notification = mNotificationBuilder.build();
        mNotificationManager.notify(101, notification);
    }

    /**
     * Used when a command finds no usable track. Exceptions from stopForeground or stopSelf are
     * caught and printed, so the cancel below still runs.
     */
    private void forceStopAll() {
        Log.i(TAG, "FORCE_STOP_ALL");

        stopMusic();

        try {
            stopForeground(true); // This dismisses notification.
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNotificationManager.cancel(101);
    }

    /**
     * After clearing the running flag, tells the listener playback has STOPPED.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "In onDestroy");

        stopForeground(true);
        stopMusic();

        if (mListener != null) {
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Only sets the running flag that gates pause, resume and toggle handling; the URL argument is
     * not read here.
     */
    private void playMusic(String urlString) {
        mIsRunning = true;
    }

    private void stopMusic() {
        mIsRunning = false;
    }

    /**
     * Picks the large icon in order: song art (which also clears album art), then album art, then
     * the scaled radio logo. Each choice is scaled to 100x100. It then posts notification 101 and
     * sends the artwork and artist/track to the listener.
     */
    private void initNotificationWithCover(String title) {
        // Updates the notification
        if (mLargeSongArt != null) {
            mLargeAlbumArt = null;
            mBlurLargeSongArt = MIFastBlur.doBlur(mLargeSongArt, 40, false);
            Bitmap scaledIcon = Bitmap.createScaledBitmap(mLargeSongArt, 100, 100, false);
            mNotificationBuilder.setLargeIcon(scaledIcon);
        }

        // This text is overwritten below before building, so the notification shows "Now playing:
        // " plus the title.
        mNotificationBuilder.setContentText(mArtist + " - " + mTrack);

        if (mLargeAlbumArt != null) {
            mBlurLargeAlbumArt = MIFastBlur.doBlur(mLargeAlbumArt, 40, false);
            Bitmap scaledIcon = Bitmap.createScaledBitmap(mLargeAlbumArt, 100, 100, false);
            mNotificationBuilder.setLargeIcon(scaledIcon);
        } else {
            if (mLargeSongArt == null) {
                mBlurLargeAlbumArt = null;
                Bitmap iconResource = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
                Bitmap scaledIcon = Bitmap.createScaledBitmap(iconResource, 100, 100, false);
                mNotificationBuilder.setLargeIcon(scaledIcon);
            }
        }

        mNotificationBuilder.setContentText("Now playing: " + title).setWhen(0);

        Notification notification = mNotificationBuilder.build();

        mNotificationManager.notify(101, notification);

        if (mListener != null) {
            mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
        }
    }

    public class LocalBinder extends Binder {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    /**
     * Splits on the first "-", or on the first ":" when no dash sits after index 0: "Artist -
     * Song" gives "Artist". A dash at index 0 with no colon returns the whole string trimmed, so
     * "-Intro" stays "-Intro".
     */
    private String getArtistFromAAC(String fullname) {
        int posDash = fullname.indexOf("-");
        if (posDash <= 0) {
            posDash = fullname.indexOf(":"); // use first ":" as separator if "-" is not found
        }
        if (posDash > 0) {
            return fullname.substring(0, posDash).trim();
        } else {
            return fullname.trim();
        }
    }

    /**
     * fromIndex is the position after the separator, or 0 when neither "-" nor ":" is found, since
     * indexOf returns -1. For "Artist - Song (Live)", fromIndex is 8 and "(" is at 14, so the
     * substring " Song " trims to "Song". Unlike the artist method, a dash at index 0 is accepted
     * as the separator.
     */
    private String getTrackFromAAC(String fullname) {
        String tmpTrack = fullname;
        int fromIndex = fullname.indexOf("-") + 1;
        if (fromIndex <= 0) {
            fromIndex = fullname.indexOf(":") + 1; // use after first ":" as separator if "-" is not found
        }
        if (fromIndex > 0) {
            tmpTrack = fullname.substring(fromIndex);
        }
        int toIndex = fullname.indexOf("(");
        if ((toIndex > 0) && (fromIndex <= toIndex)) {
            tmpTrack = fullname.substring(fromIndex, toIndex);
        }
        // "[" cuts only inside what is left, so the earlier of "(" and "[" wins: "A - B (x) [y]"
        // gives "B".
        int toIndex2 = fullname.indexOf("[");
        if ((toIndex2 > 0) && (fromIndex <= toIndex2) && (toIndex2 < fromIndex + tmpTrack.length())) {
            tmpTrack = fullname.substring(fromIndex, toIndex2);
        }

        return tmpTrack.trim();
    }

    /**
     * Draws the source unchanged at 0,0 onto a new ARGB_8888 bitmap of the same size, so the
     * result is a copy in that config.
     */
    private Bitmap blurBitmap(Bitmap toBlur) {
        Bitmap bitmapResult = Bitmap.createBitmap(toBlur.getWidth(), toBlur.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(toBlur, 0, 0, null);

        return bitmapResult;
    }

    /**
     * Replays the stored state to the listener and does nothing without one. It sends STARTED or
     * STOPPED from mIsRunning; buffer levels only when running, playing and both sizes are
     * non-zero; and metadata only when mKey and mValue are non-empty.
     */
    public void broadcastCurrentState() {
        Log.d(TAG, "broadcastCurrentState");

        if (mListener != null) {
            mListener.onPlayerStatusChanged(mIsRunning ? "FOREGROUND_SERVICE_PLAYER_STARTED" : "FOREGROUND_SERVICE_PLAYER_STOPPED");

            if (mIsRunning && mIsPlaying && mAudioBufferSizeMs != 0 && mAudioBufferCapacityMs != 0) {
                mListener.onPlayerPCMFeedBufferChanged(true, mAudioBufferSizeMs, mAudioBufferCapacityMs);
            }

            if (!TextUtils.isEmpty(mKey) && !TextUtils.isEmpty(mValue)) {
                mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
            }
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Status values are the "FOREGROUND_SERVICE_PLAYER_*" strings sent above.
     */
    public interface OnForegroundServiceListener {
        void onPlayerStatusChanged(String status);

        void onPlayerPCMFeedBufferChanged(boolean isPlaying, int bufferSizeMs, int buffCapacityMs);

        void onPlayerMetadataChanged(String artist, String track, Bitmap bigart, Bitmap blurredBigart, Bitmap art, Bitmap blurredArt);
    }

    private OnForegroundServiceListener mListener;

    /**
     * Holds one listener; a new call replaces the previous one, and null stops all callbacks.
     */
    public void setOnForegroundServiceListener(OnForegroundServiceListener onForegroundServiceListener) {
        mListener = onForegroundServiceListener;
    }
}
