/*
 * Prepares photos as bitmaps. decodeFile loads a file downsampled so that both sides are at most
 * MAX_SIZE. autoFixOrientation rotates a bitmap upright using the EXIF tag read from its source
 * file, which it needs because a decoded bitmap carries no EXIF data. save writes a bitmap out as
 * JPEG at quality 90.
 */
package com.evbevex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像图片处理：缩小解码、按EXIF方向旋转、保存为JPEG
 */
public class BitMapUtil {
	/** 解码后宽高都不超过此值 */
	private static final int MAX_SIZE = 800;

	/** 按2的幂缩小解码，避免大照片占用过多内存；解码失败返回null */
	public static Bitmap decodeFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		// Doubles the divisor until both sides fit. For 3000x2000, 3000/2 = 1500 is still above
		// 800, so the divisor becomes 4, giving 750x500.
		while (options.outWidth / sampleSize > MAX_SIZE
				|| options.outHeight / sampleSize > MAX_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 按照片文件的EXIF方向把图片转正；path为空时用uri的路径。无方向信息时原样返回
	 */
	public static Bitmap autoFixOrientation(Bitmap bitmap, Uri uri, String path) {
		if (bitmap == null) {
			return null;
		}
		// uri must be non-null whenever path is null.
		String file = path != null ? path : uri.getPath();
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(file);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			// An unreadable file leaves degree at 0, so the bitmap comes back unrotated.
			e.printStackTrace();
		}
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Returns a new rotated bitmap with filtering on. The input bitmap is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/** 以JPEG格式保存（覆盖原文件） */
	public static void save(Bitmap bitmap, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} finally {
			// The stream is closed even if compress or flush throws.
			fos.close();
		}
	}
}
