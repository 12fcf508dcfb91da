/*
 * Collects a feedback text, an optional contact and an optional photo, then posts them through
 * ServerManager.sendFeedback. A photo comes from the camera or from a gallery chooser, and either
 * result is passed to the CropImage cropper. The cropped file is cut to a centred square and kept
 * in bmpPhoto, which the upload encodes as Base64. A bottom panel with take, pick and cancel
 * buttons slides in and out, and isSelectPhotoLayoutShow tracks which way it is. The server's
 * reply reaches feedback_handler, which closes the screen only when the success code is 0.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    /**
     * Request codes for the camera and gallery results; the cropper's result comes back under
     * CropImage's own request code instead.
     */
    private static final int     REQCODE_TAKE_PHOTO = 0;
    private static final int     REQCODE_SELECT_GALLERY = 1;
    /**
     * Content URI of the file the camera writes into. It is set just before the camera starts and
     * handed to the cropper when REQCODE_TAKE_PHOTO returns OK.
     */
    private static Uri  fileUri;

    /**
     * Square photo shown in imgPhoto and encoded on upload; it stays null until a crop has been
     * decoded successfully.
     */
    private Bitmap bmpPhoto = null;
    public Context mContext = null;

    private ImageView imgBack, imgPhoto;
    private EditText  editContent, editContact;
    private Button      btnUpload;
    private ImageButton btnPhotoCancel, btnPhotoSelect, btnPhotoTake;
    /**
     * True while the photo panel is slid in; imgPhoto's click reads it to choose between showing
     * and hiding, and each panel button hides the panel first.
     */
    private boolean     isSelectPhotoLayoutShow = false;
    /**
     * Crop output URI, whose file path updateCaptureImage decodes.
     */
    private Uri     resultUri = null;

    /*******************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);

        mContext = this;

        initControls();
        initResolution();
    }

    /*******************************************************************************************************/
    private void initControls() {
        editContent     = (EditText)findViewById(R.id.editContent);
        editContact     = (EditText)findViewById(R.id.editContact);

        imgBack     = (ImageView)findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgPhoto    = (ImageView)findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isSelectPhotoLayoutShow){
                    hideSelectPhotoLayout();
                } else {
                    showSelectPhotoLayout();
                }
            }
        });

        // 发送反馈
        btnUpload       = (Button)findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strContent = editContent.getText().toString();
                String strContact = editContact.getText().toString();

                // Only an empty content blocks the send, so text made only of spaces still passes;
                // the contact field is not checked at all.
                if(strContent != null && strContent.length() == 0){
                    CommonUtils.showToast(mContext, getString(R.string.err_insert_yijian));
                    editContent.requestFocus();
                    return;
                }

                // The progress indicator is hidden again in both onSuccess and onFailure of
                // feedback_handler.
                showProgress();

                String sID          = AppPref.getUid(mContext);
                // bmpPhoto holds whatever the last successful crop produced, or null if no photo
                // was chosen.
                String sPicBase64   = CommonUtils.encodeWithBase64(bmpPhoto);
                ServerManager.sendFeedback(feedback_handler, sID, strContent, sPicBase64, strContact);
            }
        });

        // "拍照"按钮
        btnPhotoTake = (ImageButton)findViewById(R.id.btnPhotoTake);
        btnPhotoTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSelectPhotoLayout();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Null when the external pictures directory is missing and cannot be created; a
                // toast is then shown in place of the camera launch.
                File fOutputFile = getOutputPhotoFile();
                if(fOutputFile == null){
                    CommonUtils.showToast(mContext, getResources().getString(R.string.STR_CANNOT_TAKEPHOTO));
                } else {
                    // The authority is the package name plus ".fileprovider", so it has to match
                    // the FileProvider the app declares, or getUriForFile throws.
                    fileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName()+".fileprovider", fOutputFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                    // The outgoing intent gets ANIM_COVER_FROM_RIGHT, while this activity's own
                    // intent is given ANIM_COVER_FROM_LEFT.
                    intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                    getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                    startActivityForResult(intent, REQCODE_TAKE_PHOTO);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        });

        // "从相册选取"按钮
        btnPhotoSelect  = (ImageButton)findViewById(R.id.btnPhotoSelect);
        btnPhotoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSelectPhotoLayout();

                // 显示相册列表
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                // Wraps the ACTION_GET_CONTENT intent in a chooser; the picked image comes back in
                // onActivityResult under REQCODE_SELECT_GALLERY.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQCODE_SELECT_GALLERY);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        // "取消"
        btnPhotoCancel = (ImageButton)findViewById(R.id.btnPhotoCancel);
        btnPhotoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSelectPhotoLayout();
            }
        });
    }

    /*******************************************************************************************************/
    private void initResolution() {
        RelativeLayout rlParentLayout = (RelativeLayout)findViewById(R.id.rlParentLayout);
        rlParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point newSize = getScreenSize();

                boolean bFlag = false;
                // A stored size of 0x0 means nothing has been recorded yet, so the first layout
                // always rescales. Later layouts rescale only when a dimension changes, for
                // example from 1080x1920 to 1920x1080.
                if(mScrSize.x == 0 && mScrSize.y == 0) {
                    mScrSize	= newSize;
                    bFlag		= true;
                } else if(mScrSize.x != newSize.x || mScrSize.y != newSize.y) {
                    mScrSize	= newSize;
                    bFlag		= true;
                }

                if(bFlag) {		// 分辨率变化后的处理
                    // Posts the scaling of the views under rlParentLayout to the new screen width
                    // and height.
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

    /*******************************************************************************************************/
    public void onResume(){
        super.onResume();

    }

    /*******************************************************************************************************/
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results both lead into the cropper, whose result returns here as
        // well. A result other than RESULT_OK in any branch leaves the current photo unchanged.
        switch (requestCode){
            case REQCODE_TAKE_PHOTO:
                if(resultCode == RESULT_OK) {
                    callCropIntent(fileUri);
                }
                break;
            case REQCODE_SELECT_GALLERY:
                if(resultCode == RESULT_OK) {
                    // A gallery result without data is skipped, so no crop starts.
                    if(data != null) {
                        Uri uri = data.getData();
                        callCropIntent(uri);
                    }
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The crop result is read before resultCode is checked; its URI is used only on
                // RESULT_OK.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if(resultCode == RESULT_OK) {
                    resultUri = result.getUri();
                    updateCaptureImage();
                }
                break;
        }
    }

    /*******************************************************************************************************/
    private void updateCaptureImage() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decodes the cropped file at full size as ARGB_8888. If decoding returns null, the
            // previous bmpPhoto stays; any exception is caught and ignored with the same effect.
            Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath(), options);
            if(bitmap != null){
                int width = bitmap.getWidth();
                int height= bitmap.getHeight();
                // Cuts the centred square whose side is the shorter one. For example, 1200x800
                // keeps its middle 800x800.
                if(width >= height) width = height;
                // For a portrait 800x1200 image, width stays 800, the x offset is (800-800)/2 = 0
                // and the y offset is (1200-800)/2 = 200, so rows 200 to 999 are kept.
                bmpPhoto = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (height - width) / 2, width, width);

                imgPhoto.setImageBitmap(bmpPhoto);
            }
        } catch (Exception e){

        }
    }

    /*******************************************************************************************************/
    private void showSelectPhotoLayout(){
        final RelativeLayout rlSelectPhoto = (RelativeLayout)findViewById(R.id.rlSelectPhoto);
        final RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)rlSelectPhoto.getLayoutParams();

        // Slides the panel up by its own height over 300 ms. When the animation ends, the bottom
        // margin is set to 0 so the layout holds the panel where the animation left it.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, lParams.height * -1);
        anim.setDuration(300);
        anim.setFillEnabled(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lParams.bottomMargin = 0;
                rlSelectPhoto.setLayoutParams(lParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rlSelectPhoto.startAnimation(anim);

        // The flag changes as soon as the animation starts, not when it ends, so a second tap
        // during the slide already takes the hide branch.
        isSelectPhotoLayoutShow = true;
    }

    private void hideSelectPhotoLayout(){
        final RelativeLayout rlSelectPhoto = (RelativeLayout)findViewById(R.id.rlSelectPhoto);
        final RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)rlSelectPhoto.getLayoutParams();

        // Slides the panel down by its own height, the reverse of showSelectPhotoLayout.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, lParams.height);
        anim.setDuration(300);
        anim.setFillEnabled(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets the margin to two pixels less than the negative height, so a 300-pixel
                // panel gets a bottom margin of -298.
                lParams.bottomMargin = 2 - lParams.height;
                rlSelectPhoto.setLayoutParams(lParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rlSelectPhoto.startAnimation(anim);

        isSelectPhotoLayoutShow = false;
    }

    /*******************************************************************************************************/
    private File getOutputPhotoFile(){
        File directory = null;
        // App-specific external pictures directory; getExternalFilesDir returns null when external
        // storage is unavailable.
        directory = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if(directory!= null && directory.exists() == false){
            if(directory.mkdirs() == false){
                directory = null;
            }
        }
        if(directory == null) return null;

        // The name is fixed, so each capture overwrites the previous one.
        return new File(directory.getPath() + File.separator + "IMG_userPhoto.jpg");
    }

    /*******************************************************************************************************/
    private void callCropIntent(Uri picUri){
        // Starting the crop with this activity makes its result return to onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE; guidelines are drawn over the crop area.
        CropImage.activity(picUri).setGuidelines(CropImageView.Guidelines.ON).start(this);
    }

    /*******************************************************************************************************/
    // 意见反馈句柄
    private AsyncHttpResponseHandler feedback_handler = new AsyncHttpResponseHandler() {
        // Parses the body as JSON and reads the integer "success". A value of 0 toasts success and
        // closes the screen, 4 reports an invalid parameter, and any other value reports a network
        // error. A body that is not JSON or lacks "success" shows the parse-error toast instead.
        @Override
        public void onSuccess(String content) {
            hideProgress();
            super.onSuccess(content);

            try {
                JSONObject jo   = new JSONObject(content);
                int nSuccess    = jo.getInt("success");
                if(nSuccess == 0){
                    CommonUtils.showToast(mContext, getResources().getString(R.string.service_success));
                    finish();
                } else if(nSuccess == 4){
                    CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
                } else {
                    CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
                }
            }
            catch (Exception e) {
                CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            }
        }

        // Transport failures hide the progress indicator and show the network error toast; the
        // screen stays open with the entered text.
        @Override
        public void onFailure(Throwable throwable, String content) {
            hideProgress();
            super.onFailure(throwable, content);

            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };
}
