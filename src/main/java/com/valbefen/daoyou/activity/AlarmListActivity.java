/*
 * Shows a screen with a back button and a vertical RecyclerView of notices, each row showing a
 * time and a content text. initControls builds the list, here from ten identical notices created
 * in code, and gives it to the inner adapter, which inflates and scales each row. initResolution
 * rescales the whole layout whenever a global layout pass finds a screen size different from the
 * one recorded in mScrSize.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STNotice;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import java.util.ArrayList;
import java.util.List;

public class AlarmListActivity extends BaseActivity {

    private Context mContext = null;
    private ImageView imgFanHui;
    private RecyclerView listXiaoXi;

    /**
     * Shared by reference with the adapter, which keeps the same list, so later changes must be
     * followed by a notify call on mXiaoxiAdapter before they appear.
     */
    private List<STNotice> arrNotice = new ArrayList<STNotice>();
    public XiaoxiAdapter mXiaoxiAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_alarm_list);

        mContext = this;

        initControls();
        initResolution();
    }

    private void initResolution(){
        RelativeLayout main = (RelativeLayout) findViewById(R.id.rlParentLayout);
        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // mScrSize at 0x0 means no size has been recorded yet. For example, the first pass
                // stores 1080x1920 and scales; a later pass seeing 1080x1920 again skips; a pass
                // reporting 1920x1080 stores that size and scales again.
                boolean needInitLayoutParams = true;
                Point curssize = getScreenSize();
                if (mScrSize.x == 0 && mScrSize.y == 0) {
                    mScrSize = curssize;
                } else if (mScrSize.x == curssize.x && mScrSize.y == curssize.y) {
                    needInitLayoutParams = false;
                } else {
                    mScrSize = curssize;
                }

                if (needInitLayoutParams) {
                    // onGlobalLayout already runs on the UI thread, so runOnUiThread executes this
                    // at once, using mScrSize as just updated.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            View parentRelLayout = AlarmListActivity.this
                                    .findViewById(R.id.rlParentLayout);
                            ResolutionSet._instance.iterateChild(parentRelLayout,
                                    mScrSize.x, mScrSize.y);
                        }
                    });
                }
            }
        });
    }

    private void initControls(){
        imgFanHui = (ImageView)findViewById(R.id.imgBack);
        imgFanHui.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AlarmListActivity.this.finish();
            }
        });

        listXiaoXi = (RecyclerView)findViewById(R.id.listXiaoXi);
        // Tells RecyclerView that its own size does not depend on the adapter contents, so item
        // changes need not relayout the parent.
        listXiaoXi.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        listXiaoXi.setLayoutManager(mLayoutManager);

        // Ten notices with the same uid, content and publish_date are built locally rather than
        // loaded.
        for( int i=0; i<10; i++ ) {
            STNotice notice = new STNotice();
            notice.uid = "1";
            notice.content = "欢迎洛克菲勒费金额乱扣费金额的联发科烦渴等丰富!";
            notice.publish_date = "周二 17:51";
            arrNotice.add( notice );
        }
        mXiaoxiAdapter = new XiaoxiAdapter(arrNotice);
        listXiaoXi.setAdapter(mXiaoxiAdapter);



    }

    @Override
    public void onResume(){
        super.onResume();
    }



    public class XiaoxiAdapter extends RecyclerView.Adapter<XiaoxiAdapter.MyViewHolder> {

        private List<STNotice> mItems;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTime, txtContent;

            public MyViewHolder(View view) {
                super(view);
                txtTime = (TextView) view.findViewById(R.id.txtTime);
                txtContent = (TextView) view.findViewById(R.id.txtXiaoXi);
            }
        }

        public XiaoxiAdapter(List<STNotice> items) {
            mItems = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_alarm_item, parent, false);

            RelativeLayout parentRelLayout = (RelativeLayout) itemView.findViewById( R.id.rlParentLayout );
            parentRelLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick( View v ){
                }
            });
            // Each row is scaled once, when it is inflated, using the size from CommonUtils rather
            // than mScrSize. Recycled rows keep that scaling when they are rebound.
            ResolutionSet._instance.iterateChild(parentRelLayout, CommonUtils.getScreenSize(mContext).x, CommonUtils.getScreenSize(mContext).y);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Only publish_date and content are bound; uid is not shown.
            STNotice item = mItems.get(position);
            holder.txtTime.setText(item.publish_date);
            holder.txtContent.setText(item.content);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
