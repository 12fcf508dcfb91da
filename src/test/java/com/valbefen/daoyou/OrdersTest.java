/*
 * Tests the order list (MyPayListActivity) and the order detail (PayDetailActivity) against the
 * Backend. Orders are created with PayTest.createOrder, whose argument selects the region, and get
 * order uids 1, 2, 3 and so on. They are then changed through post calls or backend.markOrderPaid
 * and expireOrder before the screens read them. Loading is asynchronous, so the helpers wait on
 * the adapter count and on laid-out rows, and row() scrolls first so that a view holder exists.
 * detail() builds the detail screen directly from a decoded order under the same extra a list row
 * uses, and results are handed back to the list with receiveResult.
 */
package com.valbefen.daoyou;

import static com.valbefen.daoyou.PayTest.createOrder;
import static com.valbefen.daoyou.PayTest.post;
import static com.valbefen.daoyou.PayTest.text;
import static com.valbefen.daoyou.PayTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valbefen.daoyou.activity.MyPayListActivity;
import com.valbefen.daoyou.activity.PayDetailActivity;
import com.valbefen.daoyou.activity.RegionMapActivity;
import com.valbefen.daoyou.activity.RegionPayActivity;
import com.valbefen.daoyou.data.STOrder;
import com.valbefen.daoyou.data.STRegion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.LocalDate;
import java.util.List;

import backend.Backend;

/** Jobs 28 and 29: my orders and the order detail, and the order status rules. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    /** The user's orders of a type on the stand-in (0 all, 1 unpaid, 2 paid, 3 cancelled). */
    static JSONArray orders(int type) throws Exception {
        // The type is appended as a form field, and the orders are read from the "data" array of
        // the JSON answer.
        return post("get_orders", "&type=" + type).getJSONArray("data");
    }

    static MyPayListActivity myOrders(int rows) {
        MyPayListActivity list = Robolectric.buildActivity(MyPayListActivity.class).setup().get();
        waitRows(list, rows);
        return list;
    }

    static void waitRows(MyPayListActivity list, int rows) {
        RecyclerView view = list.findViewById(R.id.listData);
        // The adapter count alone can be reached before layout, so at least one drawn child is
        // also required; with zero rows no child can exist, so only the count is checked.
        Harness.waitUntil(rows + " rows", () -> view.getAdapter().getItemCount() == rows
                && (rows == 0 || view.getChildCount() > 0));
    }

    /** Row i of the list, scrolled into view as a user does. */
    static View row(MyPayListActivity list, int i) {
        RecyclerView view = list.findViewById(R.id.listData);
        // RecyclerView binds holders only for positions near the visible area; without scrolling
        // and waiting, findViewHolderForAdapterPosition returns null for far rows.
        view.scrollToPosition(i);
        Harness.waitUntil("row " + i, () -> view.findViewHolderForAdapterPosition(i) != null);
        return view.findViewHolderForAdapterPosition(i).itemView;
    }

    static String rowText(MyPayListActivity list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    static void tapInRow(MyPayListActivity list, int i, int id) {
        row(list, i).findViewById(id).performClick();
    }

    /** PayDetailActivity with order i of the stand-in's list, as a row of MyPayListActivity opens it. */
    static PayDetailActivity detail(JSONArray orders, int i) throws Exception {
        // Decoding the JSON into STOrder gives the parcelable the detail expects under
        // "order_detail", the same key the list's detail tap puts in its intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayDetailActivity.class)
                .putExtra("order_detail", STOrder.decodeFromJSON(orders.getJSONObject(i)));
        return Robolectric.buildActivity(PayDetailActivity.class, intent).setup().get();
    }

    /** Job 28: the four tabs, cancel and delete on the stand-in and in the list, pay and detail open their screens. */
    @Test
    public void myOrdersByTabWithCancelDeletePayAndDetail() throws Exception {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000281", "pass28");
        createOrder(1);
        createOrder(2);
        // Order 2 (region 2) becomes paid, while order 3 is then cancelled, which leaves order 1
        // as the only unpaid one.
        backend.markOrderPaid(2);
        createOrder(3);
        post("cancel_order", "&order_uid=3");
        // The newest order comes first, so the rows run in the order 3, 2, 1.
        MyPayListActivity list = myOrders(3);   // newest first
        assertEquals("景区名称：颐和园", rowText(list, 0, R.id.txtMingCheng));
        assertEquals("景区名称：故宫", rowText(list, 1, R.id.txtMingCheng));
        assertEquals("景区名称：西湖", rowText(list, 2, R.id.txtMingCheng));
        // Each tab refetches with its own type: 已完成 shows only the paid order 2, 已取消 only the
        // cancelled order 3, and 待支付 only the unpaid order 1.
        Harness.tap(list, R.id.txtYiWanCheng);
        waitRows(list, 1);
        assertEquals("景区名称：故宫", rowText(list, 0, R.id.txtMingCheng));
        Harness.tap(list, R.id.txtYiQuXiao);
        waitRows(list, 1);
        assertEquals("景区名称：颐和园", rowText(list, 0, R.id.txtMingCheng));
        Harness.tap(list, R.id.txtDaiZhiFu);
        waitRows(list, 1);
        assertEquals("景区名称：西湖", rowText(list, 0, R.id.txtMingCheng));

        // On an unpaid row the right button opens the pay screen for that order, uid 1.
        tapInRow(list, 0, R.id.btnRight);   // 去支付
        STOrder paying = Harness.next(list, RegionPayActivity.class).getIntent().getParcelableExtra("selected_order");
        assertEquals(1, paying.uid);
        tapInRow(list, 0, R.id.llXiangQing);
        STOrder shown = Harness.next(list, PayDetailActivity.class).getIntent().getParcelableExtra("order_detail");
        assertEquals(1, shown.uid);

        tapInRow(list, 0, R.id.btnLeft);    // 取消订单
        // Cancelling is asynchronous, so the backend is polled up to 1500 times at 10 ms each,
        // about 15 seconds, until two cancelled orders exist.
        for (int i = 0; i < 1500 && orders(3).length() < 2; i++)
            Thread.sleep(10);
        synchronized (backend) {            // the list's refetch waits: no stale row is left to tap
            waitToast("订单已取消");
            // Zero children while the refetch is blocked shows the list dropped the row by itself
            // right after the cancel.
            assertEquals(0, ((RecyclerView) list.findViewById(R.id.listData)).getChildCount());
        }
        waitRows(list, 0);
        // Orders 3 and 1 are now both cancelled.
        assertEquals(2, orders(3).length());

        Harness.tap(list, R.id.txtYiQuXiao);
        waitRows(list, 2);
        assertEquals("景区名称：颐和园", rowText(list, 0, R.id.txtMingCheng));
        // On the cancelled tab the right button deletes, here the newest cancelled order 3, 颐和园.
        tapInRow(list, 0, R.id.btnRight);   // 删除订单
        waitToast("订单已删除");
        waitRows(list, 1);
        assertEquals("景区名称：西湖", rowText(list, 0, R.id.txtMingCheng));
        assertEquals(1, orders(3).length());
        // A deleted order also leaves the type-0 list: orders 1 and 2 remain.
        assertEquals(2, orders(0).length());
    }

    /** Job 29: the detail of an unpaid order; pay and map open; cancel, then delete, reported back to the list. */
    @Test
    public void orderDetailShowsTheOrderAndCancelsThenDeletes() throws Exception {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000291", "pass29");
        createOrder(1);
        JSONObject order = orders(0).getJSONObject(0);
        // An encode and decode round trip keeps the nested region's name.
        assertEquals("西湖", STOrder.decodeFromJSON(STOrder.decodeFromJSON(order).encodeToJSON()).region.name);
        MyPayListActivity list = myOrders(1);
        tapInRow(list, 0, R.id.llXiangQing);
        // The intent is taken as started for a result so that the detail's result can be delivered
        // back to this list at the end.
        IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        PayDetailActivity d = Robolectric.buildActivity(PayDetailActivity.class, opened.intent).setup().get();
        assertEquals("待支付", text(d, R.id.txtStatus));
        assertEquals("西湖", text(d, R.id.txtMingCheng));
        assertEquals("中国 浙江", text(d, R.id.txtLocation));
        assertEquals("订单号：" + order.getString("orderno"), text(d, R.id.txtOrderNo));
        assertEquals("下单时间：" + order.getString("created_date"), text(d, R.id.txtCreateDate));
        // An unpaid order has no expiry, so nothing follows the label.
        assertEquals("到期时间：", text(d, R.id.txtExpireDate));
        assertEquals("电话号码：13800000291", text(d, R.id.txtPhone));
        // Prices are shown with one decimal place followed by 元.
        assertEquals("景区总价：30.0元", text(d, R.id.txtRegionPrice));
        assertEquals("30.0元", text(d, R.id.txtPrice));

        Harness.tap(d, R.id.btnZhiFu);
        STOrder paying = Harness.next(d, RegionPayActivity.class).getIntent().getParcelableExtra("selected_order");
        assertEquals(1, paying.uid);
        Harness.tap(d, R.id.llJingQu);
        Intent map = shadowOf(d).getNextStartedActivity();
        assertEquals(RegionMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(1, ((STRegion) map.getParcelableExtra("selected_region")).uid);

        Harness.tap(d, R.id.btnQuXiao);
        waitToast("订单已取消");
        assertEquals("已取消", text(d, R.id.txtStatus));
        // After a cancel the same button turns into a delete button.
        assertEquals("删除订单", text(d, R.id.btnQuXiao));
        assertEquals(1, orders(3).length());
        Harness.tap(d, R.id.btnQuXiao);
        waitToast("订单已删除");
        // A delete closes the detail; its result, once delivered, makes the list reload down to
        // zero rows.
        assertTrue(d.isFinishing());
        assertEquals(0, orders(0).length());
        shadowOf(list).receiveResult(opened.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        waitRows(list, 0);
    }

    /** Status rules in the detail and the list: unpaid, paid (by test code), permanent, cancelled, expired. */
    @Test
    public void detailAndListFollowTheOrderStatus() throws Exception {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000292", "pass29");
        createOrder(2);
        // Order 1 (region 2) is paid; order 2 (region 4) and order 3 (region 5) are paid next, and
        // order 3 is then set expired.
        backend.markOrderPaid(1);
        createOrder(4);                     // 外滩: 36500 days, shown as permanent
        backend.markOrderPaid(2);
        createOrder(5);
        backend.markOrderPaid(3);
        // Expiring moves the expiry to yesterday, as the assertion on index 2 below shows.
        backend.expireOrder(3);
        createOrder(3);
        // Order 4 (region 3) is cancelled and order 5 (region 1) stays unpaid.
        post("cancel_order", "&order_uid=4");
        createOrder(1);                     // unpaid
        JSONArray all = orders(0);          // newest first: 5 unpaid, 4 cancelled, 3 expired, 2 permanent, 1 paid

        // Index 4 is the oldest order, uid 1, paid with 365 days left: its price is hidden and the
        // footer with the action buttons is gone.
        PayDetailActivity d = detail(all, 4);
        assertEquals("已完成", text(d, R.id.txtStatus));
        assertEquals("到期时间：" + LocalDate.now().plusDays(365), text(d, R.id.txtExpireDate));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.txtPrice).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.llFooter).getVisibility());

        d = detail(all, 3);
        assertEquals("已完成", text(d, R.id.txtStatus));
        assertEquals("到期时间：永久", text(d, R.id.txtExpireDate));

        // A cancelled order replaces the price with 交易已关闭, hides the pay button and offers
        // deletion instead of cancelling.
        d = detail(all, 1);
        assertEquals("已取消", text(d, R.id.txtStatus));
        assertEquals("交易已关闭", text(d, R.id.txtPrice));
        assertEquals("删除订单", text(d, R.id.btnQuXiao));
        assertEquals(View.GONE, d.findViewById(R.id.btnZhiFu).getVisibility());

        d = detail(all, 2);
        assertEquals("已到期", text(d, R.id.txtStatus));
        assertEquals("到期时间：" + LocalDate.now().minusDays(1), text(d, R.id.txtExpireDate));
        assertEquals("交易已关闭", text(d, R.id.txtPrice));

        MyPayListActivity list = myOrders(5);
        // The rows follow the same newest-first order as the array above, from unpaid down to the
        // paid order with 365 days left, which is expected to read 11个月.
        String[] remaining = {"", "已关闭", "已到期", "永久", "11个月"};
        String[] right = {"去支付", "删除订单", "删除订单", null, null};   // null: hidden (paid and available)
        for (int i = 0; i < 5; i++) {
            assertEquals("剩余期限：" + remaining[i], rowText(list, i, R.id.txtShengYuQiXian));
            View btn = row(list, i).findViewById(R.id.btnRight);
            // Hidden buttons are expected to be INVISIBLE, not GONE.
            assertEquals(right[i] == null ? View.INVISIBLE : View.VISIBLE, btn.getVisibility());
            if (right[i] != null)
                assertEquals(right[i], ((TextView) btn).getText().toString());
        }
    }

    /** Acting on an order changed elsewhere: cancelling a cancelled one and deleting a deleted one show their errors. */
    @Test
    public void staleOrderActionsShowTheirErrors() throws Exception {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000293", "pass29");
        createOrder(1);
        PayDetailActivity d = detail(orders(0), 0);
        // The order is cancelled behind the open detail, which still holds its unpaid copy.
        post("cancel_order", "&order_uid=1");
        Harness.tap(d, R.id.btnQuXiao);
        waitToast("取消订单失败");
        // A failed cancel leaves the shown status unchanged.
        assertEquals("待支付", text(d, R.id.txtStatus));

        // This copy is fetched after the cancel, so its button deletes; the order is then deleted
        // behind it, and the tap gets 订单不存在 and the screen stays open.
        d = detail(orders(0), 0);
        post("delete_order", "&order_uid=1");
        Harness.tap(d, R.id.btnQuXiao);
        waitToast("订单不存在");
        assertFalse(d.isFinishing());
    }

    /** Cancelled in the detail, then left with the system back key: the list is told to reload. */
    @Test
    public void systemBackAfterCancelReportsTheChange() throws Exception {
        Harness.signUp(Harness.backend(), "13800000294", "pass29");
        createOrder(1);
        PayDetailActivity d = detail(orders(0), 0);
        Harness.tap(d, R.id.btnQuXiao);
        waitToast("订单已取消");
        // The shadow ActivityManager is made to report a task of two activities, with this detail
        // sitting above the list.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 2;             // the order list lies below
        shadowOf(d.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        // The key event is passed to onKeyDown directly, as the system back key would deliver it.
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // The list reads szRetCode from the result intent; nRetChanged there, together with
        // RESULT_OK, tells it to reload.
        assertEquals(PayDetailActivity.nRetChanged, shadowOf(d).getResultIntent().getIntExtra(PayDetailActivity.szRetCode, -1));
    }
}
