/*
 * Shows the STTui entries for the user id stored in AppPref in a scrolling list, with a button on
 * each entry whose tstatus is 0. onCreate builds the adapter over arrTemp, and initControls
 * attaches it and starts getTuilist, which posts the user id and refills arrTemp from the
 * response's data array. A row button calls setTui with that entry's tid, and the callback of that
 * request calls getTuilist again so the list follows the server's new state. ResolutionSet
 * rescales the activity layout once the screen size is known or changes, and rescales each list
 * row when it is inflated.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STTui;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TuiList extends BaseActivity {

    private final int MODE_ALL = 0;
    /**
     * Endpoint that returns the list for a user id; Url2 below takes a single tid, and a
     * successful reply to it is followed by a reload from this one.
     */
    private String Url1 = "http://api.example:90/NService/GetTuiList";
    private String Url2 = "http://api.example:90/NService/SetTui";

    private ImageView imgFanHui;
    private int mType = 0;
    private Context mContext;
    public ArrayList<STTui> arrOrders;
    /**
     * Rows shown on screen: the adapter keeps a reference to this same list, so getTuilist refills
     * it in place and the click handler reads entries from it by position.
     */
    public ArrayList<STTui> arrTemp;
    private int pageno;
    private OrderAdapter orderAdapter;
    private RecyclerView listView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tuilist);
        mContext = this;

        arrOrders = new ArrayList<>();
        arrTemp = new ArrayList<>();
        // The adapter must exist before initControls runs, because initControls attaches it to the
        // RecyclerView and starts the first load, whose callback calls notifyDataSetChanged on it.
        orderAdapter = new OrderAdapter(arrTemp);
        listView = null;
        pageno = 0;

        initControls();
        initResolution();
    }

    /**
     * 调整分辨率
     */
    private void initResolution() {
        final RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.rlParentLayout);

        ViewTreeObserver observer = parentLayout.getViewTreeObserver();

        // Runs on every layout pass, but rescales only the first time (mScrSize still 0x0) or when
        // the measured size differs, e.g. a change from 1080x1920 to 1920x1080, so ordinary
        // relayouts do not scale the views a second time.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean haschanged = false;
                Point newSize = getScreenSize();
                if (mScrSize.x == 0 && mScrSize.y == 0) {
                    haschanged = true;
                    mScrSize = newSize;
                } else if (mScrSize.x != newSize.x || mScrSize.y != newSize.y) {
                    haschanged = true;
                    mScrSize = newSize;
                }
                if (haschanged) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rescales the whole view tree under the root layout to the width and
                            // height just stored in mScrSize.
                            ResolutionSet._instance.iterateChild(TuiList.this.findViewById(R.id.rlParentLayout),
                                    mScrSize.x, mScrSize.y);
                        }
                    });
                }
            }
        });
    }


    private void initControls()
    {
        imgFanHui = (ImageView) findViewById(R.id.imgBack);
        imgFanHui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });

        listView = (RecyclerView) findViewById(R.id.listData);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(orderAdapter);

        // The load starts only after the adapter is attached, so the notifyDataSetChanged in its
        // callback reaches a list already bound to the view.
        getTuilist();
    }





    private void getTuilist() {
        showProgress();

        // Form-encoded body carrying only the stored user id.
        final String reqstr = "userid=" + AppPref.getUid(mContext);
        AsynNetUtils.post(Url1, reqstr,new AsynNetUtils.Callback() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                // A null response gets a generic toast and leaves arrTemp with its previous rows.
                if (response == null) {
                    Toast.makeText(TuiList.this,"error",Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject jo = new JSONObject(response);
                    hideProgress();

                    if (jo == null) {
                        String msg = jo.getString("retmsg");
                        Toast.makeText(mContext,"返回错误" + msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // A missing code, data or tit key makes the JSON getter throw, which lands
                        // in the catch below and shows the exception message instead.
                        String code = jo.getString("code");
                        switch (code) {
                            case "ok": // 请求成功，返回list数据内容


                                // Cleared before refilling so a reload replaces the rows instead
                                // of appending to them; an empty data array leaves the list empty.
                                arrTemp.clear();
                                JSONArray ja = jo.getJSONArray("data");
                                for (int i=0;i<ja.length();++i) {
                                    STTui tui = STTui.decodeFromJSON(ja.getJSONObject(i));
                                    arrTemp.add(tui);
                                }

                                // Needed because the adapter reads arrTemp directly and is not
                                // told about the in-place changes any other way.
                                orderAdapter.notifyDataSetChanged();
                                break;

                            default: // 失败
                                String tit = jo.getString("tit");
                                Toast.makeText(TuiList.this, tit, Toast.LENGTH_LONG).show();

                                break;
                        }
                    }

                } catch (Exception e) {
                    String msg = e.getMessage();
                    Toast.makeText(mContext,"异常：" + msg, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }




    private void setTui(int tid) {
        showProgress();

        // Sends only the entry's tid, taken from the row the user tapped.
        final String reqstr = "tid=" + tid;
        AsynNetUtils.post(Url2, reqstr,new AsynNetUtils.Callback() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                if (response == null) {
                    Toast.makeText(TuiList.this,"error",Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject jo = new JSONObject(response);
                    hideProgress();

                    if (jo == null) {
                        String msg = jo.getString("retmsg");
                        Toast.makeText(mContext,"返回错误" + msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // 显示返回信息
                        String tit = jo.getString("tit");
                        // The tit message is shown whatever the outcome, and the list is then
                        // reloaded so a row whose tstatus is no longer 0 loses its button.
                        Toast.makeText(TuiList.this, tit, Toast.LENGTH_LONG).show();
                    }

                    // 重新获取列表
                    getTuilist();

                } catch (Exception e) {
                    // When parsing or the tit lookup throws, the reload is skipped and the list
                    // keeps the rows from before the request.
                    String msg = e.getMessage();
                    Toast.makeText(mContext,"异常：" + msg, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Binds a list of STTui to rows showing the order number and amount, with the button only for
     * entries whose tstatus is 0.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {

        // 数据源
        private List<STTui> mItems;

        public OrderAdapter(List<STTui> mItems) {
            this.mItems = mItems;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_place_tui_item, parent, false);

            RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.rlParentLayout);
            // Each inflated row is scaled to the device screen size with the same ResolutionSet
            // pass the activity applies to its own layout.
            ResolutionSet._instance.iterateChild(parentLayout,
                    CommonUtils.getScreenSize(mContext).x, CommonUtils.getScreenSize(mContext).y);

            MyViewHolder vh = new MyViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // 绑定数据

            STTui item = mItems.get(position);
            holder.txtMingCheng.setText("订单号：" + item.onum);
            holder.txtPrice.setText("奖励金额：" + item.tprice);

            // Rows are recycled, so the button visibility is set in both branches; otherwise a
            // view reused from a tstatus 0 row would keep its visible button for an entry of
            // another status.
            if (item.tstatus != 0) {
                holder.btnRight.setVisibility(View.GONE);
            } else {
                holder.btnRight.setText("申请提现");
                holder.btnRight.setVisibility(View.VISIBLE);
                // The position is stored as the tag and read back on click to find the entry in
                // arrTemp, the same list as mItems; each bind replaces the tag and listener left
                // by the previous use of the view.
                holder.btnRight.setTag(position);
                holder.btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (int)view.getTag();
                        if (pos > -1) {
                            STTui item = arrTemp.get(pos);
                            // Starts the request for this entry; the list reload that follows
                            // rebinds every row.
                            setTui(item.tid);
                        }
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // Size of the shared list, so it changes as soon as getTuilist clears or refills
            // arrTemp.
            return mItems.size();   // 返回数据总数
        }

        // 内部类，绑定控件
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView txtMingCheng;
            private TextView txtShengYuQiXian;
            private TextView txtHint;
            private TextView txtPrice;
            private TextView txtQuXiaoShiJian;
            private Button btnRight;

            /**
             * Looks up the row's views once per view holder, so binding only sets text and the
             * button state.
             */
            public MyViewHolder(View view) {
                super(view);

                txtMingCheng = (TextView) view.findViewById(R.id.txtMingCheng);
                txtShengYuQiXian = (TextView) view.findViewById(R.id.txtShengYuQiXian);
                txtHint = (TextView) view.findViewById(R.id.txtHint);
                txtPrice = (TextView) view.findViewById(R.id.txtPrice);
                txtQuXiaoShiJian = (TextView) view.findViewById(R.id.txtQuXiaoShiJian);
                btnRight = (Button) view.findViewById(R.id.btnRight);
            }
        }
    }
}
