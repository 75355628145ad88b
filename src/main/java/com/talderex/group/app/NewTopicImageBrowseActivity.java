/*
 * Shows one picture kept at a fixed temporary JPEG path, and lets the user delete it, replace it
 * from the camera or gallery, or rotate it in quarter turns. Each edit is written back to that
 * same path through saveImage, so the file carries the outcome rather than any result data. Two
 * menus share the bottom area and are toggled so one is visible at a time. Rotation always starts
 * from the bitmap in image with the running angle in degree, and loadImage resets both when a new
 * picture arrives.
 */
package com.talderex.group.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talderex.amonsul.MobileStat;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.Utils;
import com.talderex.group.view.TouchImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import natalya.graphics.BitmapUtils;

public class NewTopicImageBrowseActivity extends Activity {
    private final String TAG = NewTopicImageBrowseActivity.class.getSimpleName();

    private TouchImageView tiv;
    private Button btnSure;
    private Button btnEdit;
    private Button btnReplaceFromCamera;
    private Button btnReplaceFromGallery;
    private Button btnDelete;
    private Button btnRotateLeft;
    private Button btnRotateRight;

    private LinearLayout llMenu;
    private LinearLayout llRotateMenu;

    /**
     * Absolute path of the temporary picture, under the package's folder in external storage; it
     * is both the source loaded at start and the target of every save.
     */
    private String fileName;

    private static final int REQUEST_CAMERA = 301;

    /**
     * Set by the camera button and reused by onActivityResult to reload; saveImage ignores it and
     * builds its own File from fileName.
     */
    private File file;

    private static final int REQUEST_GALLERY = 302;

    /**
     * Running rotation in degrees, not wrapped: two right taps give 180, then three left taps give
     * -90. It is always applied to the unrotated image, so repeated turns don't stack resampling
     * or JPEG loss.
     */
    private int degree = 0;

    private Bitmap image;
    private Bitmap rotateBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_view_n_topic_pic);

        fileName = Environment.getExternalStorageDirectory() + "/"
                + "Android" + "/" + "data" + "/" + getPackageName() + "/group_tmp0.jpg";

        tiv = (TouchImageView) findViewById(R.id.touchView);
        tiv.setMaxZoom(4f);

        btnDelete = (Button)findViewById(R.id.btn_delete);
        btnReplaceFromGallery = (Button)findViewById(R.id.btn_replace_from_gallery);
        btnReplaceFromCamera = (Button)findViewById(R.id.btn_replace_from_camera);
        btnEdit = (Button)findViewById(R.id.btn_edit);
        btnSure = (Button)findViewById(R.id.btn_sure);
        btnRotateLeft = (Button)findViewById(R.id.btn_rotate_left);
        btnRotateRight = (Button)findViewById(R.id.btn_rotate_right);

        llMenu = (LinearLayout)findViewById(R.id.ll_menu);
        llRotateMenu = (LinearLayout)findViewById(R.id.ll_rotate_menu);

        llMenu.setVisibility(View.VISIBLE);
        llRotateMenu.setVisibility(View.GONE);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the file is the whole effect of delete; like the tap and back-key
                // exits, it reports RESULT_OK with no data.
                final File delete = new File(fileName);
                delete.delete();
                setResult(Activity.RESULT_OK);
                finish();

            }
        });
        btnReplaceFromGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent i = Utils.getPhotoPickIntent();
                    startActivityForResult(i, REQUEST_GALLERY);
                } catch (ActivityNotFoundException e) {
                    Utils.showToast(NewTopicImageBrowseActivity.this, R.string.error_no_gallery);
                }
            }
        });
        btnReplaceFromCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    file = new File(fileName);
                    Intent i = Utils.getTakePickIntent(file);
                    startActivityForResult(i, REQUEST_CAMERA);
                } catch (ActivityNotFoundException e) {
                    Utils.showToast(NewTopicImageBrowseActivity.this, R.string.error_no_camera);
                }
            }
        });
        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRotateMenu();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomMenu();
            }
        });
        btnRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new total is applied to the original image, e.g. degree 0 becomes -90 for a
                // quarter turn left. Saving on every tap keeps the file in step with the screen.
                degree -= 90;
                rotateBitmap = BitmapUtils.rotate(image, degree);
                tiv.setImageBitmap(rotateBitmap);
                saveImage(rotateBitmap);
            }
        });
        btnRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                degree += 90;
                rotateBitmap = BitmapUtils.rotate(image, degree);
                tiv.setImageBitmap(rotateBitmap);
                saveImage(rotateBitmap);
            }
        });

        tiv.setOnGestureDetectorListener(new TouchImageView.OnGestureDetectorListener() {
            @Override
            public void onSingleTapConfirmed() {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onLongPressed() {

            }
        });

        // Shows whatever is already at the temporary path; failures are handled inside loadImage.
        loadImage(Uri.fromFile(new File(fileName)));

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void showBottomMenu() {
        llMenu.setVisibility(View.VISIBLE);
        llRotateMenu.setVisibility(View.GONE);
    }

    private void showRotateMenu() {
        llMenu.setVisibility(View.GONE);
        llRotateMenu.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.v(TAG, "onActivityResult " + requestCode + " : " + resultCode);

        // A cancelled or failed pick leaves the current picture and file untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The progress dialog can't be cancelled, since decoding and saving run on the UI thread
        // inside this callback.
        final Dialog d = GroupApplication.makeGoingDialog(this, R.string.processing);
        d.setCancelable(false);
        d.show();

        if (file == null) {
            file = new File(fileName);
        }

        switch (requestCode) {
        case REQUEST_CAMERA:
            LogUtils.v(TAG, "REQUEST_CAMERA");
            MobclickAgent.onEvent(this, "camera");
            try {
                // Writes the bitmap returned under "data" to the temporary path; any exception is
                // printed, and the file is reloaded either way.
                Bitmap pic = (Bitmap) data.getParcelableExtra("data");
                saveImage(pic);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadImage(Uri.fromFile(file));
            d.dismiss();
            break;

        case REQUEST_GALLERY:
            LogUtils.v(TAG, "REQUEST_GALLERY");
            MobclickAgent.onEvent(this, "gallery");
            Uri uri = data.getData();
            if (uri != null) {
                // The gallery picture is scaled into image, then written to the temporary path, so
                // it replaces the old file and later rotations start from it.
                loadImage(uri);
                saveImage(image);
            } else {
                Utils.showToast(this, R.string.error_fail_image);
            }
            d.dismiss();
            break;

        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobileStat.onResume(this);
    }

    public void loadImage(Uri uri) {
        try {
            // Decodes the URI through the content resolver with a 960 by 960 request. An
            // OutOfMemoryError shows a toast and other exceptions are only printed; in both cases
            // image and degree keep their previous values.
            image = BitmapUtils.scale(getContentResolver(), uri, 960, 960);
            // A new picture starts unrotated.
            degree = 0;
            tiv.setImageBitmap(image);
        } catch (OutOfMemoryError ee) {
            ee.printStackTrace();
            Utils.showToast(this, R.string.error_fail_image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes pic as JPEG at quality 100 and overwrites the temporary file; a null pic writes
     * nothing and an IOException is dropped. The finally block closes the stream even when the
     * write fails.
     */
    private void saveImage(Bitmap pic) {
        File file = new File(fileName);
        if (pic != null && file != null) {
            byte[] bytes = BitmapUtils.generateBitstream(pic, Bitmap.CompressFormat.JPEG, 100);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(bytes);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back sets RESULT_OK and finishes, then still passes the key on to the superclass.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
             setResult(Activity.RESULT_OK);
             finish();
         }
         return super.onKeyDown(keyCode, event);
    }

}
