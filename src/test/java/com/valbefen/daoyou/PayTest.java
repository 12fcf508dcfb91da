/*
 * Runs the region purchase flow under Robolectric against the Harness backend. Each test signs up
 * a user, opens West Lake's place list the way the home gallery does, taps a locked place and buys
 * the region, then tries the payment channels on RegionPayActivity. The static helpers post
 * straight to the service, either to create orders up front or to check order state afterwards.
 * They read the user uid that sign-up leaves in AppPref, so Harness.signUp must run before any
 * post. Paid outcomes come from static answer fields on PayTask and UPPayAssistEx, which only the
 * last test sets.
 */
package com.valbefen.daoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPPayStandInActivity;
import com.valbefen.daoyou.activity.MyPayListActivity;
import com.valbefen.daoyou.activity.NetUtils;
import com.valbefen.daoyou.activity.PlaceListActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Job 25: buying a region, and the three ways to pay for it. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    /**
     * Base URL for every post; the path is appended as given, so callers pass it without a leading
     * slash.
     */
    static final String SERVICE = "http://www.tourguide.example:90/Service/";

    /** A stand-in path answered for the signed-up user, as the app posts it. */
    static JSONObject post(String path, String body) throws Exception {
        // The request is made as whichever user was last signed up in this application, so call
        // this only after Harness.signUp.
        String uid = AppPref.getUid(RuntimeEnvironment.getApplication());
        // The body is form-encoded as "user_uid=<uid>" followed by the caller's text, so extra
        // fields must start with "&". For example, createOrder(1) sends
        // "user_uid=<uid>&region_uid=1". The reply is parsed as a JSON object.
        return new JSONObject(NetUtils.Post(SERVICE + path, "user_uid=" + uid + body));
    }

    /** An order the user made for the region (as PayRequstDialog's create_order does). */
    static STOrder createOrder(int region) throws Exception {
        // getJSONObject throws if the reply has no "data" object, so a refused order fails the
        // setup here rather than later in the test.
        return STOrder.decodeFromJSON(post("create_order", "&region_uid=" + region).getJSONObject("data"));
    }

    /** PlaceListActivity as the home gallery opens it: West Lake from the recommended regions. */
    static PlaceListActivity westLake() throws Exception {
        // The first recommended region is taken as West Lake; the title and country assertions
        // below depend on the backend listing it first.
        JSONArray regions = post("get_recommended_regions", "").getJSONArray("data");
        STRegion region = STRegion.decodeFromJSON(regions.getJSONObject(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceListActivity.class)
                .putExtra("selected_region", region);
        // setup() runs create, start, resume and visible, so the list gets laid out and can
        // produce child views.
        PlaceListActivity list = Robolectric.buildActivity(PlaceListActivity.class, intent).setup().get();
        ListView places = list.findViewById(R.id.listJingDian);
        // More than two children means the header at child 0 and at least places 1 and 2 are on
        // screen, which buyFromLockedPlace needs.
        Harness.waitUntil("the places", () -> places.getChildCount() > 2);
        return list;
    }

    /** Taps the locked place 苏堤春晓, then "buy region" in the purchase dialog. */
    static void buyFromLockedPlace(PlaceListActivity list) {
        ListView places = list.findViewById(R.id.listJingDian);
        View row = places.getChildAt(2);   // child 0 is the region header
        assertEquals("2.苏堤春晓", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // The lock must be visible, meaning the user has not bought the region, so the tap below
        // shows the purchase dialog.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgLock).getVisibility());
        row.findViewById(R.id.rlSearchResult).performClick();
        // The latest dialog is the purchase dialog that the tap just showed; its buy button starts
        // the create_order request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGouMaiJingQu).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the UnionPay stand-in that the screen started and hands its result back; returns the dialog. */
    static AlertDialog unionPayAnswer(Activity act) {
        // The screen starts the plugin for a result asynchronously, so peek until an intent
        // appears; the get on the next line then consumes it.
        Harness.waitUntil("the UnionPay plugin", () -> shadowOf(act).peekNextStartedActivityForResult() != null);
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // Only create() is run, with the same intent, which is enough for the plugin activity to
        // set its result code and data.
        UPPayStandInActivity s = Robolectric.buildActivity(UPPayStandInActivity.class, r.intent).create().get();
        // Delivers the plugin's result to the paying screen's onActivityResult, which shows the
        // alert dialog read next.
        shadowOf(act).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void waitToast(String text) {
        // Only the latest toast is compared, so if that text is already the latest toast, the wait
        // passes at once.
        Harness.waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 25: the dialog's create_order opens RegionPayActivity; WeChat, Alipay and UnionPay give their unpaid answers. */
    @Test
    public void buyRegionThenEachWayOfPayingAnswersUnpaid() throws Exception {
        Backend backend = Harness.backend();
        // Each test signs up with its own phone number.
        Harness.signUp(backend, "13800000251", "pass25");
        PlaceListActivity list = westLake();
        buyFromLockedPlace(list);
        // create_order answers asynchronously; once the list has started another activity, the
        // success toast has already been shown.
        Harness.waitUntil("the order", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals("订单创建成功", ShadowToast.getTextOfLatestToast());
        RegionPayActivity pay = Harness.next(list, RegionPayActivity.class);
        assertEquals("西湖", text(pay, R.id.txtJingDianMingCheng));
        assertEquals("中国 浙江", text(pay, R.id.txtGuoJiaMingCheng));
        assertEquals("有效期限：365天", text(pay, R.id.txtDaoQiShiJian));
        assertEquals("30.00元", text(pay, R.id.txtJiaGe));
        assertEquals("确认支付30.00元", text(pay, R.id.btnUpload));
        // The refused order in the second test keeps this at 1 as well, so the first order a fresh
        // backend creates gets uid 1.
        assertEquals(1, backend.lastOrderUid());

        // WeChat (chosen first): WeChat is not installed, so the SDK's version check stops it quietly.
        int toasts = ShadowToast.shownToastCount();
        // Records the toast count before paying with the default channel; an unchanged count
        // afterwards shows that no toast was raised.
        Harness.tap(pay, R.id.btnUpload);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(pay.isFinishing());

        // Switching to Alipay and paying with its default answer raises the failure toast and
        // leaves the screen open for another try.
        Harness.tap(pay, R.id.llZhiFuBao);
        Harness.tap(pay, R.id.btnUpload);
        waitToast("支付失败");
        assertFalse(pay.isFinishing());

        // With UnionPay, the plugin's default answer comes back as a cancelled payment in the
        // alert dialog.
        Harness.tap(pay, R.id.llYinLian);
        Harness.tap(pay, R.id.btnUpload);
        assertEquals("用户取消了支付", shadowOf(unionPayAnswer(pay)).getMessage().toString());
        assertEquals(1, post("get_orders", "&type=1").getJSONArray("data").length());   // still unpaid
    }

    /** A region with an open order: create_order refuses, its message shows and My orders opens. */
    @Test
    public void buyingARegionWithAnOpenOrderOpensMyOrders() throws Exception {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000252", "pass25");
        // An order for region 1 is created before the list opens, so the dialog's own create_order
        // finds an open order and is refused.
        createOrder(1);
        PlaceListActivity list = westLake();
        buyFromLockedPlace(list);
        waitToast("该景区已有未支付的订单");
        Harness.next(list, MyPayListActivity.class);
        // The uid is still 1, so the refused request created no second order.
        assertEquals(1, backend.lastOrderUid());
    }

    /** Paid answers (set only by test code): Alipay "9000" toasts and closes; UnionPay "success" shows it. */
    @Test
    public void paidAnswersCloseTheRegionPayScreen() throws Exception {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000253", "pass25");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegionPayActivity.class)
                .putExtra("selected_order", createOrder(2));
        RegionPayActivity pay = Robolectric.buildActivity(RegionPayActivity.class, intent).setup().get();
        // The static answer must be set before the tap, because the pay call reads it when the
        // button runs.
        PayTask.testResultStatus = "9000";
        Harness.tap(pay, R.id.llZhiFuBao);
        Harness.tap(pay, R.id.btnUpload);
        waitToast("支付成功");
        assertTrue(pay.isFinishing());

        // A new screen is built from the same intent because the first one is already finishing.
        pay = Robolectric.buildActivity(RegionPayActivity.class, intent).setup().get();
        UPPayAssistEx.testPayResult = "success";
        Harness.tap(pay, R.id.llYinLian);
        Harness.tap(pay, R.id.btnUpload);
        AlertDialog dialog = unionPayAnswer(pay);
        assertEquals("支付成功！", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work queued on the main looper by the button click, so the screen's finish
        // happens before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
    }
}
