package com.valbefen.daoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.valbefen.daoyou.activity.MainActivity;
import com.valbefen.daoyou.activity.SplashActivity;
import com.valbefen.daoyou.view.HorizontalPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    /** Job 1: the splash hands over to MainActivity after a second, and the gallery shows the recommended regions. */
    @Test
    public void splashHandsOverToMainScreenWithRecommendedRegions() {
        Harness.backend();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(splash.isFinishing());

        MainActivity main = Harness.next(splash, MainActivity.class);
        HorizontalPager gallery = main.findViewById(R.id.galleryComment);
        Harness.waitUntil("the recommended regions", () -> gallery.getChildCount() > 0);
        assertEquals(4, gallery.getChildCount());
        assertEquals("西湖", ((TextView) main.findViewById(R.id.txtGalleryName)).getText().toString());
    }
}
