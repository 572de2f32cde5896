/*
 * Covers the notification list screen, notifyActivity, reached from menu item 4 and from tapping a
 * pushed notification. list() checks that the started intent targets notifyActivity, builds the
 * activity with that intent and returns its ListView. The push test feeds a RemoteMessage straight
 * to MyFirebaseMessagingService. It then checks the receipts the server recorded, the notification
 * shown, and that its tap intent relaunched into MainActivity leads on to the list.
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import host.AppHost;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificheTest extends AppTestBase {
    ListView list(Intent started) {
        assertEquals(notifyActivity.class.getName(), started.getComponent().getClassName());
        notifyActivity n = Robolectric.buildActivity(notifyActivity.class, started).setup().get();
        AppHost.settle();
        return n.findViewById(R.id.listnotif);
    }

    @Test
    public void menuListsTheNotificationsOfTheUsersTopics() {
        login(LoginTest.STUDENTE, "studente1");
        menu(4);
        ListView l = list(shadowOf(main()).getNextStartedActivity());
        // Three notifications are listed for this student's topics, the first titled Chiusura
        // scuola followed by a newline.
        assertEquals(3, l.getCount());
        assertTrue(l.getItemAtPosition(0).toString().startsWith("Chiusura scuola\n"));
    }

    @Test
    public void pushIsAcknowledgedAndShownAndItsTapOpensTheList() {
        login(LoginTest.STUDENTE, "studente1");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The notification payload carries tag 2 and the data payload tag 3; both are acknowledged
        // below, one receipt line per tag.
        service.onMessageReceived(new RemoteMessage("/topics/4A", Map.of("tag", "3", "title", "Colloquio", "body", "Venerdì"),
                new RemoteMessage.Notification("2", "Uscita didattica", "Giovedì al museo")));
        AppHost.settle();
        assertTrue(host.server.lines.containsAll(java.util.List.of(
                "RICEVUTA " + LoginTest.STUDENTE + " notifica 2", "RICEVUTA " + LoginTest.STUDENTE + " notifica 3")));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification shown has id 101 and takes its title from the data payload, not from
        // the notification payload.
        Notification shown = shadowOf(nm).getNotification(101);
        assertEquals("Colloquio", shown.extras.getString(Notification.EXTRA_TITLE));
        // The last intent saved in the PendingIntent is the one a tap sends; its goto extra set to
        // notifiche makes the relaunched MainActivity open the list.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntents()[shadowOf(shown.contentIntent).getSavedIntents().length - 1];
        assertEquals("notifiche", tap.getStringExtra("goto"));
        app = host.launch(tap);
        assertEquals(3, list(shadowOf(main()).getNextStartedActivity()).getCount());
    }
}
