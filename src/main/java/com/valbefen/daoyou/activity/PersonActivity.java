/*
 * Shows and edits the signed-in user's profile (avatar, phone, gender, age, address), filling each
 * row from AppPref when the screen is created. Tapping a row opens an edit dialog with this
 * activity as its dismiss listener, and onDismiss copies the dialog's value into the row. Tapping
 * the avatar slides a camera/gallery panel in or out. A picked or captured image goes through the
 * crop activity, is cut to a square and uploaded, and update_userinfo_handler stores and shows the
 * avatar the server returns. A global layout listener passes the screen size to ResolutionSet
 * whenever that size changes.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STUserInfo;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.utils.StringUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.CircleImageView;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import org.json.JSONObject;

public class PersonActivity extends BaseActivity implements
		DialogInterface.OnDismissListener {
	public Context mContext = null;

	/**
	 * Holds the last square-cut avatar bitmap built in updateCaptureImage.
	 */
	private Bitmap bmpPhoto = null;
	
	/**
	 * Each dialog field is replaced by a new instance on every click of its row, and onDismiss
	 * reassigns it from the dismissed dialog.
	 */
	public AddressEditDialog dlgAddress = null;
	public AgeEditDialog dlgAge = null;
	public SexEditDialog dlgSex = null;
	public PhoneEditDialog dlgPhone = null;
	
	private static final int REQCODE_TAKE_PHOTO = 0;
	private static final int REQCODE_SELECT_GALLERY = 1;
	
	/**
	 * Static, so the capture target outlives this activity instance while the camera app is in
	 * front, as long as the process lives; onActivityResult reads it back for REQCODE_TAKE_PHOTO
	 * because the camera writes to this file rather than returning it in the result intent.
	 */
	private static Uri fileUri = null;
	
	// Controls
	private ImageView imgBack;
	private CircleImageView imgMyPhoto;
	private RelativeLayout rlAddress;
	private RelativeLayout rlSex;
	private RelativeLayout rlAge;
	private TextView txtPhoneNumber;
	private TextView txtSex;
	private TextView txtAge;
	private TextView txtAddress;
	
	private ImageButton btnPhotoTake;
	private ImageButton btnPhotoSelect;
	private ImageButton btnPhotoCancel;
	
	/**
	 * Flipped as soon as a slide animation starts, not when it ends, so a second tap during the
	 * 300 ms animation starts the opposite slide.
	 */
	private boolean isSelectPhotoLayoutShow = false;
	
	/**
	 * Set from the crop result just before updateCaptureImage reads its file path.
	 */
	private Uri resultUri = null;
	
	/**
	 * Pairs with showProgress in updateCaptureImage: both callbacks hide the progress indicator
	 * first, whatever the outcome.
	 */
	private AsyncHttpResponseHandler update_userinfo_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			hideProgress();
			super.onSuccess(content);
			try {
				JSONObject json = new JSONObject(content);
				// A "success" value of 0 means the update was accepted; any other value shows the
				// server's "msg" text instead.
				if (json.getInt("success") == 0) {
					STUserInfo userinfo = STUserInfo.decodeFromJSON(json.getJSONObject("data"));
					
					AppPref.setAvatar(mContext, userinfo.avatar);
					
					// An empty avatar URL falls back to the bundled icon; a null avatar would
					// throw here and end in the parse-error toast through the catch below.
					if (userinfo.avatar.equals("")){
						Picasso.with(PersonActivity.this)
					       .load(R.drawable.myphoto_icon)
					       .into(imgMyPhoto);
					}
					else {
						Picasso.with(PersonActivity.this)
						   .load(userinfo.avatar)
						   .placeholder(R.drawable.myphoto_icon)
						   .into(imgMyPhoto);
					}
				} else {
					CommonUtils.showToast(mContext, json.getString("msg"));
				}
			} catch (Exception ex) {
				CommonUtils.showToast(mContext,
						mContext.getResources().getString(R.string.err_servicedata_parse));
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			hideProgress();
			super.onFailure(error, content);
			CommonUtils.showToast(mContext,
					mContext.getResources().getString(R.string.err_network_connect));
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_person);
		
		mContext = this;
		
		initControls();
		initResolution();
	}
	
	private void initResolution() {
		final RelativeLayout rlParent = (RelativeLayout) findViewById(R.id.rlParentLayout);
		ViewTreeObserver vto = rlParent.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A stored size of (0,0) is treated as not yet measured, so the first layout pass
				// always rescales; later passes rescale only when width or height differs, for
				// example after rotation.
				Point scrSize = getScreenSize();
				boolean isChanged = false;
				if (mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = scrSize;
					isChanged = true;
				} else if (mScrSize.x != scrSize.x || mScrSize.y != scrSize.y)
				{
					mScrSize = scrSize;
					isChanged = true;
				}
				if (isChanged){
					 runOnUiThread(new Runnable()
				     {
					    @Override
					    public void run()
					    {
					    	ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), mScrSize.x, mScrSize.y);
					    }
				     });
				}
			}
		});
	}

	private void initControls() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		imgMyPhoto = (CircleImageView) findViewById(R.id.imgMyPhoto);
		// Same rule as the server response: with no stored avatar the bundled icon is loaded,
		// otherwise the stored URL with the icon as placeholder.
		if (StringUtils.isNullOrEmpty(AppPref.getAvatar(mContext))){
			Picasso.with(this)
		       .load(R.drawable.myphoto_icon)
		       .into(imgMyPhoto);
		}
		else {
			Picasso.with(this)
			   .load(AppPref.getAvatar(mContext))
			   .placeholder(R.drawable.myphoto_icon)
			   .into(imgMyPhoto);
		}
		imgMyPhoto.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (isSelectPhotoLayoutShow){
					hideSelectPhotoLayout();
				}
				else {
					showSelectPhotoLayout();
				}
			}
		});
		
		rlAddress = (RelativeLayout) findViewById(R.id.rlAddress);
		rlAddress.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dlgAddress = new AddressEditDialog(mContext);
				dlgAddress.setOnDismissListener(PersonActivity.this);
				dlgAddress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Not cancelable, so back and outside taps do not close it; it closes only through
				// its own controls or the dismiss in onStop, and every close reaches onDismiss.
				dlgAddress.setCancelable(false);
				dlgAddress.show();
			}
		});
		rlAge = (RelativeLayout) findViewById(R.id.rlAge);
		rlAge.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dlgAge = new AgeEditDialog(mContext);
				dlgAge.setOnDismissListener(PersonActivity.this);
				dlgAge.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dlgAge.setCancelable(false);
				dlgAge.show();
			}
		});
		rlSex = (RelativeLayout) findViewById(R.id.rlSex);
		rlSex.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dlgSex = new SexEditDialog(mContext);
				dlgSex.setOnDismissListener(PersonActivity.this);
				dlgSex.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dlgSex.setCancelable(false);
				dlgSex.show();
			}
		});
		
		txtPhoneNumber = (TextView) findViewById(R.id.txtPhoneNumber);
		txtPhoneNumber.setText(AppPref.getPhoneNum(mContext));
		txtPhoneNumber.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dlgPhone = new PhoneEditDialog(mContext);
				dlgPhone.setOnDismissListener(PersonActivity.this);
				dlgPhone.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dlgPhone.setCancelable(false);
				dlgPhone.show();
			}
		});
		
		txtSex = (TextView) findViewById(R.id.txtSex);
		// A negative stored gender counts as unset and shows the grey hint; 0 shows R.string.nanzi
		// and any other value R.string.nvzi, the same mapping onDismiss uses.
		if (AppPref.getGender(mContext) < 0) {
			txtSex.setText(getString(R.string.qingxuanzexingbie));
			txtSex.setTextColor(mContext.getResources().getColor(R.color.daoyou_graytextcolor));
		}
		else {
			txtSex.setText(
					AppPref.getGender(mContext) == 0 ? 
							mContext.getResources().getString(R.string.nanzi) :
							mContext.getResources().getString(R.string.nvzi));
			txtSex.setTextColor(Color.WHITE);
		}
		
		txtAge = (TextView) findViewById(R.id.txtAge);
		// A negative stored age counts as unset and shows the grey hint; otherwise the number is
		// shown in white.
		if (AppPref.getAge(mContext) < 0) {
			txtAge.setText(getString(R.string.qingshurunianling));
			txtAge.setTextColor(mContext.getResources().getColor(R.color.daoyou_graytextcolor));
		}
		else {
			txtAge.setText(Integer.toString(AppPref.getAge(mContext)));
			txtAge.setTextColor(Color.WHITE);
		}
		
		txtAddress = (TextView) findViewById(R.id.txtAddress);
		if (StringUtils.isNullOrEmpty(AppPref.getAddress(mContext))) {
			txtAddress.setText(getString(R.string.qingshurudizhi));
			txtAddress.setTextColor(mContext.getResources().getColor(R.color.daoyou_graytextcolor));
		}
		else {
			txtAddress.setText(AppPref.getAddress(mContext));
			txtAddress.setTextColor(Color.WHITE);
		}
		
		btnPhotoTake = (ImageButton) findViewById(R.id.btnPhotoTake);
		btnPhotoTake.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSelectPhotoLayout();

				// The camera writes the photo to fileUri, shared through the FileProvider.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// A null file means external storage gave no pictures directory, so the camera is
				// not launched.
				File file = getOutputPhotoFile();
				if (file == null)
					CommonUtils.showToast(mContext, getResources().getString(R.string.STR_CANNOT_TAKEPHOTO));
				else {
					// The authority is the package name plus ".fileprovider"; FileProvider rejects
					// the file unless a provider with that authority is declared and covers this
					// path.
					fileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
					// This activity's own intent gets the opposite animation direction to the
					// outgoing one.
					PersonActivity.this.getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());

					startActivityForResult(intent, REQCODE_TAKE_PHOTO);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		
		btnPhotoSelect = (ImageButton) findViewById(R.id.btnPhotoSelect);
		btnPhotoSelect.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSelectPhotoLayout();
				
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				PersonActivity.this.getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				
				// For a gallery pick the chosen image arrives as data.getData() in
				// onActivityResult rather than in a file this activity names.
				startActivityForResult(Intent.createChooser(intent,
						"Select Picture"), REQCODE_SELECT_GALLERY);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		btnPhotoCancel = (ImageButton) findViewById(R.id.btnPhotoCancel);
		btnPhotoCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSelectPhotoLayout();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		// Dismissing here still calls onDismiss, so leaving the screen with the address dialog
		// open saves whatever address it holds to AppPref and the row.
		if (dlgAddress!=null && dlgAddress.isShowing()) dlgAddress.dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dispatches on the dialog's type because all four dialogs share this one listener.
		// Address and gender are written to AppPref here; age only updates the row text; phone
		// rereads AppPref, so the row shows whatever was stored there.
		if (dialog instanceof AddressEditDialog) {
			dlgAddress = (AddressEditDialog) dialog;
					
			String address = dlgAddress.getAddress();
			AppPref.setAddress(mContext, address);
			
			txtAddress.setText(address);
			txtAddress.setTextColor(Color.WHITE);
		}
		else if (dialog instanceof AgeEditDialog) {
			dlgAge = (AgeEditDialog) dialog;
			
			int age = dlgAge.getAge();
			
			txtAge.setText(Integer.toString(age));
			txtAge.setTextColor(Color.WHITE);
		}
		else if (dialog instanceof SexEditDialog) {
			dlgSex = (SexEditDialog) dialog;
			
			int gender = dlgSex.getGender();
			AppPref.setGender(mContext, gender);
			
			txtSex.setText(gender==0?getString(R.string.nanzi):getString(R.string.nvzi));
			txtSex.setTextColor(Color.WHITE);
		}
		else if (dialog instanceof PhoneEditDialog) {
			txtPhoneNumber.setText(AppPref.getPhoneNum(mContext));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch but the crop branch leads to callCropIntent, and only a successful crop
		// result reaches the upload.
		switch (requestCode) {
		case REQCODE_TAKE_PHOTO:
			// The result intent is not read here because the photo is in the file at fileUri.
			if (resultCode == RESULT_OK)
			{
				callCropIntent(fileUri);
			}
			break;
		case REQCODE_SELECT_GALLERY:
			if (resultCode == RESULT_OK && data != null)
			{
				callCropIntent(data.getData());
			}
			break;
		case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
			// The crop result is read before the result code is checked; only RESULT_OK passes its
			// URI on.
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK) {
				resultUri = result.getUri();
				updateCaptureImage();
			} 
			break;
		}
	}
	
	/**
	 * Decodes the cropped file and cuts its centred square, whose side is the shorter edge, then
	 * uploads it as Base64. Any exception is swallowed.
	 */
	private void updateCaptureImage() {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// decodeFile returns null for a file it cannot decode, and then nothing is uploaded
			// and no message is shown.
			Bitmap bmpCapture = BitmapFactory.decodeFile(resultUri.getPath(), options);

			if (bmpCapture != null) {
				int iw = bmpCapture.getWidth();
				int ih = bmpCapture.getHeight();
				// Example: a 1200x800 image gives min_size 800 and offsets (200, 0), so the
				// 800x800 square from x=200 to x=1000 is kept; a 600x900 image keeps the square
				// starting at (0, 150).
				int min_size = iw >= ih ? ih : iw;
				
				bmpPhoto = Bitmap.createBitmap(bmpCapture, (iw - min_size) / 2, (ih - min_size) / 2, min_size, min_size);
				
				// The progress indicator is shown only once a request is sent. The response
				// handler hides it again.
				String strBase64Photo = CommonUtils.encodeWithBase64(bmpPhoto);
				// An empty Base64 string skips the request, so the progress indicator never
				// appears.
				if (strBase64Photo.length() > 0){
					showProgress();
					ServerManager.updateUserAvatar(update_userinfo_handler, AppPref.getUid(mContext), AppPref.getLoginid(mContext), strBase64Photo);
				}
			}
		} catch (Exception ex) {
		}
	}
	
	private void showSelectPhotoLayout(){
		final RelativeLayout rlSelectPhoto = (RelativeLayout) findViewById(R.id.rlSelectPhoto);
	
		final LayoutParams lParams = (LayoutParams) rlSelectPhoto.getLayoutParams();
		// Slides the panel up by its layout height over 300 ms; the listener then sets
		// bottomMargin to 0 so the laid-out position matches where the animation left it.
		TranslateAnimation translateAnim = new TranslateAnimation(0,0,0,-(lParams.height));
		translateAnim.setDuration(300);
		translateAnim.setFillEnabled(true);
		translateAnim.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) { 
				lParams.bottomMargin = 0;
				rlSelectPhoto.setLayoutParams(lParams);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
			
		});
		rlSelectPhoto.startAnimation(translateAnim);
		isSelectPhotoLayoutShow = true;
	}
	
	private void hideSelectPhotoLayout(){
		final RelativeLayout rlSelectPhoto = (RelativeLayout) findViewById(R.id.rlSelectPhoto);
		final LayoutParams lParams = (LayoutParams) rlSelectPhoto.getLayoutParams();
		// Slides the panel down by its height, then sets bottomMargin to 2 minus the height, for
		// example -298 for a 300-pixel panel, which is the opposite of the 0 set when showing it.
		TranslateAnimation translateAnim = new TranslateAnimation(0,0,0,lParams.height);
		translateAnim.setDuration(300);
		translateAnim.setFillEnabled(true);
		translateAnim.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				lParams.bottomMargin = 2-lParams.height;
				rlSelectPhoto.setLayoutParams(lParams);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
			
		});
		rlSelectPhoto.startAnimation(translateAnim);
		isSelectPhotoLayoutShow = false;
	}
	
	/**
	 * Uses the app's own external pictures directory, creating it if needed; null is returned when
	 * the directory is unavailable or cannot be created. The file name is fixed, so each capture
	 * overwrites the previous one.
	 */
	private File getOutputPhotoFile() {
		File directory = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (directory != null && !directory.exists()){
			if (!directory.mkdirs()){
				directory = null;
			}
		}
		if (directory == null)
			return null;
		return new File(directory.getPath() + File.separator + "IMG_userPhoto.jpg");
	}
	
	/**
	 * Opens the crop screen with guidelines shown; its result comes back to onActivityResult under
	 * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	private void callCropIntent(Uri path) {
		CropImage.activity(path)
			.setGuidelines(CropImageView.Guidelines.ON)
			.start(this);
	}
}
