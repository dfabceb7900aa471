/*
 * Opens the message screens for user 1 through userIntent and checks what they show, and what they
 * change, in the messages array of server.data(). messageStatus and untilStatus read one message's
 * status from that array and treat a missing id as deleted. The tests cover reading and deleting a
 * message, the notification MyNotification posts at start-up after a saved login, and paging after
 * a refresh.
 */
package com.zenrovel.trhsfund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrovel.trhsfund.Account.MessageList;
import com.zenrovel.trhsfund.Account.ShowMessage;
import com.zenrovel.trhsfund.service.MyNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Messages and the new-message notification. */
public class MessageTest extends AppHost {

    /**
     * Linear scan by id; when no entry matches it returns "deleted", which is how a removed
     * message is told apart from one with a status.
     */
    private String messageStatus(String id) throws Exception {
        JSONArray messages = server.data().getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("id").equals(id)) {
                return messages.getJSONObject(i).getString("status");
            }
        }
        return "deleted";
    }

    private void untilStatus(String id, String status) {
        // The JSON lookup throws checked exceptions, so the condition rethrows them unchecked.
        until(() -> {
            try {
                return messageStatus(id).equals(status);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void readAndDeleteMessage() throws Exception {
        MessageList messages = Robolectric.buildActivity(MessageList.class, userIntent(MessageList.class, "1")).setup().get();
        // User 1 has three messages; row 0's title carries an extra suffix that row 2's lacks,
        // marking it unread.
        ListView list = loaded(messages, R.id.message_list_view, 3);
        assertEquals("系统消息-未读", ((TextView) item(list, 0).findViewById(R.id.message_item_title)).getText().toString());
        assertEquals("系统消息", ((TextView) item(list, 2).findViewById(R.id.message_item_title)).getText().toString());
        // Clicking the first row opens ShowMessage, which must set message 3's status to "1" on
        // the server.
        list.performItemClick(item(list, 0), 0, 0);

        ShowMessage show = next(messages, ShowMessage.class);
        assertEquals("    债宝-经营周转001已开放投资。", text(show, R.id.Message_content));
        untilStatus("3", "1");
        click(show, R.id.message_delete);
        // Deleting needs the confirm dialog's positive button, after which message 3 is gone from
        // the data.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(show::isFinishing);
        assertEquals("deleted", messageStatus("3"));
    }

    @Test
    public void startUpWithSavedLoginNotifiesNewMessage() {
        login("13800138000", "abc123");
        restartApp();
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first recorded service is skipped; with a saved login the second must be
        // MyNotification.
        shadowOf(start).getNextStartedService();
        Intent intent = shadowOf(start).getNextStartedService();
        assertEquals(MyNotification.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(MyNotification.class, intent).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(manager).size() == 1);
        // The notification is posted under the message's id, 3, so getNotification(3) finds it.
        Notification note = shadowOf(manager).getNotification(3);
        assertEquals("债宝-经营周转001已开放投资。", shadowOf(note).getContentText());
        // The notification's content intent opens ShowMessage, and building that activity from it
        // marks the message read.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(ShowMessage.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(ShowMessage.class, open).setup();
        untilStatus("3", "1");
    }

    @Test
    public void nextPageAfterRefreshFollowsTheFirst() throws Exception {
        JSONArray messages = server.data().getJSONArray("messages");
        // Adds ids 4 to 13 for user 1, 13 messages in all; the first load shows 10 and loading
        // more must reach 13.
        for (int i = 4; i <= 13; i++) {
            messages.put(new JSONObject().put("id", "" + i).put("user_id", "1").put("status", "1")
                    .put("type", "system").put("name", "消息" + i).put("content", "内容" + i));
        }
        MessageList screen = Robolectric.buildActivity(MessageList.class, userIntent(MessageList.class, "1")).setup().get();
        ListView list = loaded(screen, R.id.message_list_view, 10);
        loadMore(list, 13);
        screen.onRefresh();
        // runOneTask lets the refresh's posted task run once; the list then shows the first 10
        // again, and loading more must reach 13 without repeating or skipping rows.
        shadowOf(Looper.getMainLooper()).runOneTask();
        relayout(list);
        loadMore(loaded(screen, R.id.message_list_view, 10), 13);

        // a failed refresh hides its header
        server.data().remove("messages");
        // With the messages key removed the next request fails, and the refresh header must be
        // hidden.
        screen.onRefresh();
        untilToast("网络连接超时");
        assertFalse(shown(screen, R.id.message_list_header));
    }
}
