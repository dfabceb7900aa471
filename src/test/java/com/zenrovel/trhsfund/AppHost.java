package com.zenrovel.trhsfund;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrovel.trhsfund.stub.FundServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the server stand-in, seeded anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected FundServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, so data changed by one test never reaches the next.
        server = FundServer.start();
    }

    /** Idles the main looper until the condition holds; background requests answer meanwhile. */
    public static void until(BooleanSupplier done) {
        // At most 200 rounds of 50 ms, about 10 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            // Idle first, so results already posted are delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The sleep lets background threads finish their requests between idles.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    public static void untilToast(String text) {
        // Compares only the latest toast; an earlier toast with the same text still matches until
        // another replaces it.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps the view as a finger does: a disabled view takes the touch but does not click. */
    public static void tap(View view) {
        // Down then up at 0,0 with event times of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Lays the list out anew, as the next frame does: a list whose data changed unannounced throws. */
    public static void relayout(ListView list) {
        // One pixel taller, so the new bounds differ from the current ones.
        list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The texts that the latest dialog shows, whichever kind of dialog it is. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing, so callers compare strings without a null check.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** The texts that a view shows, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Only shown TextViews count, and their children are not searched; a title, message and
        // button give "a|b|c|".
        if (view instanceof TextView && view.isShown()) {
            texts.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static SharedPreferences prefs() {
        // Tests read login state such as isLogin, cookies and userId from this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Application.MODE_PRIVATE);
    }

    /** The activity that the given one started last, built from its intent and brought up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the intent that did start in the message, or null if none started.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through UserLogin, as a user does, and returns its saved user id. */
    public static String login(String phone, String password) {
        return login(Robolectric.buildActivity(UserLogin.class).setup().get(), phone, password);
    }

    public static String login(UserLogin login, String phone, String password) {
        type(login, R.id.username, phone);
        type(login, R.id.password, password);
        click(login, R.id.login);
        // Waits until the login screen finishes, then reads the saved id; "" if none was saved.
        until(login::isFinishing);
        return prefs().getString("userId", "");
    }

    /** Starts the app again over its saved login: MyConfig loads the saved session. */
    public static void restartApp() {
        ((MyConfig) RuntimeEnvironment.getApplication()).onCreate();
    }

    public static Intent userIntent(Class<?> screen, String userId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("user_id", userId);
    }

    public static ListView loaded(Activity activity, int id, int count) {
        ListView list = (ListView) activity.findViewById(id);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Scrolls to the end of the list's first page, as a user does, and waits for the next page. */
    public static void loadMore(ListView list, int count) {
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Reports the adapter's last item as visible, then the idle state, which together ask for
        // the next page.
        scroll.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        until(() -> list.getAdapter().getCount() == count);
    }

    public static View item(ListView list, int position) {
        // A new row view each time, never recycled, so no state carries over from another
        // position.
        return list.getAdapter().getView(position, null, list);
    }

    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // Waits for the start, which may follow a background reply.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    public JSONObject user(String id) throws Exception {
        // Users are stored in id order, so id "1" is index 0; a non-numeric id throws.
        return server.data().getJSONArray("users").getJSONObject(Integer.parseInt(id) - 1);
    }
}
