/*
 * Tests portrait selection in PersonalCenterActivity from the camera and from the gallery.
 * MediaStoreProvider is registered under the "media" authority and answers the activity's
 * media-store calls from a static list of paths. photo writes real JPEG files with an EXIF
 * orientation, and pick opens the action sheet, clicks an item and returns the intent the activity
 * started for a result. Each test writes the photo, feeds the result back with receiveResult, then
 * checks the bitmap shown, the files on disk and the head picture path on
 * CarRentalDriverApplication.user.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.view.CircleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The personal centre's portrait: from the camera or the gallery, turned upright, saved, shown. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterPortraitTest {

	/** The media store: images by content uri, each a file path in column _data. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The list is static, so it outlives each test; setUp clears it. Image i is paths[i - 1],
		 * so ids start at 1.
		 */
		static final List<String> paths = new ArrayList<>();

		/**
		 * Appends a path and returns the uri of the new last index; add(null) makes a row whose
		 * path is null.
		 */
		static Uri add(String path) {
			paths.add(path);
			return image(paths.size());
		}

		static Uri image(int i) {
			// The index is appended to the external images uri, so the first image is that uri
			// followed by /1.
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(i));
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// a file scanned in (the camera's output file, its path in arg): its content uri
			Bundle out = new Bundle();
			// The scanned path gets the next index, and the camera's output uri points at it.
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// image 0 gives no cursor, one past the last an empty one
			int i = Integer.parseInt(uri.getLastPathSegment());
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Any index above the list size, such as 9 with one path, gives an empty cursor.
			if (i > 0 && i <= paths.size()) {
				c.addRow(new Object[] { paths.get(i - 1) });
			}
			return i == 0 ? null : c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private PersonalCenterActivity activity;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The list is cleared before the provider is registered, so indices restart at 1 in every
		// test.
		MediaStoreProvider.paths.clear();
		// Registering under "media" makes MediaStore image uris resolve to this provider.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		activity = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
	}

	/** A JPEG of w x h written as a camera does, with its EXIF orientation. */
	private static void photo(File f, int w, int h, int orientation) throws Exception {
		// The parent directory is created first, because ImageIO cannot write into a missing
		// directory.
		f.getParentFile().mkdirs();
		// A black image of w by h pixels, with the orientation tag then written into the file
		// itself.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	/** Opens the action sheet from the portrait line and picks its item. */
	private ShadowActivity.IntentForResult pick(int item) {
		// Sheet item 0 is the camera and item 2 is the gallery.
		activity.findViewById(R.id.personal_details_upload_portrait).performClick();
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_sheet_items);
		items.getChildAt(item).performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private Bitmap shown() {
		// The casts assume the portrait shows a BitmapDrawable; any other drawable makes this
		// throw.
		return ((BitmapDrawable) ((CircleImageView) activity.findViewById(R.id.personal_details_portrait)).getDrawable()).getBitmap();
	}

	@Test
	public void cameraAndGalleryPhotosAreTurnedSavedShownAndStored() throws Exception {
		ShadowActivity.IntentForResult camera = pick(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera writes where the output uri points
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output uri's last segment indexes paths, which gives the file the camera is expected
		// to write.
		File shot = new File(MediaStoreProvider.paths.get(Integer.parseInt(output.getLastPathSegment()) - 1));
		// 40 by 20 rotated 90 degrees must come out 20 wide and 40 high.
		photo(shot, 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
		// A camera result carries no data; the activity has to use the output uri it handed out.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(20, shown().getWidth());
		assertEquals(40, shown().getHeight());
		assertEquals(shot.getAbsolutePath(), CarRentalDriverApplication.user.getHeadpic());
		// saved upright over the photo
		BufferedImage saved = ImageIO.read(shot);
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
		// Once the photo is saved upright, the file no longer carries the 90-degree tag.
		assertTrue(new ExifInterface(shot.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) != ExifInterface.ORIENTATION_ROTATE_90);

		ShadowActivity.IntentForResult gallery = pick(2);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "picked.jpg");
		// A 180-degree turn keeps 30 by 10 as it is, so only the pixels are turned.
		photo(picked, 30, 10, ExifInterface.ORIENTATION_ROTATE_180);
		// The length is recorded to prove that the gallery file itself is never rewritten.
		long length = picked.length();
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.add(picked.getPath())));
		assertEquals(30, shown().getWidth());
		assertEquals(10, shown().getHeight());
		// saved upright as a copy beside the camera's photos; the gallery's photo stays as it was
		File copy = new File(shot.getParentFile(), "picked.jpg");
		assertEquals(copy.getAbsolutePath(), CarRentalDriverApplication.user.getHeadpic());
		assertTrue(copy.isFile());
		assertEquals(length, picked.length());
		assertEquals(ExifInterface.ORIENTATION_ROTATE_180, new ExifInterface(picked.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
	}

	@Test
	public void galleryPickWithoutAFileKeepsThePortrait() {
		String headpic = CarRentalDriverApplication.user.getHeadpic();
		Drawable portrait = ((CircleImageView) activity.findViewById(R.id.personal_details_portrait)).getDrawable();
		// a row without a path, no cursor, an empty cursor
		for (Uri image : new Uri[] { MediaStoreProvider.add(null), MediaStoreProvider.image(0), MediaStoreProvider.image(9) }) {
			// Each pick returns RESULT_OK with a uri that yields no file path, so nothing may
			// change.
			shadowOf(activity).receiveResult(pick(2).intent, Activity.RESULT_OK, new Intent().setData(image));
		}
		// The very same drawable object must remain, not just an equal one.
		assertSame(portrait, ((CircleImageView) activity.findViewById(R.id.personal_details_portrait)).getDrawable());
		assertEquals(headpic, CarRentalDriverApplication.user.getHeadpic());
	}
}
