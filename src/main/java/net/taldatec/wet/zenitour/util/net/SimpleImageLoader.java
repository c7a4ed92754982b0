/*
 * Loads images into ImageViews, choosing the source by the url's form: an http(s) address fetched
 * through AQuery, an android.resource URI of this app ending in a numeric resource id, or anything
 * else treated as a local file path. Network loads tag the view with the url and apply a bitmap
 * only while the tag still matches, so a recycled view is not given an older request's image. When
 * no width is given, the view is measured with no constraint and 400 is used if that gives 0, and
 * AQuery downsamples to that width. Video thumbnails are taken with MediaMetadataRetriever on a
 * worker thread and posted back through a Handler on the caller's thread.
 */
package net.taldatec.wet.zenitour.util.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.BitmapCache;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.util.bitmap.LocalCacheUtils;

public class SimpleImageLoader {
	
	private static int BIG_MAX = 20;
	private static int BIG_PIXELS = 400 * 400;
	private static int BIG_TPIXELS = 1000 * 1000;
	private static Map<String, Bitmap> bigCache;
	
	/**
	 * Built on first access and wrapped so that single get and put calls are synchronized.
	 */
	private static Map<String, Bitmap> getBCache() {
		if (null == bigCache) {
			bigCache = Collections.synchronizedMap(new BitmapCache(BIG_MAX,
					BIG_PIXELS, BIG_TPIXELS));
		}
		return bigCache;
	}
	
	private static Map<String, Bitmap> invalidCache;

	/**
	 * Built on first access like getBCache, with a count limit of 100 and its own pixel limits.
	 */
	private static Map<String, Bitmap> getICache() {
		if (null == invalidCache) {
			invalidCache = Collections.synchronizedMap(new BitmapCache(100,
					BIG_PIXELS, 250000));
		}
		return invalidCache;
	}
	
	/**
	 * Looks up only by url; targetWidth and round do not affect the key.
	 */
	private static Bitmap memGet(String url, int targetWidth, int round) {
		Map<String, Bitmap> map = getICache();
		Bitmap result = map.get(url);
		return result;
	}
	
	private static void memPut(String url, Bitmap bm) {
		if (bm != null) {
			Map<String, Bitmap> map = getICache();
			map.put(url, bm);
		}
	}
	
	public static void display(Context context, final ImageView imageView, String url) {
		SimpleImageLoader.display(context, imageView, url, R.drawable.default_img);
	}
	
	public static void displayVideo(Context context, final ImageView imageView, final String url) {
		// The tag is set before the cache check so a frame still being extracted for this view's
		// previous url is not applied.
		imageView.setTag(url);
		LocalCacheUtils loc = new LocalCacheUtils();
		// A frame saved by an earlier call is shown at once and no thread is started.
		Bitmap bm = loc.getBitmapFromLocal(url);
		if (bm != null) {
			imageView.setImageBitmap(bm);
		} else {
			final Handler handler = new Handler();
			imageView.setImageResource(R.drawable.default_img);
			new Thread(new Runnable() {
				@Override
				public void run() {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					try {
						// The overload taking a header map exists only from API 14, so older
						// versions use the single-argument form.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							mmr.setDataSource(url, new HashMap<String, String>());
						} else {
							mmr.setDataSource(url);
						}

						final Bitmap bm = mmr.getFrameAtTime();
						LocalCacheUtils lc = new LocalCacheUtils();
						// Saving before posting lets the next call for this url take the cached
						// path.
						lc.setBitmapToLocal(url, bm);

						handler.post(new Runnable() {
							@Override
							public void run() {
								// If the view was rebound to another url while extracting, the
								// frame is cached but not shown.
								if (url.equals(imageView.getTag())) {
									imageView.setImageBitmap(bm);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// release frees the retriever's native resources on every path; the catch
						// covers its declared IOException.
						try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
					}
				}
			}).start();
		
			
		} 
		
	}
	
	/**
	 * Same extraction as displayVideo but without the local cache or the API-level check, so each
	 * call decodes the video again.
	 */
	public static void displayVideo1(Context context, final ImageView imageView, final String url) {
		final Handler handler = new Handler();
		imageView.setTag(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
					// Throwable is caught so that a decoder failure, including an Error, only logs
					// and leaves the view unchanged.
					mmr.setDataSource(url);
					final Bitmap bm = mmr.getFrameAtTime();
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (url.equals(imageView.getTag())) {
									
									imageView.setImageBitmap(bm);
									
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
				}
			}
		}).start();
	}
	
	public static void display(Context context, final ImageView imageView, String url, int defaultImg) {
		// A null url becomes "" and so falls through to the file branch.
		url = url == null ? "" : url;
		final AQuery aq = new AQuery(imageView);
		if (url.startsWith("http://") || url.startsWith("https://")) {
				imageView.setTag(url);
				// Zero specs mean unspecified, so the measured width is the view's own preferred
				// width, which is 0 before it has content or layout size.
				imageView.measure(0, 0);
				int width = imageView.getMeasuredWidth();
				if (0 == width) {
					width = 400;
				}
				// Arguments are: no memory cache, file cache on, downsample to width, defaultImg
				// as fallback; the override replaces AQuery's default image setting with the tag
				// check.
				aq.id(imageView).image(url, false, true, width, defaultImg, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (url.equals(iv.getTag())) {
							iv.setImageBitmap(bm);
						}
					}
				});
		} else if (url.startsWith("android.resource://" + context.getPackageName() + "/")) {
			try {
				// For example ".../12345" after the package prefix parses to id 12345; a named
				// path such as "drawable/icon" fails to parse and the catch leaves the view as it
				// was.
				int defResId = Integer.valueOf(url.substring(("android.resource://" +
						context.getPackageName() + "/").length()));
				aq.id(imageView).image(defResId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File file = new File(url);
				imageView.measure(0, 0);
				int width = imageView.getMeasuredWidth();
				if (0 == width) {
					width = 400;
				}
				aq.id(imageView).image(file, width);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void display(Context context, final ImageView imageView, String url, int defaultImg,
			BitmapAjaxCallback bitmapAjaxCallback) {
		url = url == null ? "" : url;
		final AQuery aq = new AQuery(imageView);
		if (url.startsWith("http://") || url.startsWith("https://")) {
				imageView.setTag(url);
				imageView.measure(0, 0);
				int width = imageView.getMeasuredWidth();
				if (0 == width) {
					width = 400;
				}
				
				// The caller's callback decides how the bitmap is applied, so any tag check is
				// left to it.
				aq.id(imageView).image(url, false, true, width, defaultImg, bitmapAjaxCallback);
		} else if (url.startsWith("android.resource://" + context.getPackageName() + "/")) {
			try {
				int defResId = Integer.valueOf(url.substring(("android.resource://" +
						context.getPackageName() + "/").length()));
				aq.id(imageView).image(defResId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File file = new File(url);
				imageView.measure(0, 0);
				int width = imageView.getMeasuredWidth();
				if (0 == width) {
					width = 400;
				}
				aq.id(imageView).image(file, width);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The caller's width is used as given in both the network and file branches, with no measuring
	 * or 400 fallback.
	 */
	public static void display(Context context, final ImageView imageView, String url, final int width, int defaultImg) {
		url = url == null ? "" : url;
		final AQuery aq = new AQuery(imageView);
		if (url.startsWith("http://") || url.startsWith("https://")) {
				imageView.setTag(url);
				aq.id(imageView).image(url, false, true, width, defaultImg, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (url.equals(iv.getTag())) {
							iv.setImageBitmap(bm);
						}
					}
				});
		} else if (url.startsWith("android.resource://" + context.getPackageName() + "/")) {
			try {
				int defResId = Integer.valueOf(url.substring(("android.resource://" +
						context.getPackageName() + "/").length()));
				aq.id(imageView).image(defResId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File file = new File(url);
				aq.id(imageView).image(file, width);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void display(Context context, final ImageView imageView, String url, final int width, int defaultImg,
			BitmapAjaxCallback bitmapAjaxCallback) {
		url = url == null ? "" : url;
		AQuery aq = new AQuery(imageView);
		if (url.startsWith("http://") || url.startsWith("https://")) {
				// Unlike the other overloads, the view is not tagged here, so stale-result checks
				// rely on the supplied callback.
				aq.id(imageView).image(url, false, true, width, defaultImg, bitmapAjaxCallback);
		} else if (url.startsWith("android.resource://" + context.getPackageName() + "/")) {
			try {
				int defResId = Integer.valueOf(url.substring(("android.resource://" +
						context.getPackageName() + "/").length()));
				aq.id(imageView).image(defResId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File file = new File(url);
				aq.id(imageView).image(file, width);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void displayWH(Context context, final ImageView imageView, String url) {
		url = url == null ? "" : url;
		AQuery aq = new AQuery(imageView);
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// A target width of 0 asks AQuery for the full-size bitmap, which the callback needs
			// to compute the aspect ratio.
			aq.id(imageView).image(url, false, true, 0, 0, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// a failed load delivers no bitmap, so there is nothing to scale
					if (bm == null || bm.getWidth() == 0) {
						iv.setImageBitmap(bm);
						return;
					}
					// keep the view width and scale its height to the bitmap's aspect ratio
					ViewGroup.LayoutParams vLp = iv.getLayoutParams();
					// Example: an 800x600 bitmap in a view measured 400 wide gives height 600 *
					// 400 / 800 = 300.
					vLp.height = bm.getHeight() * iv.getMeasuredWidth() / bm.getWidth();
					iv.setLayoutParams(vLp);
					iv.setImageBitmap(bm);
				}
			});
		} else {
			try {
				File file = new File(url);
				imageView.measure(0, 0);
				int width = imageView.getMeasuredWidth();
				if (0 == width) {
					width = 400;
				}
				aq.id(imageView).image(file, width);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
