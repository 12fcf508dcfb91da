/*
 * Shows one tour region on an interactive map: the region comes in through the launching intent,
 * its header views are filled, a picture of its map is laid over the region's corner bounds, and
 * each of its places gets a numbered marker. Control runs from onCreate into initControls, which
 * wires the buttons and starts a server chain: a logged-in user first gets a pay-status request
 * whose success sets mRegionPayed and then asks for places, while a guest asks for places
 * directly. The places handler fills mPlaces and loadPlaceInfos turns them into markers; tapping a
 * marker sets selectedPlace, redraws every marker and shows an info window. A location client
 * feeds MyLocationListener about once a second, and the pay dialog's dismissal routes to login,
 * order creation or the membership screen.
 */
package com.valbefen.daoyou.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.GroundOverlayOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STOrder;
import com.valbefen.daoyou.data.STPlace;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.data.STRegionSearchResult;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.utils.StringUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.CircleImageView;
import com.valbefen.daoyou.view.image.SmartImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionMapActivity extends BaseActivity implements DialogInterface.OnDismissListener {

	/**
	 * Log tag used by the map image loading callbacks and initMap.
	 */
	private final String	TAG = "RegionMapActivity";
	
	/**
	 * Request code for the destination search screen; onActivityResult matches it to read the
	 * chosen name.
	 */
	private final int		REQUEST_FIND_DESTINATION	= 1;
	/**
	 * Request code for the fine-location permission prompt; onRequestPermissionsResult matches it
	 * to start the location client.
	 */
	private final int		LOCATION_PERMISSION_REQCODE	= 2;
	
	public	Context			mContext = null;
	private MapView			mapView;
	private BaiduMap		map;
	private TextView		titleTextView;
	private TextView		txtRegionHint;
	private TextView		txtDestName;
	private TextView		txtBuXing;
	private TextView		txtGongJiao;
	private TextView		txtJiaChe;
	
	private RelativeLayout	placeInfoLayout;
	private CircleImageView imgPlaceName;
	private TextView		placeInfoTitleTextView;
	private SmartImageView	placeInfoThumbImageView;
	private ImageView		imgBuXing;
	private ImageView		imgGongJiao;
	private ImageView		imgJiaChe;
	private ImageView		imgBack;
	private ImageView		imgRegionList;
	private ImageView		imgSouSuo;
	private ImageView		imgNavigation;
	private ImageView		imgPosition;
	private Button			btnZoomIn;
	private Button			btnZoomOut;
	
	private LinearLayout	llNavigation;
	private LinearLayout	llBuXing;
	private LinearLayout	llGongJiao;
	private LinearLayout	llJiaChe;
	private LinearLayout	llDest;
	private RelativeLayout	rlExplain;
	
	private LocationClient 	locationClient;
	private MyLocationListener locationListener;
	/**
	 * Last fix delivered by MyLocationListener, null until the first one arrives; the position
	 * button centers on it when present and otherwise tries to start the location client.
	 */
	private BDLocation		myLocationData = null;
	
	/**
	 * Set by the position button; while myLocationData is still null it makes the first incoming
	 * fix recenter the map.
	 */
	private boolean			clickedRefreshMyLocation = false;
	
	/**
	 * Kept as a field so onDismiss can read which option the user picked.
	 */
	public	PayRequstDialog dlgPay = null;
	
	private STRegionSearchResult mRegionSearchResult = new STRegionSearchResult();
	/**
	 * Replaced in onCreate by the "selected_region" extra, so this initial instance is never used
	 * by the map.
	 */
	private	STRegion		mRegion = new STRegion();
	/**
	 * Places of the region in server order; each entry's index is set to its position, which is
	 * both the number shown on its marker and the "selected_place" value sent to the detail
	 * screen.
	 */
	private ArrayList<STPlace>	mPlaces = new ArrayList<STPlace>();
	
	/**
	 * Becomes true only when the pay-status response reports status 1 or 2; while false, tapping a
	 * non-free selected place opens the pay dialog instead of the details.
	 */
	private boolean			mRegionPayed = false;
	/**
	 * Place attached to the last tapped marker; stays null until a marker is tapped, and in that
	 * case the explain panel opens the details of place 0.
	 */
	private STPlace			selectedPlace;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_region_map);
		
		Intent intent = this.getIntent();
		// Must run before initControls, which reads the region's name, image URL and uid.
		mRegion = intent.getParcelableExtra("selected_region");
		
		mContext = this;
		initControls();
		initResolution();

		// Fixes are requested in bd09ll coordinates with high accuracy and GPS on; a scan span of
		// 1000 ms makes the client report repeatedly, about once a second, rather than once.
		LocationClientOption option	= new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setScanSpan(1000);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		
		locationListener	= new MyLocationListener();
		locationClient		= new LocationClient(getApplicationContext());
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(locationListener);

		// Starts only when permission is already held; otherwise checkLocationPermission has just
		// asked for it and onRequestPermissionsResult starts the client on grant.
		if (checkLocationPermission() == true)
			locationClient.start();
	}
	
	/**
	 * Rescales the whole view tree whenever a layout pass sees a new screen size; for example, the
	 * first pass finds mScrSize at (0,0), stores the real size and rescales, later passes with the
	 * same size do nothing, and a rotation that swaps width and height triggers another rescale.
	 */
	private void initResolution() {
		ViewTreeObserver viewTree = findViewById(R.id.rlParentLayout).getViewTreeObserver();
		viewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				boolean bResized = false;
				Point screenSize = getScreenSize();
				
				if (mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = screenSize;
					bResized = true;
				}
				else if (mScrSize.x != screenSize.x || mScrSize.y != screenSize.y) {
					mScrSize = screenSize;
					bResized = true;
				}
				
				if (bResized == true) {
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


	/**
	 * Binds every view, attaches the click handlers and the map-loaded callback, then starts the
	 * server requests for this region; called once from onCreate.
	 */
	public void initControls() {
		titleTextView = (TextView) findViewById(R.id.title_textview);
		titleTextView.setText(mRegion.name);
		
		placeInfoTitleTextView = (TextView) findViewById(R.id.map_place_info_title_textview);
		placeInfoTitleTextView.setText(mRegion.name);
		
		txtRegionHint = (TextView) findViewById(R.id.txtRegionHint);
		txtRegionHint.setText(mRegion.name + getString(R.string.explain));
		
		txtDestName = (TextView) findViewById(R.id.txtDestName);
		txtDestName.setText(mRegion.name);
		
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		imgRegionList = (ImageView) findViewById(R.id.imgRegionList);
		imgRegionList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent	= new Intent(mContext, PlaceListActivity.class);
				intent.putExtra("selected_region", mRegion);
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				// Each screen launched from here gets the cover-from-right direction while this
				// screen's own intent is tagged cover-from-left, paired with the right_in/left_out
				// transition; the same three steps repeat before every launch below.
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());

				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		imgPlaceName = (CircleImageView) findViewById(R.id.imgPlaceName);
		// Without an image URL the circle view shows the default drawable; with one, the default
		// serves as placeholder while the URL loads.
		if ( StringUtils.isNullOrEmpty(mRegion.img_url) ) {
			Picasso.with(this)
					.load( R.drawable.def_back)
					.into(imgPlaceName);
		}
		else {
			Picasso.with(this)
					.load(mRegion.img_url)
					.placeholder(R.drawable.def_back)
					.into(imgPlaceName);
		}

		
		llDest = (LinearLayout) findViewById(R.id.llDest);		
		llDest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent	= new Intent(mContext, RegionSearchActivity.class);
				intent.putExtra("search_mode", 2);
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());

				// The chosen destination name comes back through onActivityResult under
				// REQUEST_FIND_DESTINATION and replaces the text in txtDestName.
				startActivityForResult(intent, REQUEST_FIND_DESTINATION);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

		llNavigation = (LinearLayout) findViewById(R.id.llNavigation);
		imgNavigation = (ImageView) findViewById(R.id.imgNavigation);
		imgNavigation.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The label is whatever txtDestName holds, the region name or a name returned by
				// the search screen, while the coordinates are always the region's own.
				openMapNavigation(txtDestName.getText().toString(), mRegion.latitude, mRegion.longitude);
			}

		});
		imgPosition = (ImageView) findViewById(R.id.imgPosition);
		imgPosition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set before the check so that, when no fix exists yet, the first fix that arrives
				// later recenters the map.
				clickedRefreshMyLocation = true;
				
				if (myLocationData != null) {
					LatLng ptMyLocation = new LatLng(myLocationData.getLatitude(), myLocationData.getLongitude());
					MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(ptMyLocation);
					map.animateMapStatus(msu);
				}
				else {
					// If the client is already running nothing more is done here; the pending flag
					// lets the listener center the map on its next fix.
					if (locationClient.isStarted() == false && checkLocationPermission() == true) {
						locationClient.start();
					}
				}
			}
		});
		
		btnZoomIn	= (Button)findViewById(R.id.btnMapZoomIn);
		btnZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map == null) return;
				
				MapStatus mapStatus	= map.getMapStatus();
				// Keeps the current center and asks for one zoom level more, for example 15 to 16;
				// the zoom-out button does the same with minus one.
				MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(mapStatus.target, mapStatus.zoom + 1);
				map.animateMapStatus(msu);
			}
		});
		
		btnZoomOut	= (Button)findViewById(R.id.btnMapZoomOut);
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map == null) return;
				
				MapStatus mapStatus	= map.getMapStatus();
				MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(mapStatus.target, mapStatus.zoom - 1);
				map.animateMapStatus(msu);
			}
		});
		
		rlExplain = (RelativeLayout) findViewById(R.id.rlExplain);
		rlExplain.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (selectedPlace != null) {
					// An unpaid region with a non-free place opens the pay dialog; it is not
					// cancelable, so back and outside taps do not close it and onDismiss runs only
					// when the dialog itself dismisses.
					if (mRegionPayed == false && selectedPlace.is_free == 0) {
						dlgPay = new PayRequstDialog(mContext);
						dlgPay.setOnDismissListener(RegionMapActivity.this);
						dlgPay.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						dlgPay.setCancelable(false);
						dlgPay.show();
					}
					else {
						Intent intent	= new Intent(mContext, PlaceDetailActivity.class);
						intent.putExtra("selected_region", mRegion);
						intent.putExtra("region_payed", mRegionPayed);
						// Sends the place's index, its position in mPlaces, rather than the place
						// object.
						intent.putExtra("selected_place", selectedPlace.index);
						
						intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
						getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
		
						startActivity(intent);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				}
				else {
					Intent intent	= new Intent(mContext, PlaceDetailActivity.class);
					intent.putExtra("selected_region", mRegion);
					intent.putExtra("region_payed", mRegionPayed);
					// With no marker tapped yet, the detail screen is opened at place index 0.
					intent.putExtra("selected_place", 0);
					
					intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
					getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
	
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});

		placeInfoLayout = (RelativeLayout)findViewById(R.id.map_place_info_layout);
		placeInfoThumbImageView = (SmartImageView) findViewById(R.id.map_place_info_thumb_imageview);

		mapView = (MapView) findViewById(R.id.bmapView);
		mapView.showZoomControls(false);
		mapView.showScaleControl(false);
		
		map = mapView.getMap();
		// Turns on the my-location layer that MyLocationListener feeds with each fix.
		map.setMyLocationEnabled(true);
		map.setMapType(BaiduMap.MAP_TYPE_NORMAL);

		// initMap is deferred until the map has loaded, since it animates the camera to the region
		// bounds and adds the overlay.
		map.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			public void onMapLoaded() {
				initMap();
			}
		});
		
		// Logged-in users get the pay status first and the places only after it succeeds; guests
		// load places directly and mRegionPayed stays false.
		if (mRegion != null) {
			if (AppPref.getIsLogin(mContext))	{
				showProgress();
				// Both ids are sent as strings, built by appending "" to the numbers.
				ServerManager.getPayStatus(get_paystatus_handler, AppPref.getUid(mContext) + "", mRegion.uid + "");
			}
			else {
				// Cleared first because get_places_handler appends to this list.
				mPlaces.clear();
				
				showProgress();
				ServerManager.getPlace(get_places_handler, mRegion.uid);
			}
		}
	}
	
	
	@Override
	public void onPause() {
		// The map view needs the activity's pause, resume and destroy events forwarded to it.
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The listener writes to map, so it is unregistered and the client stopped before the map
		// view is destroyed.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
		
		mapView.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Builds the box the overlay image and camera use from the region's two corner points; because
	 * the builder includes both points, the box spans them whichever corner holds the larger
	 * values, e.g. (30.1,120.1) and (30.3,120.4) give that rectangle either way.
	 */
	private LatLngBounds getDistrictBounds() {
		LatLng southwest = new LatLng( mRegion.topleftlatitude, mRegion.topleftlongitude );
	    LatLng northeast = new LatLng( mRegion.bottomrightlatitude, mRegion.bottomrightlongitude );
	    LatLngBounds bounds = new LatLngBounds.Builder().include(southwest).include(northeast).build();          
		
		return bounds;
	}
	
	/**
	 * Without a matching map app the user gets a toast and the market page; otherwise a geo URI
	 * such as "geo:30.25,120.16?q=Gate" is handed to whatever app handles it.
	 */
	private void openMapNavigation(String destName, double latitude, double longitude) {
		if (isThirdMapAvailable() == false) {
			// No map app installed: send the user to the market page of Baidu Map
			CommonUtils.showToast(mContext, getResources().getString(R.string.need_to_install_map_app));
			Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mContext.startActivity(intent);
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("geo:" + latitude + "," + longitude + "?q=" + destName));
			startActivity(intent);
		}
	}
	
	/**
	 * Scans all installed packages and returns true at the first of two known map app package
	 * names; a null list or no match gives false.
	 */
	private boolean isThirdMapAvailable() {
		PackageManager packageManager = mContext.getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		if (packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				String packageName = packages.get(i).packageName;
				if (packageName.equals("com.autonavi.minimap") || packageName.equals("com.baidu.BaiduMap")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Starts the asynchronous load of the region's map picture, which lands in picasso_target,
	 * moves the camera to the region bounds, hides 3D buildings and installs the marker and map
	 * click handlers.
	 */
	private void initMap(){
		LatLngBounds bound = getDistrictBounds();
		String img_url = mRegion.mapthumbimg_url;
		if (img_url != null && img_url.length() > 0) {
			Log.d(TAG, "Loading image " + img_url + ".................");
			
			Picasso picasso = Picasso.with(mContext);
			picasso.setLoggingEnabled(true);
			picasso.setIndicatorsEnabled(true);
			
			// picasso_target is a field so a strong reference to the target outlives this call;
			// Picasso itself holds targets only weakly.
			picasso.load(img_url)
				   .into(picasso_target);
		}
		else {
			Log.d(TAG, "No image url.................");
			CommonUtils.showToast(this, getString(R.string.no_image));
		}
		
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bound);
		map.animateMapStatus(u);
		map.setBuildingsEnabled(false);
		
		map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			// Returning true consumes the tap, so the map's default marker handling does not run.
			public boolean onMarkerClick(com.baidu.mapapi.map.Marker marker) {
				updateSelectedMarker(marker);
				
	            return true;
			}
		});
		
		map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            public void onMapClick(LatLng point) {
                // Tapping empty map closes the place info window opened by updatePlaceInfo.
                map.hideInfoWindow();
            }
            public void onMapPoiClick(MapPoi poi) {
            }
        });

	}

	/**
	 * Adds one marker per place at its coordinates, drawn unselected with its index; the place
	 * travels in the marker's extra bundle under "marker_info" so clicks and redraws can recover
	 * it.
	 */
	private void loadPlaceInfos(){
		
		if ( mPlaces != null ) {
			for(int i = 0; i < mPlaces.size(); i++) {
				LatLng point = new LatLng(mPlaces.get(i).latitude, mPlaces.get(i).longitude);

				Bundle bundle = new Bundle();
				bundle.putParcelable("marker_info", mPlaces.get(i));
				
				MarkerOptions option = new MarkerOptions()
										.position(point)
										.icon(BitmapDescriptorFactory.fromView(getPlaceView(i, false)))
										.extraInfo(bundle)
										.zIndex(1000);
				map.addOverlay(option);
			}
		}
		
	}
	/**
	 * Inflates the red layout for the selected place and the blue one otherwise and writes the
	 * index into its label, so place 0 shows "0".
	 */
	private View getPlaceView(int nIndex, boolean isSelected){
	    RelativeLayout layout = null;
	    if (isSelected == true)
	    	layout	= (RelativeLayout) View.inflate(this, R.layout.view_red_place, null);
	    else
	    	layout	= (RelativeLayout) View.inflate(this, R.layout.view_blue_place, null);
	    	
		TextView txtIndex = (TextView) layout.findViewById(R.id.map_index_text_view);
		txtIndex.setText(nIndex+"");
		
		return layout;
	}
	
	/**
	 * A marker is drawn selected when its stored place has the same uid as selectedPlace; with
	 * nothing selected every marker comes out blue.
	 */
	private BitmapDescriptor getPlaceBitmapDescriptor(Marker marker){
		Bundle bundle = marker.getExtraInfo();
		STPlace place = bundle.getParcelable("marker_info");
		
		BitmapDescriptor retVal = BitmapDescriptorFactory
						.fromView(getPlaceView(place.index, ((selectedPlace != null) && (selectedPlace.uid == place.uid))));
		
		return retVal;
	}
	
	/**
	 * The bounds span the whole globe, from (-90,-180) to (90,180), so getMarkersInBounds returns
	 * every marker and each icon is redrawn, turning the previous red marker blue and the tapped
	 * one red.
	 */
	private void updateSelectedMarker(Marker marker){
		LatLngBounds boundsMap = new LatLngBounds.Builder()
										.include(new LatLng(-90,-180))
										.include(new LatLng(90, 180))
										.build();
		
		Bundle bundle = marker.getExtraInfo();
		// Must be set before the icons are redrawn, since getPlaceBitmapDescriptor compares each
		// marker against it.
		selectedPlace = bundle.getParcelable("marker_info");
		
		List<Marker> markers = map.getMarkersInBounds(boundsMap);
		if ( markers != null ) {
			for ( int i = 0 ; i < markers.size() ; i++ ) {
				Marker tempMarker = markers.get(i);
				tempMarker.setIcon(getPlaceBitmapDescriptor(tempMarker));
			}
		}
		updatePlaceInfo(selectedPlace);
	}

	/**
	 * Puts the tapped place's name and thumbnail into the bottom panel and opens an info window
	 * with its thumbnail anchored at the place, shifted by -120 on the y axis; a null place leaves
	 * everything unchanged.
	 */
	private void updatePlaceInfo(STPlace place) {
		if ( place == null )
			return;
		
		txtRegionHint.setText(place.name);
		Picasso.with(this)
				.load(place.getThumbnail())
				.placeholder(R.drawable.def_back)
				.into(imgPlaceName);
		
		SmartImageView imageView = new SmartImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(android.R.color.transparent);
		imageView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		InfoWindow window = new InfoWindow( imageView, 
											new LatLng(place.latitude, place.longitude), 
											-120);

		map.showInfoWindow(window);
		// The image URL is set after the window is shown, with def_back as the fallback image.
		imageView.setImageUrl(place.getThumbnail(), R.drawable.def_back);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
			case LOCATION_PERMISSION_REQCODE:
				// grantResults can be empty when the prompt is interrupted, so the length is
				// checked first; the client is started only on a grant and only if not already
				// running.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && locationClient.isStarted() == false) {
					locationClient.start();
				}
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled results and other result codes are ignored.
		if (resultCode != RESULT_OK)
			return;
		
		switch(requestCode) {
		case REQUEST_FIND_DESTINATION:
			if ( data == null ) return;
			
			Bundle bundle	= data.getExtras();
			// The empty default means a missing "selected_item" leaves the current destination
			// name in place.
			String destName = bundle.getString("selected_item", "");
			if (!destName.isEmpty()) {
				txtDestName.setText(destName);
			}
			
			break;
		}
	}

	/**
	 * Runs when the pay dialog closes: a guest is sent to login, while a logged-in user choosing
	 * option 1 starts order creation and option 2 opens the membership screen; any other choice
	 * does nothing.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof PayRequstDialog) {
			if (AppPref.getIsLogin(mContext) == false) {
				Intent intent	= new Intent(mContext, LoginPhoneActivity.class);
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			else {
				dlgPay = (PayRequstDialog)dialog;
				
				int selectedItem = dlgPay.getSelectedIndex();
				if (selectedItem == 1) {
					//First, create order.
					showProgress();
					ServerManager.createOrder(createorder_handler, AppPref.getUid(mContext), mRegion.uid + "");
				}
				else if (selectedItem == 2) {
					Intent intent = new Intent(mContext, MemberActivity.class);
					intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
					getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());

					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		}
	}

	/**
	 * Reads the pay status for this user and region; "success" 0 marks the region paid for status
	 * 1 or 2 and then fetches the places, 4 shows an invalid-parameter toast, and any other code
	 * shows the server's "msg". On those error codes no places are requested.
	 */
	private AsyncHttpResponseHandler get_paystatus_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String response) {
			hideProgress();
			
			super.onSuccess(response);
			
			try {
				JSONObject jsonObject	= new JSONObject(response);
				int nSuccess			= jsonObject.getInt("success");
				if (nSuccess == 0) {
					int pay_status = jsonObject.getJSONObject("data").getInt("status");
					if (pay_status == 1 || pay_status == 2)
						mRegionPayed = true;
					
					// Cleared before the fetch because get_places_handler appends each decoded
					// place.
					mPlaces.clear();
					showProgress();
					ServerManager.getPlace(get_places_handler, mRegion.uid);
				}
				else if (nSuccess == 4) {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
				} else {
					CommonUtils.showToast(mContext, jsonObject.getString("msg"));
				}
			}
			catch(Exception e) {
				CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			hideProgress();
			
			super.onFailure(error, content);
			
			CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
		}
		
	};
	
	/**
	 * Decodes each entry of "data" into a place, numbers it by position and appends it, then
	 * loadPlaceInfos draws the markers; three entries give markers labelled 0, 1 and 2. A parse
	 * error stops the loop and no markers are added.
	 */
	private AsyncHttpResponseHandler get_places_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String response) {
			hideProgress();
			
			super.onSuccess(response);
			
			try {
				JSONObject jsonObject	= new JSONObject(response);
				int nSuccess			= jsonObject.getInt("success");
				if (nSuccess == 0) {
					JSONArray jsonArray		= jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						STPlace place = STPlace.decodeFromJSON(jsonArray.getJSONObject(i));
						// The index is overwritten with the array position so marker labels and
						// the "selected_place" extra both follow mPlaces order.
						place.index	= i;
						mPlaces.add(place);
					}

					loadPlaceInfos();
				}
				else if (nSuccess == 4) {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
				} else {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_place));
				}
			}
			catch(Exception e) {
				
				CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			hideProgress();
			
			super.onFailure(error, content);
			
			CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
		}
		
	};

	/**
	 * On "success" 0 decodes the created order from "data", confirms with a toast and opens the
	 * payment screen with it as "selected_order"; any other code shows the server's "msg".
	 */
	private AsyncHttpResponseHandler createorder_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String response) {
			hideProgress();
			
			super.onSuccess(response);
			
			try {
				JSONObject jsonObject = new JSONObject(response);
				int nSuccess		= jsonObject.getInt("success");
				
				if (nSuccess == 0) {
					
					JSONObject orderObject = jsonObject.getJSONObject("data");
					STOrder order = STOrder.decodeFromJSON(orderObject);
					
					CommonUtils.showToast(mContext, getResources().getString(R.string.scc_create_order));
					
					Intent intent	= new Intent(mContext, RegionPayActivity.class);
					intent.putExtra("selected_order", order);
					
					intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
					getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
	
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
				else {
					CommonUtils.showToast(mContext, jsonObject.getString("msg"));
				}
			}
			catch(Exception e) {
				CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			hideProgress();
			
			super.onFailure(error, content);
			
			CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
		}
		
	};

	/**
	 * Returns true when fine location is already granted; otherwise it fires the permission prompt
	 * and returns false, and the answer arrives in onRequestPermissionsResult.
	 */
	private boolean checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSION_REQCODE);
			return	false;
		}

		return	true;
	}
	
	/**
	 * Receives the region's map picture requested by initMap and lays it over the map as a ground
	 * image stretched across getDistrictBounds; any exception while building that overlay is
	 * caught and the map is left without it.
	 */
	private Target	picasso_target = new Target() {

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			Log.d(TAG, "Prepare load.................");
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			Log.d(TAG, "Bitmap loaded.................");
			if (bitmap != null) {
				try {
					BitmapDescriptor bitmapDescriptor	= BitmapDescriptorFactory.fromBitmap(bitmap);
					GroundOverlayOptions options = new GroundOverlayOptions()
													.positionFromBounds(getDistrictBounds())
													.image(bitmapDescriptor);
					map.addOverlay(options);
				}
				catch(Exception e) { }
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			Log.d(TAG, "Bitmap failed.................");
		}
		
	};

	/**
	 * Called for every fix from the location client: it updates the my-location layer, recenters
	 * the map only when the position button was pressed before any fix existed, and stores the fix
	 * for later button presses.
	 */
	public class MyLocationListener extends BDAbstractLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			MyLocationData locData = new MyLocationData.Builder()
					.latitude(location.getLatitude())	
					.longitude(location.getLongitude())
					.direction(location.getDirection()).build();

			map.setMyLocationData(locData);
			
			if (clickedRefreshMyLocation == true && myLocationData == null) {
				LatLng ptMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
				MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(ptMyLocation);
				map.animateMapStatus(msu);
			}
			
			// Stored after the check so the null test above holds only for the very first fix.
			myLocationData = location;
		}
	}	
}
