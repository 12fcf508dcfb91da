/*
 * Shows one news item passed in through the launching intent: its title, publish date, HTML body
 * in a WebView, and a header image loaded from a URL. onCreate reads the STNews parcel first so
 * that initControls can fill the views from it. initResolution then registers a layout listener
 * that rescales the view tree whenever the screen size changes.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STNews;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;

public class NewsDetailActivity extends BaseActivity {
	private Context mContext = null;
	private ImageView imgFanHui;
	private SmartImageView imgBackImage;
	private WebView webContent;
	private TextView txtTitle, txtTime;
	/**
	 * onCreate replaces this with the parcel stored under "news_info", which can leave it null if
	 * that key is absent.
	 */
	private STNews stNews=new STNews();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news_detail);
		mContext = this;
		
		Bundle bundle = getIntent().getExtras();
		stNews=bundle.getParcelable("news_info");
		
		initControls();
		initResolution();
	}
	
	private void initResolution() {
		RelativeLayout rlParentLayout = (RelativeLayout) findViewById(R.id.rlParentLayout);
        ViewTreeObserver vto = rlParentLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        	@Override
            public void onGlobalLayout() {
        		Point pp = getScreenSize();
        		boolean bChanged = false;
        		// A stored size of 0x0 means nothing has been measured yet. For example, the first
        		// layout at 1080x1920 stores that size and rescales, later layouts at the same
        		// size do nothing, and a rotation to 1920x1080 stores the new size and rescales
        		// again.
        		if ( mScrSize.x == 0 && mScrSize. y == 0) {
        			mScrSize = pp;
        			bChanged = true;
        		} else if ( mScrSize.x == pp.x && mScrSize.y == pp.y ) {
        			
        		} else {
        			mScrSize = pp;
        			bChanged = true;
        		}
        		
        		if ( bChanged ) {
    	    		runOnUiThread(new Runnable() {
    	                @Override
    	                public void run() {            
    	                	ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), mScrSize.x, mScrSize.y);
    	                }
    	            });
        		}        		
            }
        });        
    }
	
	private void initControls() {
		imgFanHui = (ImageView) findViewById(R.id.imgBack);
		imgFanHui.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		imgBackImage = (SmartImageView) findViewById(R.id.imgBackImage);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTime = (TextView) findViewById(R.id.txtTime);
		webContent = (WebView) findViewById(R.id.webContent);
		
		// When no parcel was supplied, the views keep their layout defaults.
		if (stNews != null) {
			
			txtTitle.setText(stNews.title);
			txtTime.setText(stNews.publish_date);
			
			// The body is wrapped in a white font tag and the WebView background is made
			// transparent, so the text is drawn in white over whatever lies behind the WebView.
			// The null base URL leaves relative links without a base.
			String html = "<font color='WHITE' size='4'>"
					+ stNews.contents + "</font>";
			webContent.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", "UTF-8", null);
			webContent.setBackgroundColor(Color.TRANSPARENT);
			// R.drawable.def_back is passed along with the image URL to the SmartImageView.
			imgBackImage.setImageUrl(stNews.img_url, R.drawable.def_back);
		}
	}
		
	@Override
	public void onResume() {
		super.onResume();
	}
}
