/*
 * Shows a search screen for scenic areas or regions: each change of the keyword field sends a
 * region search to the server, and the answer fills one of two lists whose backing ArrayLists are
 * shared with two RecyclerView adapters. An answer with a success value of 1 fills the
 * recommendation list and hides the plain list, while other answers fill the plain list. Tapping
 * an entry either returns its name to the caller (search mode 2) or opens PlaceListActivity with
 * the region. Answers pass through searchHandlerFor, so only the answer for the text still in the
 * field is applied, and a layout listener rescales the views whenever the screen size changes.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class Description
 * 景区(或地区)搜索页面
 */
public class RegionSearchActivity extends BaseActivity {

    /**
     * The activity itself, set in onCreate; the adapters use it for screen size lookups and for
     * building intents.
     */
    private Context mContext = null;

    /**
     * Read from the "search_mode" extra. 0 prefills and searches the initial keyword and hides
     * rlHint; 2 hides rlHint and returns a tapped entry as the activity result; any other value
     * shows rlHint, and every mode except 2 opens PlaceListActivity on tap.
     */
    private int mSearchMode = 0;            // 搜索模式
    /**
     * Keyword from the "keyword" extra, replaced by "" when absent; it is used only in mode 0.
     */
    private String mInitialKeyword = "";

    private ImageView imgCancelIcon;
    private RelativeLayout rlSorry;
    private RelativeLayout rlHint;
    private EditText editKeyword;

    private TextView txtSouSuo;
    private TextView txtRecommend;

    /**
     * Backing list of plain results; RegionAdapter holds this same instance, so results are
     * cleared and refilled in place and then announced with notifyDataSetChanged.
     */
    private ArrayList<STRegion> mArrRegions = new ArrayList<STRegion>();
    /**
     * Backing list of recommended regions, shared in the same way with RecommendRegionAdapter.
     */
    private ArrayList<STRegion> mArrRecommends = new ArrayList<STRegion>();
    private RecyclerView listJingQu;
    public RegionAdapter mRegionAdapter;

    private RecyclerView listRecommendJingQu;
    public RecommendRegionAdapter mRecommendRegionAdapter;

    /**
     * City name from the "city_name" extra, replaced by "" when absent, and sent with each search.
     */
    public String mCityName = "";
    /**
     * Coordinates sent with each search; they start at 0.0 and are not assigned anywhere in this
     * class.
     */
    public double mLocationLat = 0.0f;
    public double mLocationLng = 0.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_region_search);

        mContext = this;

        Bundle bundle = this.getIntent().getExtras();
        mSearchMode = bundle.getInt("search_mode");
        mInitialKeyword = this.getIntent().getStringExtra("keyword");
        if(mInitialKeyword == null)
            mInitialKeyword = "";
        mCityName = this.getIntent().getStringExtra("city_name");
        if(mCityName == null)
            mCityName = "";

        // initControls may already start a search in mode 0, so the extras above must be read
        // before it runs.
        initControls();
        initResolution();
    }

    private void initResolution() {
        // This listener fires on every layout pass, so the whole layout is rescaled through
        // ResolutionSet only on the first pass and whenever getScreenSize differs from the stored
        // mScrSize, e.g. after a rotation from 1080x1920 to 1920x1080; an unchanged size skips the
        // work.
        findViewById(R.id.rlParentLayout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean bOrientationChanged;
                Point point = RegionSearchActivity.this.getScreenSize();

                // A stored size of 0x0 means no scaling has been applied yet.
                if(RegionSearchActivity.this.mScrSize.x == 0 && RegionSearchActivity.this.mScrSize.y == 0) {
                    RegionSearchActivity.this.mScrSize = point;
                    bOrientationChanged = true;
                } else if(RegionSearchActivity.this.mScrSize.x != point.x || RegionSearchActivity.this.mScrSize.y != point.y) {
                    RegionSearchActivity.this.mScrSize = point;
                    bOrientationChanged = true;
                } else {
                    bOrientationChanged = false;
                }
                if(bOrientationChanged) {
                    RegionSearchActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ResolutionSet._instance.iterateChild(RegionSearchActivity.this.findViewById(R.id.rlParentLayout), mScrSize.x, mScrSize.y);
                        }
                    });
                }
            }
        });
    }
    private void initControls() {
        rlHint = (RelativeLayout) findViewById(R.id.rlHint);
        if(mSearchMode == 0 || mSearchMode == 2)
            rlHint.setVisibility(View.GONE);
        else
            rlHint.setVisibility(View.VISIBLE);

        rlSorry = (RelativeLayout) findViewById(R.id.rlSorry);
        editKeyword = (EditText) findViewById(R.id.editKeyword);
    editKeyword.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text starts a new search whose answer is bound to this exact text, and the
            // cancel icon is shown so the field can be cleared.
            if(s.toString().length() > 0) {
                imgCancelIcon.setVisibility(View.VISIBLE);
                ServerManager.searchRegions(searchHandlerFor(s.toString()), s.toString(), mCityName, mLocationLat, mLocationLng);
            } else {
                imgCancelIcon.setVisibility(View.INVISIBLE);

                // Emptying the field, including through the cancel icon, clears both lists and the
                // sorry banner at once; an answer still on its way for the old text is then
                // dropped by searchHandlerFor because it no longer matches the field.
                mArrRegions.clear();
                mArrRecommends.clear();

                mRegionAdapter.notifyDataSetChanged();
                mRecommendRegionAdapter.notifyDataSetChanged();
                HideSorryLayout();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    });

        txtSouSuo = (TextView)findViewById(R.id.txtSouSuo);
        txtSouSuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtRecommend = (TextView)findViewById(R.id.txtRecommend);

        imgCancelIcon = (ImageView) findViewById(R.id.imgCancelIcon);
        imgCancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editKeyword.setText("");
            }
        });

        // 搜索列表
        listJingQu = (RecyclerView) findViewById(R.id.listJingQu);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        listJingQu.setLayoutManager(layoutManager);
        mRegionAdapter = new RegionAdapter(mArrRegions);
        listJingQu.setAdapter(mRegionAdapter);

        listRecommendJingQu = (RecyclerView) findViewById(R.id.listRecommendJingQu);
        LinearLayoutManager recommendLayoutManager = new LinearLayoutManager(getApplicationContext());
        listRecommendJingQu.setLayoutManager(recommendLayoutManager);
        mRecommendRegionAdapter = new RecommendRegionAdapter(mArrRecommends);
        listRecommendJingQu.setAdapter(mRecommendRegionAdapter);

        if(mSearchMode == 0) {
            // Setting the text fires the watcher above, so this must come after imgCancelIcon and
            // both adapters are assigned.
            editKeyword.setText(mInitialKeyword);
            if(mInitialKeyword.length() > 0) {
                imgCancelIcon.setVisibility(View.VISIBLE);
                // The watcher fired by setText has already sent a search for this same keyword;
                // both answers match the field and are applied.
                ServerManager.searchRegions(searchHandlerFor(mInitialKeyword), mInitialKeyword, mCityName, mLocationLat, mLocationLng);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Binds plain search results to view_region_item rows; the list it reads is the activity's
     * mArrRegions itself.
     */
    public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.MyViewHolder> {

        private List<STRegion> mItems;


        public RegionAdapter(List<STRegion> items) {
            mItems = items;
        }

        @Override
        public RegionAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_region_item, parent, false);
            // Each newly inflated row is scaled to the current screen size, like the activity
            // layout.
            ResolutionSet._instance.iterateChild(v.findViewById(R.id.rlParentLayout), CommonUtils.getScreenSize(mContext).x, CommonUtils.getScreenSize(mContext).y);
            LinearLayout rlSearchResult = (LinearLayout) v.findViewById(R.id.rlSearchResult);
            rlSearchResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag that onBindViewHolder sets, so a recycled
                    // row opens the entry it currently shows; mArrRegions is the same list as
                    // mItems.
                    int pos = (int) v.getTag();
                    STRegion region = mArrRegions.get(pos);

                    // In mode 2 the region name goes back to the caller under "selected_item" and
                    // this screen closes; otherwise PlaceListActivity receives the whole region.
                    if(mSearchMode == 2) {
                        Intent intent = new Intent();
                        intent.putExtra("selected_item", region.name);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Intent intent = new Intent(mContext, PlaceListActivity.class);
                        intent.putExtra("selected_region", region);
                        intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                        // This activity's own intent is given the cover-from-left direction, while
                        // the started activity is given cover-from-right.
                        RegionSearchActivity.this.getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            });
            RegionAdapter.MyViewHolder vh = new RegionAdapter.MyViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            STRegion region = mItems.get(position);
            holder.imgIcon.setImageUrl(region.thumbimg_url, R.drawable.def_back);
            holder.txtName.setText(region.name);
            holder.txtDesc.setText(region.desc);
            // The tag is reset on every bind, because a recycled row may now show a different
            // position.
            holder.rlSearchResult.setTag(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder  {
            private SmartImageView imgIcon;
            private TextView txtName;
            private TextView txtDesc;
            private LinearLayout rlSearchResult;

            public MyViewHolder(View itemView) {
                super(itemView);

                imgIcon = (SmartImageView) itemView.findViewById(R.id.imgIcon);
                txtName = (TextView) itemView.findViewById(R.id.txtName);
                txtDesc = (TextView) itemView.findViewById(R.id.txtDesc);
                rlSearchResult = (LinearLayout) itemView.findViewById(R.id.rlSearchResult);
            }
        }
    }
    /**
     * Handles taps the same way as RegionAdapter, but for recommended regions in the larger
     * view_region_large_item rows, which also show a place count and a main image with rounded
     * corners.
     */
    public class RecommendRegionAdapter extends RecyclerView.Adapter<RecommendRegionAdapter.MyViewHolder> {

        private List<STRegion> mItems;


        public RecommendRegionAdapter(List<STRegion> items) {
            mItems = items;
        }

        @Override
        public RecommendRegionAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_region_large_item, parent, false);
            ResolutionSet._instance.iterateChild(v.findViewById(R.id.rlParentLayout), CommonUtils.getScreenSize(mContext).x, CommonUtils.getScreenSize(mContext).y);
            LinearLayout rlSearchResult = (LinearLayout) v.findViewById(R.id.rlSearchResult);
            rlSearchResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    STRegion region = mArrRecommends.get(pos);

                    if(mSearchMode == 2) {
                        Intent intent = new Intent();
                        intent.putExtra("selected_item", region.name);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Intent intent = new Intent(mContext, PlaceListActivity.class);
                        intent.putExtra("selected_region", region);
                        intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                        RegionSearchActivity.this.getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            });
            RecommendRegionAdapter.MyViewHolder vh = new RecommendRegionAdapter.MyViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            STRegion region = mItems.get(position);
            holder.txtName.setText(region.name);
            holder.txtHint.setText(region.desc);
            // num_places is inserted into the format_jingdiangeshu string resource.
            holder.txtGeShu.setText(String.format(getString(R.string.format_jingdiangeshu), region.num_places));
            holder.imgMain.setImageUrl(region.img_url, R.drawable.def_back);
            holder.rlSearchResult.setTag(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder  {
            private SmartImageView imgMain;
            private TextView txtName;
            private TextView txtHint;
            private TextView txtGeShu;
            private LinearLayout rlSearchResult;

            public MyViewHolder(View itemView) {
                super(itemView);

                imgMain = (SmartImageView) itemView.findViewById(R.id.imgMain);
                // Rounded corners of size 20 are set once per holder, not on each bind.
                imgMain.isRoundRect = true;
                imgMain.roundSize = 20;

                txtName = (TextView) itemView.findViewById(R.id.txtName);
                txtHint = (TextView) itemView.findViewById(R.id.txtHint);
                txtGeShu = (TextView) itemView.findViewById(R.id.txtGeShu);
                rlSearchResult = (LinearLayout) itemView.findViewById(R.id.rlSearchResult);
            }
        }
    }
    /**
     * Shows the no-result banner with the field's current text inserted into
     * format_search_result_sorry, then anchors the plain list below that banner; the old BELOW
     * rule is removed first so only one anchor remains (removeRule needs API level 17).
     */
    private void ShowSorryLayout() {
        ((TextView)findViewById(R.id.txtSorry)).setText(String.format(getString(R.string.format_search_result_sorry), editKeyword.getText()));
        rlSorry.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) listJingQu.getLayoutParams();
        rp.removeRule(RelativeLayout.BELOW);
        rp.addRule(RelativeLayout.BELOW, R.id.rlSorry);
        listJingQu.setLayoutParams(rp);
    }
    /**
     * Reverses ShowSorryLayout: hides the banner and anchors the plain list below rlSousuo again.
     */
    private void HideSorryLayout() {
        rlSorry.setVisibility(View.GONE);

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) listJingQu.getLayoutParams();
        rp.removeRule(RelativeLayout.BELOW);
        rp.addRule(RelativeLayout.BELOW, R.id.rlSousuo);
        listJingQu.setLayoutParams(rp);
    }

    /**
     * Hands the answer for keyword on to search_regions_handler only while keyword is still the
     * text searched for, so a late answer neither replaces newer results nor refills cleared lists.
     */
    private AsyncHttpResponseHandler searchHandlerFor(final String keyword) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                // Example: typing "ab" and then "abc" sends two searches; if the "ab" answer
                // arrives once the field reads "abc", this comparison fails and that answer is
                // ignored.
                if (keyword.equals(editKeyword.getText().toString()))
                    search_regions_handler.onSuccess(content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (keyword.equals(editKeyword.getText().toString()))
                    search_regions_handler.onFailure(error, content);
            }
        };
    }

    /**
     * Applies an answer shaped like {"success": n, "data": [...]}: 0 hides the sorry banner and
     * puts the entries in the plain list; any non-zero value shows the sorry banner, and 1 also
     * sends the entries to the recommendation list with the tuijianjingqu heading.
     */
    private AsyncHttpResponseHandler search_regions_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            RegionSearchActivity.this.hideProgress();
            super.onSuccess(content);
            try {
                JSONObject jsonRoot = new JSONObject(content);
                JSONArray arrSearch = jsonRoot.getJSONArray("data");
                // The success field also decides which list receives the entries.
                int recommend = jsonRoot.getInt("success");

                // Both lists are emptied in place before filling; a parse error in the lines above
                // throws before this point and leaves the previous results shown.
                mArrRegions.clear();
                mArrRecommends.clear();

                if(recommend==0) {
                    HideSorryLayout();
                } else {
                    ShowSorryLayout();
                }
                for(int i = 0; i < arrSearch.length(); i++) {
                    STRegion regionData = STRegion.decodeFromJSON(arrSearch.getJSONObject(i));
                    // Entries that STRegion.decodeFromJSON turns into null are skipped.
                    if(regionData == null)
                        continue;

                    // A success value other than 0 or 1 shows the sorry banner but still fills the
                    // plain list; e.g. 2 puts every entry into mArrRegions and shows listJingQu.
                    if(recommend == 1)
                        mArrRecommends.add(regionData);
                    else
                        mArrRegions.add(regionData);
                }

                // rlSorryDown appears only when at least one entry survived decoding.
                if(mArrRegions.size()>0||mArrRecommends.size()>0) {
                    findViewById(R.id.rlSorryDown).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.rlSorryDown).setVisibility(View.GONE);
                }
                if(recommend==1) {
                    listJingQu.setVisibility(View.GONE);
                    listRecommendJingQu.setVisibility(View.VISIBLE);
                    mRecommendRegionAdapter.notifyDataSetChanged();
                    txtRecommend.setText(getString(R.string.tuijianjingqu));
                }
                else
                {
                    listJingQu.setVisibility(View.VISIBLE);
                    listRecommendJingQu.setVisibility(View.GONE);
                    mRegionAdapter.notifyDataSetChanged();
                    txtRecommend.setText(getString(R.string.tuijianneirong));

                }
            } catch(Exception e) {
                // A JSON error is only logged, and the user sees no message.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            RegionSearchActivity.this.hideProgress();
            super.onFailure(error, content);

            // A network failure leaves the current lists as they are and only shows a toast.
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };
}
