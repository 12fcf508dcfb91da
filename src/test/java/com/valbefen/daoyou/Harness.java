package com.valbefen.daoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.squareup.picasso.Picasso;
import com.unionpay.UPPayAssistEx;
import com.valbefen.daoyou.activity.BaseActivity;
import com.valbefen.daoyou.activity.SignupActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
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
        return backend;
    }

    /**
     * Each test class's rule: a test leaves nothing running for the next one. Robolectric clears the main looper
     * between tests, so a late answer or timer tick would reach the next test's setup, with no Application set. At
     * the end of a test the main looper runs until the requests and other background work of the app are done, the
     * timers of the screens that the test started are cancelled, the test's Picasso is shut down and the payment
     * stand-ins answer unpaid again.
     */
    public static final class Screens extends ExternalResource {

        private final List<Activity> started = new ArrayList<>();
        private Set<Thread> before;

        @Override
        protected void before() {
            before = Thread.getAllStackTraces().keySet();
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle state) {
                    started.add(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }

        @Override
        protected void after() {
            settle();
            try {
                for (Activity activity : started) {
                    cancelTimers(activity);
                }
                Field singleton = Picasso.class.getDeclaredField("singleton");
                singleton.setAccessible(true);
                Picasso picasso = (Picasso) singleton.get(null);
                singleton.set(null, null);
                if (picasso != null) {
                    picasso.shutdown();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            settle();
            PayTask.testResultStatus = null;
            UPPayAssistEx.testPayResult = null;
        }

        /** Runs the main looper until no thread runs the app's code, no request thread waits to start and the looper is idle. */
        void settle() {
            int[] quiet = {0};
            waitUntil("the app's background work", () -> {
                boolean busy = false;
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    busy |= thread.getKey() != Thread.currentThread() && runsApp(thread.getValue())
                            || !before.contains(thread.getKey()) && thread.getValue().length == 0;
                }
                quiet[0] = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet[0] + 1;
                return quiet[0] == 3;
            });
        }

        private static boolean runsApp(StackTraceElement[] stack) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.valbefen.daoyou.")) {
                    return true;
                }
            }
            return false;
        }

        /** Cancels the Timers and TimerTasks that the screen's classes hold; a static Timer is replaced by a new one. */
        private static void cancelTimers(Activity activity) throws IllegalAccessException {
            for (Class<?> c = activity.getClass(); c.getName().startsWith("com.valbefen.daoyou."); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    boolean isStatic = Modifier.isStatic(field.getModifiers());
                    if (field.getType() != Timer.class && field.getType() != TimerTask.class) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object timer = field.get(isStatic ? null : activity);
                    if (timer instanceof TimerTask) {
                        ((TimerTask) timer).cancel();
                    } else if (timer != null) {
                        ((Timer) timer).cancel();
                        if (isStatic) {
                            field.set(null, new Timer());
                        }
                    }
                }
            }
        }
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
