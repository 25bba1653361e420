package com.pelvino.triton.fcm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvino.triton.apputils.AppContext;
import com.pelvino.tritonsdk.MOCA_FCM_INFO;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Push messages are stored for delivery and notified: an edit of a message not stored, a chat
 * arriving while a call rings, and a silent recall of that chat. (One test: the service keeps its
 * state in statics.)
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void anUnmatchedEditAndAChatDuringARingingCallAreStoredAndNotified() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app); // as MainActivity's start leaves it: the store lives in the app's files
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // An edit of a message that was never stored is kept as a new message and notified.
        service.onMessageReceived(push("<type>imedit</type><callid>m7</callid><msg>fixed</msg>"));
        assertEquals(Arrays.asList("imedit"), pendingTypes());
        List<Notification> shown = Shadows.shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("1001 - fixed.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A call rings, then a chat arrives: the chat is stored for delivery, not dropped as a
        // missed call.
        service.onMessageReceived(push("<type>audio</type><callid>c1</callid>"));
        service.onMessageReceived(push("<type>im</type><callid>m8</callid><msg>hello</msg>"));
        assertEquals(Arrays.asList("imedit", "audio", "im"), pendingTypes());

        // A silent recall of that chat marks it recalled and keeps its sender.
        service.onMessageReceived(push("<type>recallim</type><callid>m8</callid><silent/>"));
        assertEquals(Arrays.asList("imedit", "audio", "recallim"), pendingTypes());
        assertEquals("1001", MyFirebaseMessagingService.takePendingFcmInfos(false).get(2).fromContactNo);
    }

    private static RemoteMessage push(String fields) {
        String xml = "<fcm><from>1001</from><to>1002</to>" + fields + "</fcm>";
        return new RemoteMessage.Builder("x")
                .addData("message", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)))
                .build();
    }

    private static List<String> pendingTypes() {
        List<String> types = new ArrayList<>();
        for (MOCA_FCM_INFO info : MyFirebaseMessagingService.takePendingFcmInfos(false)) {
            types.add(info.type);
        }
        return types;
    }
}
