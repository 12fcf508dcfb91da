package com.valbefen.daoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.squareup.picasso.Picasso;
import com.valbefen.daoyou.activity.BaseActivity;
import com.valbefen.daoyou.activity.SignupActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared steps of the tests: the backend stand-in, waiting for its answers, following started screens. */
public final class Harness {

    private Harness() {
    }

    /** The backend stand-in, started once and reset to its seed content. */
    public static Backend backend() {
        Backend backend = Backend.start();
        backend.reset();
        BaseActivity.nAuthBtnEnableCount = 0;
        try {
            // Robolectric clears the loopers between tests, which can strand Picasso's requests in flight:
            // each test gets a Picasso of its own.
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return backend;
    }

    /** Signs a new user up through SignupActivity as a person does; the user is then logged in. */
    public static void signUp(Backend backend, String phone, String password) {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.editShouJiHao, phone);
        tap(signup, R.id.btnHuoQuYanZhengMa);
        waitUntil("the SMS code", () -> backend.lastAuthCode(phone) != null);
        type(signup, R.id.editYanZhengMa, backend.lastAuthCode(phone));
        type(signup, R.id.editMiMa, password);
        tap(signup, R.id.imgTongYi);
        tap(signup, R.id.btnZhuCe);
        waitUntil("the sign-up", () -> AppPref.getIsLogin(signup));
        BaseActivity.nAuthBtnEnableCount = 0;
    }

    /** Runs the main looper until the condition holds: server answers arrive from background threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** As waitUntil, letting the clock run too: Picasso hands its pictures over after 200 ms of the paused clock. */
    public static void waitForPicture(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Starts the screen that `from` started last, with the intent it used; it must be of class `cls`. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps a view as a user would, then lets the main looper run. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
