/*
 * Runs the app's main screen, which has four panels (home, map, news and personal centre) switched
 * by bottom tab buttons, plus a carousel of recommended regions, a Baidu map of regions, a paged
 * news list, voice search and account shortcuts. Startup chains server calls: the
 * recommended-region handler requests the first news page, and the news handler may log in again
 * with stored credentials, which then registers the device token. Map regions are fetched for the
 * visible bounds whenever the map stops moving, kept in arrMapRegions and redrawn as thumbnail
 * markers; text search results are merged into the same list. Location fixes from LocationClient
 * move the map's location dot and replace mCityName, which is handed to the search and city
 * screens. Network callbacks update the shared lists and views on the activity, and most of them
 * hide the progress indicator that callers show before sending a request.
 */
package com.valbefen.daoyou.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.adapter.NewsAdapter;
import com.valbefen.daoyou.data.STNews;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.data.STRegionSearchResult;
import com.valbefen.daoyou.data.STUserInfo;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.utils.ExampleUtil;
import com.valbefen.daoyou.utils.LatLngHelper;
import com.valbefen.daoyou.utils.Logger;
import com.valbefen.daoyou.utils.MarkerHelper;
import com.valbefen.daoyou.utils.StringUtils;
import com.valbefen.daoyou.view.HorizontalPager;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.CircleImageView;
import com.valbefen.daoyou.view.image.SmartImageView;
import com.valbefen.daoyou.view.pulltorefresh.PullToRefreshBase;
import com.valbefen.daoyou.view.pulltorefresh.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    /**
     * Action string that MessageReceiver matches; KEY_MESSAGE and KEY_EXTRAS name the string
     * extras it reads from a matching broadcast.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    private static final String TAGNOTE = "JIGUANG-Push";

    private MessageReceiver mMessageReceiver;

    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes passed to requestPermissions. They must stay distinct, because
     * onRequestPermissionsResult switches on them to decide whether to start location, just log,
     * or inspect a multi-permission result.
     */
    private final int MULTIPLE_PERMISSIONS_REQCODE = 1;
    private final int LOCATION_PERMISSION_REQCODE = 2;

    /**
     * Created and given its event listener in initControls; startASR and stopASR send it the start
     * and stop commands while the record button is held.
     */
    private EventManager mAsr; //百度语音识别
    private LoginRequestDialog dlgDengLu;
    private ImageView imgAlarm; //'报警'图片
    private CircleImageView imgMyPhoto; //我的头像
    private LinearLayout llImgCount; //‘图片计数’背景
    /**
     * Holds one indicator dot per carousel page, in the same order as arrRegions, so dot i is the
     * one highlighted while screen i is shown.
     */
    private ArrayList<ImageView> mArrImgCount = new ArrayList<>(); //图片计数质数组
    private Button btnMapZoomIn; //地图放大
    private Button btnMapZoomOut; //地图缩小
    private ImageView imgSearch; //搜索
    private ImageView imgRecord; //录音
    private ImageView imgHome; //底部导航按钮-主页
    private ImageView imgMap; //底部导航按钮-地图
    private ImageView imgNews; //底部导航按钮-新闻
    private ImageView imgMine; //底部导航按钮-我的
    private RelativeLayout rlParentMain; //底部导航切换UI-主页
    private RelativeLayout rlParentMap; //底部导航切换UI-地图
    private RelativeLayout rlParentNews; //底部导航切换UI-新闻
    private RelativeLayout rlParentMine; //底部导航切换UI-我的
    private RelativeLayout rlSearchBar; //地图上搜索条
    private ImageView imgMapSearch; //地图上搜索
    private ImageView imgMapPosition; //地图上我的位置
    private RelativeLayout rlMineAboutUs; //个人中心-关于我们
    private RelativeLayout rlMineFeedback; //个人中心-问题反馈
    private RelativeLayout rlMineMember; //个人中心-会员中心
    private RelativeLayout rlMinePayList; //个人中心-消费明细
    private RelativeLayout rlMinePerson;  //个人中心-个人信息
    private TextView txtAccount; //当前账号信息
    private EditText editMapSearch; //地图上搜索编辑框

    //百度地图相关
    private TextureMapView mapView;
    private BaiduMap map;
    private RelativeLayout regionInfoLayout;
    private SmartImageView regionInfoThumbImageView;

    private Context mContext = null;
    /**
     * Cleared when the record button goes down, overwritten by each partial recognition result,
     * and read once when the engine reports finish.
     */
    private String mKeyword = ""; //语音识别结果
    private RecyclerView listNews; //新闻列表
    public NewsAdapter mNewsAdapter; //新闻列表adapter
    /**
     * Guards against starting recognition twice for one press, and lets ACTION_UP or the finish
     * event reset the button only once.
     */
    private boolean recordButtonDown = false;
    PullToRefreshListView refreshlistview;

    /**
     * Used both as the first delay and as the repeat period, in milliseconds, when the carousel
     * task is scheduled.
     */
    private int TIME_INTERVAL_GUANGGAO = 4000;
    private TextView txtGalleryName;//展示风景名称
    private HorizontalPager galleryComment; //轮播图
    /**
     * Static, so it is shared by every instance of this activity and not by one screen alone.
     */
    private static Timer timerGallery = new Timer(); //轮播图定时器

    private LocationClient locationClient;
    private MyLocationListener locationListener;
    /**
     * Stays null until the first fix arrives; the map tab and the position button check it to
     * choose between centring on the fix and starting the location client.
     */
    private BDLocation myLocationData = null;
    /**
     * True until the map tab is first opened; that first opening centres the map on a known fix
     * and loads regions.
     */
    private Boolean firstLocation = true;
    /**
     * Set by the position button so that the first fix after it re-centres the map.
     */
    private boolean clickedRefreshMyLocation = false;

    /**
     * Starts as the default city string from initLocation and is replaced by the city of each
     * location fix; search and city screens receive it.
     */
    public String mCityName = "";
    public double mLocationLat = 0;
    public double mLocationLng = 0;

    /**
     * arrRegions feeds the carousel and its click targets; arrMapRegions is rebuilt from
     * map-bounds responses, extended by searches and drawn by RefreshMap.
     */
    private ArrayList<STRegion> arrRegions = new ArrayList<>();//精选
    private ArrayList<STRegion> arrMapRegions = new ArrayList<>(); //地图显示景点Array
    private ArrayList<STNews> arrNews = new ArrayList<>();//新闻列表
    /**
     * Offset for the next news page: it counts the news items added since the last reset, so after
     * a first page of 10 items the next request asks from offset 10.
     */
    private int mLastXinwenIndex = 0; //请求到XinWen的序号
    private final int RECORD_PERMISSION_REQCODE = 11;
    //选取精选
    private HorizontalPager.OnScreenSwitchListener listenerScroll = new HorizontalPager.OnScreenSwitchListener() {

        // Keeps the dots and the caption in step with a swipe. With three regions and a swipe to
        // screen 1, dot 1 gets circle_select, dots 0 and 2 get circle_deselect, and the caption
        // shows arrRegions[1].name. It returns early while no regions are loaded, because there
        // are no pages or dots yet.
        public void onScreenSwitched(int screen) {
            if (arrRegions.isEmpty()) {
                return;
            }

            galleryComment.setCurrentScreen(screen, false);
            for (int i = 0; i < mArrImgCount.size(); i++) {
                if (i == screen) {
                    mArrImgCount.get(i).setImageResource(R.drawable.circle_select);

                } else {
                    mArrImgCount.get(i).setImageResource(R.drawable.circle_deselect);
                }
            }
            txtGalleryName.setText(arrRegions.get(screen).name);
        }
    };

    /**
     * Each carousel image carries its arrRegions index as its tag (set in loadGalleryView), so the
     * tag selects the region handed to PlaceListActivity.
     */
    private View.OnClickListener listenerGuangGaoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (int) v.getTag();
            if (tag > -1) {
                STRegion region = arrRegions.get(tag);

                Intent intent = new Intent(mContext, PlaceListActivity.class);
                intent.putExtra("selected_region", region);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                // Marks this activity's own intent with ANIM_COVER_FROM_LEFT while the new screen
                // gets ANIM_COVER_FROM_RIGHT, then plays right_in/left_out. The same trio is
                // repeated before each screen launch in this class.
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }
    };

    /**
     * Timer tasks run on the Timer's background thread, so the task only posts runnableGallery to
     * the UI thread, where the pager and views may be touched. A TimerTask instance can be
     * scheduled only once in java.util.Timer.
     */
    private TimerTask taskGalleryTimer = new TimerTask() {

        @Override
        public void run() {
            runOnUiThread(runnableGallery);
        }
    };

    /**
     * Moves the carousel one page forward and wraps at the end: with 3 regions, screen 0 goes to
     * 1, 1 goes to 2, and 2 goes back to 0. It then updates the dots and the caption the same way
     * a manual swipe does.
     */
    private Runnable runnableGallery = new Runnable() {

        @Override
        public void run() {
            int currentScreen = galleryComment.getCurrentScreen();
            int toScreen = currentScreen == arrRegions.size() - 1 ? 0 : currentScreen + 1;

            galleryComment.setCurrentScreen(toScreen, true);

            for (int i = 0; i < mArrImgCount.size(); i++) {
                if (i == toScreen) {
                    mArrImgCount.get(i).setImageResource(R.drawable.circle_select);

                } else {
                    mArrImgCount.get(i).setImageResource(R.drawable.circle_deselect);
                }
            }
            txtGalleryName.setText(arrRegions.get(toScreen).name);
        }
    };

    /* 获取推荐景点   onSuccess: success=0 -> 成功
                                success=1 -> 没有找到推荐的景点
                     onFailure: 网络数据请求错误  */
    private AsyncHttpResponseHandler get_recommended_regions_handler = new AsyncHttpResponseHandler() {
        // Fills arrRegions and builds the carousel when success is 0, and shows a toast for 1, for
        // other codes or for a parse error. After the try block it requests the first news page of
        // 10 whatever the outcome, so the news list loads even when the regions do not. A network
        // failure (onFailure) skips that request.
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            hideProgress();
            try {
                JSONObject jsonResponse = new JSONObject(content);
                int success = jsonResponse.getInt("success");
                if (success == 0) {
                    JSONArray arrData = jsonResponse.getJSONArray("data");
                    // Entries that STRegion.decodeFromJSON returns as null are skipped, so the
                    // carousel can have fewer pages than the data array has items.
                    for (int i = 0; i < arrData.length(); i++) {
                        STRegion region = STRegion.decodeFromJSON(arrData.getJSONObject(i));
                        if (region != null) {
                            arrRegions.add(region);
                        }
                    }

                    loadGalleryView();    //   show the Gallery View on MainForm.
                } else if (success == 1) {
                    CommonUtils.showToast(mContext, getResources().getString(R.string.err_empty_jingdian));
                } else {
                    CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
                }
            } catch (Exception e) {
                CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            }

            //  Get News;
            ServerManager.getNews(get_news_handler, mLastXinwenIndex, 10);    //  按照每次10数量
        }

        // Ends the startup chain: neither news nor auto-login is requested when the region call
        // fails at the network level.
        @Override
        public void onFailure(Throwable error, String content) {
            hideProgress();
            super.onFailure(error, content);
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };

    /* 获取新闻;   onSuccess: success=0 -> 成功
                              success=1 -> 没有找到新闻
                              其他  -> 失败   */
    private AsyncHttpResponseHandler get_news_handler = new AsyncHttpResponseHandler() {
        // Appends each decoded item to arrNews and refreshes the adapter, which shares that list.
        // A success of 1 changes nothing and shows nothing, and parse errors are swallowed.
        // Pull-to-refresh, load-more and the startup chain all end here.
        @Override
        public void onSuccess(String content) {
            hideProgress();
            super.onSuccess(content);
            try {
                JSONObject jsonResponse = new JSONObject(content);
                int success = jsonResponse.getInt("success");
                if (success == 0) {
                    JSONArray arrData = jsonResponse.getJSONArray("data");
                    for (int i = 0; i < arrData.length(); i++) {
                        STNews news = STNews.decodeFromJSON(arrData.getJSONObject(i));
                        if (news != null) {
                            arrNews.add(news);
                            // The offset advances only for items actually added, so null decodes
                            // do not shift the next page.
                            mLastXinwenIndex++;
                        }
                    }

                    //   新闻数据已经存放在新闻列表变量中，更新UI。
                    mNewsAdapter.notifyDataSetChanged();
                 } else if (success != 1){
                    // Any code other than 0 or 1 shows the server's msg text.
                    CommonUtils.showToast(mContext, jsonResponse.getString("msg"));
                }
            } catch (Exception e) {

            }

            //  自动登录
            if (AppPref.getIsLogin(mContext) && AppPref.getLoginMode(mContext) == 0) {
                // Runs after every successful news response, including each load-more and refresh,
                // as long as the stored login flag is set and the login mode is 0. It logs in
                // again with the stored user id and password plus the JPush registration ID.
                String registrationID = JPushInterface.getRegistrationID(getApplicationContext());

                ServerManager.loginWithAccount(login_handler, AppPref.getUserid(mContext), AppPref.getPassword(mContext), registrationID);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            hideProgress();
            super.onFailure(error, content);
        }
    };

    /**
     * On success 0 it decodes the user record into AppPref and then registers the device token.
     * Other codes show the server msg, and a parse failure shows the parse-error toast.
     */
    private AsyncHttpResponseHandler login_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            hideProgress();
            super.onSuccess(content);

            try {
                JSONObject jsonObject = new JSONObject(content);
                int success = jsonObject.getInt("success");

                if (success == 0) {
                    STUserInfo userInfo = STUserInfo.decodeFromJSON(jsonObject.getJSONObject("data"));

                    // Every field of the response is copied into preferences, including the
                    // password, and the login flag is set last. showUserInfo and the login-gated
                    // buttons read these values.
                    AppPref.setUid(mContext, userInfo.uid);
                    AppPref.setLoginid(mContext, userInfo.login_uid);
                    AppPref.setUserid(mContext, userInfo.userid);
                    AppPref.setPassword(mContext, userInfo.pwd);
                    AppPref.setPhoneNum(mContext, userInfo.phone);
                    AppPref.setGender(mContext, userInfo.gender);
                    AppPref.setAge(mContext, userInfo.age);
                    AppPref.setExpireDate(mContext, userInfo.vip_expire);
                    AppPref.setIsVip(mContext, userInfo.is_vip);
                    AppPref.setAvatar(mContext, userInfo.avatar);
                    AppPref.setIsLogin(mContext, true);

                    // Registers the device under the new uid and login_uid with the constant 1 and
                    // the Android ID from CommonUtils; the reply goes to
                    // register_devicetoken_handler.
                    ServerManager.registerDeviceToken(register_devicetoken_handler, userInfo.uid, userInfo.login_uid, 1, CommonUtils.getAndroidID(mContext));
                } else {
                    CommonUtils.showToast(mContext, jsonObject.getString("msg"));
                }
            } catch (Exception e) {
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
     * Only calls the base handler in both cases: it shows no toast and does not hide progress.
     */
    private AsyncHttpResponseHandler register_devicetoken_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
        }
    };

    /**
     * Replaces arrMapRegions with the regions returned for the visible bounds and redraws the
     * markers. Any code other than 0 shows the server msg, and parse errors show the parse-error
     * toast.
     */
    private AsyncHttpResponseHandler get_regions_for_location_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            hideProgress();
            super.onSuccess(content);

            // Cleared before parsing, so the list holds only this response; regions added by
            // earlier searches are dropped here too.
            arrMapRegions.clear();
            try {
                JSONObject jsonResponse = new JSONObject(content);
                int success = jsonResponse.getInt("success");

                if (success == 0) {
                    JSONArray arrData = jsonResponse.getJSONArray("data");
                    Log.d(MainActivity.class.getName(), "GetRegions returned " + arrData.length() + " data");
                    for (int i = 0; i < arrData.length(); i++) {
                        STRegion region = STRegion.decodeFromJSON(arrData.getJSONObject(i));
                        if (region != null) {
                            // Deduplicates by uid within one response: if items 0 and 3 share a
                            // uid, item 3 overwrites item 0's slot, and the list keeps item 0's
                            // position.
                            boolean found = false;
                            for (int j = 0; j < arrMapRegions.size(); j++) {
                                STRegion region1 = arrMapRegions.get(j);
                                if (region1.uid == region.uid) {
                                    //  已经有了地点;
                                    arrMapRegions.set(j, region);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                //  没有找到地点，添加之;
                                arrMapRegions.add(region);
                            }
                        }
                    }

                    // An empty result skips RefreshMap, so the markers from the previous draw stay
                    // on the map even though the list is now empty.
                    if (arrMapRegions.size() > 0) {
                        RefreshMap();
                    }
                } else {
                    CommonUtils.showToast(mContext, jsonResponse.getString("msg"));
                }
            } catch (Exception e) {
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
     * Merges search results into arrMapRegions without clearing it and flies the map to each
     * result. Any non-zero success code is ignored silently, and exceptions are only printed.
     */
    private AsyncHttpResponseHandler search_regions_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            hideProgress();
            super.onSuccess(content);
            try {
                JSONObject jsonResponse = new JSONObject(content);
                int success = jsonResponse.getInt("success");

                if (success == 0) {
                    JSONArray arrData = jsonResponse.getJSONArray("data");
                    for (int i = 0; i < arrData.length(); i++) {
                        STRegion region = STRegion.decodeFromJSON(arrData.getJSONObject(i));
                        if (region != null) {
                            boolean found = false;
                            for (int j = 0; j < arrMapRegions.size(); j++) {
                                STRegion region1 = arrMapRegions.get(j);
                                if (region1.uid == region.uid) {
                                    //  已经有了地点;
                                    found = true;
                                }
                            }

                            // A region whose uid is already listed is not added again, and the map
                            // is redrawn only when something new is added. Each new region
                            // triggers its own full RefreshMap.
                            if (!found) {
                                //  没有找到地点，添加之;
                                arrMapRegions.add(region);
                                RefreshMap();
                            }

                            // Move to position.
                            float positionZoomLevel = 21.0f;
                            // Centres on the midpoint of the region's box: top-left latitude 40.0
                            // and bottom-right latitude 39.8 give 39.9, and longitudes are
                            // averaged the same way.
                            double latitude = (region.topleftlatitude + region.bottomrightlatitude) / 2;
                            double longitude = (region.topleftlongitude + region.bottomrightlongitude) / 2;

                            // Animates to zoom 21 for each region in the result, so when several
                            // are returned the map ends at the last one.
                            map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), positionZoomLevel));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            hideProgress();
            super.onFailure(error, content);
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };

    //新闻列表上拉加载更多
    private PullToRefreshBase.OnRefreshListener newsListListener = new PullToRefreshBase.OnRefreshListener() {
        // Only a pull from the end loads more: it requests 10 items from the current offset. A
        // pull from the start does nothing here.
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                showProgress();
                ServerManager.getNews(get_news_handler, mLastXinwenIndex, 10);
            }
        }
    };

    /**
     * initControls must run before the permission check, because it creates the location client
     * that checkMultiplePermissions may start at once. Below API 23 no permission check runs here,
     * so onCreate itself never starts location updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        mContext = this;

        initControls();
        initResolution();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkMultiplePermissions(MULTIPLE_PERMISSIONS_REQCODE, this);
        }

        Logger.d(TAGNOTE, "[ExampleApplication] onCreate");
        // Initialises the JPush SDK with debug logging on; the registration ID used by the
        // auto-login comes from this SDK.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        registerMessageReceiver();  //   registering the push message receiver;
    }

    /*
     * @Description: 注册广播接收者;
     */
    public void registerMessageReceiver() {
        // Registers with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach the receiver. It is unregistered in onDestroy.
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * A global layout listener fires on every layout pass. It rescales the view tree under
     * rlParentLayout only on the first measurement or when the screen size has changed since the
     * last one.
     */
    private void initResolution() {
        RelativeLayout rlMainLayout = findViewById(R.id.rlParentLayout);
        rlMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Point iNewScrSize = getScreenSize();
                boolean bChanged = false;
                // mScrSize (0,0) means no size has been recorded yet, so the first pass always
                // counts as a change; after that only a differing width or height does.
                if (mScrSize.x == 0 && mScrSize.y == 0) {
                    bChanged = true;
                    mScrSize = iNewScrSize;
                } else {
                    if (mScrSize.x != iNewScrSize.x || mScrSize.y != iNewScrSize.y) {
                        bChanged = true;
                        mScrSize = iNewScrSize;
                    }
                }

                if (bChanged) {
                    // Rescaling is posted instead of done inside the layout callback, so the
                    // children are resized after the current layout pass.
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
        //百度语音识别设置
        mAsr = EventManagerFactory.create(mContext, "asr");
        // Handles speech events by name. Partial results keep the latest best guess in mKeyword,
        // and finish resets the record button and either opens the region search with the keyword
        // or shows a no-results toast.
        mAsr.registerListener(new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                Log.d(TAG, "onEvent: " + params);
                // params is the engine's JSON. With error 0, the first entry of
                // results_recognition becomes the keyword, and an empty array leaves the previous
                // keyword. JSON errors are ignored.
                if (name.equals("asr.partial")) {
                    if (params != null && !params.isEmpty()) {
                        try {
                            JSONObject jObject = new JSONObject(params);
                            int errCode = jObject.getInt("error");
                            if (errCode == 0) {
                                JSONArray arr = jObject.getJSONArray("results_recognition");
                                if (arr.length() > 0) {
                                    mKeyword = (String) arr.get(0);
                                }
                            } else if (errCode == 7) {
                                // With error 7, only sub_error 7001 clears the keyword; other
                                // error codes leave it unchanged.
                                int errSubCode = jObject.getInt("sub_error");
                                if (errSubCode == 7001) {
                                    mKeyword = "";
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                } else if (name.equals("asr.finish")) {
                    // Finish may come after ACTION_UP has already reset the button, so the flag
                    // and the icon are reset again here.
                    recordButtonDown = false;
                    imgRecord.setImageResource(R.drawable.record_icon_normal);

                    // search_mode 0 is put twice with the same value, so the extra holds 0.
                    if (mKeyword.length() > 0) {
                        Intent intent = new Intent(mContext, RegionSearchActivity.class);
                        intent.putExtra("keyword", mKeyword);
                        intent.putExtra("search_mode", 0);

                        intent.putExtra("search_mode", 0);
                        intent.putExtra("city_name", mCityName);
                        intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                        getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else {
                        CommonUtils.showToast(mContext, getString(R.string.voice_reg_no_results));
                    }
                }
            }
        });

        llImgCount = findViewById(R.id.llImgCount);
        txtGalleryName = findViewById(R.id.txtGalleryName);

        imgSearch = findViewById(R.id.imgSearch);
        // Opens the city list with a search result that carries only the current city name.
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STRegionSearchResult city = new STRegionSearchResult();
                city.name = mCityName;
                Intent intent = new Intent(mContext, CityListActivity.class);
                intent.putExtra("search_result", city);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        imgRecord = findViewById(R.id.imgRecord);
        // ACTION_DOWN starts recognition only when the record permission is already held and no
        // press is in progress. Without the permission this press only triggers the permission
        // prompt, and the user must press again. ACTION_UP stops a recognition that is in
        // progress.
        imgRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                    if (checkRecordPermissions()) {
                        if (!recordButtonDown) {
                            recordButtonDown = true;
                            mKeyword = "";
                            imgRecord.setImageResource(R.drawable.record_icon_pressed);
                            startASR();
                        }
                    }
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    if (recordButtonDown) {
                        recordButtonDown = false;
                        imgRecord.setImageResource(R.drawable.record_icon_normal);
                        stopASR();
                    }
                }

                // Returning true consumes ACTION_DOWN, which is what keeps the later ACTION_UP for
                // this press coming to this listener.
                return true;
            }
        });

        //主页面
        rlParentMain = findViewById(R.id.rlParentMain);
        //底部地图切换栏
        rlParentMap = findViewById(R.id.rlParentDiTu);

        //  RegionInfoLayout;
        regionInfoLayout = (RelativeLayout) findViewById(R.id.map_region_info_layout);
        regionInfoThumbImageView = (SmartImageView) findViewById(R.id.map_place_info_thumb_imageview);
        //  地图;
        mapView = new TextureMapView(mContext, new BaiduMapOptions().overlookingGesturesEnabled(false));
        // The map view is built in code with overlooking gestures off, and the built-in zoom and
        // scale controls are hidden; the layout's own zoom buttons below drive the zoom instead.
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);

        RelativeLayout rlMapChild = findViewById(R.id.rlMapViewChild);
        // The map is added after the overlay container already in rlParentMap, so rlMapChild is
        // brought back to the front to keep the search bar and map buttons above the map.
        rlParentMap.addView(mapView);

        rlParentMap.bringChildToFront(rlMapChild);
        map = mapView.getMap();
        // Enables the location layer that MyLocationListener feeds through setMyLocationData.
        map.setMyLocationEnabled(true);
        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        // A map-loaded callback is set here and set again below.
        map.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                initMap();
            }
        });

        // Each pan or zoom that settles triggers a server request for the regions inside the new
        // visible bounds.
        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                RequestMapRegions();
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }
        });

        // Once the map has loaded, it sets up the click handlers, draws whatever is in
        // arrMapRegions, and installs a marker click handler that opens RegionMapActivity for the
        // tapped region.
        map.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                initMap();
                RefreshMap();

                //  Map Event Handlers
                map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Each marker's extra-info bundle is expected to carry the STRegion under
                        // "marker_info"; the marker options come from MarkerHelper in RefreshMap.
                        STRegion region = marker.getExtraInfo().getParcelable("marker_info");

                        Intent intent = new Intent(mContext, RegionMapActivity.class);
                        intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                        intent.putExtra("selected_region", region);

                        getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);

                        return true;
                    }
                });
            }
        });

        rlParentNews = findViewById(R.id.rlParentNews);

        //底部个人中心栏
        rlParentMine = findViewById(R.id.rlParentMine);
        //登录&注册（未登录显示，已登录显示账号）
        txtAccount = findViewById(R.id.txtAccount);
        // Opens phone login only while logged out; once logged in, the text shows the user id and
        // a tap does nothing.
        txtAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!AppPref.getIsLogin(mContext)) {
                    Intent intent = new Intent(mContext, LoginPhoneActivity.class);
                    intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                    getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        });
        //个人中心-我的信息
        rlMinePerson = findViewById(R.id.rlMinePerson);
        // Login gate used here and by the pay-list, member and feedback rows: when logged in, the
        // target screen opens; otherwise showReqRegistDialog sends the user to phone login.
        rlMinePerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPref.getIsLogin(mContext)) {
                    Intent intent = new Intent(mContext, AccountActivity.class);
                    intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                    getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    showReqRegistDialog();
                }
            }
        });
        //个人中心-消费明细
        rlMinePayList = findViewById(R.id.rlMinePayList);
        rlMinePayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPref.getIsLogin(mContext)) {
                    Intent intent = new Intent(mContext, MyPayListActivity.class);
                    intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                    getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    showReqRegistDialog();
                }
            }
        });
        //个人中心-会员中心
        rlMineMember = findViewById(R.id.rlMineMember);
        rlMineMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPref.getIsLogin(mContext)) {
                    Intent intent = new Intent(mContext, MemberActivity.class);
                    intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                    getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    showReqRegistDialog();
                }
            }
        });
        //个人中心-问题反馈
        rlMineFeedback = findViewById(R.id.rlMineFeedback);
        rlMineFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPref.getIsLogin(mContext)) {
                    Intent intent = new Intent(mContext, FeedbackActivity.class);
                    intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                    getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    showReqRegistDialog();
                }
            }
        });
        //个人中心-关于我们
        rlMineAboutUs = findViewById(R.id.rlMineAboutUs);
        // About-us opens without any login check.
        rlMineAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AboutUsActivity.class);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        //标题栏 报警
        imgAlarm = findViewById(R.id.imgAlarm);
        // Unlike the personal-centre rows, a logged-out tap here does nothing; no login prompt is
        // shown.
        imgAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPref.getIsLogin(mContext)) {
                    Intent intent = new Intent(mContext, AlarmListActivity.class);
                    intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                    getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        });

        //标题栏 我的
        imgMyPhoto = findViewById(R.id.imgMyPhoto);
        // Shows the bundled default photo until onResume's showUserInfo loads the stored avatar.
        Picasso.with(this).load(R.drawable.myphoto_icon).into(imgMyPhoto);
        // Opens PersonActivity only when logged in, and otherwise ignores the tap.
        imgMyPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppPref.getIsLogin(mContext)) {
                        Intent intent = new Intent(mContext, PersonActivity.class);
                        intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                        getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            });

        //底部 首页导航
        imgHome = findViewById(R.id.imgHome);
        // Each tab handler marks its own icon as selected, resets the other three, and makes only
        // its own panel visible. The others are set to INVISIBLE, so they keep their layout and
        // the map view stays attached.
        imgHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgHome.setImageResource(R.drawable.tab_home_selected);
                imgMap.setImageResource(R.drawable.tab_map_default);
                imgNews.setImageResource(R.drawable.tab_news_default);
                imgMine.setImageResource(R.drawable.tab_mine_default);

                rlParentMain.setVisibility(RelativeLayout.VISIBLE);
                rlParentMap.setVisibility(RelativeLayout.INVISIBLE);
                rlParentNews.setVisibility(RelativeLayout.INVISIBLE);
                rlParentMine.setVisibility(RelativeLayout.INVISIBLE);
            }
        });
        //底部 地图导航
        imgMap = findViewById(R.id.imgMap);
        // On the first opening the map is centred on a known fix and regions are requested. If the
        // map panel was also hidden, the second check sends another request, so that first tap
        // sends two.
        imgMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstLocation) {
                    if (myLocationData != null) {
                        map.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(myLocationData.getLatitude(), myLocationData.getLongitude())));
                    }
                    RequestMapRegions();
                    firstLocation = false;
                }

                // Reloads regions each time the map panel comes back from being hidden, because
                // markers are not refreshed while other tabs are shown.
                if (rlParentMap.getVisibility() == RelativeLayout.INVISIBLE) {
                    RequestMapRegions();
                }

                imgHome.setImageResource(R.drawable.tab_home_default);
                imgMap.setImageResource(R.drawable.tab_ditu_selected);
                imgNews.setImageResource(R.drawable.tab_news_default);
                imgMine.setImageResource(R.drawable.tab_mine_default);

                rlParentMain.setVisibility(RelativeLayout.INVISIBLE);
                rlParentMap.setVisibility(RelativeLayout.VISIBLE);
                rlParentNews.setVisibility(RelativeLayout.INVISIBLE);
                rlParentMine.setVisibility(RelativeLayout.INVISIBLE);
            }
        });
        //底部 新闻导航
        imgNews = findViewById(R.id.imgNews);
        imgNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgHome.setImageResource(R.drawable.tab_home_default);
                imgMap.setImageResource(R.drawable.tab_map_default);
                imgNews.setImageResource(R.drawable.tab_news_selected);
                imgMine.setImageResource(R.drawable.tab_mine_default);

                rlParentMain.setVisibility(RelativeLayout.INVISIBLE);
                rlParentMap.setVisibility(RelativeLayout.INVISIBLE);
                rlParentNews.setVisibility(RelativeLayout.VISIBLE);
                rlParentMine.setVisibility(RelativeLayout.INVISIBLE);
            }
        });
        //底部 个人中心导航
        imgMine = findViewById(R.id.imgMine);
        imgMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgHome.setImageResource(R.drawable.tab_home_default);
                imgMap.setImageResource(R.drawable.tab_map_default);
                imgNews.setImageResource(R.drawable.tab_news_default);
                imgMine.setImageResource(R.drawable.tab_mine_selected);

                rlParentMain.setVisibility(RelativeLayout.INVISIBLE);
                rlParentMap.setVisibility(RelativeLayout.INVISIBLE);
                rlParentNews.setVisibility(RelativeLayout.INVISIBLE);
                rlParentMine.setVisibility(RelativeLayout.VISIBLE);
            }
        });

        //地图搜索栏
        rlSearchBar = findViewById(R.id.rlSearchBar);
        // Opens the region search in mode 0 with the current city; the search bar itself takes no
        // text here.
        rlSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RegionSearchActivity.class);
                intent.putExtra("search_mode", 0);
                intent.putExtra("city_name", mCityName);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        //地图搜索 待用
        imgMapSearch = findViewById(R.id.imgMapSearch);
        imgMapSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        //地图上定位
        imgMapPosition = findViewById(R.id.imgMapPosition);
        // With a known fix it just re-centres. Otherwise it starts the location client, or asks
        // for the permission first, and sets clickedRefreshMyLocation so the first fix re-centres.
        // A denied request leaves the flag set with no updates coming.
        imgMapPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedRefreshMyLocation = true;
                if (myLocationData != null) {
                    map.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(myLocationData.getLatitude(), myLocationData.getLongitude())));
                } else {
                    // A started client is not started again. When the permission is missing,
                    // checkLocationPermission requests it, and the LOCATION_PERMISSION_REQCODE
                    // result starts the client.
                    if (!locationClient.isStarted()) {
                        if (checkLocationPermission()) {
                            locationClient.start();
                        }
                    }
                }
            }
        });
        //地图放大
        btnMapZoomIn = findViewById(R.id.btnMapZoomIn);
        // Zoom changes by one level from the current status, for example 15 to 16 (the zoom-out
        // button does 15 to 14), and regions are requested for the map status read right after the
        // animation call.
        btnMapZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map == null) {
                    return;
                }

                MapStatus status = map.getMapStatus();
                map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(status.target, status.zoom + 1));
                RequestMapRegions();
            }
        });
        //地图缩小
        btnMapZoomOut = findViewById(R.id.btnMapZoomOut);
        btnMapZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map == null) {
                    return;
                }

                MapStatus status = map.getMapStatus();
                map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(status.target, status.zoom - 1));
                RequestMapRegions();
            }
        });

        galleryComment = findViewById(R.id.galleryComment);
        galleryComment.setOnScreenSwitchListener(listenerScroll);

        //地图搜索
        editMapSearch = findViewById(R.id.editMapSearch);
        // Each change that leaves text in the box sends a search. Typing "abc" sends three
        // requests, for "a", "ab" and "abc", and each response is merged and flown to on its own.
        editMapSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    showProgress();
                    ServerManager.searchRegions(search_regions_handler, s.toString(), mCityName, mLocationLat, mLocationLng);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listNews = (RecyclerView) findViewById(R.id.listNews);

        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        listNews.setLayoutManager(layoutManager);

        // The adapter is given arrNews itself, so the handlers that change that list must call
        // notifyDataSetChanged for the RecyclerView to show the change.
        mNewsAdapter = new NewsAdapter(mContext, arrNews);
        listNews.setAdapter(mNewsAdapter);

        final RefreshLayout mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableLoadMore(true);
        // A full refresh resets the offset to 0 and empties the list before asking for the first
        // 10 items again, so the reply does not duplicate old items.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                showProgress();

                mLastXinwenIndex = 0;
                arrNews.clear();
                mNewsAdapter.notifyDataSetChanged();
                // The spinner is closed right away, not when the data arrives; the progress
                // indicator covers the wait until the handler hides it.
                mRefreshLayout.finishRefresh(true);//传入false表示刷新失败
                ServerManager.getNews(get_news_handler, mLastXinwenIndex, 10);
            }
        });

        // Loads the next 10 from mLastXinwenIndex; with 20 items loaded the request starts at
        // offset 20.
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                showProgress();
                mRefreshLayout.finishLoadMore(true);//传入false表示加载失败
                ServerManager.getNews(get_news_handler, mLastXinwenIndex, 10);
            }
        });

        // The location client must exist before onCreate's permission check, which may start it.
        initLocation();
        //   Get Recommended Regions;
        showProgress();
        // First link of the startup chain: recommended regions, then news, then the optional
        // auto-login.
        ServerManager.getRecommendedRegions(get_recommended_regions_handler);
    }

    //初始化定位，百度SDK
    private void initLocation() {
        // Configures the Baidu client for bd09ll coordinates, high accuracy, GPS and address
        // lookup, with a fix every 1000 ms once started. The address is what lets
        // MyLocationListener read the city, and the listener set here receives each fix.
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setScanSpan(1000);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedAddress(true);

        locationListener = new MyLocationListener();
        locationClient = new LocationClient(getApplicationContext());
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(locationListener);

        // Default city until the first location fix supplies one.
        mCityName = getString(R.string.beijing);
    }

    /**
     * Packs the recognition options into a JSON string and sends asr.start with an empty audio
     * buffer. Audio data is not returned, but volume is; the other values are passed as they
     * stand. Errors while building the JSON are swallowed, so recognition silently does not start.
     */
    private void startASR() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("accept-audio-data", false);

            jObject.put("disable-punctuation", false);
            jObject.put("accept-audio-volume", true);
            jObject.put("vad.endpoint-timeout", 0);
            jObject.put("pid", 1536);
            String json = jObject.toString();
            byte[] data = new byte[0];
            mAsr.send("asr.start", json, data, 0, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Sends asr.stop with empty JSON parameters; results still arrive through the listener and end
     * with asr.finish.
     */
    private void stopASR() {
        JSONObject jObject = new JSONObject();
        byte[] data = new byte[0];
        mAsr.send("asr.stop", jObject.toString(), data, 0, 0);
    }

    /**
     * Builds one full-size image page and one 40x40-pixel dot for each region, marks page 0 and
     * dot 0 as selected, sets the caption to the first region, then starts the auto-advance timer.
     * It returns at once when no regions are loaded, so the timer starts only when pages exist.
     */
    public void loadGalleryView() {
        if (arrRegions.size() == 0) {
            return;
        }

        for (int i = 0; i < arrRegions.size(); i++) {
            SmartImageView img = new SmartImageView(galleryComment.getContext());
            img.setImageUrl(arrRegions.get(i).img_url, R.drawable.def_back);

            // Pages take the pager's width and height at the moment of the call, so they match the
            // size it has already been laid out at.
            RelativeLayout.LayoutParams lpFull = new RelativeLayout.LayoutParams(galleryComment.getWidth(), galleryComment.getHeight());
            img.setLayoutParams(lpFull);

            // The index stored as tag is what listenerGuangGaoClick uses to look up the region.
            img.setTag(i);
            img.setOnClickListener(listenerGuangGaoClick);
            img.setScaleType(ImageView.ScaleType.FIT_XY);

            galleryComment.addView(img);

            ImageView imgCount = new ImageView(galleryComment.getContext());
            RelativeLayout.LayoutParams lpCount = new RelativeLayout.LayoutParams(40, 40);
            imgCount.setLayoutParams(lpCount);

            if (i == 0) {
                imgCount.setImageResource(R.drawable.circle_select);
            } else {
                imgCount.setImageResource(R.drawable.circle_deselect);
            }

            llImgCount.addView(imgCount);

            mArrImgCount.add(imgCount);
        }

        if (arrRegions.size() > 0) {
            txtGalleryName.setText(arrRegions.get(0).name);
        }

        startTimer();
    }

    public void startTimer() {
        // First advance after 4000 ms, then every 4000 ms. Scheduling the same task again, or
        // scheduling on a cancelled Timer, throws IllegalStateException.
        timerGallery.schedule(taskGalleryTimer, TIME_INTERVAL_GUANGGAO, TIME_INTERVAL_GUANGGAO);
    }

    /**
     * Cancels the whole static Timer, not just this task; a cancelled Timer cannot take new tasks.
     */
    public void stopTimer() {
        timerGallery.cancel();
    }

    /**
     * Despite the name, no dialog is shown: it opens the phone-login screen directly with the
     * usual transition extras.
     */
    private void showReqRegistDialog() {
        Intent intent = new Intent(mContext, LoginPhoneActivity.class);
        intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

        getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only dismissal of a LoginRequestDialog leads to the login screen; other dialogs are
        // ignored.
        if (dialog instanceof LoginRequestDialog) {
            Intent intent = new Intent(mContext, LoginPhoneActivity.class);
            intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

            getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    /**
     * Called from onResume, so returning from the login or account screens shows the current
     * state. When logged in it shows the user id and the stored avatar URL, using the default icon
     * as placeholder or when no URL is stored; when logged out it shows the login/register text
     * and the default icon.
     */
    private void showUserInfo() {
        if (AppPref.getIsLogin(mContext)) {
            txtAccount.setText(AppPref.getUserid(mContext));

            String avatar = AppPref.getAvatar(mContext);
            if (avatar.equals("")) {
                Picasso.with(this).load(R.drawable.myphoto_icon).into(imgMyPhoto);
            } else {
                Picasso.with(this).load(avatar).placeholder(R.drawable.myphoto_icon).into(imgMyPhoto);
            }
        } else {
            txtAccount.setText(mContext.getResources().getString(R.string.dengluzhuce));
            imgMyPhoto.setImageResource(R.drawable.myphoto_icon);
        }
    }

    @Override
    public void onPause() {
        // The map view gets the pause before the activity, and in onResume it is resumed first as
        // well.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        showUserInfo();
    }

    @Override
    public void onDestroy() {
        // Releases the map view, cancels the carousel task (the shared static Timer is left
        // running), stops location updates and unregisters the push receiver.
        mapView.onDestroy();
        taskGalleryTimer.cancel();
        locationClient.stop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 200 and RESULT_OK that carries data opens the region search
        // in mode 1 with the returned keyword as voicerecog_res.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String keyword = data.getStringExtra("keyword");
                Intent intent_search = new Intent(mContext, RegionSearchActivity.class);
                intent_search.putExtra("search_mode", 1);
                intent_search.putExtra("voicerecog_res", keyword);
                intent_search.putExtra("city_name", mCityName);
                intent_search.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());

                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivity(intent_search);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Indexes follow the array order in checkMultiplePermissions, where index 1 is
            // ACCESS_FINE_LOCATION, so that grant starts location. Reordering that array would
            // start location on the wrong grant.
            case MULTIPLE_PERMISSIONS_REQCODE:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // 下标1为定位权限
                        if (i == 1) {
                            locationClient.start();
                        }
                        Log.d(TAG, "Granted record permission" + i);
                    } else {
                        Log.d(TAG, "Failed record permission" + i);
                    }
                }
                break;
            case LOCATION_PERMISSION_REQCODE:
                // An empty grantResults (an interrupted request) counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!locationClient.isStarted()) {
                        locationClient.start();
                    }
                } else {
                    Log.d(TAG, "Failed location permission");
                }
                break;
            case RECORD_PERMISSION_REQCODE:
                // Only logs; the recording itself starts when the user presses the record button
                // again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Granted record permission");
                } else {
                    Log.d(TAG, "Failed record permission");
                }
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkMultiplePermissions(int PERMISSIONS_CODE, Context mContext) {
        // The order matters: onRequestPermissionsResult reads index 1 as the location grant.
        String[] mPermissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (!hasPermissions(mContext, mPermissions)) {
            ActivityCompat.requestPermissions((Activity) mContext, mPermissions, PERMISSIONS_CODE);
        } else {
            // When all five are already granted no dialog appears, so location starts here instead
            // of in the permission callback.
            locationClient.start();
        }
    }

    /**
     * Returns false at the first permission not granted. It returns true below API 23 or when the
     * context or the array is null, because no check runs then.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted; otherwise it asks for it and returns
     * false, so the current press does nothing.
     */
    private boolean checkRecordPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQCODE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same pattern for fine location: it returns true when granted, and otherwise requests it
     * under LOCATION_PERMISSION_REQCODE and returns false.
     */
    private boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQCODE);
            return false;
        } else {
            return true;
        }
    }

    /*
     * @Description: 初始化地图Events处理;
     */
    private void initMap() {
        // Turns off 3D buildings, consumes marker taps without action, and hides any open info
        // window when the map is tapped; POI taps do nothing.
        map.setBuildingsEnabled(false);
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                map.hideInfoWindow();
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {

            }
        });
    }

    /**
     * Inflates the marker layout for one region and sets its title, padded with a space on each
     * side. RefreshMap loads the thumbnail into the same view.
     */
    private View getRegionView(STRegion region) {
        View infoWindowView = View.inflate(this, R.layout.view_region_info, null);
        infoWindowView.setClickable(true);
        TextView txtTitle = (TextView) infoWindowView.findViewById(R.id.map_region_info_title_textview);

        txtTitle.setText(" " + region.name + " ");

        return infoWindowView;
    }

    /*
     *   Get visible Regions in current screen
     */
    private void RequestMapRegions() {
        // Sends the south-west and north-east corners of the current visible bounds as the search
        // box; results arrive in get_regions_for_location_handler.
        MapStatus mapStatus = map.getMapStatus();
        LatLngBounds bounds = mapStatus.bound;
        LatLngHelper.getSearchBounds(mapStatus.bound);

        ServerManager.getRegionsForLocation(get_regions_for_location_handler, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
    }

    private void RefreshMap() {
        // Removes every overlay first, then adds one marker per region in arrMapRegions. The
        // markers are added in the image callbacks, so they appear asynchronously and not
        // necessarily in list order.
        map.clear();

        for (int i = 0; i < arrMapRegions.size(); i++) {
            final STRegion regionInfo = arrMapRegions.get(i);

            final View regionMarkView = getRegionView(regionInfo);
            CircleImageView img_thumb = (CircleImageView) regionMarkView.findViewById(R.id.map_region_info_thumb_imageview);

            // Both paths add the marker, so a region still gets a marker, with the placeholder
            // image, when its thumbnail fails to load.
            com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    map.addOverlay(MarkerHelper.getRegionMarkerOptions(regionInfo, regionMarkView));
                }

                @Override
                public void onError() {
                    map.addOverlay(MarkerHelper.getRegionMarkerOptions(regionInfo, regionMarkView));
                }

            };

            // Regions without an image URL use the bundled def_back drawable; otherwise the URL is
            // loaded with def_back as placeholder.
            if (StringUtils.isNullOrEmpty(regionInfo.img_url)) {
                Picasso.with(this).load(R.drawable.def_back).into(img_thumb, callback);
            } else {
                Log.d(MainActivity.class.getName(), "Trying to load " + regionInfo.img_url + " image.");
                Picasso.with(this).load(regionInfo.img_url).placeholder(R.drawable.def_back).into(img_thumb, callback);
            }
        }
    }

    /*
     * @Description 自定义消息推送接收器;
     */
    public class MessageReceiver extends BroadcastReceiver {

        /**
         * Reacts only to MESSAGE_RECEIVED_ACTION: it reads the message and extras and composes
         * them into one text, adding the extras line only when extras are not empty. Exceptions
         * are swallowed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append("message : " + messge + "\n");
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append("extras : " + extras + "\n");
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public class MyLocationListener extends BDAbstractLocationListener {

        /**
         * Receives a fix about once a second (the scan span set in initLocation) and updates the
         * map's location dot with its latitude, longitude and direction.
         */
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            map.setMyLocationData(new MyLocationData.Builder().latitude(bdLocation.getLatitude()).longitude(bdLocation.getLongitude()).direction(bdLocation.getDirection()).build());

            // Re-centres only for the first fix after the position button was pressed; once
            // myLocationData is set, later fixes only move the dot.
            if (clickedRefreshMyLocation && myLocationData == null) {
                map.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude())));
            }

            myLocationData = bdLocation;
            // Stored after the re-centre check, so that check still sees the previous value; the
            // new city replaces mCityName for later searches.
            mCityName = bdLocation.getCity();
        }
    }
}
