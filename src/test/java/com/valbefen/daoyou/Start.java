/*
 * Launches the splash screen, advances the main looper one second so it hands over to
 * MainActivity, then waits until the gallery and news list have content. It prints the gallery's
 * region count and shown name, each news title and the account text, and asserts nothing.
 */
package com.valbefen.daoyou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valbefen.daoyou.activity.MainActivity;
import com.valbefen.daoyou.activity.SplashActivity;
import com.valbefen.daoyou.view.HorizontalPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start (README: mvn clean test -Dtest=Start): the host's part only. It starts the backend stand-in, launches
 * SplashActivity under Robolectric, lets it hand over to MainActivity and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Harness.backend();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs work posted up to one second of simulated time; MainActivity is taken from the
        // splash only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = Harness.next(splash, MainActivity.class);
        HorizontalPager gallery = main.findViewById(R.id.galleryComment);
        RecyclerView news = main.findViewById(R.id.listNews);
        Harness.waitUntil("the main screen", () -> gallery.getChildCount() > 0
                && news.getAdapter() != null && news.getAdapter().getItemCount() > 0);
        System.out.println("== MainActivity ==");
        System.out.println("gallery: " + gallery.getChildCount() + " regions, showing "
                + ((TextView) main.findViewById(R.id.txtGalleryName)).getText());
        // Lays the list out at a fixed 720 by 4000 so its item views exist before they are read.
        news.measure(0, 0);
        news.layout(0, 0, 720, 4000);
        for (int i = 0; i < news.getChildCount(); i++) {
            TextView title = news.getChildAt(i).findViewById(R.id.txtSubTitle);
            // Rows without a txtSubTitle view print an empty title.
            System.out.println("news: " + (title == null ? "" : title.getText()));
        }
        System.out.println("account: " + ((TextView) main.findViewById(R.id.txtAccount)).getText());
    }
}
