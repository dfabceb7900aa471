/*
 * Covers the launcher MainActivity, with its version dialog, intro pager, dot indicators and start
 * button. It also covers the MyScrollPic picture sync the launcher starts, and the tabs of Main.
 * Sync state is kept in the preferences ImgCount, LoadPicCount and oldVer. The pictures are kept
 * in app files named banner_i.png and Loading_i.jpg, which both the sync and the screens read. The
 * home-tab test drives the banner timer with the main looper clock.
 */
package com.zenrovel.trhsfund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zenrovel.trhsfund.service.MyScrollPic;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/** Start-up, picture sync, the main tabs, home and more. */
public class StartTest extends AppHost {

    @Test
    public void startUpChecksVersionShowsIntroAndOpensMain() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("发现新版本1.1(当前1.0)"));
        assertEquals(2, ((ViewPager) start.findViewById(R.id.extra_pager)).getAdapter().getCount());
        LinearLayout dots = (LinearLayout) start.findViewById(R.id.dot_list);
        // The dot of the current page is disabled, so after moving to page 1 dot 0 is enabled and
        // the start button shows.
        assertFalse(dots.getChildAt(0).isEnabled());

        ((ViewPager) start.findViewById(R.id.extra_pager)).setCurrentItem(1);
        assertTrue(dots.getChildAt(0).isEnabled());
        assertTrue(shown(start, R.id.startBt));
        click(start, R.id.startBt);
        // The start button opens Main and starts MyScrollPic and then one more service.
        assertEquals(Main.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyScrollPic.class.getName(), shadowOf(start).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(start).getNextStartedService());
    }

    @Test
    public void versionPartsCompareAsNumbers() throws Exception {
        // Version parts compare as numbers: as text "1.10" sorts before "1.9", but 10 > 9 makes it
        // newer, so the update dialog must appear.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.zenrovel.trhsfund").versionName = "1.9";
        server.data().getJSONObject("version").put("ver", "1.10");
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("发现新版本1.10(当前1.9)"));
    }

    @Test
    public void pictureSyncSavesBannersAndIntroPictures() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The service intent is recorded on the application, so the test starts the service by
        // hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MyScrollPic.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until(() -> RuntimeEnvironment.getApplication().getFileStreamPath("banner_2.png").exists()
                && RuntimeEnvironment.getApplication().getFileStreamPath("Loading_1.jpg").exists());
        // After the sync, three banners, two intro pictures and picture set version 2 are
        // recorded.
        assertEquals(3, prefs().getInt("ImgCount", 0));
        assertEquals(2, prefs().getInt("LoadPicCount", 0));
        assertEquals(2, prefs().getInt("oldVer", 0));

        // the next start shows the downloaded pictures
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the next start the intro pager uses the two saved pictures.
        assertEquals(2, ((ViewPager) start.findViewById(R.id.extra_pager)).getAdapter().getCount());

        // a newer set replaces the saved banners; an address without an extension stops none of them
        server.data().put("loading_ver", "3").put("scroll_pics",
                new JSONArray().put("data/upfiles/banner_4").put("data/upfiles/banner_4.png"));
        server.data().getJSONObject("pictures").put("/data/upfiles/banner_4", "#E53935").put("/data/upfiles/banner_4.png", "#E53935");
        // Start id 2 runs the service again with the same intent.
        Robolectric.buildService(MyScrollPic.class, intent).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Ends only when oldVer is 3 and banner_1.png has been rewritten red, so the address with
        // no extension did not stop the one after it.
        until(() -> prefs().getInt("oldVer", 0) == 3 && Color.red(savedPixel("banner_1.png")) > 200);
    }

    private static int savedPixel(String name) {
        Bitmap saved = BitmapFactory.decodeFile(RuntimeEnvironment.getApplication().getFileStreamPath(name).getPath());
        // A missing or unreadable file gives 0, so the wait keeps polling instead of failing.
        return saved == null ? 0 : saved.getPixel(0, 0);
    }

    @Test
    public void accountTabAsksToLogInThenShowsAccount() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.account);
        // Without a login the account tab asks the user to log in.
        assertTrue(dialogText().contains("请登录您的账户"));

        login("13800138000", "abc123");
        main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.account);
        Main screen = main;
        // Once logged in, the account tab shows the view with id total.
        until(() -> screen.findViewById(R.id.total) != null);
    }

    @Test
    public void sessionOfUnknownUserAsksToLogInAgain() {
        // A saved session for a user id the server does not know must lead to a dialog asking to
        // log in again.
        prefs().edit().putBoolean("isLogin", true).putString("userId", "99").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.account);
        until(() -> dialogText().contains("请重新登录"));
    }

    @Test
    public void homeShowsSavedBannersAndOpensProducts() throws Exception {
        // Two copies of one asset become banner_0.png and banner_1.png; ImgCount 2 tells Main how
        // many banners to load.
        for (int i = 0; i < 2; i++) {
            try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("banner_" + i + ".png", 0)) {
                out.write(RuntimeEnvironment.getApplication().getAssets().open("huobao.png").readAllBytes());
            }
        }
        prefs().edit().putInt("ImgCount", 2).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(shown(main, R.id.loginIn));
        // Banners move one page each four seconds, so after 4 s the pager is on page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // back from another tab the banners keep their pace: one step in four seconds
        click(main, R.id.more);
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        click(main, R.id.zbClick);
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(project_list.class.getName(), list.getComponent().getClassName());
        // The ZhaiBao shortcut opens project_list with index 1.
        assertEquals(1, list.getExtras().getInt("index"));
        click(main, R.id.gbClick);
        assertEquals(gubao.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.loginIn);
        // The request is peeked before next consumes it, so the login result can be fed back with
        // receiveResult as the system would.
        Intent asked = shadowOf(main).peekNextStartedActivity();
        UserLogin login = next(main, UserLogin.class);
        login(login, "13800138000", "abc123");
        shadowOf(main).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        until(() -> main.findViewById(R.id.total) != null);
        // A returned login switches Main to the account tab and checks its button.
        assertTrue(((RadioButton) main.findViewById(R.id.account)).isChecked());
        click(main, R.id.index);
        shadowOf(Looper.getMainLooper()).idle();
        // Returning to the index tab puts the index fragment in main_content.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof index);
    }

    @Test
    public void moreTabShowsMorePage() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.more);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof more);
    }
}
