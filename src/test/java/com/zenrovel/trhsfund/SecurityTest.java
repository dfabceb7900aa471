/*
 * Drives the account security screens for users 1 and 2 through userIntent. It covers SafeSet's
 * summary and the screens it opens, the real-name check, binding and changing a phone, and setting
 * and resetting the pay password. Each flow ends by checking the field it changed on the user
 * record reached through user(id).
 */
package com.zenrovel.trhsfund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenrovel.trhsfund.Account.ForgetPayPwd;
import com.zenrovel.trhsfund.Account.PayPwdSet;
import com.zenrovel.trhsfund.Account.PhoneStatus;
import com.zenrovel.trhsfund.Account.PhoneUpdate;
import com.zenrovel.trhsfund.Account.RealStatus;
import com.zenrovel.trhsfund.Account.SafeSet;
import com.zenrovel.trhsfund.Account.SetPayPwd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Security settings: real name, phone, pay password. */
public class SecurityTest extends AppHost {

    private static SafeSet safeSet(String userId) {
        SafeSet safe = Robolectric.buildActivity(SafeSet.class, userIntent(SafeSet.class, userId)).setup().get();
        // SafeSet fills its texts after a request, so this waits for a non-empty level before any
        // test reads the screen.
        until(() -> !text(safe, R.id.safe_type).isEmpty());
        return safe;
    }

    @Test
    public void safeSetShowsLevelAndOpensEachSetting() {
        SafeSet safe = safeSet("1");
        assertEquals("高", text(safe, R.id.safe_type));
        // The ID number keeps its first three and last four characters; the phone keeps three and
        // four with four stars between.
        assertEquals("110*********1239", text(safe, R.id.real_status));
        assertEquals("138****8000(点击修改)", text(safe, R.id.phone_status));
        assertEquals("已设置(点击修改)", text(safe, R.id.paypwd_status));

        // User 2 has nothing set, which gives the low level; tapping real name opens RealStatus
        // with style "0".
        safe = safeSet("2");
        assertEquals("低", text(safe, R.id.safe_type));
        click(safe, R.id.real_status);
        assertEquals("0", next(safe, RealStatus.class).getIntent().getStringExtra("style"));
        click(safe, R.id.paypwd_status);
        next(safe, PayPwdSet.class);
    }

    @Test
    public void realNameChecksIdCardThenVerifies() throws Exception {
        RealStatus real = Robolectric.buildActivity(RealStatus.class, userIntent(RealStatus.class, "2")).setup().get();
        type(real, R.id.real_name, "李四");
        type(real, R.id.real_cardid, "440106198802154566");
        click(real, R.id.button);
        // The first number fails the check-digit test on the device with no wait; changing only
        // its last character makes it pass, and the server then confirms it.
        assertEquals("身份证校验码错误,不是合法的身份证号码", ShadowToast.getTextOfLatestToast());
        type(real, R.id.real_cardid, "440106198802154565");
        click(real, R.id.button);
        untilToast("实名认证成功");
        // Success returns result code 1 to the caller.
        assertEquals(1, shadowOf(real).getResultCode());
        assertEquals("1", user("2").getString("real_status"));
        assertEquals("440106198802154565", user("2").getString("card_id"));
    }

    @Test
    public void bindPhoneSendsCode() {
        PhoneStatus bind = Robolectric.buildActivity(PhoneStatus.class,
                userIntent(PhoneStatus.class, "2").putExtra("style", "0")).setup().get();
        // A ten-digit number fails the format check before any request is sent.
        type(bind, R.id.set_phone_num, "1360013600");
        click(bind, R.id.bt_set_volicode);
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.set_phone_num, "13600136000");
        click(bind, R.id.bt_set_volicode);
        untilToast("验证码发送成功,5分钟内有效");
        // codeFor finds a code only after the server has issued one for that number.
        assertNotNull(server.codeFor("13600136000"));
    }

    @Test
    public void changePhoneInThreeSteps() throws Exception {
        login("13800138000", "abc123");
        restartApp();
        SafeSet safe = safeSet("1");
        click(safe, R.id.phone_status);
        PhoneStatus status = next(safe, PhoneStatus.class);
        // For a user with a bound phone, PhoneStatus finishes at once and starts PhoneUpdate.
        assertTrue(status.isFinishing());
        PhoneUpdate update = next(status, PhoneUpdate.class);
        assertEquals("手机号:13800138000", text(update, R.id.step_1_phone));

        // Step 1 checks the pay password. Step 2 takes the new number and the code sent to the old
        // one. Step 3 takes the code sent to the new number. Each step's view shows only after the
        // previous answer.
        type(update, R.id.step_1_paypassword, "pay123");
        click(update, R.id.step_1_sub);
        until(() -> shown(update, R.id.step_2));
        type(update, R.id.step_2_newphone, "13600136000");
        type(update, R.id.step_2_volicode, server.codeFor("13800138000"));
        click(update, R.id.step_2_sub);
        until(() -> shown(update, R.id.step_3));
        type(update, R.id.step_3_volidcode, server.codeFor("13600136000"));
        click(update, R.id.step_3_sub);
        untilToast("手机号修改成功");
        assertEquals("13600136000", user("1").getString("phone"));
    }

    @Test
    public void payPasswordFirstSetWithLoginPassword() throws Exception {
        PayPwdSet set = Robolectric.buildActivity(PayPwdSet.class,
                userIntent(PayPwdSet.class, "2").putExtra("style", "0")).setup().get();
        // For a first pay password (style "0") the old field takes the login password.
        type(set, R.id.old_paypwd, "abc123");
        type(set, R.id.new_paypwd, "654321");
        type(set, R.id.again_paypwd, "654320");
        click(set, R.id.pay_submit);
        // The mismatch is caught on the device before any request.
        assertEquals("请确认新交易密码一致", ShadowToast.getTextOfLatestToast());
        type(set, R.id.again_paypwd, "654321");
        click(set, R.id.pay_submit);
        untilToast("修改成功");
        assertEquals("654321", user("2").getString("paypassword"));
    }

    @Test
    public void forgottenPayPasswordResetAfterPhoneCode() throws Exception {
        ForgetPayPwd forget = Robolectric.buildActivity(ForgetPayPwd.class,
                userIntent(ForgetPayPwd.class, "1").putExtra("phone", "13800138000")).setup().get();
        click(forget, R.id.get_valicode);
        untilToast("短信发送成功,5分钟内有效");
        // A wrong code keeps the screen open; the right one finishes ForgetPayPwd and starts
        // SetPayPwd.
        type(forget, R.id.volidcode, "wrong");
        click(forget, R.id.volid_submit);
        untilToast("验证码错误");
        type(forget, R.id.volidcode, server.codeFor("13800138000"));
        click(forget, R.id.volid_submit);
        until(forget::isFinishing);

        SetPayPwd reset = next(forget, SetPayPwd.class);
        type(reset, R.id.set_new_pay, "112233");
        type(reset, R.id.set_again_pay, "112233");
        click(reset, R.id.set_submit);
        until(() -> dialogText().contains("您设置的交易密码为112233,请牢记！"));
        assertEquals("112233", user("1").getString("paypassword"));
    }
}
