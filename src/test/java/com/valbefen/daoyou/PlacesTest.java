/*
 * Tests the region screens under Robolectric: the place list, the place detail and the Baidu
 * region map. West Lake is built locally as a region object and passed as an extra, and each test
 * waits for the data the screens load from the Harness backend. Guests see place 2 locked, and its
 * purchase dialog routes to login, membership or payment. A signed-up user's order is marked paid
 * on the backend, and the screens then unlock that user's places after a payment result or a fresh
 * open. Other tests cover the picture pager, language switching, the spoken guide's speed and
 * position, map fitting, markers, and the navigation intents.
 */
package com.valbefen.daoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.GroundOverlay;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.valbefen.daoyou.activity.LoginPhoneActivity;
import com.valbefen.daoyou.activity.MemberActivity;
import com.valbefen.daoyou.activity.PayRequstDialog;
import com.valbefen.daoyou.activity.PlaceDetailActivity;
import com.valbefen.daoyou.activity.PlaceListActivity;
import com.valbefen.daoyou.activity.RegionMapActivity;
import com.valbefen.daoyou.activity.RegionPayActivity;
import com.valbefen.daoyou.activity.RegionSearchActivity;
import com.valbefen.daoyou.data.STOrder;
import com.valbefen.daoyou.data.STPlace;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.view.HorizontalPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    /**
     * This region description is compared with displayed text and, in the English and overview
     * checks, with what the detail screen shows.
     */
    static final String DESC = "杭州西湖，三面环山，一水抱城，素有“人间天堂”之誉。";
    /**
     * Place 1's description is both the shown text and the spoken text; its length bounds the
     * playback position in the speech test.
     */
    static final String PLACE1 = "白堤东端的石拱桥，冬日雪景最为著名。";

    private Backend backend;

    @Before
    public void setUp() {
        // Every test gets its backend here; only tests that need a logged-in user call signUp on
        // it.
        backend = Harness.backend();
    }

    /** West Lake (region 1) as the server lists it. */
    static STRegion westLake() {
        // The box runs from 30.27,120.12 to 30.22,120.17, which is 0.05 degrees both ways. Its
        // midpoint is 30.245,120.145. The map test checks both the fit and the centre against
        // these numbers.
        STRegion r = new STRegion();
        r.uid = 1;
        r.name = "西湖";
        r.desc = DESC;
        r.mapthumbimg_url = "http://www.tourguide.example:90/img/region1_mapthumb.png";
        r.topleftlatitude = 30.27;
        r.topleftlongitude = 120.12;
        r.bottomrightlatitude = 30.22;
        r.bottomrightlongitude = 120.17;
        r.latitude = 30.245;
        r.longitude = 120.145;
        return r;
    }

    static <T extends Activity> T open(Class<T> cls, Intent extras) {
        // putExtras copies the given intent's extras into an explicit intent for cls; setup() then
        // brings the screen to resumed and visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(extras);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        // Delegates to the View overload, so one helper reads text both from screens and from list
        // or gallery rows.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps control `id` of the purchase dialog now showing. */
    static void choose(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the newest dialog is anything other than a showing purchase dialog,
        // instead of clicking in the wrong window.
        assertTrue(dialog instanceof PayRequstDialog && dialog.isShowing());
        dialog.findViewById(id).performClick();
        // Runs what the click posted to the main looper, such as starting the next screen or a
        // request, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down followed by an up at the same point and time, with no meta state, acts as a tap
        // on seek bars and the map view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted(Activity from, Class<?> cls) {
        // getNextStartedActivity consumes the intent and returns null when nothing was started, so
        // an absent start fails on getComponent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    static Intent startedForResult(Activity from, Class<?> cls, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        // The request codes used below are 1 for login, 2 for membership and 0 for payment.
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    private static PlaceListActivity openPlaceList() {
        PlaceListActivity screen = open(PlaceListActivity.class, new Intent().putExtra("selected_region", westLake()));
        ListView list = screen.findViewById(R.id.listJingDian);
        // A count of 5 is the header plus the four places that the header's count text reports.
        Harness.waitUntil("the places", () -> list.getAdapter().getCount() == 5);
        return screen;
    }

    /** Row of place i (from 0) below the header; null while the places reload. */
    private static View row(PlaceListActivity screen, int i) {
        ListView list = screen.findViewById(R.id.listJingDian);
        // Adapter position i+1 skips the header at 0. Passing a null convert view builds a fresh
        // row from the adapter, whatever is on screen. While the list reloads and holds fewer than
        // i+2 entries, the method returns null so waits can keep polling.
        return list.getAdapter().getCount() > i + 1 ? list.getAdapter().getView(i + 1, null, list) : null;
    }

    private static void tapPlace(PlaceListActivity screen, int i) {
        // Throws if the row is not there yet, so callers wait for the places first.
        row(screen, i).findViewById(R.id.rlSearchResult).performClick();
    }

    private static boolean locked(View row) {
        return row.findViewById(R.id.imgLock).getVisibility() == View.VISIBLE;
    }

    /** Place 1 of West Lake, as PlaceListActivity opens it for a guest. */
    private static PlaceDetailActivity openPlace1() {
        // The extras match what the list sends for a guest: region not paid, place 1 selected.
        return loaded(open(PlaceDetailActivity.class, new Intent().putExtra("selected_region", westLake())
                .putExtra("region_payed", false).putExtra("selected_place", 1)));
    }

    private static PlaceDetailActivity loaded(PlaceDetailActivity detail) {
        Gallery strip = detail.findViewById(R.id.galleryImages);
        // A strip count of 5 is position 0, which shows the region itself, plus the four places.
        Harness.waitUntil("the places", () -> strip.getAdapter() != null && strip.getAdapter().getCount() == 5);
        return detail;
    }

    /** Job 22 (guest): region header and places; a free place opens, a locked one asks to log in first. */
    @Test
    public void placeListShowsRegionAndPlacesWithLocks() {
        PlaceListActivity screen = openPlaceList();
        assertEquals("西湖", text(screen, R.id.txtName));
        assertEquals(DESC, text(screen, R.id.txtHint));
        assertEquals("4个景点", text(screen, R.id.txtGeShu));
        assertEquals("1.断桥残雪", text(row(screen, 0), R.id.txtName));
        assertFalse(locked(row(screen, 0)));
        assertEquals("2.苏堤春晓", text(row(screen, 1), R.id.txtName));
        assertTrue(locked(row(screen, 1)));

        tapPlace(screen, 0);
        Intent detail = nextStarted(screen, PlaceDetailActivity.class);
        assertEquals(1, detail.getIntExtra("selected_place", -1));
        // The first rlSearchResult in the screen's hierarchy opens the detail with selected_place
        // 0, which is the region overview.
        screen.findViewById(R.id.rlSearchResult).performClick();
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("selected_place", -1));

        tapPlace(screen, 1);
        // A guest buying is sent to login for a result, request code 1, instead of creating an
        // order.
        choose(R.id.btnGouMaiJingQu);
        startedForResult(screen, LoginPhoneActivity.class, 1);
    }

    /** Lock rule: a region bought through the dialog, once paid, unlocks list and detail. */
    @Test
    public void boughtRegionUnlocksPlacesInListAndDetail() {
        Harness.signUp(backend, "13800000221", "pass22");
        PlaceListActivity screen = openPlaceList();
        tapPlace(screen, 1);
        // The membership button opens MemberActivity with request code 2 and no order; the place
        // is tapped again to reopen the dialog.
        choose(R.id.btnKaiTongHuiYuan);
        startedForResult(screen, MemberActivity.class, 2);

        tapPlace(screen, 1);
        choose(R.id.btnGouMaiJingQu);
        Harness.waitUntil("the order", () -> "订单创建成功".equals(ShadowToast.getTextOfLatestToast()));
        Intent pay = startedForResult(screen, RegionPayActivity.class, 0);
        STOrder order = pay.getParcelableExtra("selected_order");
        assertEquals(backend.lastOrderUid(), order.uid);
        assertEquals(1, order.region.uid);

        // The order is paid on the backend only; the screen learns of it by reloading after the
        // result below.
        backend.markOrderPaid(order.uid);
        // A RESULT_OK result makes the list reload, during which row() can return null, so the
        // wait allows for that.
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, null);
        Harness.waitUntil("the unlocked places", () -> row(screen, 1) != null && !locked(row(screen, 1)));
        tapPlace(screen, 1);
        PlaceDetailActivity detail = loaded(Harness.next(screen, PlaceDetailActivity.class));
        Gallery strip = detail.findViewById(R.id.galleryImages);
        assertFalse(locked(strip.getAdapter().getView(3, null, strip)));
        // Position 3 with id 3 selects place 3, which is unlocked in the detail screen too because
        // the reload marked the region paid.
        strip.performItemClick(null, 3, 3);
        assertEquals("3.雷峰塔", text(detail, R.id.txtTitle));
    }

    /** Job 23: pictures cycle; description expands; English; the strip selects places, a locked one offers purchase. */
    @Test
    public void placeDetailCyclesPicturesAndSwitchesPlaceAndLanguage() {
        PlaceDetailActivity detail = openPlace1();
        assertEquals("1.断桥残雪", text(detail, R.id.txtTitle));
        assertEquals(PLACE1, text(detail, R.id.txtPlaceDesc));
        HorizontalPager pictures = detail.findViewById(R.id.pagerImages);
        // Place 1 has two pictures, and the pager moves to the second one by itself.
        assertEquals(2, pictures.getChildCount());
        Harness.waitUntil("the next picture", () -> pictures.getCurrentScreen() == 1);

        Harness.tap(detail, R.id.imgExtend);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlJingDianDescs).getVisibility());
        Harness.tap(detail, R.id.txtPlaceDescUp);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.rlJingDianDescs).getVisibility());

        Harness.tap(detail, R.id.llYingYu);
        assertEquals("A stone arch bridge at the east end of Bai Causeway, famous for its winter snow.",
                text(detail, R.id.txtPlaceDesc));

        Gallery strip = detail.findViewById(R.id.galleryImages);
        // Position 2 is place 2, locked for a guest, so the click shows the purchase dialog
        // instead of switching place.
        assertTrue(locked(strip.getAdapter().getView(2, null, strip)));
        strip.performItemClick(null, 2, 2);
        // Closing the dialog with imgGuanBi leaves the current place unchanged.
        choose(R.id.imgGuanBi);
        assertEquals("1.断桥残雪", text(detail, R.id.txtTitle));
        // Back to Chinese before opening the overview, so the region text compares with DESC.
        Harness.tap(detail, R.id.llZhongWen);
        strip.performItemClick(null, 0, 0);
        assertEquals("西湖", text(detail, R.id.txtTitle));
        assertEquals(DESC, text(detail, R.id.txtPlaceDesc));
    }

    /** Job 23, bought from the detail screen: once paid the places unlock and the overview holds each picture once. */
    @Test
    public void regionBoughtInDetailUnlocksPlacesWithEachPictureOnce() {
        Harness.signUp(backend, "13800000231", "pass23");
        PlaceDetailActivity detail = openPlace1();
        Gallery strip = detail.findViewById(R.id.galleryImages);
        strip.performItemClick(null, 2, 2);
        choose(R.id.btnGouMaiJingQu);
        Harness.waitUntil("the order", () -> "订单创建成功".equals(ShadowToast.getTextOfLatestToast()));
        Intent pay = startedForResult(detail, RegionPayActivity.class, 0);
        backend.markOrderPaid(((STOrder) pay.getParcelableExtra("selected_order")).uid);
        shadowOf(detail).receiveResult(pay, Activity.RESULT_OK, null);
        Harness.waitUntil("the unlocked places", () -> strip.getAdapter().getCount() == 5
                && !locked(strip.getAdapter().getView(2, null, strip)));
        strip.performItemClick(null, 0, 0);
        HorizontalPager pictures = detail.findViewById(R.id.pagerImages);
        // The count is 7, the sum of the region's 1 picture and its places' 2, 2, 1 and 1. Any
        // picture added twice during the reload after payment would raise it.
        assertEquals(1 + 2 + 2 + 1 + 1, pictures.getChildCount());   // the region's, then each place's
    }

    private static int iconOf(View view) {
        // Compares icons by the drawable resource they were created from, so play and stop can be
        // told apart.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Job 23, the spoken guide: play at the chosen speed, stop, resume from a dragged position. */
    @Test
    public void spokenGuidePlaysStopsAndResumesFromPosition() {
        PlaceDetailActivity detail = openPlace1();
        ((SeekBar) detail.findViewById(R.id.seekVoiceSpeed)).setProgress(8);
        // Speed is set to 8 before playing so that the first utterance carries that rate.
        View play = detail.findViewById(R.id.imgPlay);
        play.performClick();
        assertEquals(R.drawable.stop_icon, iconOf(play));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init callback is fired by hand; nothing is spoken until it reports SUCCESS.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PLACE1, shadowOf(engine).getLastSpokenText());
        // Together with the 60 for speed 3 below, this gives rate = speed × 20, for example 8 × 20
        // = 160.
        assertEquals(160, ((Bundle) ReflectionHelpers.getField(engine, "mParams")).getInt("rate"));    // speed 8 of 5
        assertEquals(R.drawable.play_icon, iconOf(play));    // spoken to the end

        // The first click starts speaking and the second stops it, so the engine ends stopped with
        // the play icon back.
        play.performClick();
        play.performClick();
        assertTrue(shadowOf(engine).isStopped());
        assertEquals(R.drawable.play_icon, iconOf(play));

        SeekBar position = detail.findViewById(R.id.seekPlay);
        // A tap at the middle of the seek bar sets a position partway through the text.
        touch(position, position.getWidth() / 2f, position.getHeight() / 2f);
        int from = position.getProgress();
        assertTrue(from > 0);
        Harness.tap(detail, R.id.imgPlay);
        // The position is a character offset: playback resumes with PLACE1 from index `from`.
        assertEquals(PLACE1.substring(from), shadowOf(engine).getLastSpokenText());

        // A new speed while speaking: the guide goes on at that speed.
        play.performClick();
        ((SeekBar) detail.findViewById(R.id.seekVoiceSpeed)).setProgress(3);
        // Lets the speed change posted on the main looper take effect on the utterance in
        // progress; 3 × 20 gives the rate of 60.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, ((Bundle) ReflectionHelpers.getField(engine, "mParams")).getInt("rate"));
        assertEquals(R.drawable.play_icon, iconOf(play));    // spoken to the end

        // A position dragged in the longer overview text: another place plays from its own start.
        Gallery strip = detail.findViewById(R.id.galleryImages);
        // The overview's text is longer than PLACE1, so the bar can reach offsets that are beyond
        // place 1's text.
        strip.performItemClick(null, 0, 0);
        touch(position, position.getWidth() * 0.95f, position.getHeight() / 2f);
        // A position past PLACE1's end is kept only while the overview is shown.
        assertTrue(position.getProgress() > PLACE1.length());
        strip.performItemClick(null, 1, 1);
        Harness.tap(detail, R.id.imgPlay);
        // Switching place resets the position, so place 1 is spoken in full instead of being cut
        // at an out-of-range offset.
        assertEquals(PLACE1, shadowOf(engine).getLastSpokenText());
    }

    /** Job 23: a language chosen while the places are not there keeps the screen; a closed screen stops its pictures. */
    @Test
    public void placeDetailWithoutPlacesTakesLanguageAndClosedOneStopsPictures() throws InterruptedException {
        STRegion unknown = westLake();
        // Uid 99 is not known to the backend, so the detail screen gets the refusal toast and no
        // places.
        unknown.uid = 99;
        PlaceDetailActivity missing = open(PlaceDetailActivity.class, new Intent().putExtra("selected_region", unknown));
        Harness.waitUntil("the refusal", () -> "景区不存在".equals(ShadowToast.getTextOfLatestToast()));
        Harness.tap(missing, R.id.llYingYu);
        // With no place loaded, choosing English leaves the description empty and the screen open.
        assertEquals("", text(missing, R.id.txtPlaceDesc));

        // The controller is kept so the screen can be driven through pause, stop and destroy.
        ActivityController<PlaceDetailActivity> controller = Robolectric.buildActivity(PlaceDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlaceDetailActivity.class)
                        .putExtra("selected_region", westLake()).putExtra("selected_place", 1)).setup();
        HorizontalPager pictures = loaded(controller.get()).findViewById(R.id.pagerImages);
        controller.pause().stop().destroy();
        int screen = pictures.getCurrentScreen();
        // Real time passes so that any picture timer still running would post a page change; idle
        // would then apply it, and an unchanged page shows the cycling ended with the screen.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen, pictures.getCurrentScreen());
    }

    /**
     * Tolerance for comparing degrees and zoom levels.
     */
    private static final double EPS = 1e-4;

    private static RegionMapActivity openMap() {
        RegionMapActivity screen = open(RegionMapActivity.class, new Intent().putExtra("selected_region", westLake()));
        // Five markers are on the map once the places have loaded.
        Harness.waitUntil("the place markers", () -> markers(screen).size() == 5);
        return screen;
    }

    private static BaiduMap map(Activity screen) {
        return ((MapView) screen.findViewById(R.id.bmapView)).getMap();
    }

    private static List<Marker> markers(Activity screen) {
        // Bounds spanning the whole globe return every marker on the map.
        return map(screen).getMarkersInBounds(new LatLngBounds.Builder()
                .include(new LatLng(-90, -180)).include(new LatLng(90, 180)).build());
    }

    /** Width of the marker's picture: 66 px for the red (selected) one, 56 for blue. */
    private static int iconWidth(Marker marker) {
        // Reads the marker's icon bitmap by reflection, since its size is what tells the selected
        // marker apart.
        Object icon = ReflectionHelpers.getField(marker, "icon");
        return ((android.graphics.Bitmap) ReflectionHelpers.getField(icon, "bitmap")).getWidth();
    }

    /** A tap on marker i: the map moves there, zoomed in (markers apart), and its centre is tapped. */
    private static void tapMarker(Activity screen, int i) {
        // Each marker carries its place under "marker_info"; its coordinates drive the move below.
        STPlace place = markers(screen).get(i).getExtraInfo().getParcelable("marker_info");
        // Zoom 16 spreads the markers apart, so a tap at the view's centre hits only this one.
        map(screen).animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(place.latitude, place.longitude), 16));
        shadowOf(Looper.getMainLooper()).idle();
        View view = screen.findViewById(R.id.bmapView);
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Job 24: fitted map, overlay picture, place markers, zoom; a tapped marker turns red with its info. */
    @Test
    public void regionMapShowsPlacesAndTappedPlace() {
        RegionMapActivity screen = openMap();
        BaiduMap map = map(screen);
        // The overlay is found among the map's overlays read by reflection, once its picture has
        // loaded.
        Harness.waitForPicture("the overlay picture", () ->
                ((List<?>) ReflectionHelpers.getField(map, "overlays")).stream().anyMatch(o -> o instanceof GroundOverlay));
        MapStatus status = map.getMapStatus();    // fitted: the region's box fills one side of the view
        double w = status.bound.northeast.longitude - status.bound.southwest.longitude;
        double h = status.bound.northeast.latitude - status.bound.southwest.latitude;
        assertEquals(120.145, status.target.longitude, EPS);
        // The region box is 0.05 degrees each way, so the fitted view covers at least 0.05 in both
        // directions and exactly 0.05 in the limiting one, within EPS.
        assertTrue(w > 0.05 - EPS && h > 0.05 - EPS && (Math.abs(w - 0.05) < EPS || Math.abs(h - 0.05) < EPS));

        float zoom = status.zoom;
        Harness.tap(screen, R.id.btnMapZoomIn);
        // Each zoom button changes the level by exactly 1.
        assertEquals(zoom + 1, map.getMapStatus().zoom, EPS);
        Harness.tap(screen, R.id.btnMapZoomOut);
        assertEquals(zoom, map.getMapStatus().zoom, EPS);

        tapMarker(screen, 1);
        assertEquals("断桥残雪", text(screen, R.id.txtRegionHint));
        MapView view = screen.findViewById(R.id.bmapView);
        // Tapping marker 1 adds one child to the map view, its info window.
        assertEquals(1, view.getChildCount());    // the info window with the picture
        for (int i = 0; i < 5; i++)
            assertEquals(i == 1 ? 66 : 56, iconWidth(markers(screen).get(i)));
        touch(view, 2, view.getHeight() - 2);    // below the info window, off the markers
        // A tap away from the info window and the markers removes the window.
        assertEquals(0, view.getChildCount());

        Harness.tap(screen, R.id.rlExplain);
        Intent detail = nextStarted(screen, PlaceDetailActivity.class);
        // The explain bar opens the detail for the tapped place, place 1.
        assertEquals(1, detail.getIntExtra("selected_place", -1));
        Harness.tap(screen, R.id.imgRegionList);
        assertEquals(1, ((STRegion) nextStarted(screen, PlaceListActivity.class)
                .getParcelableExtra("selected_region")).uid);
    }

    /** Job 24: my position; navigation to the destination chosen in RegionSearchActivity (mode 2): market or geo view. */
    @Test
    public void regionMapShowsMyPositionAndNavigatesToChosenDestination() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted first, so the position button can start location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RegionMapActivity screen = openMap();
        Harness.tap(screen, R.id.imgPosition);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.26);
        here.setLongitude(120.16);
        // The simulated GPS fix is delivered through the LocationManager shadow; idle lets the map
        // recentre on it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30.26, map(screen).getMapStatus().target.latitude, EPS);
        assertEquals(120.16, map(screen).getMapStatus().target.longitude, EPS);

        Harness.tap(screen, R.id.llDest);
        // Peeked before Harness.next, so the same intent can be handed back with the search
        // screen's result.
        Intent started = shadowOf(screen).peekNextStartedActivity();
        RegionSearchActivity search = Harness.next(screen, RegionSearchActivity.class);
        Harness.type(search, R.id.editKeyword, "外滩");
        RecyclerView matches = search.findViewById(R.id.listJingQu);
        Harness.waitUntil("the match", () -> matches.getChildCount() == 1);
        matches.getChildAt(0).findViewById(R.id.rlSearchResult).performClick();
        // Returns the search screen's chosen destination to the map's onActivityResult, which
        // shows its name.
        shadowOf(screen).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("外滩", text(screen, R.id.txtDestName));

        Harness.tap(screen, R.id.imgNavigation);
        // Without the map application installed, a toast appears and its market page is started.
        assertEquals("请先安装地图应用", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.baidu.BaiduMap", shadowOf(screen).getNextStartedActivity().getDataString());
        PackageInfo baiduMap = new PackageInfo();
        baiduMap.packageName = "com.baidu.BaiduMap";
        shadowOf(app.getPackageManager()).installPackage(baiduMap);
        Harness.tap(screen, R.id.imgNavigation);
        // Once the package is installed, a geo URI opens with the region's centre coordinates and
        // the destination name as the query.
        assertEquals("geo:30.245,120.145?q=外滩", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** A locked place's purchase orders this region; once paid, the map opens the place. */
    @Test
    public void lockedPlaceBuysThisRegionAndOpensOncePaid() {
        Harness.signUp(backend, "13800000241", "pass24");
        RegionMapActivity screen = openMap();
        // Marker 2 is the locked place 2 for this new user.
        tapMarker(screen, 2);
        Harness.tap(screen, R.id.rlExplain);
        choose(R.id.btnGouMaiJingQu);
        Harness.waitUntil("the order", () -> "订单创建成功".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike the list and detail screens, the map starts payment with plain startActivity, so
        // no result comes back.
        STOrder order = nextStarted(screen, RegionPayActivity.class).getParcelableExtra("selected_order");
        assertEquals(backend.lastOrderUid(), order.uid);
        assertEquals(1, order.region.uid);

        backend.markOrderPaid(order.uid);
        // The map is reopened after the order is paid, so its fresh load sees the paid region.
        RegionMapActivity again = openMap();
        tapMarker(again, 2);
        Harness.tap(again, R.id.rlExplain);
        Intent detail = nextStarted(again, PlaceDetailActivity.class);
        assertEquals(2, detail.getIntExtra("selected_place", -1));
        // The detail is opened for place 2 with region_payed true, rather than showing the
        // purchase dialog.
        assertTrue(detail.getBooleanExtra("region_payed", false));
    }
}
