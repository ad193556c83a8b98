/*
 * Drives the screen and the playback service under Robolectric, acting as the Android host by
 * hand. launch creates the service and registers its binder so the screen's bindService connects.
 * press clicks a button and passes the resulting start intent to onStartCommand. open rebuilds the
 * screen so it re-binds and picks up the service's current state. Tests then check the status
 * text, the foreground notification with id 101 on channel radio_channel and its Pause action, and
 * whether the service stopped itself.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.calmeria.radiox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Actions that each test sends to the service directly; each is expected to change nothing
     * before Play and to stop the service after Play when no track plays.
     */
    private static final String[] ACTIONS = {"FOREGROUND_SERVICE_PLAYER_ACTION", "FOREGROUND_SERVICE_PAUSE_SERVICE", "FOREGROUND_SERVICE_RESUME_SERVICE"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ServiceController<ForegroundService> host;
    private ForegroundService service;
    private MainActivity screen;

    /** Creates the service as the host does for a bound screen, then opens the screen. */
    private void launch() {
        host = Robolectric.buildService(ForegroundService.class).create();
        service = host.get();
        // Registering the binder must come before open, or the screen's bindService would have
        // nothing to connect to and no callbacks would reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class), service.onBind(null));
        open();
    }

    /** Opens the screen anew, as tapping the notification does; it binds to the service. */
    private void open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks the button and, as the host, hands the intent it started to the service. */
    private void press(int button) {
        screen.findViewById(button).performClick();
        // Robolectric records each bindService among the started services too: the click's is the last.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        send(started.get(started.size() - 1));
    }

    private void send(Intent intent) {
        // Every intent is delivered with flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void launchShowsStatusAndButtons() {
        launch();
        assertTrue(screen.findViewById(R.id.status).isShown());
        assertEquals("Play", ((Button) screen.findViewById(R.id.play)).getText().toString());
        assertEquals("Stop", ((Button) screen.findViewById(R.id.stop)).getText().toString());
    }

    @Test
    public void playPostsForegroundNotificationThatOpensTheScreen() throws Exception {
        launch();
        press(R.id.play);

        // Play must call startForeground with id 101, and the same id is then used to look the
        // notification up.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(notifications).getNotification(101);
        assertEquals("radio_channel", notification.getChannelId());
        assertEquals(Info.StationName, notifications.getNotificationChannel("radio_channel").getName().toString());
        assertEquals(Info.StationName, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("FOREGROUND_SERVICE_PLAYER_ACTION", action.getAction());
        assertEquals(ForegroundService.class.getName(), action.getComponent().getClassName());

        // Firing the content intent should start MainActivity, the path by which a tap reopens the
        // screen.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerActionsChangeNothingBeforePlay() {
        launch();
        for (String action : ACTIONS) {
            send(new Intent(app, ForegroundService.class).setAction(action));
        }
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void playerActionsAfterPlayWithoutTrackStopTheService() {
        for (String action : ACTIONS) {
            // Launching inside the loop gives every action a fresh service and notification.
            launch();
            press(R.id.play);
            // The notification's first action intent is reused with only its action changed, so
            // each sent intent keeps that action's target component.
            Intent intent = shadowOf(shadowOf(notifications).getNotification(101).actions[0].actionIntent).getSavedIntent();
            // The new screen binds again, and the service's current-state report sets its status
            // to STARTED.
            open();
            assertEquals("FOREGROUND_SERVICE_PLAYER_STARTED", status());

            send(new Intent(intent).setAction(action));

            assertEquals(action, "FOREGROUND_SERVICE_PLAYER_STOPPED", status());
            assertNull(action, shadowOf(notifications).getNotification(101));
            assertTrue(action, shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void stopRemovesNotificationAndStopsTheService() {
        launch();
        press(R.id.play);
        open();
        press(R.id.stop);

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service, as the host does after it stops itself, comes before the status
        // check, which then expects STOPPED.
        host.destroy();
        assertEquals("FOREGROUND_SERVICE_PLAYER_STOPPED", status());
    }

    @Test
    public void statusFollowsTheService() {
        launch();
        // Before any Play, the state reported on binding already reads STOPPED.
        assertEquals("FOREGROUND_SERVICE_PLAYER_STOPPED", status());
        press(R.id.play);
        open();
        assertEquals("FOREGROUND_SERVICE_PLAYER_STARTED", status());
        host.destroy();
        assertEquals("FOREGROUND_SERVICE_PLAYER_STOPPED", status());
    }
}
