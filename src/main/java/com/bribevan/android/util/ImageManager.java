/*
 * Loads bitmaps by URL and shows them in ImageViews. Each lookup tries an in-memory LRU cache,
 * then a disk cache keyed by the URL's hashCode, then an HTTP download, and a download is written
 * back to both caches. One shared instance holds the caches and the default and error bitmaps.
 * Every loadWebImageView overload ends in a LoadImage AsyncTask. Its background step reads the URL
 * from the view's tag, and its UI-thread step applies the bitmap only if the tag still holds that
 * URL.
 */
package com.bribevan.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageManager {
	
	private static ImageManager instance = null;
	/**
	 * Synchronized so concurrent first calls cannot build two instances. It keeps only the
	 * application context, so the singleton never holds an Activity.
	 */
	public static synchronized ImageManager getInstance(Context context) {
		if (instance == null)
			instance = new ImageManager(context.getApplicationContext());
		return instance;
	}
	
	private Context mContext;
	private LruCache<String, Bitmap> mMemoryCache;
	private DiskLruImageCache mDiskCache;
	private Bitmap defaultImage, errorImage;
	private BitmapFactory.Options bmOptions;
	
	private ImageManager(Context context) {
		this.mContext = context;
		
		// The memory class is in megabytes. For example, 64 gives 64/8 = 8, so the cache holds 8 *
		// 1024 * 1024 = 8,388,608 bytes.
		final int memClass = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * (memClass / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			// Measures each entry in bytes (row bytes times height), so the eviction limit matches
			// the byte-based cacheSize.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		
		// The 8 * 1024 * 1024 argument is 8,388,608, passed along with the JPEG format and quality
		// 100.
		mDiskCache = new DiskLruImageCache(mContext, "images", 8 * 1024 * 1024, Bitmap.CompressFormat.JPEG, 100);
		// Default and error images both start as the same system gallery icon; the setters below
		// can replace either one.
		defaultImage = BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.ic_menu_gallery);
		errorImage = BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.ic_menu_gallery);
		bmOptions = new BitmapFactory.Options();
		// A sample size of 1 decodes downloaded images at full resolution, with no downscaling.
		bmOptions.inSampleSize = 1;
	}
	
	public Bitmap getDefaultImage() {
		return this.defaultImage;
	}
	
	public void setDefaultImage(Bitmap bm) {
		this.defaultImage = bm;
	}
	
	public Bitmap getErrorImage() {
		return this.errorImage;
	}
	
	public void setErrorImage(Bitmap bm) {
		this.errorImage = bm;
	}
	
	/**
	 * Can block on the network through fetchImageBitmap, so call it off the UI thread.
	 */
	public Drawable fetchImageDrawable(String url) {
		return new BitmapDrawable(mContext.getResources(), fetchImageBitmap(url));
	}
	
	public Bitmap fetchImageBitmap(String url) {
		return fetchImageBitmap(url, false);
	}
	
	/**
	 * Lookup order is memory, then disk (promoted to memory on a hit), then network. ignoreCache
	 * skips the reads, and a web result then replaces the old entries in memory and on disk.
	 */
	public Bitmap fetchImageBitmap(String url, boolean ignoreCache) {
		Bitmap bitmap = null;
		
		if (!ignoreCache) {
			bitmap = fetchBitmapFromMemory(url);
			if (bitmap != null) {
				Utils.logVerbose("(memory): " + url);
				return bitmap;
			}
			
			bitmap = fetchBitmapFromDisk(url);
			if (bitmap != null) {
				saveBitmapToMemory(url, bitmap);
				Utils.logVerbose("(sdcard): " + url);
				return bitmap;
			}
		}
		
		bitmap = fetchBitmapFromWeb(url);
		if (bitmap != null) {
			// The old entries must be removed first, because saveBitmapToMemory and
			// saveBitmapToDisk write nothing when an entry already exists.
			if (ignoreCache)
				deleteFromCache(url);
			saveBitmapToMemory(url, bitmap);
			saveBitmapToDisk(url, bitmap);
			Utils.logVerbose("(web): " + url);
		} else
			bitmap = getErrorImage();
		
		return bitmap;
	}
	
	public void deleteFromCache(String url) {
		if (mMemoryCache.get(url) != null)
			mMemoryCache.remove(url);
		
		// disk entries are keyed by the url's hash code
		String key = String.valueOf(url.hashCode());
		if (mDiskCache.containsKey(key))
			mDiskCache.removeKey(key);
	}
	
	public boolean preCacheImageBitmap(String url) {
		Bitmap bitmap = fetchImageBitmap(url);
		// fetchImageBitmap substitutes the error image when a download fails, so this returns
		// false only if that error image is itself null.
		return bitmap == null ? false : true;
	}
	
	/**
	 * Put-if-absent: an existing entry for the URL is kept.
	 */
	private void saveBitmapToMemory(String url, Bitmap bitmap) {
		if (fetchBitmapFromMemory(url) == null)
			mMemoryCache.put(url, bitmap);
	}
	
	private Bitmap fetchBitmapFromMemory(String url) {
		return mMemoryCache.get(url);
	}
	
	/**
	 * Put-if-absent on disk, using the same hashCode key as fetchBitmapFromDisk and
	 * deleteFromCache.
	 */
	private void saveBitmapToDisk(String url, Bitmap bitmap) {
		String key = String.valueOf(url.hashCode());
		if (fetchBitmapFromDisk(url) == null)
			mDiskCache.put(key, bitmap);
	}
	
	private Bitmap fetchBitmapFromDisk(String url) {
		String key = String.valueOf(url.hashCode());
		return (mDiskCache.containsKey(key) ? mDiskCache.getBitmap(key) : null);
	}
	
	private Bitmap fetchBitmapFromWeb(String url) {
		Bitmap bmp = null;
		try {
			// Any failure, including a non-2xx response, gives null and falls back to the error
			// image; the stream is closed and the connection released either way.
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			// Each timeout is 10,000 ms, i.e. 10 seconds, for connecting and for reading.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				// BitmapFactory.decodeStream returns null when the bytes are not a decodable
				// image, and that null leads to the error image.
				bmp = BitmapFactory.decodeStream(in, null, bmOptions);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			bmp = null;
		}
		return bmp;
	}
	
	public void loadWebImageView(ImageView imageView) {
		loadWebImageView(imageView, null, false, false, 0);
	}
	
	public void loadWebImageView(ImageView imageView, int scaleTo) {
		loadWebImageView(imageView, null, false, false, scaleTo);
	}
	
	public void loadWebImageView(ImageView imageView, ImageView onlineIcon, boolean onlineIconVisible) {
		loadWebImageView(imageView, onlineIcon, onlineIconVisible, false, 0);
	}
	
	public void loadWebImageView(ImageView imageView, ImageView onlineIcon, boolean onlineIconVisible, int scaleTo) {
		loadWebImageView(imageView, onlineIcon, onlineIconVisible, false, scaleTo);
	}
	
	public void loadWebImageView(ImageView imageView, ImageView onlineIcon, boolean onlineIconVisible, boolean ignoreCache) {
		loadWebImageView(imageView, onlineIcon, onlineIconVisible, ignoreCache, 0);
	}
	
	public void loadWebImageView(ImageView imageView, ImageView onlineIcon, boolean onlineIconVisible, boolean ignoreCache, int scaleTo) {
		// The argument order must match the casts in doInBackground. The boolean and int are
		// autoboxed to Boolean and Integer.
		new LoadImage(ignoreCache).execute(imageView, onlineIcon, onlineIconVisible, scaleTo);
	}
	
	private class LoadImage extends AsyncTask<Object, Void, Bitmap> {
		private ImageView imageView = null;
		private ImageView onlineIcon = null;
		private String path = null;
		private boolean online = false;
		private boolean ignoreCache;
		private int scaleTo;
		
		public LoadImage()
		{
			this(false);
		}
		public LoadImage(boolean ignoreCache)
		{
			this.ignoreCache = ignoreCache;
			this.scaleTo = 0;
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			imageView = (ImageView)params[0];
			// The URL comes from the view's tag, so the caller must set the tag to the URL before
			// loading.
			path = imageView.getTag().toString();
			onlineIcon = (ImageView)params[1];
			online = (Boolean)params[2];
			scaleTo = (Integer)params[3];
			return fetchImageBitmap(path, ignoreCache);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Drops a stale result when the view's tag has changed to another URL while the
			// download ran, as with reused list rows.
			if (imageView != null && !imageView.getTag().toString().equals(path))
				return;
			if (bitmap == null || imageView == null)
				return;
			imageView.setImageBitmap(bitmap);
			if (online && onlineIcon != null)
				onlineIcon.setVisibility(View.VISIBLE);
			
			// Fits the image inside a scaleTo square while keeping its aspect ratio. For example,
			// scaleTo 100 and a 400x200 bitmap give rWidth 0.25 and rHeight 0.5; the smaller
			// ratio, 0.25, yields 100x50.
			if (scaleTo > 0)
			{
				int origWidth = bitmap.getWidth();
				int origHeight = bitmap.getHeight();
				
				float rWidth = (float)scaleTo / (float)origWidth;
				float rHeight = (float)scaleTo / (float)origHeight;
				
				float ratio = (rWidth <= rHeight) ? rWidth : rHeight;
				int newWidth = (int)(origWidth * ratio);
				int newHeight = (int)(origHeight * ratio);
				
				imageView.setMinimumWidth(newWidth);
				imageView.setMinimumHeight(newHeight);
				imageView.setMaxWidth(newWidth);
				imageView.setMaxHeight(newHeight);
				// With min and max both pinned to the computed size, FIT_XY fills exactly that
				// box.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
	}
}
