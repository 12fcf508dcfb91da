/*
 * Shows a region's places as an auto-advancing image pager, a thumbnail strip and a description
 * that an online speech synthesizer can read aloud in fixed-size chunks. onCreate reads the
 * region, the paid flag and the starting place from the intent, then initControls binds the views
 * and requests the place list. get_places_handler fills mPlaces and arrPlaceImg, and
 * loadPlaceInfos puts an overview entry built from the region in front of them and binds the
 * strip. Tapping a locked place opens a pay dialog; its dismissal leads to login, order creation
 * or membership, and their results trigger a pay-status query that clears and reloads the lists.
 * Playback state is shared through isPlaying, seekPosition and timerTextWatch, which stopSpeech
 * resets together.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STImage;
import com.valbefen.daoyou.data.STOrder;
import com.valbefen.daoyou.data.STPlace;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.HorizontalPager;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceDetailActivity extends BaseActivity implements DialogInterface.OnDismissListener{
	private RelativeLayout rlPlaceDesc;
	private HorizontalPager pagerImages;
	
	private TextView txtTitle;
	private TextView txtSmallTitle;
	private TextView txtPlaceDesc;
	private TextView txtWatch;
	private TextView txtPlaceDescUp;
	private ImageView imgExtend;
	private ImageView imgChinese;
	private ImageView imgEnglish;
	private LinearLayout llChinese;
	private LinearLayout llEnglish;
	private SeekBar seekPlay;
	private ImageView imgPlay;
	private ImageView imgBack;
	private Button btnCamera;
	private Button btnMap;

	private Gallery galleryImages;
	
	private SeekBar seekVoiceSpeed;
	private ProgressBar speechLoadingProgressBar;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult treats all three alike and
	 * re-queries the pay status.
	 */
	private int REQUEST_PAY_REGION = 0, REQUEST_LOGIN = 1, REQUEST_PAY_VIP = 2;
	private final int LANGMODE_CHINESE = 0;
	private final int LANGMODE_ENGLISH = 1;
	private int mLangMode = LANGMODE_CHINESE;
	/**
	 * Milliseconds before the first automatic image switch and between each later switch.
	 */
	private int TIME_INTERVAL_IMAGESWITCH = 3000;
	/**
	 * Most characters passed to one speak call; a longer description is spoken as consecutive
	 * chunks of this size, starting at seekPosition.
	 */
	private final int TEXTBUFFER_SIZE = 200;
	
	public Context mContext = null;
	private boolean mRegionPayed = false;
	private boolean isPlaying = false;
	/**
	 * Character offset where the current speech chunk starts; seekPlay shows this offset plus the
	 * synthesizer's progress within the chunk.
	 */
	private int seekPosition = 0;
	private SpeechSynthesizer speechSynthesizer = null;
	private Timer timerImageSwitch = null;
	private TimerTask taskImageSwitchTimer = null;
	private Timer timerTextWatch = null;
	private TimerTask taskTextWatch = null;
	
	private STRegion mRegion = new STRegion();
	/**
	 * Index 0 holds the overview entry from loadPlaceInfos; later entries are server places in
	 * response order, so position n gets the title prefix "n.".
	 */
	private ArrayList<STPlace> mPlaces = new ArrayList<STPlace>();
	/**
	 * Images of the shown place, one pager page each; it refers to that place's own list rather
	 * than a copy.
	 */
	private ArrayList<STImage> mSwitchImages = new ArrayList<STImage>();
	/**
	 * Images of the overview entry: the region image first, then every image of each place the
	 * user may view.
	 */
	private ArrayList<STImage> arrPlaceImg = new ArrayList<STImage>();
	/**
	 * Gallery position shown first; it indexes mPlaces, overview entry included, so it must be
	 * below mPlaces.size() when loadPlaceInfos runs.
	 */
	private int mSelectedPlaceIndex = 0;
	/**
	 * Seconds counted since startSpeech last ran, shown as mm:ss in txtWatch.
	 */
	private int mWatchTime = 0;
	public PayRequstDialog dlgPay = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_place_detail);
		mContext = this;
		
		mRegion = getIntent().getParcelableExtra("selected_region");
		mRegionPayed = getIntent().getExtras().getBoolean("region_payed", false);
		mSelectedPlaceIndex = getIntent().getExtras().getInt("selected_place", 0);
		
		// initControls binds the views before it sends the place request, so they exist before any
		// response handler touches them.
		initControls();
		initResolution();
	}
	
	/**
	 * Rebuilds the pager with one SmartImageView per image, each sized to the pager's current
	 * width and height, then returns to the first page; with no images it returns early and the
	 * previous pages stay.
	 */
	public void loadBackImageView() {
		if(mSwitchImages.size() == 0)
			return;
		
		pagerImages.removeAllViews();
		for (int i = 0; i < mSwitchImages.size(); ++i) {
			SmartImageView imgView = new SmartImageView(pagerImages.getContext());
			imgView.setImageUrl(mSwitchImages.get(i).img_url, R.drawable.def_back);
			imgView.setLayoutParams(new RelativeLayout.LayoutParams(pagerImages.getWidth(),
				pagerImages.getHeight()));
			imgView.setTag(i);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			pagerImages.addView(imgView);
		}
		pagerImages.setCurrentScreen(0,true);
	}
	
	/**
	 * Moves the pager one page forward and wraps from the last page to the first; with 3 images
	 * the pages go 0, 1, 2, 0. Timer tasks post it with runOnUiThread because it changes views.
	 */
	private Runnable runnableImageSwitch = new Runnable() {
		@Override
		public void run() {
			int currIndex = pagerImages.getCurrentScreen();
			if (currIndex == mSwitchImages.size() - 1)
				currIndex = 0;
			else
				currIndex++;
			pagerImages.setCurrentScreen(currIndex, true);
		}
	};

	/**
	 * Every call cancels the timerImageSwitch it replaces, so only one timer switches the images.
	 */
	public void startTimer() {
		if (timerImageSwitch != null)
			timerImageSwitch.cancel();
		timerImageSwitch = new Timer();
		taskImageSwitchTimer = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(runnableImageSwitch);
			}
		};
		timerImageSwitch.schedule(taskImageSwitchTimer, TIME_INTERVAL_IMAGESWITCH, TIME_INTERVAL_IMAGESWITCH);
	}
	
	/**
	 * The cancelled Timer stays in timerImageSwitch; startTimer replaces it, and cancelling it a
	 * second time there has no further effect.
	 */
	public void stopTimer() {
		timerImageSwitch.cancel();
		timerImageSwitch.purge();
	}
	
	private void initControls(){
		
		rlPlaceDesc = (RelativeLayout)findViewById(R.id.rlJingDianDescs);
		pagerImages = (HorizontalPager)findViewById(R.id.pagerImages);
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtSmallTitle = (TextView)findViewById(R.id.txtSmallTitle);
		txtPlaceDesc = (TextView)findViewById(R.id.txtPlaceDesc);
		txtWatch = (TextView)findViewById(R.id.txtWatch);
		txtPlaceDescUp = (TextView)findViewById(R.id.txtPlaceDescUp);
		// The description header and the arrow icon toggle the description panel the same way; the
		// arrow shows down_icon while the panel is open and top_icon while it is hidden.
		txtPlaceDescUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (rlPlaceDesc.getVisibility() == View.INVISIBLE) {
					rlPlaceDesc.setVisibility(View.VISIBLE);
					imgExtend.setImageResource(R.drawable.down_icon);
				} else {
					rlPlaceDesc.setVisibility(View.INVISIBLE);
					imgExtend.setImageResource(R.drawable.top_icon);
				}
			}
		});
		
		imgExtend = (ImageView)findViewById(R.id.imgExtend);
		imgExtend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (rlPlaceDesc.getVisibility() == View.INVISIBLE) {
					rlPlaceDesc.setVisibility(View.VISIBLE);
					imgExtend.setImageResource(R.drawable.down_icon);
				} else {
					rlPlaceDesc.setVisibility(View.INVISIBLE);
					imgExtend.setImageResource(R.drawable.top_icon);
				}
			}
		});
		
		// Chinese is the starting language, so its indicator starts enabled and English disabled,
		// matching mLangMode.
		imgChinese = (ImageView)findViewById(R.id.imgZhongWen);
		imgChinese.setBackgroundResource(R.drawable.agree_default);
		imgEnglish = (ImageView)findViewById(R.id.imgYingYu);
		imgEnglish.setBackgroundResource(R.drawable.agree_disable);
		llChinese = (LinearLayout)findViewById(R.id.llZhongWen);
		llChinese.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching language shows the selected place's text in the other language and
				// rewinds the play bar; seekPlay's maximum becomes the new text's length, so a
				// 450-character text gives a range of 0 to 450.
				if (mLangMode != LANGMODE_CHINESE) {
					mLangMode = LANGMODE_CHINESE;
					imgChinese.setBackgroundResource(R.drawable.agree_default);
					imgEnglish.setBackgroundResource(R.drawable.agree_disable);
					// The gallery position indexes mPlaces directly because the adapter is built
					// over the same list; the emptiness check covers taps before the places
					// arrive.
					if (!mPlaces.isEmpty())
						txtPlaceDesc.setText(mPlaces.get(galleryImages.getSelectedItemPosition()).desc);
					
					seekPlay.setMax(txtPlaceDesc.getText().toString().length());
					seekPlay.setProgress(0);
					seekPosition = 0;
				}
			}
		});
		llEnglish = (LinearLayout)findViewById(R.id.llYingYu);
		llEnglish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLangMode != LANGMODE_ENGLISH){
					mLangMode = LANGMODE_ENGLISH;
					imgChinese.setBackgroundResource(R.drawable.agree_disable);
					imgEnglish.setBackgroundResource(R.drawable.agree_default);
					if (!mPlaces.isEmpty())
						txtPlaceDesc.setText(mPlaces.get(galleryImages.getSelectedItemPosition()).desc_en);
					
					seekPlay.setMax(txtPlaceDesc.getText().toString().length());
					seekPlay.setProgress(0);
					seekPosition = 0;
				}
			}
		});
		
		imgPlay = (ImageView)findViewById(R.id.imgPlay);
		imgPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped before acting; stopSpeech also clears it, resets the icon
				// and rewinds to the start of the text.
				isPlaying = !isPlaying;
				updatePlayButtonImage();
				if (isPlaying)
					startSpeech();
				else
					stopSpeech(true);
			}
		});
		
		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnCamera = (Button)findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setPackage("com.android.camera"); // 这里可能在不同的系统上面会有区别
				// Each navigation puts one animation direction into the started intent and the
				// opposite one into this activity's own intent, together with the right_in and
				// left_out transition.
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		btnMap = (Button)findViewById(R.id.btnMap);
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RegionMapActivity.class);
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				intent.putExtra("selected_region", mRegion);
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		// seekVoiceSpeed's progress is the synthesizer's PARAM_SPEED; initSpeechSynthesizer reads
		// it as well, so a speed chosen before the first playback still applies.
		speechLoadingProgressBar = (ProgressBar)findViewById(R.id.detail_speech_loading_progress_bar);
		seekVoiceSpeed = (SeekBar)findViewById(R.id.seekVoiceSpeed);
		seekVoiceSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (speechSynthesizer != null) {
					// The new speed is only set as a parameter. The current utterance is stopped
					// and, while playing, spoken again so that the new speed takes effect.
					speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, Integer.toString(progress));
					speechLoadingProgressBar.setVisibility(View.INVISIBLE);
					speechSynthesizer.stop();
					if (isPlaying)
						startSpeech();
				}
			}
		});
		
		seekPlay = (SeekBar)findViewById(R.id.seekPlay);
		seekPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags move the start point: speech stops without rewinding, and the
				// next startSpeech begins at the dragged character offset. Progress set by code,
				// such as speech callbacks and resets, is ignored here.
				if (fromUser) {
					stopSpeech(false);
					seekPosition = progress;
				}
			}
		});

		galleryImages = (Gallery)findViewById(R.id.galleryImages);
		// Thumbnails other than the selected one are drawn at 30 percent opacity.
		galleryImages.setUnselectedAlpha(0.3f);
		
		// Without a region no request is sent, so mPlaces and the strip stay empty.
		if (mRegion != null) {
			showProgress();
			ServerManager.getPlace(get_places_handler, mRegion.uid);
		}
	}
	
	/**
	 * Rescales the whole layout through ResolutionSet when a layout pass reports a screen size
	 * other than mScrSize, including the first pass while mScrSize is still 0 by 0. mScrSize is
	 * not declared in this class; GalleryAdapter reads it to scale each new item view. The
	 * listener stays registered, so every later layout pass repeats the comparison.
	 */
	private void initResolution() {
		final RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.rlParentLayout);
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Point scrSize = getScreenSize();
				boolean bChanged = false;
				if(mScrSize.x == 0 && mScrSize.y == 0) {
					bChanged = true;
					mScrSize = scrSize;
				} else if(mScrSize.x != scrSize.x || mScrSize.y != scrSize.y) {
					bChanged = true;
					mScrSize = scrSize;
				}
				
				if(bChanged) {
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
	
	private void updatePlayButtonImage() {
		if (isPlaying) {
			imgPlay.setImageResource(R.drawable.stop_icon);
		} else {
			imgPlay.setImageResource(R.drawable.play_icon);
		}
	}
	
	/**
	 * Runs once the places have arrived. The free overview entry built from the region goes to
	 * index 0, so server places keep positions 1 and up, matching their numbered titles.
	 */
	private void loadPlaceInfos() {
		
		STPlace zhengTi = new STPlace();
		zhengTi.name = mRegion.name;
		zhengTi.desc = mRegion.desc;
		zhengTi.desc_en = mRegion.desc_en;
		zhengTi.is_free = 1;
		
		STImage zhengTiImg = new STImage();
		zhengTiImg.img_url = mRegion.img_url;
		// is_first set to 1 makes this image the overview entry's thumbnail in GalleryAdapter.
		zhengTiImg.is_first = 1;
		zhengTiImg.uid = "";
		arrPlaceImg.add(0, zhengTiImg);
		
		// The overview entry's images and arrPlaceImg are the same list object, so clearing
		// arrPlaceImg also empties the overview's images.
		zhengTi.images = arrPlaceImg;
		mPlaces.add(0, zhengTi);

		startTimer();
		
		galleryImages.setAdapter(new GalleryAdapter(mContext, mPlaces));
		// The selection is set without animation, and displayGallery shows the same position
		// because setSelection does not call the item click listener.
		galleryImages.setSelection(mSelectedPlaceIndex, false);
		
		displayGallery(mSelectedPlaceIndex);
		
		galleryImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0,View arg1,int pos,long id) {
				// A place is locked when the region is unpaid and the place is not free; tapping
				// it opens the non-cancelable pay dialog instead of the place, and onDismiss takes
				// over when it closes.
				if (!mRegionPayed && mPlaces.get(pos).is_free == 0) {
					dlgPay = new PayRequstDialog(mContext);
					dlgPay.setOnDismissListener(PlaceDetailActivity.this);
					dlgPay.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dlgPay.setCancelable(false);
					dlgPay.show();
				} else {
					displayGallery(pos);
					// If audio was playing, the new place is read from its start; stopSpeech
					// clears isPlaying and the position, so the flag and icon are set again before
					// startSpeech.
					if (isPlaying) {
						stopSpeech(true);
						isPlaying = true;
						updatePlayButtonImage();
						startSpeech();
					}
				}
			}
		});
	}
	
	/**
	 * Shows the place at position. Titles get an "n." prefix except for the overview at 0, so
	 * position 3 reads "3.name". The text follows the current language, the play bar is rewound,
	 * and the image timer restarts so the first automatic switch comes a full interval after the
	 * pager is reset.
	 */
	private void displayGallery(int position) {
		STPlace place = mPlaces.get(position);
		if (position == 0)
			txtTitle.setText(place.name);
		else
			txtTitle.setText(position+"."+place.name);
		if (position == 0)
			txtSmallTitle.setText(place.name);
		else
			txtSmallTitle.setText(position+"."+place.name);
		
		if (mLangMode == LANGMODE_CHINESE)
			txtPlaceDesc.setText(place.desc);
		else if (mLangMode == LANGMODE_ENGLISH)
			txtPlaceDesc.setText(place.desc_en);
		
		seekPlay.setMax(txtPlaceDesc.getText().toString().length());
		seekPlay.setProgress(0);
		seekPosition = 0;
		
		mSwitchImages = place.images;
		stopTimer();
		startTimer();
		loadBackImageView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the image timer is stopped here; onPause already stops speech and the watch timer.
		if (timerImageSwitch != null)
			stopTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Speech is stopped and rewound whenever the activity leaves the foreground, including
		// when the camera, map, login or payment screens open.
		stopSpeech(true);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof PayRequstDialog) {
			if (AppPref.getIsLogin(mContext) == false) {
				Intent intent = new Intent(mContext, LoginPhoneActivity.class);
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivityForResult(intent, REQUEST_LOGIN);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				return;
			}
			dlgPay = (PayRequstDialog)dialog;
			int selectedIndex = dlgPay.getSelectedIndex();
			if (selectedIndex == 1) {
				showProgress();
				ServerManager.createOrder(createorder_handler, AppPref.getUid(mContext), "" + mRegion.uid);
			} else if (selectedIndex == 2) {
				Intent intent = new Intent(mContext, MemberActivity.class);
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivityForResult(intent, REQUEST_PAY_VIP);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);				
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (AppPref.getIsLogin(mContext) == false)
			return;
		if (requestCode == REQUEST_PAY_REGION || requestCode == REQUEST_LOGIN || requestCode == REQUEST_PAY_VIP) {
			showProgress();
			ServerManager.getPayStatus(get_paystatus_handler, "" + AppPref.getUid(mContext), "" + mRegion.uid);
		}
	}
	
	/**
	 * Expects a JSON object with success, data and msg, where a success of 0 means the data array
	 * is valid. Element 0 of data is not added as a place; it is used only to fill the region's
	 * descriptions when the region's own desc is empty. Any exception in parsing shows the
	 * parse-error toast.
	 */
	private AsyncHttpResponseHandler get_places_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			hideProgress();
			super.onSuccess(content);
			try {
				JSONObject jsonObject = new JSONObject(content);
				int state = jsonObject.getInt("success");
				if (state == 0) {
					JSONArray placeList = jsonObject.getJSONArray("data");
					for (int i = 0; i < placeList.length(); ++i) {
						if (i == 0) continue;
						else {
							STPlace place = STPlace.decodeFromJSON(placeList.getJSONObject(i));
							// index is the place's position in the response array, starting at 1
							// because element 0 is skipped.
							place.index = i;
							
							mPlaces.add(place);
							// Images of viewable places, meaning a paid region or a free place,
							// are added to the overview's image list.
							if (mRegionPayed || place.is_free == 1)
								for (int j = 0; j < place.images.size(); ++j)
									arrPlaceImg.add(place.images.get(j));
						}
					}
					if (mRegion.desc.length() <= 0) {
						STPlace place = STPlace.decodeFromJSON(placeList.getJSONObject(0));
						mRegion.desc = place.desc;
						mRegion.desc_en = place.desc_en;
					}

					// Called after the loop so arrPlaceImg is complete when it becomes the
					// overview entry's list.
					loadPlaceInfos();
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
	 * Only a pay status of 1 or 2 marks the region paid; other values leave the flag unchanged.
	 * Either way the places are reloaded, so lock icons and overview images follow the current
	 * flag.
	 */
	private AsyncHttpResponseHandler get_paystatus_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			hideProgress();
			super.onSuccess(content);
			try {
				JSONObject jsonObject = new JSONObject(content);
				int state = jsonObject.getInt("success");
				if (state == 0) {
					JSONObject objectData = jsonObject.getJSONObject("data");
					int status = objectData.getInt("status");
					if (status == 1 || status == 2)
						mRegionPayed = true;
					// get_places_handler only appends to mPlaces and the overview's images, so both
					// are emptied before the reload to avoid duplicated places and pictures. The
					// strip is given the emptied list at once.
					mPlaces.clear();
					arrPlaceImg.clear();
					galleryImages.setAdapter(new GalleryAdapter(mContext, mPlaces));
					showProgress();
					ServerManager.getPlace(get_places_handler, mRegion.uid);
				} else if (state == 4) {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
				} else {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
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
	 * On success it decodes the order and opens RegionPayActivity, whose result returns as
	 * REQUEST_PAY_REGION. On failure it shows the server message, and a state of 4 also opens the
	 * user's payment list.
	 */
	private AsyncHttpResponseHandler createorder_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			hideProgress();
			super.onSuccess(content);
			try {
				JSONObject jsonObject = new JSONObject(content);
				int state = jsonObject.getInt("success");
				if (state == 0) {
					STOrder selectedOrder = STOrder.decodeFromJSON(jsonObject.getJSONObject("data"));
					CommonUtils.showToast(mContext, getResources().getString(R.string.scc_create_order));
					Intent intent = new Intent(mContext, RegionPayActivity.class);
					intent.putExtra("selected_order", selectedOrder);
					intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
					getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
					startActivityForResult(intent, REQUEST_PAY_REGION);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				} else {
					CommonUtils.showToast(mContext, jsonObject.getString("msg"));
					if (state == 4) {
						Intent intent = new Intent(mContext, MyPayListActivity.class);
						intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
						getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
						startActivity(intent);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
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
	 * Speaks up to TEXTBUFFER_SIZE characters from seekPosition, and onSpeechFinish starts the
	 * next chunk. For a 450-character text starting at 0 it speaks 0 to 199, then 200 to 399, then
	 * 400 to the end, because 450 is not greater than 400 plus 200.
	 */
	private void startSpeech() {
		if (txtPlaceDesc.getText().toString().length() == 0) {
			// With no text, stopSpeech resets the flag and icon, so tapping play has no lasting
			// effect.
			stopSpeech(true);
			return;
		}
		if (speechSynthesizer == null)
			initSpeechSynthesizer();
		if (speechSynthesizer != null) {
			speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, Integer.toString(0));
			String text = txtPlaceDesc.getText().toString().length() > seekPosition + TEXTBUFFER_SIZE ?
					txtPlaceDesc.getText().toString().substring(seekPosition, seekPosition + TEXTBUFFER_SIZE) :
					txtPlaceDesc.getText().toString().substring(seekPosition);
			speechSynthesizer.speak(text);
			
            // The screen stays on during playback; the flag is cleared in onSpeechFinish after the
            // last chunk.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// startSpeech runs once per chunk, so the displayed time restarts with each chunk; the
		// first tick is immediate and shows 00:01.
		mWatchTime = 0;
		if (timerTextWatch != null)
			timerTextWatch.cancel();
		timerTextWatch = new Timer();
		taskTextWatch = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(runnableTextWatch);
			}
		};
		timerTextWatch.schedule(taskTextWatch, 0, 1000);
	}
	
	private Runnable runnableTextWatch = new Runnable() {
		@Override
		public void run() {
			mWatchTime++;
			// For 75 seconds, min is 1 and sec is 15, which gives "01:15"; from 100 minutes on,
			// the minutes take three digits.
			int min = mWatchTime / 60;
			int sec = mWatchTime % 60;
			String strMin = min < 10 ? "0" + min : "" + min;
			String strSec = sec < 10 ? "0" + sec : "" + sec;
			txtWatch.setText(strMin + ":" + strSec);
		}
	};
	
	/**
	 * Configures the synthesizer's shared instance: context, app id and keys from the manifest
	 * meta-data, online auth and init, the listener, and the speed from seekVoiceSpeed. The field
	 * is assigned last, so startSpeech's null check only sees a configured instance.
	 */
	private void initSpeechSynthesizer() {
		SpeechSynthesizer _speechSynthesizer = SpeechSynthesizer.getInstance();
		_speechSynthesizer.setContext(this);
		
		ApplicationInfo appInfo = null;
		try {
			appInfo = mContext.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (appInfo.metaData != null) {
			// The app id is stored as integer meta-data and converted to the string form that
			// setAppId takes.
			String APP_ID = Integer.toString(appInfo.metaData.getInt("com.baidu.speech.APP_ID"));
			String API_KEY = appInfo.metaData.getString("com.baidu.speech.API_KEY");
			String SECRET_KEY = appInfo.metaData.getString("com.baidu.speech.SECRET_KEY");
			
	        _speechSynthesizer.setAppId(APP_ID);
	        _speechSynthesizer.setApiKey(API_KEY, SECRET_KEY);
		}
        _speechSynthesizer.auth(TtsMode.ONLINE);
        _speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        _speechSynthesizer.initTts(TtsMode.ONLINE);
		
        // 设置回调监听
        SpeechSynthesizerListener listener = new SpeechSynthesizerListener() {
			@Override
			public void onSynthesizeStart(String utteranceId) {
			}
			
			@Override
			public void onSynthesizeFinish(String utteranceId) {
			}
			
			@Override
			public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						speechLoadingProgressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
			
			@Override
			public void onSpeechStart(String utteranceId) {
			}
			
			@Override
			public void onSpeechProgressChanged(String utteranceId, final int progress) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seekPlay.setProgress(progress + seekPosition);
					}
				});
			}
			
			@Override
			public void onSpeechFinish(String utteranceId) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						speechLoadingProgressBar.setVisibility(View.INVISIBLE);
						if (txtPlaceDesc.getText().toString().length() > seekPosition + TEXTBUFFER_SIZE) {
							seekPosition += TEXTBUFFER_SIZE;
							startSpeech();
						} else {
							stopSpeech(true);
	                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
				});
				
			}
			
			@Override
			public void onError(String utteranceId, SpeechError error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						speechLoadingProgressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
        };
        _speechSynthesizer.setSpeechSynthesizerListener(listener);
        
        _speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED,
        		Integer.toString(seekVoiceSpeed.getProgress()));
        
        speechSynthesizer = _speechSynthesizer;
	}

	/**
	 * With isStopPosition false, seekPosition is kept, which the play bar's drag handler relies on
	 * to resume at the dragged offset; true rewinds to the start. In both cases it clears
	 * isPlaying, stops the synthesizer and the watch timer and resets the icon.
	 */
	private void stopSpeech(boolean isStopPosition) {
		isPlaying = false;
		speechLoadingProgressBar.setVisibility(View.INVISIBLE);
		if (speechSynthesizer != null)
			speechSynthesizer.stop();
		if (isStopPosition) {
			seekPlay.setProgress(0);
			seekPosition = 0;
		}
		if (timerTextWatch != null) {
			txtWatch.setText("00:00");
			timerTextWatch.cancel();
			timerTextWatch.purge();
		}
		updatePlayButtonImage();
	}
	
	/**
	 * Caches the views of one gallery item in the item view's tag, so recycled views skip
	 * findViewById.
	 */
	private static class GalleryViewHolder {
		public TextView txtMingCheng;
		public SmartImageView imgBackImage;
		public ImageView imgLock;
	}
	
	/**
	 * Keeps the list it is given by reference, so it shows whatever mPlaces holds, overview entry
	 * included.
	 */
	private class GalleryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mGalleryContext;
		private ArrayList<STPlace> mItems = null;

		public GalleryAdapter(Context galleryContext, ArrayList<STPlace> items) {
			this.mGalleryContext = galleryContext;
			mInflater = LayoutInflater.from(mGalleryContext);
			mItems = items;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}
		
		@Override
		public Object getItem(int pos) {
			// Items are identified by position; getItem and getItemId both return pos.
			return pos;
		}
		
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			GalleryViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_place_detail_item, null);
				holder = new GalleryViewHolder();
				
				holder.txtMingCheng = (TextView)convertView.findViewById(R.id.txtMingCheng);
				holder.imgLock = (ImageView)convertView.findViewById(R.id.imgLock);
				holder.imgBackImage = (SmartImageView)convertView.findViewById(R.id.imgBackImage);
				
				// Scaling happens once per inflated view; recycled views were scaled when they
				// were first inflated.
				ResolutionSet._instance.iterateChild(convertView, mScrSize.x, mScrSize.y);
				convertView.setTag(holder);
			} else {
				holder = (GalleryViewHolder)convertView.getTag();
			}
			// The thumbnail is the first image with is_first equal to 1; a place without one shows
			// def_back.
			boolean isDefault = true;
			for (int i = 0; i < mItems.get(pos).images.size(); ++i) {
				STImage image = mItems.get(pos).images.get(i);
				if (image.is_first == 1) {
					holder.imgBackImage.setImageUrl(image.img_url, R.drawable.def_back);
					isDefault = false;
					break;
				}
			}
			if (isDefault)
				holder.imgBackImage.setImageResource(R.drawable.def_back);
			
			if (pos == 0)
				holder.txtMingCheng.setText(mItems.get(pos).name);
			else 
				holder.txtMingCheng.setText(pos+"."+mItems.get(pos).name);
			// The lock icon marks places that open the pay dialog when tapped, using the same test
			// as the item click listener.
			if (!mRegionPayed && mItems.get(pos).is_free == 0)
				holder.imgLock.setVisibility(View.VISIBLE);
			
			return convertView;
		}
	}
}
