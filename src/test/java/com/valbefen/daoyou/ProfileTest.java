/*
 * Drives the profile, feedback, about-us and notice screens under Robolectric. Each test first
 * signs a user up through Harness, then taps views and asserts on what the screens show and what
 * AppPref holds. Dialog steps go through press, fill and pick, which act on views inside a dialog;
 * press also drains the main looper so posted work has run before the next check. Picture flows
 * answer the screen's activity-for-result requests in order: first the gallery chooser or camera,
 * then the crop activity. waitShown then polls until the image view holds a bitmap of the expected
 * width.
 */
package com.valbefen.daoyou;

import static com.valbefen.daoyou.AccountTest.row;
import static com.valbefen.daoyou.AccountTest.text;
import static com.valbefen.daoyou.AccountTest.toast;
import static com.valbefen.daoyou.Harness.next;
import static com.valbefen.daoyou.Harness.tap;
import static com.valbefen.daoyou.Harness.type;
import static com.valbefen.daoyou.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.valbefen.daoyou.activity.AboutUsActivity;
import com.valbefen.daoyou.activity.AddressEditDialog;
import com.valbefen.daoyou.activity.AlarmListActivity;
import com.valbefen.daoyou.activity.FeedbackActivity;
import com.valbefen.daoyou.activity.MainActivity;
import com.valbefen.daoyou.activity.PersonActivity;
import com.valbefen.daoyou.activity.PhoneEditDialog;
import com.valbefen.daoyou.data.STState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import backend.Backend;

/** Jobs 14, 15, 18: profile with its dialogs and avatar, feedback, about us and notices. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public final Harness.Screens screens = new Harness.Screens();

    /**
     * Every test signs up with A. The phone dialog moves the account to B and then to C, so both
     * must differ from A and from each other.
     */
    private static final String A = "13800000001", B = "13900000002", C = "13700000003";

    /**
     * Clicks and then idles the main looper, so toasts, dismissals and anything else the click
     * posted are visible to the caller's next assertion.
     */
    private static void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text, with no looper idle, so callers follow it with press before expecting
     * any reaction.
     */
    private static void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Taps the row of the dialog's list that shows this name. */
    private static void pick(Dialog dialog, int listId, String name) {
        // Rows come from the adapter's getView with a null convertView rather than from the list's
        // laid-out children, so rows that are not on screen can be found too.
        ListView list = dialog.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
                // Only the first row whose name matches exactly is clicked, through its rlBack
                // view; the method returns right after.
                row.findViewById(R.id.rlBack).performClick();
                return;
            }
        }
        // Reached only when no row's txtName equals name, which fails the test with that name.
        fail("no row " + name);
    }

    /** A w x h PNG written to the stream, as a gallery or camera app leaves it. */
    private static void picture(OutputStream out, int w, int h) throws IOException {
        // The try-with-resources closes the caller's stream even if compress throws, so callers
        // hand the stream over and must not reuse it; the bitmap is blank, and only its size
        // matters to the width checks.
        try (OutputStream o = out) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** The gallery answers the screen's pick with a 60x40 picture; the crop stand-in makes it 40x40. */
    private static void galleryThenCrop(Activity act) throws IOException {
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // The pick must be the first pending request and must be a chooser; a different request
        // here fails before any file is written.
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        File file = new File(act.getCacheDir(), "gallery.png");
        picture(new FileOutputStream(file), 60, 40);
        // The reply carries the file URI in the intent's data, as a gallery answer does, and
        // reuses the recorded intent so the screen gets the matching request code.
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        crop(act);
    }

    /**
     * Must run after the gallery or camera result has been delivered, because the crop request
     * only appears then.
     */
    private static void crop(Activity act) {
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), r.intent.getComponent().getClassName());
        // Builds and sets up the real crop activity with the screen's intent, then passes its
        // result code and intent back unchanged; with a 60x40 source the screen later shows a
        // bitmap 40 wide.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, r.intent).setup().get();
        shadowOf(act).receiveResult(r.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Waits until the view shows a bitmap this wide (Picasso's picture). */
    private static void waitShown(String what, Activity act, int id, int width) {
        // A placeholder that is not a BitmapDrawable, or a bitmap of any other width, keeps the
        // wait going.
        Harness.waitForPicture(what, () -> {
            Drawable d = ((ImageView) act.findViewById(id)).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
        });
    }

    /** Job 14: the profile from the title bar; sex, age (1..100), address (state, then city), phone. */
    @Test
    public void profileDialogs() {
        Backend backend = Harness.backend();
        Harness.signUp(backend, A, "abc123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.imgMyPhoto);
        PersonActivity person = next(main, PersonActivity.class);
        assertEquals(A, text(person, R.id.txtPhoneNumber));
        // No age has been saved yet, so the row shows the prompt string rather than a number.
        assertEquals(person.getString(R.string.qingshurunianling), text(person, R.id.txtAge));

        tap(person, R.id.rlSex);
        Dialog sex = ShadowDialog.getLatestDialog();
        press(sex, R.id.rlNvZi);
        press(sex, R.id.btnUpload);
        waitUntil("the sex", () -> !sex.isShowing());
        assertEquals(person.getString(R.string.nvzi), text(person, R.id.txtSex));
        // Choosing rlNvZi and uploading stores gender 1 in AppPref as well as the label on screen.
        assertEquals(1, AppPref.getGender(person));

        tap(person, R.id.rlAge);
        Dialog age = ShadowDialog.getLatestDialog();
        // 101 is outside 1..100, so the upload is refused with a toast and the same dialog stays
        // open for the second try with 30.
        fill(age, R.id.editAge, "101");
        press(age, R.id.btnUpload);
        assertEquals(person.getString(R.string.shurunianling_hint), toast());
        fill(age, R.id.editAge, "30");
        press(age, R.id.btnUpload);
        waitUntil("the age", () -> !age.isShowing());
        assertEquals("30", text(person, R.id.txtAge));
        assertEquals(30, AppPref.getAge(person));

        tap(person, R.id.rlAddress);
        Dialog address = ShadowDialog.getLatestDialog();
        press(address, R.id.btnUpload);     // nothing chosen yet
        assertEquals(person.getString(R.string.shurudizhi_hint), toast());
        press(address, R.id.rlShengFen);
        ListView states = address.findViewById(R.id.listStates);
        // The state list fills after opening, so the test waits for it to be both shown and
        // non-empty before reading it.
        waitUntil("the states", () -> states.isShown() && states.getAdapter().getCount() > 0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(((AddressEditDialog) address).mStateAdapter.getItem(0), 0);
        // Rewinding to position 0 is required before reading back; the round trip checks that
        // STState writes and reads its name consistently.
        parcel.setDataPosition(0);
        assertEquals(((AddressEditDialog) address).mStateAdapter.getItem(0).name,
                ((STState) parcel.readParcelable(STState.class.getClassLoader())).name);
        pick(address, R.id.listStates, "浙江");
        press(address, R.id.rlChengShi);
        ListView cities = address.findViewById(R.id.listCities);
        waitUntil("the cities", cities::isShown);
        // The city list for the picked state has exactly four entries.
        assertEquals(4, cities.getAdapter().getCount());
        pick(address, R.id.listCities, "杭州");
        press(address, R.id.btnUpload);
        waitUntil("the address", () -> !address.isShowing());
        // The screen and AppPref both hold state and city joined by one space.
        assertEquals("浙江 杭州", text(person, R.id.txtAddress));
        assertEquals("浙江 杭州", AppPref.getAddress(person));

        tap(person, R.id.txtPhoneNumber);
        Dialog phone = ShadowDialog.getLatestDialog();
        // The dialog opens pre-filled with the current number, A.
        assertEquals(A, ((EditText) phone.findViewById(R.id.editShouJiHao)).getText().toString());
        fill(phone, R.id.editShouJiHao, B);
        press(phone, R.id.btnHuoQuYanZhengMa);
        waitUntil("the SMS code", () -> backend.lastAuthCode(B) != null);
        // Whichever of the two six-digit strings differs from the real code is entered, so this
        // attempt always mismatches, whatever code the backend issued.
        fill(phone, R.id.editYanZhengMa, backend.lastAuthCode(B).equals("000000") ? "111111" : "000000");
        press(phone, R.id.btnUpload);
        // Polled, not asserted at once, since the refusal toast may follow an asynchronous check;
        // the dialog stays open for the correct code.
        waitUntil("the refusal", () -> person.getString(R.string.err_authcode_notequal).equals(toast()));
        fill(phone, R.id.editYanZhengMa, backend.lastAuthCode(B));
        press(phone, R.id.btnUpload);
        waitUntil("the phone", () -> !phone.isShowing());
        assertEquals(B, text(person, R.id.txtPhoneNumber));
        assertEquals(B, AppPref.getPhoneNum(person));

        // Shown directly rather than through the screen, so only AppPref is checked afterwards,
        // not the screen's text.
        PhoneEditDialog bare = new PhoneEditDialog(person);   // no dismiss listener set
        bare.show();
        fill(bare, R.id.editShouJiHao, C);
        press(bare, R.id.btnHuoQuYanZhengMa);
        waitUntil("C's SMS code", () -> backend.lastAuthCode(C) != null);
        fill(bare, R.id.editYanZhengMa, backend.lastAuthCode(C));
        press(bare, R.id.btnUpload);
        waitUntil("the phone C", () -> !bare.isShowing());
        assertEquals(C, AppPref.getPhoneNum(person));
    }

    /** Job 14, the avatar: gallery, then camera; each cropped, uploaded, and the stand-in's picture shown. */
    @Test
    public void avatar() throws IOException {
        Harness.signUp(Harness.backend(), A, "abc123");
        // PersonActivity is built directly, with no MainActivity in front of it.
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().get();
        tap(person, R.id.imgMyPhoto);
        tap(person, R.id.btnPhotoSelect);
        galleryThenCrop(person);
        waitShown("the gallery avatar", person, R.id.imgMyPhoto, 40);
        // The first upload's address is stored in AppPref; the second upload below must store a
        // different one ending in 1_2.
        assertEquals("http://www.tourguide.example:90/avatar/1_1.jpg", AppPref.getAvatar(person));

        tap(person, R.id.imgMyPhoto);
        tap(person, R.id.btnPhotoTake);
        IntentForResult camera = shadowOf(person).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen supplies its own output URI; the test writes a 50x80 PNG there through the
        // content resolver.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(person.getContentResolver().openOutputStream(output), 50, 80);
        // The reply has null data, as a camera does when it writes to EXTRA_OUTPUT, so the screen
        // must read the picture from its own URI.
        shadowOf(person).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(person);
        // A 50x80 picture is expected to show 50 wide after the crop.
        waitShown("the camera avatar", person, R.id.imgMyPhoto, 50);
        assertEquals("http://www.tourguide.example:90/avatar/1_2.jpg", AppPref.getAvatar(person));
    }

    /** Job 15: feedback from the Mine tab; empty text refused; sent without, then with a photo. */
    @Test
    public void feedback() throws IOException {
        Harness.signUp(Harness.backend(), A, "abc123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.rlMineFeedback);
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        tap(feedback, R.id.btnUpload);
        // With empty content the upload is refused with a toast and the screen stays open.
        assertEquals(feedback.getString(R.string.err_insert_yijian), toast());
        type(feedback, R.id.editContent, "讲解很清楚");
        type(feedback, R.id.editContact, A);
        tap(feedback, R.id.btnUpload);
        // The success toast is checked only after the screen finishes, because it is shown on
        // completion.
        waitUntil("the feedback", feedback::isFinishing);
        assertEquals(feedback.getString(R.string.service_success), toast());

        tap(main, R.id.rlMineFeedback);
        FeedbackActivity withPhoto = next(main, FeedbackActivity.class);
        type(withPhoto, R.id.editContent, "地图图片不清楚");
        tap(withPhoto, R.id.imgPhoto);
        tap(withPhoto, R.id.btnPhotoSelect);
        galleryThenCrop(withPhoto);
        waitShown("the photo", withPhoto, R.id.imgPhoto, 40);

        tap(withPhoto, R.id.imgPhoto);      // a 60x40 crop with a red 20x20 square in its middle
        tap(withPhoto, R.id.btnPhotoSelect);
        IntentForResult gallery = shadowOf(withPhoto).getNextStartedActivityForResult();
        // The content URI is never written; the crop reply below supplies the picture actually
        // shown.
        shadowOf(withPhoto).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x")));
        IntentForResult crop = shadowOf(withPhoto).getNextStartedActivityForResult();
        // A white 60x40 bitmap with a red square at x 20..39 and y 10..29, centred horizontally in
        // the 60 pixel width.
        Bitmap wide = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.WHITE);
        for (int x = 20; x < 40; x++)
            for (int y = 10; y < 30; y++)
                wide.setPixel(x, y, Color.RED);
        File cropped = new File(withPhoto.getCacheDir(), "wide.png");
        try (OutputStream o = new FileOutputStream(cropped)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Answers the crop request directly with the crop_result_uri extra, so no crop activity
        // runs for this picture.
        shadowOf(withPhoto).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("crop_result_uri", Uri.fromFile(cropped)));
        // Read right after the result with no wait, and the picture is expected to be 40 wide.
        Bitmap shown = ((BitmapDrawable) ((ImageView) withPhoto.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // Cutting 10 pixels from each side of 60 moves the square to x 10..29, so x 11 is red;
        // squeezing 60 to 40 would put it at about 13..26, leaving x 11 white.
        assertEquals(Color.RED, shown.getPixel(11, 20));   // cut, not squeezed: the square keeps its width
        tap(withPhoto, R.id.btnUpload);
        waitUntil("the feedback with photo", withPhoto::isFinishing);
    }

    /** Job 18: about us from the Mine tab; the notices from the title bar's bell. */
    @Test
    public void aboutUsAndNotices() {
        Harness.signUp(Harness.backend(), A, "abc123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.rlMineAboutUs);
        TextView phone = next(main, AboutUsActivity.class).findViewById(R.id.txtPhoneNum);
        // The phone number must carry the underline paint flag.
        assertTrue((phone.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        tap(main, R.id.imgAlarm);
        RecyclerView list = next(main, AlarmListActivity.class).findViewById(R.id.listXiaoXi);
        // The notice list holds exactly ten items; only the first row's time and text are checked.
        assertEquals(10, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("周二 17:51", ((TextView) first.findViewById(R.id.txtTime)).getText().toString());
        assertEquals("欢迎洛克菲勒费金额乱扣费金额的联发科烦渴等丰富!",
                ((TextView) first.findViewById(R.id.txtXiaoXi)).getText().toString());
    }
}
