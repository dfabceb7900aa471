/*
 * Opens project_list and walks the HuoBao and ZhaiBao flows against server.data(). The tests cover
 * the list texts, pull-to-refresh in the zhaibao_list fragment, buying HuoBao, investing through
 * ZhaiBaoTender and Tender, and Tender's input checks. The tests that buy first log in as user 1.
 * They then check the balance and the tender records kept in the server data.
 */
package com.zenrovel.trhsfund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrovel.trhsfund.Account.ZhaiBaoTender;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The product lists, buying HuoBao and investing in ZhaiBao. */
public class ProductTest extends AppHost {

    private static project_list lists(int index) {
        Intent intent = new Intent().putExtra("index", index);
        // Sets the class name so the intent has a component in the app package; the index extra is
        // the same one the home screen sends for ZhaiBao as 1.
        return Robolectric.buildActivity(project_list.class, intent.setClassName("com.zenrovel.trhsfund", project_list.class.getName()))
                .setup().get();
    }

    @Test
    public void listsShowBothKindsOfProduct() {
        project_list activity = lists(0);
        ListView huobao = loaded(activity, R.id.huobao_listview, 2);
        assertEquals("活宝一号", ((TextView) item(huobao, 0).findViewById(R.id.huobao_name)).getText().toString());
        // The rate shows with two decimals and a percent sign.
        assertEquals("4.50%", ((TextView) item(huobao, 0).findViewById(R.id.huobao_apr)).getText().toString());
        // Full products show the full label in place of their buy action, as in HuoBao row 1 and
        // ZhaiBao row 0.
        assertEquals("已满", ((TextView) item(huobao, 1).findViewById(R.id.huobao_tender)).getText().toString());
        ListView zhaibao = loaded(activity, R.id.listView, 3);
        assertEquals("已满", ((TextView) item(zhaibao, 0).findViewById(R.id.tender)).getText().toString());
        assertEquals("债宝-经营周转001", ((TextView) item(zhaibao, 1).findViewById(R.id.pro_name)).getText().toString());
        // Terms show in months or in days by product, row 1 in months and row 2 in days.
        assertEquals("3个月", ((TextView) item(zhaibao, 1).findViewById(R.id.time_limit)).getText().toString());
        assertEquals("30天", ((TextView) item(zhaibao, 2).findViewById(R.id.time_limit)).getText().toString());

        // a pull to refresh keeps the rows shown until the new ones come; a failed one stops its spinner
        zhaibao_list fragment = (zhaibao_list) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof zhaibao_list).findFirst().get();
        // After a successful refresh and relayout the same three rows must be listed again.
        fragment.onRefresh();
        relayout(zhaibao);
        loaded(activity, R.id.listView, 3);
        server.data().remove("borrows");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.swp_layout);
        // The spinner is switched on by hand so the test can see the failed refresh switch it off.
        pull.setRefreshing(true);
        fragment.onRefresh();
        untilToast("网络连接失败");
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void buyHuoBao() throws Exception {
        login("13800138000", "abc123");
        project_list activity = lists(0);
        ListView huobao = loaded(activity, R.id.huobao_listview, 2);
        // The buy control sits inside the row, so it is clicked directly and not through the
        // list's item click.
        item(huobao, 0).findViewById(R.id.huobao_tender).performClick();
        HuoBaoTender buy = started(activity, HuoBaoTender.class);
        type(buy, R.id.huobao_account, "1000");
        type(buy, R.id.tender_pwd, "pay123");
        // a second tap before the answer buys nothing more
        tap(buy.findViewById(R.id.huobao_btn));
        shadowOf(Looper.getMainLooper()).idle();
        tap(buy.findViewById(R.id.huobao_btn));
        shadowOf(Looper.getMainLooper()).idle();
        untilToast("购买成功");
        assertTrue(buy.isFinishing());
        // 1000 spent leaves 9000.00; a doubled buy would leave 8000.00.
        assertEquals("9000.00", user("1").getString("use_money"));
        // The first HuoBao tender record shows 4000.00 after the single purchase.
        assertEquals("4000.00", server.data().getJSONArray("huobao_tenders").getJSONObject(0).getString("account"));
    }

    @Test
    public void investInZhaiBao() throws Exception {
        login("13800138000", "abc123");
        project_list activity = lists(1);
        ListView zhaibao = loaded(activity, R.id.listView, 3);
        // Clicking row 1 opens that product's ZhaiBaoTender detail.
        zhaibao.performItemClick(item(zhaibao, 1), 1, 0);
        ZhaiBaoTender detail = started(activity, ZhaiBaoTender.class);
        until(() -> text(detail, R.id.zhaibao_name).equals("债宝-经营周转001"));
        assertEquals("到期还本,按季付息", text(detail, R.id.lay_style));
        assertEquals("剩余金额:￥180000.00", text(detail, R.id.zhaibao_other));
        // One project picture is added to the program_pic strip.
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.program_pic)).getChildCount());
        ListView tenders = loaded(detail, R.id.tender_list, 1);
        // The record shows the phone's first three characters followed by three stars.
        assertEquals("138***", ((TextView) item(tenders, 0).findViewById(R.id.tender_log_username)).getText().toString());

        click(detail, R.id.btn_tender);
        Tender tender = next(detail, Tender.class);
        // An ordinary product hides the directed-loan password field.
        assertTrue(!shown(tender, R.id.dxb_pwd));
        type(tender, R.id.account, "1000");
        type(tender, R.id.tender_pwd, "pay123");
        click(tender, R.id.tender_yes);
        until(() -> dialogText().contains("投标成功"));
        assertEquals("9000.00", user("1").getString("use_money"));
    }

    @Test
    public void tenderRecordsShowShortUserNames() throws Exception {
        // each tender record names its user; a name under three characters shows whole
        user("1").put("phone", "李四");
        ZhaiBaoTender detail = Robolectric.buildActivity(ZhaiBaoTender.class,
                new Intent().putExtra("zhaibao_id", "1")).setup().get();
        ListView tenders = loaded(detail, R.id.tender_list, 1);
        assertEquals("李四***", ((TextView) item(tenders, 0).findViewById(R.id.tender_log_username)).getText().toString());
    }

    @Test
    public void tenderChecksDirectedLoanPasswordAndAmount() {
        login("13800138000", "abc123");
        ZhaiBaoTender detail = Robolectric.buildActivity(ZhaiBaoTender.class,
                new Intent().putExtra("zhaibao_id", "2")).setup().get();
        until(() -> text(detail, R.id.zhaibao_name).equals("债宝-定向001"));
        click(detail, R.id.btn_tender);
        Tender tender = next(detail, Tender.class);
        assertTrue(shown(tender, R.id.dxb_pwd));

        // The first four answers are asserted without waiting, so they come from the device:
        // amount, then trade password, then directed password present, then its value.
        click(tender, R.id.tender_yes);
        assertEquals("输入错误|请输入投资金额|确定|", dialogText());
        type(tender, R.id.account, "1500");
        click(tender, R.id.tender_yes);
        assertEquals("输入错误|请输入交易密码|确定|", dialogText());
        type(tender, R.id.tender_pwd, "pay123");
        click(tender, R.id.tender_yes);
        assertEquals("输入错误|请输入定向标密码|确定|", dialogText());
        type(tender, R.id.dxb_pwd, "1234");
        click(tender, R.id.tender_yes);
        assertEquals("输入错误|定向标密码错误|确定|", dialogText());

        // With the right directed password the answers need a wait: 1500 is not a multiple of
        // 1000, 60000 is over the 50000 limit, and 20000 passes both but is more than the balance.
        type(tender, R.id.dxb_pwd, "8888");
        click(tender, R.id.tender_yes);
        until(() -> dialogText().equals("投标提示|投资金额须为1000元的整数倍|确定|"));
        type(tender, R.id.account, "60000");
        click(tender, R.id.tender_yes);
        until(() -> dialogText().equals("投标提示|最多投资50000元|确定|"));
        type(tender, R.id.account, "20000");
        click(tender, R.id.tender_yes);
        until(() -> dialogText().equals("投标提示|可用余额不足|确定|"));
    }
}
