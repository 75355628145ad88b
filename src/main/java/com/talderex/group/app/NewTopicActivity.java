/*
 * Lets the user write a new topic for a group, or edit an existing one, with an optional image,
 * and sends it to the group API. onCreate restores a saved draft when the stored group id matches
 * the incoming one. onStop writes the title and text back to preferences, while onQuit and a
 * successful post erase them. Images from the camera or gallery go through loadImage, which
 * scales, rotates, previews and re-saves them to a temp file under external storage. PostTask
 * uploads the topic in the background and checks whether that temp file exists to decide between
 * an image post and a text-only post.
 */
package com.talderex.group.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.talderex.amonsul.MobileStat;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.model.GroupDB;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.SingleTopic;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import natalya.graphics.BitmapUtils;

/**
 * Screen for composing or editing a topic; the draft lives in preferences and one temp JPEG.
 */
public class NewTopicActivity extends BaseActivity {

	private static final String TAG = "NewTopicActivity";

	private EditText editText, editTitle;
	private ImageView imagePost;

	private GroupApplication app;
	private InputMethodManager imm;
	private ProgressDialog progressDialog;

	private PostTask postTask;

	/**
	 * Checked by onStop: true saves the draft; onQuit sets it false so the draft and image are
	 * wiped instead.
	 */
	private boolean save;
	private String groupId, topicId;
	private Dialog dialog;

	/**
	 * Menu item ids; the request codes below tell the activity results apart in onActivityResult.
	 */
	private final int MENU_POST = 1;
	private final int MENU_FROM_CAMERA = 2;
	private final int MENU_FROM_PHOTO_ALBUMS = 3;
	private static final int REQUEST_CAMERA = 301;
	private static final int REQUEST_GALLERY = 303;
	private static final int REQUEST_LOGIN = 304;
	public static final int REQUEST_VIEW = 305;

	public static final Build.VERSION version = new Build.VERSION();

	/**
	 * When true, a non-OK activity result ends this screen with RESULT_CANCELED.
	 */
	private boolean requestImage;
	/**
	 * Source of the last loaded image, reused after REQUEST_LOGIN and refreshed for REQUEST_VIEW.
	 */
	private Uri uri;
	/**
	 * Value of the topic_type extra; 1 selects edit mode, and -1 is used when the extra is absent.
	 */
	private int type;
	private boolean modify = false;
	private MenuItem subMenuItem;

	private int degree;
	/**
	 * Temp image file; clearImage may leave it null, so later code recreates it from imagePath
	 * before use.
	 */
	private File file;
	/**
	 * Bitmap that PostTask re-encodes and uploads; it is null when no image is attached.
	 */
	private Bitmap image;
	private String imagePath;
	/**
	 * Position in fileNames that picks the temp file name; it starts at 0.
	 */
	private int index;
	private String pathPrefix;
	private String text;
	private GroupDB db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = GroupApplication.getGroupApplication();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Folder for temp images on external storage; it is created up front so saveImage can
		// write into it.
		pathPrefix = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName();

		File dir = new File(pathPrefix);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		index = 0;
		dialog = null;
		text = null;
		image = null;
		// The first temp name is used, so an image saved by an earlier draft is found again at the
		// same path.
		imagePath = pathPrefix + fileNames[0];
		save = true;
		db = app.getDB();

		setContentView(R.layout.post);

		progressDialog = new ProgressDialog(this);
		groupId = getIntent().getStringExtra("group_id");
		topicId = getIntent().getStringExtra("topic_id");

		editTitle = (EditText) findViewById(R.id.newTopicTitle);
		editText = (EditText) findViewById(android.R.id.text2);
		imagePost = (ImageView) findViewById(android.R.id.icon);

		imagePost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewTopicActivity.this, NewTopicImageBrowseActivity.class);
				startActivityForResult(intent, REQUEST_VIEW);
			}
		});

		requestImage = false;
		file = new File(imagePath);
		final Intent intent = getIntent();
		type = intent.getIntExtra("topic_type", -1);

		// Edit mode fills the fields from the extras and deletes any draft image, since the image
		// menu is hidden while editing.
		if (type == 1) {
			final String title = intent.getStringExtra("topic_title");
			final String content = intent.getStringExtra("topic_content");
			editTitle.setText(title);
			editText.setText(content);

			modify = true;
			clearImage();
		} else {
			modify = false;
			final String gId = Utils.getString(app, "new_topic_groupid");
			// The draft is restored only for the group it was written in; for any other group it
			// is discarded and this group id is stored in its place.
			if (gId.equals(groupId)) {
				final String title = Utils.getString(app, "new_topic_title");
				final String text = Utils.getString(app, "new_topic_text");

				editTitle.setText(title);
				editText.setText(text);
				if (file.exists()) {
					loadImage(Uri.fromFile(file));
				}
			} else {
				Utils.removeData(app, "new_topic_title");
				Utils.removeData(app, "new_topic_text");
				Utils.setString(app, "new_topic_groupid", groupId);
				clearImage();
			}
		}

		initActionBar();
		// The ban-word broadcast of a refused post reaches doReceive.
		enableReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobileStat.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobileStat.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only new-topic drafts are stored; text typed while editing a topic is never saved.
		if (save) {
			if (!modify) {
				final String title = editTitle.getText().toString();
				final String text = editText.getText().toString();

				Utils.setString(this, "new_topic_title", title);
				Utils.setString(this, "new_topic_text", text);
			}
		} else {
			Utils.removeData(this, "new_topic_text");
			Utils.removeData(this, "new_topic_title");
			clearImage();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels an upload still running so it does not touch this finished activity.
		if (postTask != null) {
			postTask.cancel(true);
		}
		postTask = null;
	}

	private void initActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(modify ? getString(R.string.edit_topic) : getString(R.string.new_topic));
		actionBar.setIcon(R.drawable.ic_actbar_logo);
	}

	/**
	 * Deletes the temp file at imagePath and sets file to null only when that file existed, then
	 * clears the bitmap and the preview.
	 */
	public void clearImage() {
		file = new File(imagePath);
		if (file.exists()) {
			try {
				file.delete();
				file = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		image = null;
		imagePost.setImageDrawable(null);
	}

	private void doPost() {
		LogUtils.v(TAG, "doPost");
		final String title = editTitle.getText().toString().trim();
		final String text = editText.getText().toString().trim();
		// Both fields are trimmed first; for example "  ab " becomes "ab", which is under 3
		// characters and shows the content toast.
		if (title.equals("")) {
			Toast.makeText(this, R.string.empty_post_topic_title, Toast.LENGTH_SHORT).show();
		} else if (text.length() < 3) {
			Toast.makeText(this, R.string.empty_post_topic_content, Toast.LENGTH_SHORT).show();
		} else {
			// Only one upload runs at a time; an earlier task is cancelled before a new one
			// starts.
			if (postTask != null) {
				postTask.cancel(true);
			}
			postTask = new PostTask();
			postTask.execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.v(TAG, "onActivityResult " + requestCode + " : " + resultCode);
		// Cancelled pickers leave the state as it is, unless requestImage asks to close the
		// screen.
		if (resultCode != RESULT_OK) {
			if (requestImage) {
				setResult(RESULT_CANCELED);
				finish();
			}
			return;
		}

		requestImage = false;
		// A dialog that cannot be cancelled blocks input while the image is decoded.
		final Dialog d = GroupApplication.makeGoingDialog(this, R.string.processing);
		d.setCancelable(false);
		d.show();
		switch (requestCode) {
		case REQUEST_CAMERA:
			LogUtils.v(TAG, "REQUEST_CAMERA");
			MobclickAgent.onEvent(this, "camera");
			try {
				// The capture result may carry a bitmap in the data extra; when it does not, the
				// full image is read from the file given to the capture intent.
				final Bitmap pic = (Bitmap) data.getParcelableExtra("data");
				if (pic != null) {
					setImagePost(pic);
				} else {
					if (file == null) {
						file = new File(imagePath);
					}
					uri = Uri.fromFile(file);
					loadImage(uri);
				}
			} catch (NullPointerException e) {
				if (file == null) {
					file = new File(imagePath);
				}
				uri = Uri.fromFile(file);
				loadImage(uri);
			}
			d.dismiss();
			break;
		case REQUEST_GALLERY:
			LogUtils.v(TAG, "REQUEST_GALLERY");
			MobclickAgent.onEvent(this, "gallery");
			uri = data.getData();
			if (uri != null) {
				loadImage(uri);
			} else {
				Utils.showToast(this, R.string.error_fail_image);
			}
			d.dismiss();
			break;
		case REQUEST_LOGIN:
			// After login, the image whose loading was interrupted is loaded again from the stored
			// uri.
			final Session session = Session.get(this);
			if (session != null && uri != null) {
				loadImage(uri);
			}
			d.dismiss();
			break;
		case REQUEST_VIEW:
			// The browse screen may have removed the temp file; if it is gone, the preview is
			// hidden and nothing is uploaded.
			if (file != null && file.exists()) {
				uri = Uri.fromFile(file);
				loadImage(uri);
			} else {
				image = null;
				imagePost.setVisibility(View.GONE);
				imagePost.setImageDrawable(null);
			}
			d.dismiss();
			break;
		}
	}

	public void setImagePost(Bitmap pic) {
		if (pic != null) {
			LogUtils.v(TAG, "setImagePost");
			// The placeholder tag is inserted only when the preview was empty, so replacing an
			// image does not add a second tag.
			boolean init = imagePost.getDrawable() == null ? true : false;

			imagePost.setImageBitmap(pic);
			if (init) {
				int index = editText.getSelectionEnd();
				final StringBuffer sb = new StringBuffer(editText.getText().toString());
				sb.insert(index, "<图片1>");

				editText.setText(sb);
				// The tag is 5 characters long, so the cursor lands right after it; for example,
				// with the cursor at 4, the tag fills 4 to 8 and the selection moves to 9.
				editText.setSelection(index + 5);
			}
			image = pic;
			imagePost.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean quit = true;
		// Back with any text asks for confirmation and returns true, so the key is consumed and
		// only the quit button leaves.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (!editTitle.getText().toString().trim().equals("") || !editText.getText().toString().trim()
						.equals(""))) {

			final AlertDialog.Builder newTopicBuilder = new AlertDialog.Builder(this);
			newTopicBuilder.setTitle(R.string.post_quit).setMessage(R.string.post_hint)
					.setPositiveButton(R.string.post_quit, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onQuit();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
			quit = true;
		} else {
			quit = super.onKeyDown(keyCode, event);
		}
		return quit;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_POST:
			doPost();
			break;
		case MENU_FROM_CAMERA:
			try {
				// Both pickers target the temp file at fileNames[index], so loadImage and
				// saveImage use the same path.
				imagePath = pathPrefix + fileNames[index];
				file = new File(imagePath);
				final Intent i = Utils.getTakePickIntent(file);
				startActivityForResult(i, REQUEST_CAMERA);
			} catch (ActivityNotFoundException e) {
				Utils.showToast(this, R.string.error_no_camera);
			}
			break;
		case MENU_FROM_PHOTO_ALBUMS:
			try {
				imagePath = pathPrefix + fileNames[index];
				file = new File(imagePath);
				final Intent i = Utils.getPhotoPickIntent();
				startActivityForResult(i, REQUEST_GALLERY);
			} catch (ActivityNotFoundException e1) {
				Utils.showToast(this, R.string.error_no_gallery);
			}
			break;
		case android.R.id.home:
			// With both fields empty there is nothing to lose, so the screen closes without
			// asking.
			if (editTitle.getText().toString().trim().equals("")
					&& editText.getText().toString().trim().equals("")) {
				finish();
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.post_hint)
						.setPositiveButton(R.string.post_quit, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								onQuit();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
			break;
		default:
			// Unknown items return false so other handlers can take them.
			result = false;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final SubMenu subMenu = menu.addSubMenu(getString(R.string.upload_pic));
		subMenu.add(Menu.NONE, MENU_FROM_CAMERA, Menu.NONE, getString(R.string.camera));
		subMenu.add(Menu.NONE, MENU_FROM_PHOTO_ALBUMS, Menu.NONE, getString(R.string.gallery));

		// The image submenu item is kept so onPrepareOptionsMenu can hide it in edit mode.
		subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_actbar_camera);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(Menu.NONE, MENU_POST, Menu.NONE, getString(R.string.post)).setIcon(R.drawable.ic_actbar_send)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Edit mode hides the image choices, because updates send only the title and text.
		if (modify) {
			subMenuItem.setVisible(false);
		} else {
			subMenuItem.setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	public void loadImage(Uri uri) {
		LogUtils.v(TAG, "loadImage " + uri.toString());
		try {
			Bitmap pic = null;
			pic = BitmapUtils.scale(getContentResolver(), uri, 960, 960);
			LogUtils.v(TAG, "rotate if need");
			String path = uri.toString();
			degree = 0;
			// EXIF is read only for file: uris, which name a path; content uris from the gallery
			// keep a rotation of 0.
			if (path != null && path.startsWith("file:")) {
				LogUtils.v(TAG, "exif " + path);
				degree = BitmapUtils.getExifOrientation(path);
				LogUtils.v(TAG, "degree " + degree);
			}
			if (degree > 0 && pic != null) {
				pic = BitmapUtils.rotate(pic, degree);
				LogUtils.v(TAG, "rotate " + degree);
			}

			if (pic != null) {
				image = pic;
				LogUtils.v(TAG, "loadImage width done " + pic.getWidth());
				setImagePost(image);
				saveImage(image);
			}
		} catch (final OutOfMemoryError ee) {
			ee.printStackTrace();
			Utils.showToast(this, R.string.error_fail_image);
		} catch (final Exception e) {
			e.printStackTrace();
			LogUtils.v(TAG, e.toString());
		}
	}

	private void saveImage(Bitmap pic) {
		// Writes the bitmap as JPEG at quality 100 to imagePath, replacing any older file there.
		file = new File(imagePath);
		if (pic != null && file != null) {
			byte[] bytes = BitmapUtils.generateBitstream(pic, Bitmap.CompressFormat.JPEG, 100);
			try {
				final FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(bytes);
				} finally {
					fos.close();
				}
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Moves index forward past temp names whose files already exist, wrapping from 9 to 0, and
	 * returns the first index whose file is missing.
	 */
	private int fixIndex() {
		File tmpFile = new File(pathPrefix + fileNames[index]);
		if (tmpFile.exists()) {
			index++;
			if (index > 9) {
				index = 0;
			}
			fixIndex();
		}
		return index;
	}

	@SuppressWarnings("unused")
	private void insertImage() {
		try {
			final ContentResolver cr = getContentResolver();
			imagePath = pathPrefix + fileNames[index];
			final Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(imagePath));
			MediaStore.Images.Media.insertImage(cr, bmp, getString(R.string.app_name),
					getString(R.string.app_name));
		} catch (final Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	public void doReceive(Intent intent) {
		if (intent.getAction().equals("com.talderex.intent.post_topic_trash")) {
			final int errorCode = intent.getIntExtra("error_code", 4021);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_ban_word_title)
					.setMessage(
							errorCode == 4021 ? R.string.error_ban_word_guid : R.string.error_ban_word_group)
					.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onQuit();
						}
					});
			final Dialog d = builder.create();
			d.setCancelable(false);
			d.show();
		}
	}

	public void onQuit() {
		// Clearing all three keys means the next onCreate finds no draft for any group.
		Utils.removeData(this, "new_topic_text");
		Utils.removeData(this, "new_topic_title");
		Utils.removeData(this, "new_topic_groupid");
		clearImage();
		// Set before finish so the onStop that follows erases the draft instead of saving the
		// current text.
		save = false;
		finish();
		editText.setText("");
		editTitle.setText("");
	}

	/**
	 * Runs the create or update call off the main thread and shows progressDialog around it.
	 */
	private class PostTask extends AsyncTask<Void, Void, SingleTopic> {

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.posting));
			progressDialog.show();
		}

		@Override
		protected SingleTopic doInBackground(Void... params) {
			SingleTopic result = null;

			try {
				final GroupApi groupApi = GroupApplication.getGroupApi();
				// An existing temp file, not just a non-null bitmap, decides whether the image is
				// uploaded.
				final File file = new File(imagePath);
				if (modify) {
					result = groupApi.update(topicId, editTitle.getText().toString(), editText.getText()
							.toString());
				} else if (file.exists()) {
					LogUtils.v(TAG, "image post");

					// The image is re-encoded from the in-memory bitmap at JPEG quality 85 rather
					// than read from the file.
					byte[] bytes = BitmapUtils.generateBitstream(image, Bitmap.CompressFormat.JPEG, 85);
					result = groupApi.create(groupId, editTitle.getText().toString(), editText.getText()
							.toString(), new ByteArrayInputStream(bytes));
				} else {
					result = groupApi.create(groupId, editTitle.getText().toString(), editText.getText()
							.toString());
				}

			} catch (final Exception e) {
				e.printStackTrace();
				ErrorHandler.handleException(NewTopicActivity.this, e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(SingleTopic result) {
			progressDialog.dismiss();

			// A null result leaves the draft and screen as they are so the user can try again.
			if (result != null) {
				if (modify) {
					MobclickAgent.onEvent(NewTopicActivity.this, "update");
					MobileStat.onEvent(NewTopicActivity.this, "update");
				} else {
					// The analytics event records whether the new topic went out with an image.
					if (file != null && file.exists()) {
						MobclickAgent.onEvent(NewTopicActivity.this, "onPostImageTopic");
						MobileStat.onEvent(NewTopicActivity.this, "onPostImageTopic");
					} else {
						MobclickAgent.onEvent(NewTopicActivity.this, "onPostTopic");
						MobileStat.onEvent(NewTopicActivity.this, "onPostTopic");
					}
					StatUtils.addNewTopic(NewTopicActivity.this);
				}

				Utils.removeData(NewTopicActivity.this, "new_topic_text");
				Utils.removeData(NewTopicActivity.this, "new_topic_title");
				Utils.removeData(NewTopicActivity.this, "new_topic_groupid");

				Intent intent = new Intent();
				// Returns the created or updated topic to the caller in the topic_item extra.
				NewTopicActivity.this.setResult(RESULT_OK, intent.putExtra("topic_item", result.topic));
				NewTopicActivity.this.finish();
			}

		}
	}

	/**
	 * Ten temp names, each starting with a slash so it can be appended to pathPrefix; index
	 * selects one.
	 */
	private String[] fileNames = { "/group_tmp0.jpg", "/group_tmp1.jpg", "/group_tmp2.jpg",
			"/group_tmp3.jpg", "/group_tmp4.jpg", "/group_tmp5.jpg", "/group_tmp6.jpg", "/group_tmp7.jpg",
			"/group_tmp8.jpg", "/group_tmp9.jpg" };

}
