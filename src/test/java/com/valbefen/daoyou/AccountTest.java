/*
 * Robolectric tests that drive the account screens the way a user does, against the Backend that
 * Harness resets before each test, and check the toasts, screen state and stored AppPref values
 * that result. Most tests first call userAElsewhere, so user A exists on the server with uid 1
 * while the app itself is logged out. Screens are followed with Harness.next and filled with type
 * and tap. Every server answer is awaited with waitUntil, which keeps running the main looper
 * while background requests finish. The Screens rule then settles background work and cancels the
 * screens' timers, so nothing from one test reaches the next.
 */
package com.valbefen.daoyou;

import static com.valbefen.daoyou.Harness.next;
import static com.valbefen.daoyou.Harness.tap;
import static com.valbefen.daoyou.Harness.type;
import static com.valbefen.daoyou.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valbefen.daoyou.activity.AccountActivity;
import com.valbefen.daoyou.activity.LoginAccountActivity;
import com.valbefen.daoyou.activity.LoginPhoneActivity;
import com.valbefen.daoyou.activity.MainActivity;
import com.valbefen.daoyou.activity.MyBankInfo;
import com.valbefen.daoyou.activity.PasswordEditActivity;
import com.valbefen.daoyou.activity.PasswordForgetActivity;
import com.valbefen.daoyou.activity.PersonActivity;
import com.valbefen.daoyou.activity.PrivacyagreementActivity;
import com.valbefen.daoyou.activity.ProtocolActivity;
import com.valbefen.daoyou.activity.SignupActivity;
import com.valbefen.daoyou.activity.TuiList;
import com.valbefen.daoyou.data.STTui;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;
import java.util.TimerTask;

import backend.Backend;

/** Jobs 8-13, 16, 17: log in, sign up, passwords, log out, bank info, referral rewards. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit needs this rule public; it records every screen created during the test and cleans up
     * after it.
     */
    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    /**
     * Two phone numbers used as accounts: A is signed up first and gets uid 1, B signs up later
     * naming A as its referrer and gets uid 2.
     */
    private static final String A = "13800000001", B = "13900000002";

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** User A (password abc123, living in 浙江 杭州) signed up on another phone: this one is logged out. */
    private static Backend userAElsewhere() {
        Backend backend = Harness.backend();
        Harness.signUp(backend, A, "abc123");
        // A one-element array lets the anonymous handler set the flag, since a captured local must
        // stay effectively final.
        boolean[] saved = {false};
        // Uid "1" is A's, as the sign-up just gave it; the address string is what accountLogin
        // later expects on the profile screen.
        ServerManager.updateUserInfo(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                saved[0] = true;
            }
        }, "1", 1, -1, -1, "浙江 杭州");
        waitUntil("A's address", () -> saved[0]);
        // Clearing the preferences logs the app out while the backend keeps A; commit writes
        // synchronously, so the next screen built already reads the empty store.
        RuntimeEnvironment.getApplication().getSharedPreferences("daoyou_pref", Context.MODE_PRIVATE)
                .edit().clear().commit();
        return backend;
    }

    /** A screen made again while its code countdown runs: the previous screen's refresh timer is stopped. */
    private static void remade(Class<? extends Activity> cls, Timer previous) {
        // The argument was read before this call, so previous is the old screen's Timer even if
        // creating the new screen replaces the static field.
        Robolectric.buildActivity(cls).setup();
        try {
            // java.util.Timer throws IllegalStateException when scheduled after cancel, so
            // reaching the catch proves the old timer was stopped.
            previous.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            // fail throws an AssertionError, which the IllegalStateException catch below does not
            // swallow.
            fail("the previous screen's countdown timer still runs");
        } catch (IllegalStateException stopped) {
        }
    }

    /**
     * The login screen finishes only once the server accepted the account, so waiting for
     * isFinishing waits for that answer.
     */
    private static void login(LoginAccountActivity login, String account, String password) {
        type(login, R.id.editZhangHu, account);
        type(login, R.id.editMiMa, password);
        tap(login, R.id.btnDengLu);
        waitUntil("the login", login::isFinishing);
    }

    /** Job 8: empty phone, empty code, a refused code; then the countdown, the login, the Mine tab. */
    @Test
    public void phoneLogin() {
        Backend backend = userAElsewhere();
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        // Logged out, the Mine tab's account line starts LoginPhoneActivity instead of any account
        // screen.
        tap(main, R.id.txtAccount);
        LoginPhoneActivity login = next(main, LoginPhoneActivity.class);
        // Asking for a code with no phone number shows the empty-phone toast.
        tap(login, R.id.btnHuoQuYanZhengMa);
        assertEquals(login.getString(R.string.err_insert_shoujihao), toast());
        type(login, R.id.editShouJiHao, A);
        tap(login, R.id.btnDengLu);
        assertEquals(login.getString(R.string.err_insert_yanzhengma), toast());

        Button codeBtn = login.findViewById(R.id.btnHuoQuYanZhengMa);
        // A plain performClick skips tap's looper run, so the disabled button and the full
        // 60-second label are checked right after the click.
        codeBtn.performClick();
        assertFalse(codeBtn.isEnabled());
        assertEquals("60秒后重新发送", codeBtn.getText().toString());
        // The pattern matches 50 to 59 seconds left, so it holds once the countdown has ticked at
        // least once.
        waitUntil("the countdown", () -> codeBtn.getText().toString().matches("5\\d秒后重新发送"));
        waitUntil("the SMS code", () -> backend.lastAuthCode(A) != null);
        // Picks a code that surely differs from the real one: a real 000000 gets 111111 typed,
        // anything else gets 000000.
        type(login, R.id.editYanZhengMa, backend.lastAuthCode(A).equals("000000") ? "111111" : "000000");
        tap(login, R.id.btnDengLu);
        waitUntil("the refusal", () -> "验证码错误".equals(toast()));
        assertFalse(AppPref.getIsLogin(login));
        type(login, R.id.editYanZhengMa, backend.lastAuthCode(A));
        tap(login, R.id.btnDengLu);
        waitUntil("the login", login::isFinishing);
        // Builds a second phone-login screen and checks that the finished one's countdown timer
        // was cancelled.
        remade(LoginPhoneActivity.class, LoginPhoneActivity.timerRefreshAuthBtn);

        // Mode 1 marks a phone or sign-up login; accountLogin below expects 0 for account and
        // password.
        assertEquals(1, AppPref.getLoginMode(login));
        assertEquals("1", AppPref.getUid(login));
        assertEquals(2, AppPref.getLoginid(login));   // the sign-up had session 1
        assertEquals(A, AppPref.getUserid(login));
        assertEquals(A, AppPref.getPhoneNum(login));
        assertEquals("abc123", AppPref.getPassword(login));
        // Pausing and resuming makes the main screen reread the stored login, so the Mine tab
        // shows A's number.
        mainCtl.pause().resume();
        assertEquals(A, text(main, R.id.txtAccount));
    }

    /** Job 9: empty password, show/hide, then the login; the profile shows the stored user and address. */
    @Test
    public void accountLogin() {
        userAElsewhere();
        LoginPhoneActivity phone = Robolectric.buildActivity(LoginPhoneActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        tap(phone, R.id.txtMiMaDengLu);
        LoginAccountActivity login = next(phone, LoginAccountActivity.class);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());   // no handler per screen
        type(login, R.id.editZhangHu, A);
        tap(login, R.id.btnDengLu);
        assertEquals(login.getString(R.string.err_insert_mima), toast());
        EditText pwd = login.findViewById(R.id.editMiMa);
        tap(login, R.id.btnPasswordShow);
        // Compared as whole input types: showing leaves plain text, hiding again adds the password
        // variation, and any other flag would fail either check.
        assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType());
        tap(login, R.id.btnPasswordShow);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());

        login(login, A, "abc123");
        assertEquals(0, AppPref.getLoginMode(login));
        assertEquals("1", AppPref.getUid(login));
        assertEquals("abc123", AppPref.getPassword(login));
        // The preferences were cleared after the address was saved, so the address shown here came
        // back from the backend through the login or a later request.
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().get();
        assertEquals(A, text(person, R.id.txtPhoneNumber));
        assertEquals("浙江 杭州", text(person, R.id.txtAddress));
    }

    /** Job 10: the agreement toggle and its two pages, an invalid password, then sign-up naming A. */
    @Test
    public void signup() {
        Backend backend = userAElsewhere();
        LoginPhoneActivity phone = Robolectric.buildActivity(LoginPhoneActivity.class).setup().get();
        tap(phone, R.id.txtZhuCe);
        SignupActivity signup = next(phone, SignupActivity.class);
        assertFalse(signup.findViewById(R.id.btnZhuCe).isEnabled());
        tap(signup, R.id.imgTongYi);
        assertTrue(signup.findViewById(R.id.btnZhuCe).isEnabled());
        tap(signup, R.id.txtYongHuXieYi);
        // Each link starts one page screen; next builds it from the started intent so its web
        // view's loaded address can be read.
        WebView page = next(signup, ProtocolActivity.class).findViewById(R.id.webview);
        assertEquals("https://www.tourapp.example/yhxy.html", shadowOf(page).getLastLoadedUrl());
        tap(signup, R.id.txtYonghuyinsi);
        page = next(signup, PrivacyagreementActivity.class).findViewById(R.id.webview);
        assertEquals("https://www.tourapp.example/ysxy.html", shadowOf(page).getLastLoadedUrl());

        type(signup, R.id.editShouJiHao, B);
        tap(signup, R.id.btnHuoQuYanZhengMa);
        waitUntil("the SMS code", () -> backend.lastAuthCode(B) != null);
        type(signup, R.id.editYanZhengMa, backend.lastAuthCode(B));
        type(signup, R.id.yqShouJiHao, A);
        // A three-letter password is refused right after the tap with the invalid-password toast;
        // the six-character pass99 below is accepted.
        type(signup, R.id.editMiMa, "abc");
        tap(signup, R.id.btnZhuCe);
        assertEquals(signup.getString(R.string.err_invalid_pwd), toast());
        type(signup, R.id.editMiMa, "pass99");
        tap(signup, R.id.btnZhuCe);
        waitUntil("the sign-up", signup::isFinishing);
        remade(SignupActivity.class, SignupActivity.timerRefreshAuthBtn);
        assertEquals(1, AppPref.getLoginMode(signup));
        // B gets uid 2 because the reset backend had only A, with uid 1.
        assertEquals("2", AppPref.getUid(signup));
        assertEquals(B, AppPref.getPhoneNum(signup));
        assertEquals(A, AppPref.getYqshouji(signup));
        assertEquals("pass99", AppPref.getPassword(signup));
    }

    /** Job 11: mismatched passwords refused; the reset by SMS code; the new password logs in. */
    @Test
    public void forgottenPassword() {
        Backend backend = userAElsewhere();
        LoginAccountActivity login = Robolectric.buildActivity(LoginAccountActivity.class).setup().get();
        tap(login, R.id.txtWangJiMiMa);
        PasswordForgetActivity forget = next(login, PasswordForgetActivity.class);
        type(forget, R.id.editShouJiHao, A);
        tap(forget, R.id.btnHuoQuYanZhengMa);
        waitUntil("the SMS code", () -> backend.lastAuthCode(A) != null);
        type(forget, R.id.editYanZhengMa, backend.lastAuthCode(A));
        type(forget, R.id.editXinMiMa, "new456");
        type(forget, R.id.editQueRenMiMa, "new457");
        tap(forget, R.id.btnUpload);
        assertEquals(forget.getString(R.string.err_nomatch_pwd), toast());
        type(forget, R.id.editQueRenMiMa, "new456");
        tap(forget, R.id.btnUpload);
        waitUntil("the reset", forget::isFinishing);
        // The forget screen runs its own code countdown; its static timer must also be stopped.
        remade(PasswordForgetActivity.class, PasswordForgetActivity.timerRefreshAuthBtn);
        assertEquals(forget.getString(R.string.service_success), toast());
        // Logging in with the new password proves the backend stored it, not only the device.
        login(login, A, "new456");
    }

    /** Job 12: Mine tab, account, password; a wrong current password refused; the new one logs in. */
    @Test
    public void passwordChange() {
        // Signing up leaves A logged in, so the Mine entries open their screens rather than the
        // login screen.
        Harness.signUp(Harness.backend(), A, "abc123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.rlMinePerson);
        AccountActivity account = next(main, AccountActivity.class);
        tap(account, R.id.rlXiuGaiMiMa);
        PasswordEditActivity edit = next(account, PasswordEditActivity.class);
        type(edit, R.id.editYuanMiMa, "abc124");
        type(edit, R.id.editXinMiMa, "xyz789");
        type(edit, R.id.editQueRenMiMa, "xyz789");
        tap(edit, R.id.btnUpload);
        // The toast is checked right after the tap, without waiting for any server answer.
        assertEquals(edit.getString(R.string.err_invalid_curpwd), toast());
        type(edit, R.id.editYuanMiMa, "abc123");
        tap(edit, R.id.btnUpload);
        waitUntil("the change", edit::isFinishing);
        assertEquals(edit.getString(R.string.scc_update_pwd), toast());
        // The stored password must follow the change, or a later automatic account login would
        // send the old one.
        assertEquals("xyz789", AppPref.getPassword(edit));
        login(Robolectric.buildActivity(LoginAccountActivity.class).setup().get(), A, "xyz789");
    }

    /** Job 13: log out from the account screen; the Mine tab offers login again. */
    @Test
    public void logout() {
        Harness.signUp(Harness.backend(), A, "abc123");
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        tap(main, R.id.rlMinePerson);
        AccountActivity account = next(main, AccountActivity.class);
        tap(account, R.id.btnTuiChu);
        waitUntil("the logout", account::isFinishing);
        assertFalse(AppPref.getIsLogin(account));
        mainCtl.pause().resume();
        // Logged out, the account line shows the sign-in label again and tapping the entry starts
        // the phone login.
        assertEquals(main.getString(R.string.dengluzhuce), text(main, R.id.txtAccount));
        tap(main, R.id.rlMinePerson);
        next(main, LoginPhoneActivity.class);
    }

    /** The bank screen `from` started, once the stand-in's answer has replaced a mark in the name field. */
    private static MyBankInfo bankScreen(Activity from) {
        // Pops the intent the account screen started, so a second open later reads its own intent,
        // not this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MyBankInfo.class.getName(), intent.getComponent().getClassName());
        ActivityController<MyBankInfo> ctl = Robolectric.buildActivity(MyBankInfo.class, intent).create();
        // On the bank screen the real-name field has id editXinMiMa and the card number field
        // editYuanMiMa.
        EditText name = ctl.get().findViewById(R.id.editXinMiMa);
        name.setText("?");   // create() runs no queued answer, so the mark goes in first
        ctl.start().postCreate(null).resume().visible();
        // Any text other than the mark, even an empty one, means the backend's answer was written
        // into the field.
        waitUntil("the bank info", () -> !name.getText().toString().equals("?"));
        return ctl.get();
    }

    /** Job 16: bank card and real name saved from the account screen, shown when it opens again. */
    @Test
    public void bankInfo() {
        Harness.signUp(Harness.backend(), A, "abc123");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        tap(account, R.id.yinhangkaf);
        MyBankInfo bank = bankScreen(account);
        type(bank, R.id.editYuanMiMa, "6222020200112233445");
        type(bank, R.id.editXinMiMa, "张三");
        tap(bank, R.id.btnUpload);
        waitUntil("the save", bank::isFinishing);
        assertEquals("修改成功", toast());
        // Opening the screen again must show the card and name saved a moment ago.
        tap(account, R.id.yinhangkaf);
        bank = bankScreen(account);
        assertEquals("6222020200112233445", text(bank, R.id.editYuanMiMa));
        assertEquals("张三", text(bank, R.id.editXinMiMa));
    }

    /** Row i of the list, laid out on the 720x1280 screen. */
    static View row(RecyclerView list, int i) {
        // A RecyclerView has child rows only after a layout pass; exact specs fix it at 720x1280
        // so rows are created.
        list.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // getChildAt counts laid-out rows from the top of the visible area, so index i equals
        // adapter position i only while the list is unscrolled.
        return list.getChildAt(i);
    }

    /** Job 17: B signed up naming A and paid an order; A sees the reward and asks to withdraw it. */
    @Test
    public void referralReward() throws Exception {
        // A reward record decoded without any price must keep its order number when encoded again.
        STTui noPrice = STTui.decodeFromJSON(new JSONObject().put("onum", "000009"));
        assertEquals("000009", noPrice.encodeToJSON().getString("onum"));
        Backend backend = userAElsewhere();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.editShouJiHao, B);
        tap(signup, R.id.btnHuoQuYanZhengMa);
        waitUntil("the SMS code", () -> backend.lastAuthCode(B) != null);
        type(signup, R.id.editYanZhengMa, backend.lastAuthCode(B));
        type(signup, R.id.editMiMa, "pass99");
        type(signup, R.id.yqShouJiHao, A);
        tap(signup, R.id.imgTongYi);
        tap(signup, R.id.btnZhuCe);
        waitUntil("B's sign-up", signup::isFinishing);
        ServerManager.createOrder(new AsyncHttpResponseHandler(), AppPref.getUid(signup), "1");   // 西湖, 30.0
        waitUntil("B's order", () -> backend.lastOrderUid() > 0);
        // Marks the order paid on the backend directly, so no payment screen is involved.
        backend.markOrderPaid(backend.lastOrderUid());

        // Logging in as A replaces B's stored login, so the reward list is requested for A.
        login(Robolectric.buildActivity(LoginAccountActivity.class).setup().get(), A, "abc123");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        tap(account, R.id.tuilistf);
        RecyclerView list = next(account, TuiList.class).findViewById(R.id.listData);
        waitUntil("the rewards", () -> list.getAdapter().getItemCount() == 1);
        View reward = row(list, 0);
        assertTrue(((TextView) reward.findViewById(R.id.txtMingCheng)).getText().toString().endsWith("000001"));
        // 3.0 is one tenth of the 30.0 order B paid.
        assertEquals("奖励金额：3.0", ((TextView) reward.findViewById(R.id.txtPrice)).getText().toString());
        reward.findViewById(R.id.btnRight).performClick();
        waitUntil("the withdrawal", () -> "提现申请已提交，金额3.0元".equals(toast()));
        // row() lays the list out again on every poll, so the refreshed first row is read, whose
        // button must then be gone.
        waitUntil("the list again", () -> row(list, 0).findViewById(R.id.btnRight).getVisibility() == View.GONE);
    }
}
