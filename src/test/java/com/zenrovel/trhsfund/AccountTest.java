/*
 * Drives the account screens under Robolectric against the FundServer that AppHost starts anew for
 * each test. The tests check both what the views show and how the server's stored users and
 * records change. Each test builds its activity with a user_id extra, waits with until or loaded
 * for background responses, then compares list rows, dialogs and toasts by their exact text. Tests
 * that move to another screen use next to build the started activity, so the order of clicks and
 * waits matters.
 */
package com.zenrovel.trhsfund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrovel.trhsfund.Account.AccountLog;
import com.zenrovel.trhsfund.Account.BankInfo;
import com.zenrovel.trhsfund.Account.BankUpdate;
import com.zenrovel.trhsfund.Account.Cash;
import com.zenrovel.trhsfund.Account.CashLog;
import com.zenrovel.trhsfund.Account.HuoBaoBack;
import com.zenrovel.trhsfund.Account.Recharge;
import com.zenrovel.trhsfund.Account.RechargeLog;
import com.zenrovel.trhsfund.Account.TenderLog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The account tab and the screens it opens: investments, records, bank card, cash and recharge. */
public class AccountTest extends AppHost {

    /**
     * item builds the row anew through the adapter, so this reads the adapter's current data
     * rather than a row already on screen.
     */
    private static String itemText(ListView list, int position, int id) {
        return ((TextView) item(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click lets the work the click posted run before the next
     * assertion.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountShowsTotalsAndUnreadBadgeAndLogsOut() {
        login("13800138000", "abc123");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.account);
        // The condition also waits for the view to exist, since the account content may not be in
        // place when the click returns.
        until(() -> main.findViewById(R.id.total) != null && text(main, R.id.total).equals("77500.00"));
        assertEquals("10000.00", text(main, R.id.use_money));
        assertEquals("67000.00", text(main, R.id.collection_money));
        until(() -> shown(main, R.id.message_count));

        click(main, R.id.loginOut);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("isLogin", true));
        // The default is null, so this passes only if logout writes an empty string rather than
        // removing the key.
        assertEquals("", prefs().getString("cookies", null));
        assertEquals(UserLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myInvestmentsLoadNextPageAndRedeemHuoBao() throws Exception {
        login("13800138000", "abc123");
        TenderLog log = Robolectric.buildActivity(TenderLog.class, userIntent(TenderLog.class, "1")).setup().get();
        // The two lists load independently: one HuoBao row and a first page of ten ZhaiBao rows.
        ListView huobao = loaded(log, R.id.huobao_list, 1);
        ListView zhaibao = loaded(log, R.id.zhaibao_list, 10);
        // Scrolling to the end fetches the next page, so the count goes from 10 to 12 and position
        // 11 is the last row of page two.
        loadMore(zhaibao, 12);
        assertEquals("债宝-满标001", itemText(zhaibao, 11, R.id.zhaibao_tender_name));

        item(huobao, 0).findViewById(R.id.huobao_getBack).performClick();
        // peek leaves the intent queued so next can still take it, and keeps it so it can be
        // handed back as the request in receiveResult.
        Intent redeem = shadowOf(log).peekNextStartedActivity();
        HuoBaoBack back = next(log, HuoBaoBack.class);
        assertEquals("可赎回金额:￥3000.00", text(back, R.id.tender_account));
        type(back, R.id.back_account, "1000");
        click(back, R.id.back_btn);
        untilToast("赎回成功");
        assertEquals(1, shadowOf(back).getResultCode());
        // Redeeming 1000 of the 3000.00 leaves 2000.00 on the tender and raises use_money from
        // 10000.00 to 11000.00.
        assertEquals("2000.00", server.data().getJSONArray("huobao_tenders").getJSONObject(0).getString("account"));
        assertEquals("11000.00", user("1").getString("use_money"));

        // back on the list, the tender keeps its row until it reloads with the new amount
        shadowOf(log).receiveResult(redeem, shadowOf(back).getResultCode(), null);
        // ListView throws during layout if its data changed without notice, so this checks that
        // the row update was announced.
        relayout(huobao);
        until(() -> itemText(huobao, 0, R.id.huobao_tender_account).equals("购买总额:￥2000.00"));
    }

    @Test
    public void redeemRefusesMoreThanRedeemable() {
        // No login happens here; the screen works from the user_id extra alone.
        TenderLog log = Robolectric.buildActivity(TenderLog.class, userIntent(TenderLog.class, "1")).setup().get();
        item(loaded(log, R.id.huobao_list, 1), 0).findViewById(R.id.huobao_getBack).performClick();
        HuoBaoBack back = next(log, HuoBaoBack.class);
        type(back, R.id.back_account, ".");
        click(back, R.id.back_btn);
        // dialogText joins each visible text with '|', so the title, message and button label
        // appear in that order; "." is rejected, and so is 3000.01, one cent above the redeemable
        // 3000.00.
        assertEquals("输入错误|输入金额错误|确定|", dialogText());
        type(back, R.id.back_account, "3000.01");
        click(back, R.id.back_btn);
        assertEquals("输入错误|输入金额错误|确定|", dialogText());
        click(back, R.id.is_all);
        // is_all fills in the full redeemable amount with two decimals.
        assertEquals("3000.00", text(back, R.id.back_account));
    }

    @Test
    public void rechargeRecords() {
        RechargeLog recharges = Robolectric.buildActivity(RechargeLog.class, userIntent(RechargeLog.class, "1")).setup().get();
        ListView list = loaded(recharges, R.id.recharge_list, 2);
        assertEquals("线下充值", itemText(list, 0, R.id.recharge_type));
        assertEquals("充值成功", itemText(list, 0, R.id.recharge_status));
        assertEquals("线上充值", itemText(list, 1, R.id.recharge_type));
    }

    @Test
    public void fundRecords() {
        AccountLog funds = Robolectric.buildActivity(AccountLog.class, userIntent(AccountLog.class, "1")).setup().get();
        ListView list = loaded(funds, R.id.account_log_list, 1);
        assertEquals("线上充值", itemText(list, 0, R.id.log_type_name));
        assertEquals("70000.00", itemText(list, 0, R.id.log_money));

        // no further page hides the loading bar; a failed refresh hides its banner
        loadMore(list, 1);
        untilToast("无更多数据");
        assertFalse(shown(funds, R.id.log_more));
        // Removing account_logs makes the next refresh fail, which must show the timeout toast and
        // still hide the refresh banner.
        server.data().remove("account_logs");
        funds.onRefresh();
        untilToast("网络连接超时,请重新进入");
        assertFalse(shown(funds, R.id.log_fresh));
    }

    @Test
    public void bankCardShownThenBoundForUserWithout() throws Exception {
        BankInfo info = Robolectric.buildActivity(BankInfo.class, userIntent(BankInfo.class, "1")).setup().get();
        until(() -> text(info, R.id.bankinfo_name).equals("中国工商银行"));
        // The city text joins the province, city and district names without separators.
        assertEquals("北京市北京市朝阳区", text(info, R.id.bankinfo_city));

        BankInfo none = Robolectric.buildActivity(BankInfo.class, userIntent(BankInfo.class, "2")).setup().get();
        until(() -> dialogText().contains("未绑定银行卡,是否绑定"));
        // In this dialog the negative button is the one that opens BankUpdate to bind a card.
        answer(DialogInterface.BUTTON_NEGATIVE);
        BankUpdate update = next(none, BankUpdate.class);
        // area_id appears only after the area data has loaded, so typing waits for it.
        until(() -> update.findViewById(R.id.area_id) != null);
        type(update, R.id.bank_number, "6217000011112222333");
        type(update, R.id.bank_number_again, "6217000011112222333");
        type(update, R.id.bank_branch, "天河支行");
        ArrayList<View> submit = new ArrayList<>();
        // The submit button is found by its visible text rather than by id.
        update.getWindow().getDecorView().findViewsWithText(submit, "提交", View.FIND_VIEWS_WITH_TEXT);
        submit.get(0).performClick();
        untilToast("银行卡保存成功");
        JSONObject bank = user("2").getJSONObject("bank");
        assertEquals("6217000011112222333", bank.getString("account"));
        // The test never picks a bank or an area, so "101" and "3" are what the form submits
        // without a choice.
        assertEquals("101", bank.getString("bank"));
        assertEquals("3", bank.getString("area"));
    }

    @Test
    public void withdrawalsCancelAndWithdraw() throws Exception {
        CashLog log = Robolectric.buildActivity(CashLog.class, userIntent(CashLog.class, "1")).setup().get();
        ListView list = loaded(log, R.id.cash_log_list, 2);
        // Refreshing and laying the list out again checks that the reloaded data was announced and
        // still holds two rows.
        log.onRefresh();
        relayout(list);
        loaded(log, R.id.cash_log_list, 2);
        assertEquals("提现待审", itemText(list, 0, R.id.cash_log_status));
        // Only the pending withdrawal offers cancel; the second row hides the button.
        assertEquals(View.GONE, item(list, 1).findViewById(R.id.cash_log_cancel).getVisibility());
        item(list, 0).findViewById(R.id.cash_log_cancel).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        untilToast("提现取消成功");
        until(() -> list.getAdapter().getCount() == 2 && itemText(list, 0, R.id.cash_log_status).equals("提现取消"));
        assertEquals("0.00", user("1").getString("no_use_money"));
        // Cancelling returns the pending 500.00, taking use_money from 10000.00 to 10500.00; the
        // 100 withdrawal below then lowers it to 10400.00 and freezes 100.00.
        assertEquals("10500.00", user("1").getString("use_money"));

        Cash cash = Robolectric.buildActivity(Cash.class, userIntent(Cash.class, "1")).setup().get();
        click(cash, R.id.cash_button);
        // The empty amount is refused with no request, so the toast is checked at once without
        // waiting.
        assertEquals("提现金额不能为空", ShadowToast.getTextOfLatestToast());
        type(cash, R.id.cash_money, "100");
        type(cash, R.id.cash_pwd, "wrong");
        click(cash, R.id.cash_button);
        // The wrong password is refused only after a server reply, hence untilToast.
        untilToast("交易密码错误");
        type(cash, R.id.cash_pwd, "pay123");
        click(cash, R.id.cash_button);
        untilToast("提现申请已提交,请等待审核");
        assertTrue(cash.isFinishing());
        assertEquals("10400.00", user("1").getString("use_money"));
        assertEquals("100.00", user("1").getString("no_use_money"));
    }

    @Test
    public void offlineRechargeWaitsForReview() throws Exception {
        Recharge recharge = Robolectric.buildActivity(Recharge.class, userIntent(Recharge.class, "1")).setup().get();
        ListView banks = loaded(recharge, R.id.recharge_bank_list, 2);
        click(recharge, R.id.rechargeNew_button);
        assertEquals("充值金额不能为空", ShadowToast.getTextOfLatestToast());
        type(recharge, R.id.rechargeNew_money, "0");
        type(recharge, R.id.rechargeNew_comment, "转账");
        click(recharge, R.id.rechargeNew_button);
        assertEquals("充值金额不能为零", ShadowToast.getTextOfLatestToast());
        // Resetting clears the last toast, so the identical message that follows proves that a new
        // toast was shown for ".".
        ShadowToast.reset();
        type(recharge, R.id.rechargeNew_money, ".");
        click(recharge, R.id.rechargeNew_button);
        assertEquals("充值金额不能为零", ShadowToast.getTextOfLatestToast());
        type(recharge, R.id.rechargeNew_money, "100.005");
        // The field itself cuts 100.005 to two decimals as it is typed, before any click.
        assertEquals("100.00", text(recharge, R.id.rechargeNew_money));
        click(recharge, R.id.rechargeNew_button);
        assertEquals("请选择转入银行", ShadowToast.getTextOfLatestToast());

        // the adapter gives each radio button its position as id
        ((RadioButton) item(banks, 1).findViewById(1)).setChecked(true);
        click(recharge, R.id.rechargeNew_button);
        untilToast("提交充值成功,请等待审核");
        // The new record is the third entry, index 2, after the two seeded ones; status "0" is
        // what it holds while pending.
        JSONObject record = server.data().getJSONArray("recharges").getJSONObject(2);
        assertEquals("100.00", record.getString("money"));
        assertEquals("0", record.getString("status"));
        assertEquals("2", record.getString("payment"));
    }
}
