/*
 * Picks one set of resize suffixes from the screen density at construction and appends them to
 * base image URLs, returning Uri or String forms. The suffixes are fixed per instance, so a
 * builder made for one activity keeps that density's sizes. A null base URL gives null from every
 * instance method.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Builds image URLs with size suffixes chosen by the screen density.
 */
public class ImageUrlBuilder {

	private final String thumbSuffix;
	private final String listSuffix;
	private final String fullSuffix;
	private final String avatarSuffix;
	private final String greyCropSuffix;
	private final String whiteCropSuffix;

	public ImageUrlBuilder(final Activity activity) {

		// Without an activity the 320 dpi set is used, as on an xhdpi screen.
		final int densityDpi;
		if (activity != null) {
			final DisplayMetrics metrics = new DisplayMetrics();
			final Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			densityDpi = metrics.densityDpi;
		} else {
			densityDpi = 320;
		}

		// Densities are matched by exact value. Any value not listed, such as 480, falls to the
		// default set, with 200x200 thumbnails.
		switch (densityDpi) {
			case 320:
			case 280:
				// Every branch uses the same full-size suffix; only the other five vary with
				// density.
				thumbSuffix = ".jpg?t=r:190x190.iw";
				listSuffix = ".jpg?t=r:200x200.iw";
				avatarSuffix = ".jpg?t=r:120x120.iw";
				greyCropSuffix = ".jpg?t=r:200x200.ccdddddd";
				whiteCropSuffix = ".jpg?t=r:650x650.ccffffff";
				fullSuffix = ".jpg?t=r:640x480.iw";
				break;
			case 640:
			case 560:
				thumbSuffix = ".jpg?t=r:210x210.iw";
				listSuffix = ".jpg?t=r:250x250.iw";
				avatarSuffix = ".jpg?t=r:130x130.iw";
				greyCropSuffix = ".jpg?t=r:250x250.ccdddddd";
				whiteCropSuffix = ".jpg?t=r:800x800.ccffffff";
				fullSuffix = ".jpg?t=r:640x480.iw";
				break;
			case 213:
			case 240:
				thumbSuffix = ".jpg?t=r:170x170.iw";
				listSuffix = ".jpg?t=r:180x180.iw";
				avatarSuffix = ".jpg?t=r:110x110.iw";
				greyCropSuffix = ".jpg?t=r:180x180.ccdddddd";
				whiteCropSuffix = ".jpg?t=r:450x450.ccffffff";
				fullSuffix = ".jpg?t=r:640x480.iw";
				break;
			case 160:
				thumbSuffix = ".jpg?t=r:150x150.iw";
				listSuffix = ".jpg?t=r:165x165.iw";
				avatarSuffix = ".jpg?t=r:90x90.iw";
				greyCropSuffix = ".jpg?t=r:140x140.ccdddddd";
				whiteCropSuffix = ".jpg?t=r:350x350.ccffffff";
				fullSuffix = ".jpg?t=r:640x480.iw";
				break;
			case 120:
				thumbSuffix = ".jpg?t=r:110x110.iw";
				listSuffix = ".jpg?t=r:120x120.iw";
				avatarSuffix = ".jpg?t=r:80x80.iw";
				greyCropSuffix = ".jpg?t=r:120x120.ccdddddd";
				whiteCropSuffix = ".jpg?t=r:280x280.ccffffff";
				fullSuffix = ".jpg?t=r:640x480.iw";
				break;
			default:
				thumbSuffix = ".jpg?t=r:200x200.iw";
				listSuffix = ".jpg?t=r:230x230.iw";
				avatarSuffix = ".jpg?t=r:125x125.iw";
				greyCropSuffix = ".jpg?t=r:220x220.ccdddddd";
				whiteCropSuffix = ".jpg?t=r:700x700.ccffffff";
				fullSuffix = ".jpg?t=r:640x480.iw";
				break;
		}
	}

	/**
	 * Each accessor appends its suffix directly. For example, base "x/abc" at 320 dpi gives
	 * "x/abc.jpg?t=r:190x190.iw".
	 */
	public Uri thumbnailUri(final String baseUrl) {
		return baseUrl == null ? null : Uri.parse(baseUrl + thumbSuffix);
	}

	public Uri listUri(final String baseUrl) {
		return baseUrl == null ? null : Uri.parse(baseUrl + listSuffix);
	}

	public String fullUrl(final String baseUrl) {
		return baseUrl == null ? null : baseUrl + fullSuffix;
	}

	public Uri avatarUri(final String imageUrl) {
		return imageUrl == null ? null : Uri.parse(imageUrl + avatarSuffix);
	}

	public Uri greyCropUri(final String imageUrl) {
		return imageUrl == null ? null : Uri.parse(imageUrl + greyCropSuffix);
	}

	public Uri whiteCropUri(final String imageUrl) {
		return imageUrl == null ? null : Uri.parse(imageUrl + whiteCropSuffix);
	}

	/**
	 * Static and independent of density: every caller gets the same 600x200 suffix.
	 */
	public static Uri bannerUri(final String imageUrl) {
		final String resizeSuffix = ".jpg?t=r:600x200.ccefefef";
		return Uri.parse(imageUrl + resizeSuffix);
	}
}
