/*
 * Robolectric tests of the main screen: the region gallery, the news list, the map, voice search,
 * the Mine tab and the automatic login at start, each run against the Backend that Harness resets.
 * openMain builds MainActivity and waits until the recommended regions and the first ten news have
 * arrived, then drains the screens it started, so later started() checks see only what the test's
 * own taps launch. Touches are built as MotionEvents and dispatched directly, and the main looper
 * is run after each. Pictures and animations need the paused clock advanced, which settle and
 * Harness.waitForPicture do. The Screens rule cleans up background work and timers after each
 * test.
 */
package com.valbefen.daoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.valbefen.daoyou.activity.AboutUsActivity;
import com.valbefen.daoyou.activity.AccountActivity;
import com.valbefen.daoyou.activity.AlarmListActivity;
import com.valbefen.daoyou.activity.CityListActivity;
import com.valbefen.daoyou.activity.FeedbackActivity;
import com.valbefen.daoyou.activity.LoginAccountActivity;
import com.valbefen.daoyou.activity.LoginPhoneActivity;
import com.valbefen.daoyou.activity.MainActivity;
import com.valbefen.daoyou.activity.MemberActivity;
import com.valbefen.daoyou.activity.MyPayListActivity;
import com.valbefen.daoyou.activity.NewsDetailActivity;
import com.valbefen.daoyou.activity.PersonActivity;
import com.valbefen.daoyou.activity.PlaceListActivity;
import com.valbefen.daoyou.activity.RegionMapActivity;
import com.valbefen.daoyou.activity.RegionSearchActivity;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.view.HorizontalPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Records the screens each test creates and, after it, settles background work and cancels
     * their timers.
     */
    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    /**
     * Picture address prefix on the test backend; the avatar test stores a file under it as if
     * uploaded.
     */
    private static final String IMG = "http://www.tourguide.example:90/img/";
    /**
     * Gallery page names in page order: GALLERY[i] is the region shown on screen i.
     */
    private static final String[] GALLERY = {"西湖", "故宫", "外滩", "兵马俑"};

    /** Job 2: the gallery shows the recommended regions; a swipe and the timer move it; a tap opens the region. */
    @Test
    public void homeGallerySwipesTurnsAndOpensRegion() {
        // The reset backend recommends four regions, matching the four pages and four dots checked
        // below.
        Harness.backend();
        MainActivity main = openMain();
        HorizontalPager gallery = main.findViewById(R.id.galleryComment);
        assertEquals(4, gallery.getChildCount());
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.llImgCount)).getChildCount());
        // The timer may have turned once already on a slow machine.
        int screen = gallery.getCurrentScreen();
        assertGalleryAt(main, screen);

        // For a width of 720 the drag runs from x 576 to 144, a leftward swipe of 60 percent that
        // moves one screen forward.
        int w = gallery.getWidth();
        drag(gallery, w * 0.8f, 100, w * 0.2f, 100);
        assertGalleryAt(main, screen + 1);

        // Waits in real time for the gallery's own timer to turn one more page; only page screen +
        // 2 satisfies the wait.
        Harness.waitUntil("the gallery timer", () -> gallery.getCurrentScreen() == screen + 2);
        assertGalleryAt(main, screen + 2);

        // Tapping the page on show starts PlaceListActivity with that page's region as the
        // selected_region extra.
        gallery.getChildAt(screen + 2).performClick();
        Intent intent = started(main, PlaceListActivity.class);
        assertEquals(GALLERY[screen + 2], ((STRegion) intent.getParcelableExtra("selected_region")).name);
    }

    /** Job 2: with no region recommended the gallery stays empty and says so. */
    @Test
    public void homeWithoutRecommendedRegionsToasts() {
        Harness.backend().dropRecommendations();
        MainActivity main = openMain();
        // No pages are added, and the empty-region toast must have been shown at some point.
        assertEquals(0, ((HorizontalPager) main.findViewById(R.id.galleryComment)).getChildCount());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.err_empty_jingdian)));
    }

    /** Job 3: the news list fills; pull up loads the next ten, pull down reloads from the start; a row opens it. */
    @Test
    public void newsPullsAndOpensDetail() {
        Backend backend = Harness.backend();
        MainActivity main = openMain();
        Harness.tap(main, R.id.imgNews);
        RecyclerView list = main.findViewById(R.id.listNews);
        View refresh = main.findViewById(R.id.refreshLayout);

        // A pull at the end asks for the ten items after the first ten, so the adapter reaches 20.
        pullUp(list, refresh);
        Harness.waitUntil("the next ten news", () -> list.getAdapter().getItemCount() == 20);
        synchronized (backend) {    // the reload waits: no row of the emptied list stays on show
            pullDown(list, refresh);
            // pullDown's settle runs while the monitor is held, so the emptied list is checked
            // before any reload answer could refill it.
            assertEquals(0, list.getChildCount());
        }
        // Leaving the block lets the reload answer, which brings only items 0 to 9 back.
        Harness.waitUntil("the reload", () -> list.getAdapter().getItemCount() == 10);
        // The reload starts again from item 0, so the next pull brings items 10..19 again.
        pullUp(list, refresh);
        Harness.waitUntil("the next ten news", () -> list.getAdapter().getItemCount() == 20);
        // Row 10 is laid out only after the scroll and a settle, so its view holder can be found.
        list.scrollToPosition(10);
        settle();
        assertEquals("黄山云海景观频现", rowTitle(list, 10));

        // Tapping row 10 opens its detail screen; title, date and body must belong to that same
        // item.
        list.findViewHolderForAdapterPosition(10).itemView.performClick();
        NewsDetailActivity detail = Harness.next(main, NewsDetailActivity.class);
        assertEquals("黄山云海景观频现", ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("2024-06-05", ((TextView) detail.findViewById(R.id.txtTime)).getText().toString());
        // The body is loaded as HTML data, not as an address, so the last data load is searched
        // for a word of it.
        assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.webContent)).getLastLoadDataWithBaseURL().data
                .contains("光明顶"));
        ImageView picture = detail.findViewById(R.id.imgBackImage);
        // Picasso hands the picture over only as the clock advances, hence waitForPicture; 480 is
        // the width of the picture the backend serves.
        Harness.waitForPicture("the news picture", () -> bitmapWidth(picture) == 480);
    }

    /** Job 4: markers of the regions in view, zoom, search box, marker tap, search bar and my position. */
    @Test
    public void mapShowsRegionsZoomsSearchesAndLocates() {
        Harness.backend();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = openMain();
        MapView mapView = mapView(main);
        BaiduMap map = mapView.getMap();
        Harness.tap(main, R.id.imgMap);
        // Marker names are compared as sorted sets; at the starting zoom only one region lies
        // inside the visible bounds.
        Harness.waitForPicture("the markers in view", () -> markerNames(map).equals(set("故宫")));

        // Two zoom-out taps end at zoom 10, and the wider bounds then hold a second region.
        Harness.tap(main, R.id.btnMapZoomOut);
        Harness.tap(main, R.id.btnMapZoomOut);
        assertEquals(10f, map.getMapStatus().zoom, 0.01);
        Harness.waitForPicture("the markers of the wider view", () -> markerNames(map).equals(set("故宫", "颐和园")));

        // Typing alone starts the search: no button is tapped, and the map then centres on the
        // found region at zoom 21.
        Harness.type(main, R.id.editMapSearch, "外滩");
        Harness.waitUntil("the found region", () -> near(map.getMapStatus(), 31.238, 121.489));
        assertEquals(21f, map.getMapStatus().zoom, 0.01);
        Harness.waitForPicture("its marker", () -> markerNames(map).equals(set("外滩")));
        // The map is centred on the found region, so a tap at the map's middle hits its marker and
        // opens RegionMapActivity.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        assertEquals("外滩", ((STRegion) started(main, RegionMapActivity.class)
                .getParcelableExtra("selected_region")).name);

        Harness.tap(main, R.id.rlSearchBar);
        // The search bar opens the region search with search_mode 0; -1 would mean the extra is
        // missing.
        assertEquals(0, started(main, RegionSearchActivity.class).getIntExtra("search_mode", -1));
        // Emptying the search box asks nothing (no progress shown).
        ((EditText) main.findViewById(R.id.editMapSearch)).setText("");
        // The latest dialog is still the earlier search's progress, now closed; a new request
        // would have shown a fresh one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The position button starts location updates; the simulated GPS fix below is delivered to
        // the registered listeners.
        Harness.tap(main, R.id.imgMapPosition);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.245);
        here.setLongitude(120.145);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Harness.waitUntil("my position", () -> near(map.getMapStatus(), 30.245, 120.145));
        // Once centred on the fix, the only region within bounds must be the one near it.
        Harness.waitForPicture("the region there", () -> markerNames(map).equals(set("西湖")));
    }

    /** Jobs 2 and 4: a closed main screen no longer asks for its position and its gallery turns no more. */
    @Test
    public void closedMainScreenStopsLocatingAndTheGallery() throws InterruptedException {
        Harness.backend();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits like openMain but keeps the controller, which the lifecycle steps below need.
        Harness.waitUntil("the regions and news", () -> main.mNewsAdapter.getItemCount() == 10);
        Harness.tap(main, R.id.imgMapPosition);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        HorizontalPager gallery = main.findViewById(R.id.galleryComment);
        int screen = gallery.getCurrentScreen();
        // Real time passes because the gallery turns from a timer; settle then runs anything it
        // posted, and the page must not have changed.
        Thread.sleep(4500);
        settle();
        assertEquals(screen, gallery.getCurrentScreen());
    }

    /** Job 5: hold the record button, speak; the words heard open the region search with them. */
    @Test
    public void voiceSearchOpensRegionSearchWithWordsHeard() {
        // speak holds and releases the record button, so a recognizer exists to feed results to.
        MainActivity main = speak();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("故宫")));
        // Feeds a single recognized word, which must arrive as the keyword extra of the search
        // screen.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("故宫", started(main, RegionSearchActivity.class).getStringExtra("keyword"));
    }

    /** Job 5, nothing heard: the no-results toast and no search. */
    @Test
    public void voiceSearchWithNothingHeardToasts() {
        MainActivity main = speak();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.voice_reg_no_results), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Job 6: logged in, the Mine tab shows the account and avatar, and each entry opens its screen. */
    @Test
    public void mineEntriesOpenTheirScreensWhenLoggedIn() {
        Backend backend = Harness.backend();
        // Signing up leaves the user logged in, which opens the gated Mine entries.
        Harness.signUp(backend, "13800000001", "abc12345");
        AppPref.setAvatar(app(), IMG + "avatar1.png"); // as stored after an avatar upload
        MainActivity main = openMain();
        Harness.tap(main, R.id.imgMine);
        assertEquals("13800000001", ((TextView) main.findViewById(R.id.txtAccount)).getText().toString());
        ImageView avatar = main.findViewById(R.id.imgMyPhoto);
        // The avatar is fetched from the stored address; 480 is the served picture's width.
        Harness.waitForPicture("the avatar", () -> bitmapWidth(avatar) == 480);

        // ids and screens are parallel: tapping ids[i] must start screens[i], and started consumes
        // each intent so the next pass sees only its own.
        int[] ids = {R.id.rlMinePerson, R.id.rlMinePayList, R.id.rlMineMember, R.id.rlMineFeedback,
                R.id.rlMineAboutUs, R.id.imgAlarm, R.id.imgMyPhoto};
        Class<?>[] screens = {AccountActivity.class, MyPayListActivity.class, MemberActivity.class,
                FeedbackActivity.class, AboutUsActivity.class, AlarmListActivity.class, PersonActivity.class};
        for (int i = 0; i < ids.length; i++) {
            Harness.tap(main, ids[i]);
            started(main, screens[i]);
        }
        Harness.tap(main, R.id.txtAccount);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Job 6, logged out: the gated entries and the account line lead to login; alarm and photo do nothing. */
    @Test
    public void mineEntriesLeadToLoginWhenLoggedOut() {
        Harness.backend();
        MainActivity main = openMain();
        Harness.tap(main, R.id.imgMine);
        assertEquals(main.getString(R.string.dengluzhuce),
                ((TextView) main.findViewById(R.id.txtAccount)).getText().toString());
        // Each gated entry, the account line included, must start the phone login instead of its
        // screen.
        for (int id : new int[] {R.id.txtAccount, R.id.rlMinePerson, R.id.rlMinePayList, R.id.rlMineMember,
                R.id.rlMineFeedback}) {
            Harness.tap(main, id);
            started(main, LoginPhoneActivity.class);
        }
        Harness.tap(main, R.id.rlMineAboutUs);
        started(main, AboutUsActivity.class);
        // Logged out, alarm and photo start nothing; About's intent was already consumed, so the
        // queue must be empty.
        Harness.tap(main, R.id.imgAlarm);
        Harness.tap(main, R.id.imgMyPhoto);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Job 7: a user who logged in with account and password is logged in again once the news arrive. */
    @Test
    public void accountUserIsLoggedInAgainAtStart() {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000002", "abc12345");
        // An account and password login stores login mode 0, which is the mode the main screen
        // logs in again with.
        LoginAccountActivity login = Robolectric.buildActivity(LoginAccountActivity.class).setup().get();
        Harness.type(login, R.id.editZhangHu, "13800000002");
        Harness.type(login, R.id.editMiMa, "abc12345");
        Harness.tap(login, R.id.btnDengLu);
        Harness.waitUntil("the login", login::isFinishing);
        int session = AppPref.getLoginid(app());

        MainActivity main = openMain();
        // The automatic login runs after the news arrive, so it is awaited separately from
        // openMain.
        Harness.waitUntil("the new session", () -> AppPref.getLoginid(main) > session);
        assertTrue(AppPref.getIsLogin(main));
        assertEquals(10, main.mNewsAdapter.getItemCount());
    }

    /** Job 7 rules: no login again after a phone/sign-up login; a refused stored password shows the server's word. */
    @Test
    public void autoLoginOnlyForAccountModeAndShowsRefusal() throws InterruptedException {
        Backend backend = Harness.backend();
        Harness.signUp(backend, "13800000003", "abc12345");
        int session = AppPref.getLoginid(app());
        // After a sign-up the stored mode is 1; half a second of real time plus a looper run gives
        // a wrong login the chance to happen.
        MainActivity main = openMain();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(session, AppPref.getLoginid(main));

        // Switching the stored mode to account login with a password the backend never had makes
        // the next start try and fail.
        AppPref.setLoginMode(app(), 0);
        AppPref.setPassword(app(), "changed1");
        openMain();
        Harness.waitUntil("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Preferences are shared, so reading through the first screen sees the same session
        // number, which the refusal must leave as it was.
        assertEquals(session, AppPref.getLoginid(main));
    }

    /** The city entry opens the city list for the current city. */
    @Test
    public void cityEntryOpensCityListOfCurrentCity() {
        Harness.backend();
        MainActivity main = openMain();
        Harness.tap(main, R.id.imgSearch);
        CityListActivity cities = Harness.next(main, CityListActivity.class);
        assertEquals("北京", ((TextView) cities.findViewById(R.id.txtDaoShiMingCheng)).getText().toString());
        // Its first request names no state (the city's state is not known here): the stand-in says so.
        Harness.waitUntil("the answer for the list", () -> "地区不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---------------------------------------------------------------- steps

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity as the splash leaves it, once the recommended regions and the first news have arrived. */
    private static MainActivity openMain() {
        // setup runs create through resume; the wait covers the first two requests, regions and
        // news.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.waitUntil("the regions and news", () -> main.mNewsAdapter.getItemCount() == 10);
        settle();
        // getNextStartedActivity removes one intent per call, so the empty loop drains every
        // intent the start queued.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission request of the start
        }
        return main;
    }

    /** Lets layout and short animations run. */
    private static void settle() {
        // idleFor advances the paused clock by 500 ms, running tasks posted with delays inside
        // that span, such as layout passes and short animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static MainActivity speak() {
        Harness.backend();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openMain();
        View record = main.findViewById(R.id.imgRecord);
        // Down at 10,10 then up 100 ms later on the same spot, as a short hold.
        touch(record, MotionEvent.ACTION_DOWN, 10, 10, 0);
        touch(record, MotionEvent.ACTION_UP, 10, 10, 100);
        return main;
    }

    private static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent compares null with the expected name, giving an assertion message
        // instead of a NullPointerException.
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** The screen, its name and the dots (only the screen's dot selected). */
    private static void assertGalleryAt(MainActivity main, int screen) {
        assertEquals(screen, ((HorizontalPager) main.findViewById(R.id.galleryComment)).getCurrentScreen());
        assertEquals(GALLERY[screen], ((TextView) main.findViewById(R.id.txtGalleryName)).getText().toString());
        ViewGroup dots = main.findViewById(R.id.llImgCount);
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Each dot's drawable must come from circle_select for the current screen and
            // circle_deselect for all others.
            Drawable dot = ((ImageView) dots.getChildAt(i)).getDrawable();
            assertEquals(i == screen ? R.drawable.circle_select : R.drawable.circle_deselect,
                    shadowOf(dot).getCreatedFromResId());
        }
    }

    private static void touch(View view, int action, float x, float y, long at) {
        long t = SystemClock.uptimeMillis();
        // Both times are on the uptime clock: the event starts at t and happens at offset ms
        // later, with meta state 0.
        MotionEvent event = MotionEvent.obtain(t, t + at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down at one point and moved to another in two steps, then lifted. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0, 0);
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 50);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1, 100);
        touch(view, MotionEvent.ACTION_UP, x1, y1, 150);
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(view, MotionEvent.ACTION_UP, x, y, 50);
    }

    /** Scrolls the list to its end and pulls up there. */
    private static void pullUp(RecyclerView list, View refresh) {
        // Scrolls to the last item first; the 300-pixel upward drag on the refresh layout then
        // counts as a pull at the end.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
        drag(refresh, 100, 400, 100, 100);
        settle();
    }

    /** Scrolls the list to its top and pulls down there. */
    private static void pullDown(RecyclerView list, View refresh) {
        list.scrollToPosition(0);
        settle();
        drag(refresh, 100, 100, 100, 400);
        settle();
    }

    private static String rowTitle(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, so callers scroll
        // and settle first.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.txtSubTitle)).getText().toString();
    }

    private static int bitmapWidth(ImageView view) {
        Drawable d = view.getDrawable();
        // -1 marks anything but a bitmap, such as no drawable or a placeholder resource.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static MapView mapView(MainActivity main) {
        ViewGroup panel = main.findViewById(R.id.rlParentDiTu);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof MapView) {
                return (MapView) panel.getChildAt(i);
            }
        }
        throw new AssertionError("no map view");
    }

    private static Set<String> markerNames(BaiduMap map) {
        Set<String> names = new TreeSet<>();
        // Only markers inside the current bounds count; each carries its STRegion under
        // marker_info.
        for (Marker marker : map.getMarkersInBounds(map.getMapStatus().bound)) {
            names.add(((STRegion) marker.getExtraInfo().getParcelable("marker_info")).name);
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    private static boolean near(MapStatus status, double lat, double lng) {
        // Within 1e-4 degrees on each axis, roughly 11 m of latitude.
        return Math.abs(status.target.latitude - lat) < 1e-4 && Math.abs(status.target.longitude - lng) < 1e-4;
    }
}
