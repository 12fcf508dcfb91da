/*
 * This activity lists the signed-in user's orders in a RecyclerView, filtered by one of four modes
 * that four tab views choose. Every fetch calls ServerManager.getOrders with the user id and
 * mType. The reply reaches get_orders_handler, which parses it into arrTemp and merges it into
 * arrOrders through insertOrders; the adapter holds arrOrders itself, not a copy. Row buttons
 * either open the payment or detail screen for a result, or send cancel and delete requests. A
 * successful cancel, or a returned result that reports a change, clears arrOrders and fetches
 * again. mSelectedOrderNo carries the tapped row index from the click to the delete handler.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STOrder;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;
import com.valbefen.daoyou.view.pulltorefresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPayListActivity extends BaseActivity {

    private ImageView imgFanHui;

    private TextView txtQuanBu;
    private TextView txtDaiZhiFu;
    private TextView txtYiWanCheng;
    private TextView txtYiQuXiao;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * differ so that results from the payment screen and the detail screen can be told apart.
     */
    private final int REQUEST_PAY_ORDER = 1;
    private final int REQUEST_GOTO_DETAIL = 2;

    /**
     * Mode values sent as the type argument of ServerManager.getOrders. mType holds the current
     * one; only the four tab listeners change it, and every refetch path reuses it.
     */
    private final int MODE_ALL = 0;
    private final int MODE_WAIT = 1;
    private final int MODE_PAYIED = 2;
    private final int MODE_CANCEL = 3;

    private int mType = MODE_ALL;

    // 选择的订单索引
    private int mSelectedOrderNo = -1;

    /**
     * Assigned in onCreate before initControls starts the first fetch. The handlers and the
     * adapter read it for the user id, toasts and resources.
     */
    private Context mContext = null;

    // 订单列表
    public ArrayList<STOrder> arrOrders = new ArrayList<STOrder>();
    /**
     * Holds only the orders parsed from the latest successful fetch. It is cleared before each
     * parse and then merged into arrOrders, which is what the list shows.
     */
    public ArrayList<STOrder> arrTemp = new ArrayList<STOrder>();

    /**
     * The adapter keeps a reference to arrOrders, so every clear, add or remove on that list is
     * what the RecyclerView draws after notifyDataSetChanged. Assigning a new list to arrOrders
     * would leave the adapter drawing the old one.
     */
    private OrderAdapter orderAdapter = new OrderAdapter(arrOrders);

    private RecyclerView listView = null;

    /**
     * Reset to 0 by getLatestOrders when the list is empty, and recomputed from the list size by
     * insertOrders after a merge that added rows.
     */
    private int pageno = 0;

    /**
     * Refresh callback that reloads the current mode through getLatestOrders, which shows the
     * progress indicator.
     */
    private PullToRefreshBase.OnRefreshListener getorders_refreshhandler = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            getLatestOrders();
        }
    };

    /**
     * Shared reply handler for every order fetch: tab switches, the first load, refreshes, and the
     * refetch after a pay, cancel or changed result.
     */
    private AsyncHttpResponseHandler get_orders_handler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);

            // The progress indicator is hidden before parsing, so a malformed reply still
            // dismisses it.
            hideProgress();

            // Any JSON problem lands in the catch below: a missing "success" or "data" key, a
            // non-object array element, or an exception from STOrder.decodeFromJSON. In that case
            // it shows the parse-error toast and leaves arrOrders unchanged.
            try {
                JSONObject obj = new JSONObject(content);

                int nSuccess = obj.getInt("success");

                // Code 0 carries data. Code 1 returns silently with the list unchanged. Code 4
                // shows the invalid-parameter toast, and every other code shows the network toast.
                if (nSuccess == 0) {
                    // Cleared first so that orders from an earlier reply are not merged a second
                    // time.
                    arrTemp.clear();

                    JSONArray infoArr = obj.getJSONArray("data");

                    for (int o = 0; o < infoArr.length(); o++) {
                        JSONObject temp = infoArr.getJSONObject(o);

                        STOrder order = STOrder.decodeFromJSON(temp);
                        arrTemp.add(order);
                    }

                    // Only orders whose uid is not already in arrOrders are appended. Since
                    // callers clear arrOrders before a fresh mode or refetch, the usual result is
                    // a full reload.
                    insertOrders();

                    orderAdapter.notifyDataSetChanged();
                } else if (nSuccess == 1) {
                } else if (nSuccess == 4) {
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_invalid_parameter));
                } else {
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_network_connect));
                }
            } catch (Exception se) {
                CommonUtils.showToast(mContext,
                        getResources().getString(R.string.err_servicedata_parse));
            }
        }

        // The adapter is notified even on failure, so a list that was cleared before the request
        // is redrawn empty rather than left showing stale rows.
        @Override
        public void onFailure(Throwable error, String content) {

            super.onFailure(error, content);

            orderAdapter.notifyDataSetChanged();

            hideProgress();

            CommonUtils.showToast(mContext,
                    getResources().getString(R.string.err_network_connect));
        }

    };

    /**
     * Reply handler for a pay request. On code 0 it toasts success, empties the list and fetches
     * the current mode again. Code 5 shows the err_notexist_dingdan toast, and any other code
     * shows the pay-failure toast.
     */
    private AsyncHttpResponseHandler pay_order_handler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String content) {
            // Hidden before the super call and the parsing, so the indicator goes away even if
            // parsing throws.
            hideProgress();

            super.onSuccess(content);

            try {
                JSONObject obj = new JSONObject(content);

                int nSuccess = obj.getInt("success");

                if (nSuccess == 0) {
                    CommonUtils.showToast(MyPayListActivity.this.mContext,
                            getResources().getString(R.string.scc_pay_order));

                    arrOrders.clear();
                    orderAdapter.notifyDataSetChanged();

                    // This refetch goes to ServerManager directly rather than through
                    // getLatestOrders, so pageno is not reset here and no progress indicator is
                    // shown while it runs.
                    ServerManager.getOrders(get_orders_handler,
                            AppPref.getUid(mContext), mType);
                } else if (nSuccess == 5) {
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_notexist_dingdan));
                } else {
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_pay_order));
                }

            } catch (Exception se) {
                CommonUtils.showToast(mContext,
                        getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            hideProgress();

            super.onFailure(error, content);

            CommonUtils.showToast(mContext,
                    getResources().getString(R.string.err_network_connect));
        }
    };

    /**
     * Reply handler for ServerManager.cancelOrder, sent from the left button of status-0 rows. On
     * success the whole list is reloaded from the server instead of being edited in place, so the
     * row reflects the server's new state.
     */
    private AsyncHttpResponseHandler cancel_order_handler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String content) {
            hideProgress();

            super.onSuccess(content);

            try {
                JSONObject obj = new JSONObject(content);

                int nSuccess = obj.getInt("success");

                if (nSuccess == 0) {
                    CommonUtils.showToast(MyPayListActivity.this.mContext,
                            getResources().getString(R.string.scc_cancel_order));
                    arrOrders.clear();
                    orderAdapter.notifyDataSetChanged();

                    ServerManager.getOrders(get_orders_handler,
                            AppPref.getUid(mContext), mType);
                } else if (nSuccess == 5) {
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_notexist_dingdan));
                } else {
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_cancel_order));
                }

            } catch (Exception se) {
                CommonUtils.showToast(mContext,
                        getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            hideProgress();

            super.onFailure(error, content);

            CommonUtils.showToast(mContext,
                    getResources().getString(R.string.err_network_connect));
        }
    };

    /**
     * Reply handler for ServerManager.deleteOrder. On success it removes the row at
     * mSelectedOrderNo locally without refetching. That index was set in the delete button's
     * listener just before the request was sent.
     */
    private AsyncHttpResponseHandler delete_order_handler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String content) {
            hideProgress();

            super.onSuccess(content);

            try {
                JSONObject obj = new JSONObject(content);

                int nSuccess = obj.getInt("success");

                if (nSuccess == 0) {
                    // mSelectedOrderNo is an int, so this calls ArrayList.remove(int), which
                    // removes by index. An index outside 0..size-1 throws
                    // IndexOutOfBoundsException, and the catch below turns that into the
                    // parse-error toast.
                    arrOrders.remove(mSelectedOrderNo);
                    orderAdapter.notifyDataSetChanged();

                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.scc_delete_order));
                } else if (nSuccess == 4) {
                    // For delete, code 4 maps to the err_notexist_user string, whereas the fetch
                    // handler maps code 4 to the invalid-parameter string.
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_notexist_user));
                } else if (nSuccess == 5) {
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_notexist_dingdan));
                } else {
                    CommonUtils.showToast(mContext,
                            getResources().getString(R.string.err_network_connect));
                }
            } catch (Exception se) {
                CommonUtils.showToast(mContext,
                        getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            hideProgress();

            super.onFailure(error, content);

            CommonUtils.showToast(mContext,
                    getResources().getString(R.string.err_network_connect));
        }
    };

    /**
     * The order of steps matters. setContentView must come before initControls, because
     * findViewById needs the layout. mContext must be set before initControls, because its final
     * getLatestOrders call reads the uid through mContext.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_my_pay_list);

        mContext = this;

        initControls();

        initResolution();
    }

    /**
     * Registers a global layout listener that runs on every layout pass. It reruns ResolutionSet
     * scaling only when the screen size first becomes known or changes. For example, the first
     * pass finds mScrSize at (0,0), stores a size such as 1080x1920 and scales. Later passes with
     * the same size do nothing, and a switch to 1920x1080 scales again.
     */
    private void initResolution() {
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.rlParentLayout);

        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Point sz = getScreenSize();

                        boolean bChanged = false;

                        if (mScrSize.x == 0 && mScrSize.y == 0) {
                            mScrSize = sz;
                            bChanged = true;
                        } else if (mScrSize.x != sz.x || mScrSize.y != sz.y) {
                            bChanged = true;
                            mScrSize = sz;
                        }

                        if (bChanged) {
                            // Layout callbacks already run on the UI thread, so runOnUiThread runs
                            // the Runnable at once instead of queueing it.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ResolutionSet._instance.iterateChild(
                                            findViewById(R.id.rlParentLayout),
                                            mScrSize.x, mScrSize.y);

                                }
                            });
                        }
                    }
                });
    }

    /**
     * Wires the back button, the four filter tabs and the list, then starts the first load in the
     * default MODE_ALL.
     */
    private void initControls() {
        imgFanHui = (ImageView) findViewById(R.id.imgBack);
        imgFanHui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each tab listener follows the same steps: set mType, colour itself with basecolor and
        // the other three white, clear arrOrders and notify, then fetch. Clearing is needed
        // because insertOrders skips uids already listed and getLatestOrders resets pageno only on
        // an empty list. Without it, rows from the previous mode would stay.
        txtQuanBu = (TextView) findViewById(R.id.txtQuanBu);
        txtQuanBu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mType = MODE_ALL;

                txtQuanBu.setTextColor(getResources().getColor(
                        R.color.daoyou_basecolor));
                // txtDaiZhiFu and the later tabs are assigned further down in this method. That is
                // fine because this listener runs only on a click, after initControls has
                // finished.
                txtDaiZhiFu.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtYiWanCheng.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtYiQuXiao.setTextColor(getResources().getColor(
                        R.color.daoyou_white));

                arrOrders.clear();
                orderAdapter.notifyDataSetChanged();

                getLatestOrders();
            }
        });

        txtDaiZhiFu = (TextView) findViewById(R.id.txtDaiZhiFu);
        txtDaiZhiFu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mType = MODE_WAIT;

                txtQuanBu.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtDaiZhiFu.setTextColor(getResources().getColor(
                        R.color.daoyou_basecolor));
                txtYiWanCheng.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtYiQuXiao.setTextColor(getResources().getColor(
                        R.color.daoyou_white));

                arrOrders.clear();
                orderAdapter.notifyDataSetChanged();

                getLatestOrders();
            }
        });

        txtYiWanCheng = (TextView) findViewById(R.id.txtYiWanCheng);
        txtYiWanCheng.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mType = MODE_PAYIED;

                txtQuanBu.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtDaiZhiFu.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtYiWanCheng.setTextColor(getResources().getColor(
                        R.color.daoyou_basecolor));
                txtYiQuXiao.setTextColor(getResources().getColor(
                        R.color.daoyou_white));

                arrOrders.clear();
                orderAdapter.notifyDataSetChanged();

                getLatestOrders();
            }
        });

        txtYiQuXiao = (TextView) findViewById(R.id.txtYiQuXiao);
        txtYiQuXiao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mType = MODE_CANCEL;

                txtQuanBu.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtDaiZhiFu.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtYiWanCheng.setTextColor(getResources().getColor(
                        R.color.daoyou_white));
                txtYiQuXiao.setTextColor(getResources().getColor(
                        R.color.daoyou_basecolor));

                arrOrders.clear();
                orderAdapter.notifyDataSetChanged();

                getLatestOrders();
            }
        });

        listView = (RecyclerView) findViewById(R.id.listData);
        // A LinearLayoutManager with its default vertical orientation gives a single-column
        // scrolling list.
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());

        listView.setLayoutManager(manager);

        // The adapter is attached before the first fetch, so that fetch's notifyDataSetChanged
        // reaches the RecyclerView.
        listView.setAdapter(orderAdapter);

        getLatestOrders();
    }

    /**
     * resultCode is not checked; only the code extra inside the returned Intent decides whether to
     * refetch. When the extra is absent it reads -999, which fails both comparisons. Returns with
     * null data, such as a back press that sets no result, change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean bChanged = false;

        switch (requestCode) {
            case REQUEST_PAY_ORDER:
                if (data != null) {
                    int nSuccess = data.getIntExtra(RegionPayActivity.szRetCode, -999);
                    if (nSuccess == RegionPayActivity.nRetSuccess)
                        bChanged = true;
                }
                break;
            case REQUEST_GOTO_DETAIL:
                if (data != null) {
                    int nSuccess = data.getIntExtra(PayDetailActivity.szRetCode, -999);
                    if (nSuccess == PayDetailActivity.nRetChanged)
                        bChanged = true;
                }
                break;
        }

        // Same reload as a tab switch, but it keeps the current mode and calls ServerManager
        // directly instead of getLatestOrders.
        if (bChanged) {
            arrOrders.clear();
            orderAdapter.notifyDataSetChanged();

            showProgress();

            ServerManager.getOrders(get_orders_handler,
                    AppPref.getUid(mContext), mType);
        }

    }

    /**
     * Fetches orders for the current mode and shows the progress indicator. pageno is reset only
     * when nothing is listed yet. Callers that want a full reload clear arrOrders before calling
     * this.
     */
    private void getLatestOrders() {
        if (arrOrders == null || arrOrders.size() == 0) {
            pageno = 0;
        }

        showProgress();

        ServerManager.getOrders(get_orders_handler,
                AppPref.getUid(mContext), mType);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Appends orders from arrTemp that are not already in arrOrders (matched by uid)
    private void insertOrders() {
        // Records whether at least one order was appended, so pageno changes only when the list
        // actually grew.
        boolean bInserted = false;
        // Each incoming order is checked against the growing arrOrders. An order repeated within
        // arrTemp is therefore added once, the first occurrence wins, and arrTemp's order is kept.
        for (int o = 0; o < arrTemp.size(); o++) {
            STOrder temp = arrTemp.get(o);
            boolean bDupplicated = false;
            for (int i = 0; i < arrOrders.size(); i++) {
                if (arrOrders.get(i).uid == temp.uid) {
                    bDupplicated = true;
                    break;
                }
            }

            if (!bDupplicated) {
                arrOrders.add(temp);
                if (!bInserted)
                    bInserted = true;
            }
        }

        // Integer division gives the number of full pages held. For example, 25 orders with a page
        // item count of 10 gives pageno 2.
        if (bInserted)
            pageno = arrOrders.size() / CommonUtils.getPageItemCount();

        orderAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each STOrder to a row view. The list given to the constructor is kept by reference, so
     * getItemCount and onBindViewHolder always read the live arrOrders.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {

        private List<STOrder> mItems;

        public OrderAdapter(List<STOrder> items) {
            mItems = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each new row is inflated and then scaled once by ResolutionSet to the current screen
            // size. Recycled rows keep that scaling.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_place_pay_item, parent, false);
            RelativeLayout rlParent = (RelativeLayout) view.findViewById(R.id.rlParentLayout);
            ResolutionSet._instance.iterateChild(rlParent,
                    CommonUtils.getScreenSize(mContext).x,
                    CommonUtils.getScreenSize(mContext).y);

            LinearLayout llXiangQing = (LinearLayout) view.findViewById(R.id.llXiangQing);
            // The detail listener is attached once per created view. It finds its row through the
            // tag set in onBindViewHolder, so a recycled view opens the order it currently shows,
            // not the one it was created for.
            llXiangQing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is always set in onBindViewHolder before the row is shown, so the
                    // Integer cast finds a value. The nPos > -1 check guards the index.
                    int nPos = (Integer) v.getTag();
                    if (nPos > -1) {
                        STOrder order = arrOrders.get(nPos);

                        Intent intent = new Intent(MyPayListActivity.this.mContext, PayDetailActivity.class);
                        intent.putExtra("order_detail", order);

                        // The new screen receives the cover-from-right direction, and this
                        // activity's own intent is given the cover-from-left direction. The slide
                        // animations for this transition are set by overridePendingTransition just
                        // after the start.
                        intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                        MyPayListActivity.this.getIntent().putExtra(
                                CommonUtils.ANIM_DIRECTION(),
                                CommonUtils.ANIM_COVER_FROM_LEFT());

                        MyPayListActivity.this.startActivityForResult(intent, REQUEST_GOTO_DETAIL);
                        MyPayListActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            });

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The position given here indexes mItems, which is arrOrders, and is the same value
            // stored in the tags the click listeners read.
            STOrder item = mItems.get(position);
            // renew controls
            holder.llXiangQing.setTag(position);
            holder.imgBackImage.setImageUrl(item.region.img_url, R.drawable.def_back);

            holder.txtMingCheng.setText(mContext.getResources().getString(R.string.jingqumingcheng) + item.region.name);

            // Builds the remaining-period text. Unavailable orders get a fixed label by status: 2
            // gives yiguanbi, 0 gives an empty string, and anything else gives yidaoqi. Available
            // orders scale days into a unit: 20 gives "20" plus tian, 100 gives 100/31 = 3 plus
            // geyue, and 400 gives 400/365 = 1 plus nian. Above 36135 days the yongjiu string is
            // used.
            int remain_days = item.remain_days;
            String strrd = "";
            if (item.is_available == 0) {
                if (item.status == 2)
                    strrd = MyPayListActivity.this.mContext.getResources().getString(R.string.yiguanbi);
                else if (item.status == 0)
                    strrd = "";
                else
                    strrd = MyPayListActivity.this.mContext.getResources().getString(R.string.yidaoqi);
            } else {
                if (remain_days <= 31) {
                    strrd = String.format("%d%s", remain_days, MyPayListActivity.this.mContext.getResources().getString(R.string.tian));
                } else {
                    if (remain_days <= 365) {
                        remain_days /= 31;

                        strrd = String.format("%d%s", remain_days, MyPayListActivity.this.mContext.getResources().getString(R.string.geyue));
                    } else {
                        if (remain_days <= 36135) {
                            remain_days /= 365;

                            strrd = String.format("%d%s", remain_days, MyPayListActivity.this.mContext.getResources().getString(R.string.nian));
                        } else
                            strrd = MyPayListActivity.this.mContext.getResources().getString(R.string.yongjiu);
                    }
                }
            }

            holder.txtShengYuQiXian.setText(MyPayListActivity.this.mContext.getResources().getString(R.string.shengyuqixian) + strrd);

            holder.txtDianHuaHaoMa.setText(MyPayListActivity.this.mContext.getResources().getString(R.string.dianhuahaoma) + item.phone);

            // Status selects the hint string and shows the txtQuXiaoShiJian view only for status
            // 0.
            switch (item.status) {
                case 0:
                    holder.txtHint.setText(getResources().getString(R.string.yingfukuan));
                    holder.txtQuXiaoShiJian.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.txtHint.setText(getResources().getString(R.string.yifukuan));
                    holder.txtQuXiaoShiJian.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    holder.txtHint.setText(getResources().getString(R.string.dingdanjine));
                    holder.txtQuXiaoShiJian.setVisibility(View.INVISIBLE);
                    break;
            }

            // The price is inserted into the format_jiage format string. Status-2 rows draw it in
            // white and the rest in basecolor.
            holder.txtPrice.setText(String.format(MyPayListActivity.this.mContext.getResources().getString(R.string.format_jiage), item.region.price));

            if (item.status == 2) {
                holder.txtPrice.setTextColor(MyPayListActivity.this.mContext.getResources().getColor(R.color.daoyou_white));
            } else
                holder.txtPrice.setTextColor(MyPayListActivity.this.mContext.getResources().getColor(R.color.daoyou_basecolor));


            // 特殊处理按钮
            switch (item.status) {
                // Status 0 offers two actions: the right button opens the payment screen, and the
                // left button sends a cancel request. New listeners are attached on every bind,
                // replacing the ones left from the row's previous use.
                case 0:
                    holder.btnRight.setText(MyPayListActivity.this.mContext.getResources().getString(R.string.quzhifu));

                    holder.btnRight.setVisibility(View.VISIBLE);
                    holder.btnRight.setTag(position);
                    holder.btnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nPos = (Integer) v.getTag();
                            if (nPos > -1) {
                                STOrder order = arrOrders.get(nPos);

                                Intent intent = new Intent(MyPayListActivity.this.mContext, RegionPayActivity.class);
                                // The STOrder is put into the Intent as an extra under
                                // "selected_order". On return, onActivityResult reads
                                // RegionPayActivity.szRetCode to decide whether to reload.
                                intent.putExtra("selected_order", order);

                                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                                MyPayListActivity.this.getIntent().putExtra(
                                        CommonUtils.ANIM_DIRECTION(),
                                        CommonUtils.ANIM_COVER_FROM_LEFT());

                                MyPayListActivity.this.startActivityForResult(intent, REQUEST_PAY_ORDER);
                                MyPayListActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                            }
                        }
                    });

                    holder.btnLeft.setText(MyPayListActivity.this.mContext.getResources().getString(R.string.quxiaodingdan));
                    holder.btnLeft.setVisibility(View.VISIBLE);
                    holder.btnLeft.setTag(position);
                    holder.btnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nPos = (Integer) v.getTag();
                            if (nPos > -1) {
                                STOrder order = arrOrders.get(nPos);
                                // The index is stored, but the cancel handler reloads the whole
                                // list rather than reading it.
                                mSelectedOrderNo = nPos;

                                showProgress();

                                // The order uid is sent as a string here, whereas deleteOrder
                                // receives order.uid directly.
                                ServerManager.cancelOrder(cancel_order_handler,
                                        AppPref.getUid(mContext),
                                        "" + order.uid);
                            }
                        }
                    });

                    break;
                // Status 1 shows only the right delete button, and hides even that while
                // is_available is 1. So delete is offered only once the order is no longer
                // available.
                case 1:
                    holder.btnRight.setText(MyPayListActivity.this.mContext.getResources().getString(R.string.shanchudingdan));
                    holder.btnRight.setVisibility(View.VISIBLE);
                    holder.btnRight.setTag(position);
                    holder.btnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nPos = (Integer) v.getTag();
                            if (nPos > -1) {
                                STOrder order = arrOrders.get(nPos);
                                // Must be set before the request, because delete_order_handler
                                // removes the row at this index when the server replies with code
                                // 0.
                                mSelectedOrderNo = nPos;

                                showProgress();

                                ServerManager.deleteOrder(delete_order_handler,
                                        AppPref.getUid(mContext),
                                        order.uid);
                            }
                        }
                    });

                    if (item.is_available == 1) {
                        holder.btnRight.setVisibility(View.INVISIBLE);
                    }

                    holder.btnLeft.setVisibility(View.INVISIBLE);
                    break;
                // Status 2 always offers the right delete button and hides the left one.
                case 2:
                    holder.btnRight.setText(MyPayListActivity.this.mContext.getResources().getString(R.string.shanchudingdan));
                    holder.btnRight.setVisibility(View.VISIBLE);
                    holder.btnRight.setTag(position);
                    holder.btnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nPos = (Integer) v.getTag();
                            if (nPos > -1) {
                                STOrder order = arrOrders.get(nPos);
                                mSelectedOrderNo = nPos;

                                showProgress();

                                ServerManager.deleteOrder(delete_order_handler,
                                        AppPref.getUid(mContext),
                                        order.uid);
                            }
                        }
                    });

                    holder.btnLeft.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        /**
         * Reads the live size of arrOrders, so the count matches right after any clear, merge or
         * remove is followed by notifyDataSetChanged.
         */
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Holds the row's views, looked up once per inflated view so that binding does not repeat
         * findViewById.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            private SmartImageView imgBackImage;
            private TextView txtMingCheng;
            private TextView txtShengYuQiXian;
            private TextView txtDianHuaHaoMa;
            private LinearLayout llXiangQing;
            private TextView txtHint;
            private TextView txtPrice;
            private TextView txtQuXiaoShiJian;
            private Button btnRight;
            private Button btnLeft;

            public MyViewHolder(View itemView) {
                super(itemView);
                imgBackImage = (SmartImageView) itemView.findViewById(R.id.imgBackImage);
                txtMingCheng = (TextView) itemView.findViewById(R.id.txtMingCheng);
                txtShengYuQiXian = (TextView) itemView.findViewById(R.id.txtShengYuQiXian);
                txtDianHuaHaoMa = (TextView) itemView.findViewById(R.id.txtDianHuaHaoMa);
                llXiangQing = (LinearLayout) itemView.findViewById(R.id.llXiangQing);
                txtHint = (TextView) itemView.findViewById(R.id.txtHint);
                txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
                txtQuXiaoShiJian = (TextView) itemView.findViewById(R.id.txtQuXiaoShiJian);
                btnRight = (Button) itemView.findViewById(R.id.btnRight);
                btnLeft = (Button) itemView.findViewById(R.id.btnLeft);
            }
        }
    }
}
