/*
 * Covers the region screens: the city list, the state picker with its domestic list and foreign
 * country grid, and region search. Each screen is opened through PlacesTest's open with the extras
 * its caller would pass. Lists fill asynchronously, so tests wait with Harness.waitUntil on
 * adapters or child counts before reading them. The city-list test chains two screens by hand,
 * passing the picker's result intent back with receiveResult. names reads SortModel names straight
 * from a ListView's adapter, in adapter order.
 */
package com.valbefen.daoyou;

import static com.valbefen.daoyou.PlacesTest.nextStarted;
import static com.valbefen.daoyou.PlacesTest.open;
import static com.valbefen.daoyou.PlacesTest.text;
import static com.valbefen.daoyou.PlacesTest.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valbefen.daoyou.activity.CityListActivity;
import com.valbefen.daoyou.activity.CountryListActivity;
import com.valbefen.daoyou.activity.PlaceListActivity;
import com.valbefen.daoyou.activity.RegionMapActivity;
import com.valbefen.daoyou.activity.RegionSearchActivity;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.data.STRegionSearchResult;
import com.valbefen.daoyou.data.SortModel;
import com.valbefen.daoyou.view.SideBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegionsTest {

    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    @Before
    public void setUp() {
        // Called before every test for its effect; the return value is not kept.
        Harness.backend();
    }

    /** CityListActivity as MainActivity's imgSearch opens it: the current city, type 0. */
    private CityListActivity openCityList() {
        // Only the name is set on the search result.
        STRegionSearchResult city = new STRegionSearchResult();
        city.name = "北京";
        return open(CityListActivity.class, new Intent().putExtra("search_result", city));
    }

    private CountryListActivity openStatePicker() {
        CountryListActivity picker = open(CountryListActivity.class, new Intent());
        ListView list = picker.findViewById(R.id.listCities);
        // Waits for both the list's adapter and a non-empty foreign grid, so callers can read
        // either at once.
        Harness.waitUntil("the states", () -> list.getAdapter() != null
                && ((GridView) picker.findViewById(R.id.gridCities)).getCount() > 0);
        return picker;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads adapter items rather than views, so every row counts whether or not it is laid
        // out; each item must be a SortModel.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((SortModel) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /** Jobs 19, 20: a state picked in CountryListActivity loads its regions; a row's picture opens the map. */
    @Test
    public void cityListShowsPickedStateRegionsAndOpensMap() {
        CityListActivity cityList = openCityList();
        // The screen's first load ends when its progress dialog closes; the city name is read only
        // after that.
        Harness.waitUntil("the first answer", () -> !cityList.prog_dlg.isShowing());
        assertEquals("北京", text(cityList, R.id.txtDaoShiMingCheng));
        Harness.tap(cityList, R.id.txtDaoShiMingCheng);
        // Peeking leaves the request queued so Harness.next can still start the picker; the peeked
        // intent is kept for receiveResult to match the request code.
        Intent pick = shadowOf(cityList).peekNextStartedActivityForResult().intent;
        CountryListActivity picker = Harness.next(cityList, CountryListActivity.class);
        ListView states = picker.findViewById(R.id.listCities);
        Harness.waitUntil("the states", () -> states.getAdapter() != null);
        // The index is looked up by name because the pinyin sort decides the position.
        int beijing = names(states).indexOf("北京");
        states.performItemClick(null, beijing, beijing);
        // The picker's result is handed back by hand, since the two activities are built
        // separately and nothing delivers it otherwise.
        shadowOf(cityList).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        ListView list = cityList.findViewById(R.id.listJingDian);
        // Two rows are expected; the row at index 1 is the one checked.
        Harness.waitUntil("the regions", () -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("中国", text(cityList, R.id.txtShengMingCheng));
        View row = list.getChildAt(1);
        assertEquals("颐和园", text(row, R.id.txtName));
        assertEquals("以昆明湖和万寿山为基址的清代皇家园林。", text(row, R.id.txtHint));
        assertEquals("3个景点", text(row, R.id.txtGeShu));
        row.findViewById(R.id.imgBack).performClick();
        Intent map = nextStarted(cityList, RegionMapActivity.class);
        // The map intent carries the row's region, uid 3, under selected_region.
        assertEquals(3, ((STRegion) map.getParcelableExtra("selected_region")).uid);
    }

    /** Job 20, international: country tabs, each showing its states; a state is returned with its country. */
    @Test
    public void statePickerReturnsStateOfCountryTab() {
        CountryListActivity picker = openStatePicker();
        Harness.tap(picker, R.id.txtGuoJi);
        LinearLayout tabs = picker.findViewById(R.id.llCountries);
        // Two country tabs, and the grid already shows two states for the first tab before any tab
        // is clicked.
        assertEquals(2, tabs.getChildCount());
        assertEquals("日本", ((TextView) tabs.getChildAt(0)).getText().toString());
        GridView grid = picker.findViewById(R.id.gridCities);
        assertEquals(2, grid.getCount());
        tabs.getChildAt(1).performClick();
        // Clicking the second tab reloads the grid, hence the wait for its first state's name.
        Harness.waitUntil("the states of France", () -> grid.getChildCount() == 2
                && text(grid.getChildAt(0), R.id.txtName).equals("巴黎大区"));
        // Switching to the domestic view and back keeps the second tab selected: the state
        // returned below belongs to its country.
        Harness.tap(picker, R.id.txtGuoNei);
        Harness.tap(picker, R.id.txtGuoJi);
        grid.getChildAt(1).findViewById(R.id.txtName).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The grid cell's txtName click sets the result with the state's uid, its name and its
        // country's name.
        assertEquals(11, result.getIntExtra("selected_state_uid", 0));
        assertEquals("普罗旺斯", result.getStringExtra("selected_state_name"));
        assertEquals("法国", result.getStringExtra("selected_country"));
    }

    /** Domestic states in pinyin order with a letter over each group; the side bar jumps to a letter. */
    @Test
    public void statesSortedByPinyinAndSideBarJumpsToLetter() {
        CountryListActivity picker = openStatePicker();
        ListView list = picker.findViewById(R.id.listCities);
        // Seven states in pinyin order; the one at position 3 is the first of the S group, so its
        // catalog header shows S.
        assertEquals(List.of("安徽", "北京", "广东", "上海", "陕西", "四川", "浙江"), names(list));
        assertEquals("S", text(list.getAdapter().getView(3, null, list), R.id.catalog));

        SideBar bar = picker.findViewById(R.id.sidrbar);
        // The bar is split into 27 equal rows, A to Z then #, and each touch lands in the middle
        // of a row.
        float row = bar.getHeight() / 27f;    // A..Z, #
        // Row 18 is S; the overlay shows the letter and the list jumps to position 3, the first S
        // state.
        touch(bar, 1, 18.5f * row);           // S
        assertEquals("S", text(picker, R.id.dialog));
        assertEquals(3, list.getSelectedItemPosition());
        touch(bar, 1, 25.5f * row);           // Z
        // Row 25 is Z, whose only state sits at position 6.
        assertEquals(6, list.getSelectedItemPosition());
        touch(bar, 1, 2.5f * row);            // C: no state, the list stays
        // Row 2 is C, which has no state, so the selection stays at 6; by now the letter overlay
        // is INVISIBLE.
        assertEquals(6, list.getSelectedItemPosition());
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.dialog).getVisibility());
    }

    /** The filter box narrows the states (and the foreign grid) by name or pinyin prefix; clearing restores them. */
    @Test
    public void filterNarrowsStatesByNameOrPinyin() {
        CountryListActivity picker = openStatePicker();
        ListView list = picker.findViewById(R.id.listCities);
        GridView grid = picker.findViewById(R.id.gridCities);
        Harness.type(picker, R.id.editMingCheng, "东");
        // The character is not at the start of the name, so name matching is by containment, and
        // the grid narrows to one country's state as well.
        assertEquals(List.of("广东"), names(list));
        assertEquals(1, grid.getCount());
        Harness.type(picker, R.id.editMingCheng, "sh");
        // Lower-case sh matches the two states whose pinyin starts with it.
        assertEquals(List.of("上海", "陕西"), names(list));
        Harness.type(picker, R.id.editMingCheng, "SH");
        // Upper-case SH matches nothing, so the pinyin comparison is case-sensitive.
        assertEquals(List.of(), names(list));
        Harness.tap(picker, R.id.imgSouSuoQuXiao);
        // The cancel icon clears the filter, restoring all seven states and both grid entries.
        assertEquals(7, names(list).size());
        assertEquals(2, grid.getCount());
    }

    /** RegionSearchActivity as MainActivity's map search bar opens it. */
    private RegionSearchActivity openSearch() {
        return open(RegionSearchActivity.class, new Intent().putExtra("search_mode", 0).putExtra("city_name", "北京"));
    }

    private static void assertOpensPlaceList(Activity from, int regionUid) {
        // The next started activity must be PlaceListActivity, and its selected_region must carry
        // the given uid.
        Intent next = nextStarted(from, PlaceListActivity.class);
        assertEquals(regionUid, ((STRegion) next.getParcelableExtra("selected_region")).uid);
    }

    /** Job 21: typing lists the matching regions; a result opens PlaceListActivity. */
    @Test
    public void searchListsMatchesAndOpensPlaceList() {
        RegionSearchActivity search = openSearch();
        Harness.type(search, R.id.editKeyword, "宫");
        RecyclerView matches = search.findViewById(R.id.listJingQu);
        // Matches arrive asynchronously; two rows are expected, with uid 2 first.
        Harness.waitUntil("the matches", () -> matches.getChildCount() == 2);
        assertEquals("卢浮宫", text(matches.getChildAt(1), R.id.txtName));
        View row = matches.getChildAt(0);
        assertEquals("故宫", text(row, R.id.txtName));
        row.findViewById(R.id.rlSearchResult).performClick();
        assertOpensPlaceList(search, 2);
    }

    /** No match: the sorry line with the keyword and the recommended regions, which open too; clearing hides them. */
    @Test
    public void searchWithoutMatchShowsSorryAndRecommendedRegions() {
        RegionSearchActivity search = openSearch();
        Harness.type(search, R.id.editKeyword, "长城");
        RecyclerView recommended = search.findViewById(R.id.listRecommendJingQu);
        // With no match, the sorry line appears with the keyword formatted in, and four
        // recommended regions are listed.
        Harness.waitUntil("the recommended regions", () -> recommended.getChildCount() > 0);
        assertEquals(String.format(search.getString(R.string.format_search_result_sorry), "长城"),
                text(search, R.id.txtSorry));
        assertEquals(View.VISIBLE, search.findViewById(R.id.rlSorry).getVisibility());
        assertEquals(4, recommended.getAdapter().getItemCount());
        assertEquals("西湖", text(recommended.getChildAt(0), R.id.txtName));
        recommended.getChildAt(0).findViewById(R.id.rlSearchResult).performClick();
        // A recommended row opens PlaceListActivity just as a match does, here with uid 1.
        assertOpensPlaceList(search, 1);

        Harness.tap(search, R.id.imgCancelIcon);
        assertEquals(View.GONE, search.findViewById(R.id.rlSorry).getVisibility());
        // Cancelling hides the sorry line and empties the recommended adapter.
        assertEquals(0, recommended.getAdapter().getItemCount());

        // An answer that arrives after the text was cleared fills nothing.
        EditText keyword = search.findViewById(R.id.editKeyword);
        keyword.setText("长城");
        keyword.setText("");
        // The text is set and cleared before any answer is processed; settle then lets the late
        // answer arrive, and both checks must still see nothing filled.
        screens.settle();
        assertEquals(View.GONE, search.findViewById(R.id.rlSorry).getVisibility());
        assertEquals(0, recommended.getAdapter().getItemCount());
    }
}
