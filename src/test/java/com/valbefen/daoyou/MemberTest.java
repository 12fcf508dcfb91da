/*
 * Drives the member centre and the membership pay screen through Robolectric against the Backend
 * that Harness supplies. Each test signs up a fresh phone number and opens the centre with
 * memberCentre, which waits until both the plans and the user's state have reached the views. It
 * then moves on to the pay screen, usually through payFor. Outcomes are read from toasts, from
 * backend.lastOrderUid (0 until an order exists), and from the VIP flag in AppPref. The Alipay
 * answer is chosen by setting PayTask.testResultStatus before tapping pay.
 */
package com.valbefen.daoyou;

import static com.valbefen.daoyou.PayTest.text;
import static com.valbefen.daoyou.PayTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.valbefen.daoyou.activity.MemberActivity;
import com.valbefen.daoyou.activity.MemberPayActivity;
import com.valbefen.daoyou.data.STVipType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import backend.Backend;

/** Jobs 26 and 27: the member centre and paying for membership. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    /** MemberActivity as the Mine tab opens it, once the plans and the user's state have arrived. */
    static ActivityController<MemberActivity> memberCentre() {
        // setup() runs the activity through create, start and resume, so both requests start here
        // but answer later; the returned screen is only usable after the wait below.
        ActivityController<MemberActivity> c = Robolectric.buildActivity(MemberActivity.class).setup();
        MemberActivity m = c.get();
        // Both conditions are needed because plans and user state arrive separately: a filled
        // txtHint1 means the plans are shown, and a title other than the loading title means the
        // state is shown.
        Harness.waitUntil("the plans and the state", () -> text(m, R.id.txtHint1).length() > 0
                && !text(m, R.id.txtTitle).equals("会员中心"));
        return c;
    }

    static MemberPayActivity payFor(MemberActivity m) {
        // The same button reads 去开通 or 去续费 depending on the state; the pay screen is then taken
        // from the intent the tap started.
        Harness.tap(m, R.id.btnUpload);
        return Harness.next(m, MemberPayActivity.class);
    }

    /** Job 26: the two plans, price and predicted expiry of the chosen one, a user who never paid is no member. */
    @Test
    public void memberCentreShowsPlansAndTheUsersState() {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000261", "pass26");
        MemberActivity m = memberCentre().get();
        assertEquals("年度会员", text(m, R.id.txtHint1));
        assertEquals("198.00", text(m, R.id.txtJiaGe1));
        assertEquals("元/12个月", text(m, R.id.txtShiJian1));
        assertEquals("月度会员", text(m, R.id.txtHint2));
        assertEquals("25.00", text(m, R.id.txtJiaGe2));
        assertEquals("元/1个月", text(m, R.id.txtShiJian2));
        assertEquals("支付金额：198.00元", text(m, R.id.txtPrice));
        // The annual plan is selected first, and for a non-member the predicted expiry counts from
        // today, so it is today plus 12 months.
        assertEquals("到期时间：" + LocalDate.now().plusMonths(12), text(m, R.id.txtPredictExpireDate));
        assertEquals("开通会员", text(m, R.id.txtTitle));
        assertEquals("您尚未开通会员", text(m, R.id.txtDaoQiQiJian));
        assertEquals("去开通", text(m, R.id.btnUpload));
        // 0 in AppPref means the user is not a member.
        assertEquals(0, AppPref.getIsVip(m));

        // Choosing the monthly plan recomputes both the amount and the predicted expiry, here
        // today plus 1 month.
        Harness.tap(m, R.id.llMonth);
        assertEquals("支付金额：25.00元", text(m, R.id.txtPrice));
        assertEquals("到期时间：" + LocalDate.now().plusMonths(1), text(m, R.id.txtPredictExpireDate));
        MemberPayActivity pay = payFor(m);
        STVipType plan = pay.getIntent().getParcelableExtra("extra_viptype");
        // The parcel carries the monthly plan, whose uid is the string "2".
        assertEquals("2", plan.uid);
    }

    /** Job 27: the chosen plan's price; WeChat, Alipay (AlivipOrder) and UnionPay (UnionvipOrder) answer unpaid. */
    @Test
    public void payForMembershipEachWayAnswersUnpaid() {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000271", "pass27");
        MemberPayActivity pay = payFor(memberCentre().get());
        assertEquals("198.00元", text(pay, R.id.txtJiaGe));
        assertEquals("确认支付198.00元", text(pay, R.id.btnUpload));

        // The count is snapshotted so the next assertion can show that the WeChat attempt added no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        Harness.tap(pay, R.id.btnUpload);   // WeChat: not installed, the SDK's version check stops it
        assertEquals(toasts, ShadowToast.shownToastCount());
        // No order was created, so the WeChat path stops before reaching the backend.
        assertEquals(0, backend.lastOrderUid());

        Harness.tap(pay, R.id.llZhiFuBao);
        Harness.tap(pay, R.id.btnUpload);
        waitToast("支付失败");
        // The Alipay path creates order 1 before the SDK answers; the unset test status is
        // reported as failure, and the pay screen stays open.
        assertEquals(1, backend.lastOrderUid());
        assertFalse(pay.isFinishing());

        Harness.tap(pay, R.id.llYinLian);
        Harness.tap(pay, R.id.btnUpload);
        // UnionPay creates the second order, uid 2, and its answer dialog reports a user cancel.
        assertEquals("用户取消了支付", shadowOf(PayTest.unionPayAnswer(pay)).getMessage().toString());
        assertEquals(2, backend.lastOrderUid());
        assertEquals(0, AppPref.getIsVip(pay));
    }

    /** Paid by test code: Alipay "9000" closes the pay screen; once the order is paid the centre shows the member and extends from the expiry. */
    @Test
    public void paidMembershipShowsAsMemberWithExpiry() {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000272", "pass27");
        ActivityController<MemberActivity> c = memberCentre();
        MemberActivity m = c.get();
        // The centre is tapped directly rather than through payFor, because the request intent is
        // needed later to hand the pay screen's result back.
        Harness.tap(m, R.id.btnUpload);
        IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        Activity pay = Robolectric.buildActivity(MemberPayActivity.class, r.intent).setup().get();
        // Set before the tap; "9000" makes the Alipay call report success.
        PayTask.testResultStatus = "9000";
        Harness.tap(pay, R.id.llZhiFuBao);
        Harness.tap(pay, R.id.btnUpload);
        waitToast("支付成功");
        assertTrue(pay.isFinishing());
        // A client-side success does not mark the order paid, so the test marks it on the backend
        // before the centre reloads.
        backend.markOrderPaid(backend.lastOrderUid());

        // Pausing, delivering the result and resuming mimic a return from the pay screen, which
        // makes the centre fetch the user's state again.
        c.pause();
        shadowOf(m).receiveResult(r.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        c.resume();
        // The paid annual plan runs from today; for example, paid on day D it expires at D plus 12
        // months, and renewing the annual plan predicts D plus 24 months.
        String expiry = LocalDate.now().plusMonths(12).toString();
        Harness.waitUntil("the member state", () -> text(m, R.id.txtTitle).equals("我的会员"));
        assertEquals(expiry, text(m, R.id.txtDaoQiQiJian));
        assertEquals("去续费", text(m, R.id.btnUpload));
        assertEquals(1, AppPref.getIsVip(m));
        assertEquals("到期时间：" + LocalDate.parse(expiry).plusMonths(12), text(m, R.id.txtPredictExpireDate));
        Harness.tap(m, R.id.llMonth);   // a member extends from the current expiry
        assertEquals("到期时间：" + LocalDate.parse(expiry).plusMonths(1), text(m, R.id.txtPredictExpireDate));
    }

    /** A referral phone equal to the own phone blocks paying (the stand-in refuses it at sign-up, so it is stored here). */
    @Test
    public void referralPhoneEqualToOwnPhoneIsRefused() {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000273", "pass27");
        MemberPayActivity pay = payFor(memberCentre().get());
        Harness.tap(pay, R.id.llZhiFuBao);
        // The referral phone is stored after choosing Alipay but before paying, so the check reads
        // AppPref at the moment of payment.
        AppPref.setYqshouji(RuntimeEnvironment.getApplication(), "13800000273");
        Harness.tap(pay, R.id.btnUpload);
        assertEquals("无效推荐手机号", ShadowToast.getTextOfLatestToast());
        // The refusal happens before any order is created.
        assertEquals(0, backend.lastOrderUid());

        AppPref.setYqshouji(RuntimeEnvironment.getApplication(), "13900000000");
        Harness.tap(pay, R.id.btnUpload);
        waitToast("支付失败");
        // A different referral phone passes the check, so order 1 is created and the default
        // Alipay answer fails.
        assertEquals(1, backend.lastOrderUid());
    }
}
