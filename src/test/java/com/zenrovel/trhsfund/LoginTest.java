/*
 * Drives UserLogin and UserReg through their views with the AppHost helpers and checks toasts,
 * dialogs, preferences and server data. A successful login must finish the activity, store
 * isLogin, userId and a PHPSESSID cookie, and return checked=1. A failed login shows a dialog and
 * leaves isLogin false. Registration asks for a code and then submits, and the form's checks are
 * tried one at a time.
 */
package com.zenrovel.trhsfund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in and register, with their checks. */
public class LoginTest extends AppHost {

    @Test
    public void loginSavesUserAndSession() {
        UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
        type(login, R.id.username, "13800138000");
        type(login, R.id.password, "abc123");
        click(login, R.id.login);
        // The login answer arrives later, so the test polls for finishing before it reads the
        // toast and the preferences.
        until(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("isLogin", false));
        assertEquals("1", prefs().getString("userId", ""));
        // The stored cookie must be exactly one PHPSESSID pair of word characters with nothing
        // after it.
        assertTrue(prefs().getString("cookies", "").matches("PHPSESSID=\\w+"));
        assertEquals(1, shadowOf(login).getResultIntent().getExtras().getInt("checked"));
    }

    @Test
    public void loginRefusesEmptyFieldAndWrongPassword() {
        UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
        type(login, R.id.username, "13800138000");
        click(login, R.id.login);
        // dialogText joins title, message and button label with bars, plus a trailing bar; the
        // missing password is caught on the device, so no wait is needed.
        assertEquals("错误信息|" + login.getString(R.string.loginUsernameError) + "|关闭|", dialogText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The layout's own dialog_button must dismiss the dialog.
        dialog.findViewById(R.id.dialog_button).performClick();
        assertFalse(dialog.isShowing());

        type(login, R.id.password, "wrong");
        click(login, R.id.login);
        // A wrong password is refused by the server, so the test waits and matches only the start
        // of the dialog text.
        until(() -> dialogText().startsWith("登录错误|用户名或密码错误"));
        assertFalse(prefs().getBoolean("isLogin", false));
    }

    @Test
    public void registerSendsCodeThenCreatesUser() throws Exception {
        UserReg reg = Robolectric.buildActivity(UserReg.class).setup().get();
        type(reg, R.id.reg_phone, "13700137000");
        click(reg, R.id.reg_get_volicode);
        untilToast("验证码已发送,5分钟内有效");
        // server.codeFor reads back the code issued for that phone, so the test can type it.
        type(reg, R.id.reg_volicode, server.codeFor("13700137000"));
        type(reg, R.id.reg_password, "pw1234");
        type(reg, R.id.reg_password_again, "pw1234");
        click(reg, R.id.reg_submit);
        untilToast("注册成功");
        assertTrue(reg.isFinishing());
        // login returns the user id, and the new account must get id 3.
        assertEquals("3", login("13700137000", "pw1234"));
    }

    @Test
    public void registerChecksPhoneCodeAndPasswords() {
        UserReg reg = Robolectric.buildActivity(UserReg.class).setup().get();
        // The checks are met from an empty form onward; each toast is read at once because these
        // fail before any request.
        click(reg, R.id.reg_get_volicode);
        assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.reg_phone, "12345678901");
        click(reg, R.id.reg_get_volicode);
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
        // Submit reports a bad phone with its own wording, which differs from the code button's.
        click(reg, R.id.reg_submit);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.reg_phone, "13800138000");
        click(reg, R.id.reg_get_volicode);
        // The already-registered answer comes from the server, hence the wait.
        untilToast("该手机号已注册");
        click(reg, R.id.reg_submit);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.reg_volicode, "123456");
        click(reg, R.id.reg_submit);
        assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.reg_password, "a");
        type(reg, R.id.reg_password_again, "b");
        click(reg, R.id.reg_submit);
        assertEquals("两次输入的密码不一致,请重新确认", ShadowToast.getTextOfLatestToast());

        // An unregistered phone and matching passwords pass every check on the device, so the
        // made-up code is refused by the server.
        type(reg, R.id.reg_phone, "13700137000");
        type(reg, R.id.reg_password_again, "a");
        click(reg, R.id.reg_submit);
        untilToast("手机验证码错误");
    }
}
