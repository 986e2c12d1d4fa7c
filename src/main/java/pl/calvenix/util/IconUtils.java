/*
 * Downloads one vertical strip of icons per density and cuts it into square tiles. Each tile is
 * saved as a numbered PNG under the app's files directory, in /icons/mdpi/ or /icons/xhdpi/.
 * getIconBitmap reads those files back, scaled to the screen density, and falls back to a bundled
 * drawable. Separately, getIconDrawable serves icons from the categoriesIcons resource array,
 * cached in a static field after first use.
 */
package pl.calvenix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import pl.calvenix.R;

public class IconUtils {
	private static final String ICONS_URL_MDPI = "http://icons.example/demo/themes/Default/css/controls/images/icons/55x55-black.png";
	private static final String ICONS_URL_XHDPI = "http://icons.example/demo/themes/Default/css/controls/images/icons/128x128-black.png";
	/**
	 * Edge length in pixels of one square icon in each strip, used both to slice the strip and to
	 * count its tiles.
	 */
	private static final int ICON_SIZE_MDPI = 55;
	private static final int ICON_SIZE_XHDPI = 128;
	private static final String ICON_EXTENSION = ".png";
	private static final String ICON_FOLDER = "/icons/";
	private static final String ICON_FOLDER_MDPI = ICON_FOLDER + "mdpi/";
	private static final String ICON_FOLDER_XHDPI = ICON_FOLDER + "xhdpi/";
	/**
	 * Filled on the first getIconDrawable call and reused by every later call.
	 */
	private static TypedArray categoriesIconsArray = null;

	private static int getIconsCount(Context context) {
		// Counts only icons present in both density folders; a missing folder gives 0.
		return Math.min(getIconsCountByDpi(context, false), getIconsCountByDpi(context, true));
	}

	private static int getIconsCountByDpi(Context context, boolean xhdpi) {
		File f = new File(getIconsDpiFolderPath(context, xhdpi));

		if ((f != null) && (f.exists())) {
			File[] list = f.listFiles();
			return ((list != null) ? list.length : 0);
		}
		return 0;
	}

	private static boolean shouldGetXHDPI(int densityDpi) {
		// Medium density (160) and above use the 128 px set, so only lower densities load the 55
		// px files.
		return densityDpi >= DisplayMetrics.DENSITY_MEDIUM;
	}

	private static String getIconsFolderPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	private static String getIconsDpiFolderPath(Context context, boolean xhdpi) {
		return getIconsFolderPath(context) + (xhdpi ? ICON_FOLDER_XHDPI : ICON_FOLDER_MDPI);
	}

	private static File getIconFileByDpi(Context context, boolean xhdpi, int i) {
		return new File(getIconsDpiFolderPath(context, xhdpi) + i + ICON_EXTENSION);
	}

	public static void setImageViewImage(ImageView image, Context context, int i) {
		image.setImageDrawable(getIconDrawable(context, i));
	}

	public static Drawable getIconDrawable(Context context, int i) {
		if (categoriesIconsArray == null) {
			categoriesIconsArray = context.getResources().obtainTypedArray(R.array.categoriesIcons);
		}
		return categoriesIconsArray.getDrawable(i);
	}

	private static Bitmap getIconBitmap(Context context, int i, int densityDpi) {
		return getIconBitmap(context, i, densityDpi, shouldGetXHDPI(densityDpi));
	}

	private static Bitmap getIconBitmap(Context context, int i, int densityDpi, boolean xhdpi) {
		Bitmap bm = null;

		File f = getIconFileByDpi(context, xhdpi, i);

		if (f.exists()) {
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inTargetDensity = densityDpi;
				// The gap between inDensity and inTargetDensity makes BitmapFactory scale the
				// bitmap, e.g. an xhdpi file (320) on a 480 dpi screen grows from 128 to 192 px.
				o.inDensity = xhdpi ? DisplayMetrics.DENSITY_XHIGH : DisplayMetrics.DENSITY_MEDIUM;
				bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (bm == null) {
			// A missing file or a failed decode both fall back to the bundled default icon.
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wydatek_inne);
		}

		return bm;
	}

	public static void updateIcons(Context context) {
		updateIconsByDpi(context, false);
		updateIconsByDpi(context, true);
	}

	private static void updateIconsByDpi(Context context, boolean xhdpi) {
		File folder = new File(getIconsFolderPath(context));

		if (!folder.exists())
			folder.mkdirs();

		File folder_dpi = new File(getIconsDpiFolderPath(context, xhdpi));

		if (!folder_dpi.exists())
			folder_dpi.mkdirs();

		try {
			int iconSize = xhdpi ? ICON_SIZE_XHDPI : ICON_SIZE_MDPI;

			// The server image holds all icons stacked vertically
			Bitmap bitmap = fetchIconsFromServer(xhdpi);
			// Integer division drops any partial tile, e.g. a 1300 px strip of 128 px icons gives
			// 10. A failed download leaves bitmap null, so the call throws into the catch and no
			// files are written.
			int iconCount = bitmap.getHeight() / iconSize;

			for (int i = 0; i < iconCount; i++) {
				Bitmap cropped = Bitmap.createBitmap(bitmap, 0, i * iconSize, iconSize, iconSize);
				saveBitmapAsPng(context, xhdpi, i, cropped);
				// Each tile is freed after saving, so only the full strip stays in memory through
				// the loop.
				cropped.recycle();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static Bitmap fetchIconsFromServer(boolean xhdpi) throws Exception {
		URL aURL = new URL(xhdpi ? ICONS_URL_XHDPI : ICONS_URL_MDPI);

		InputStream is = aURL.openConnection().getInputStream();
		try {
			// The stream is closed in finally even if decoding throws.
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	private static void saveBitmapAsPng(Context context, boolean xhdpi, int i, Bitmap bitmap) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(getIconFileByDpi(context, xhdpi, i));
			// Overwrites any file with the same index; PNG is lossless, so the quality value of
			// 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
