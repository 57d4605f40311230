/*
 * Loads album art bitmaps through the media provider's album-art URIs, subsampling them so a small
 * or large target is not exceeded by much, and falls back to a bundled default image when asked.
 * createReflectionBitmapForSingle turns any bitmap into a flipped, fading strip for drawing under
 * it. All methods are static and keep no state.
 */
package com.galnovan.boxassistant.tv.mediashare.music;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galnovan.boxassistant.R;

/** Album art of MediaStore songs. */
public class MusicUtil {
	private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Art of the song's album (or of the song itself when albumId < 0), scaled down to about 100 px
	 * when small, else 600 px; the default art when there is none and allowDefault, else null.
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault, boolean small) {
		// A non-negative album id selects the album-art URI for that album; a negative one builds
		// the per-song art URI from the song id instead.
		Uri uri = albumId >= 0 ? ContentUris.withAppendedId(ALBUM_ART, albumId)
				: Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
		Bitmap bm = null;
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (pfd != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first decode only fills outWidth and outHeight and allocates no pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
				int max = small ? 100 : 600;
				opts.inSampleSize = 1;
				// Doubles the sample size while halving once more would still leave a side at or
				// above max. For a 1000×1000 image with max 100: 500, 250 and 125 pass, 62 fails,
				// so inSampleSize ends at 8 and the bitmap is 125×125.
				while (opts.outWidth / (opts.inSampleSize * 2) >= max || opts.outHeight / (opts.inSampleSize * 2) >= max)
					opts.inSampleSize *= 2;
				opts.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
				pfd.close();
			}
		} catch (Exception e) {
			// Any exception, including a missing art file, becomes null so the default art can
			// take over.
			bm = null;
		}
		return bm == null && allowDefault ? getDefaultArtwork(context, small) : bm;
	}

	public static Bitmap getDefaultArtwork(Context context, boolean small) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		// Small default art is decoded at half size.
		opts.inSampleSize = small ? 2 : 1;
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album, opts);
	}

	/** The lower half of src mirrored and fading out downwards, to show under the art. */
	public static Bitmap createReflectionBitmapForSingle(Bitmap src) {
		if (src == null)
			return null;
		int w = src.getWidth();
		// Math.max keeps a one-pixel-tall source from giving a height of zero, which createBitmap
		// rejects.
		int h = Math.max(1, src.getHeight() / 2);
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		// Copies the bottom h rows flipped vertically, so the row that touches the art's bottom
		// edge ends up at the top of the strip.
		Bitmap half = Bitmap.createBitmap(src, 0, src.getHeight() - h, w, h, flip, false);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(half, 0, 0, null);
		Paint paint = new Paint();
		// DST_IN keeps the drawn pixels scaled by the gradient's alpha, from 0x70 (about 44%
		// opaque) at the top to fully transparent at the bottom.
		paint.setShader(new LinearGradient(0, 0, 0, h, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, 0, w, h, paint);
		return out;
	}
}
