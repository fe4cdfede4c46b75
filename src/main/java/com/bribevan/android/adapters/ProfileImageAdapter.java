/*
 * Pages through a user's profile photos, one zoomable image per page, loaded from the given paths
 * and cached in memory only. Once an image loads, any photo past the free limit is blurred and
 * covered with an overlay whose button sends the hosting MenuActivity to the payment page for that
 * user. A paying session, or a limit of -1, shows every photo unblurred.
 */
package com.bribevan.android.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bribevan.android.R;
import com.bribevan.android.activities.MenuActivity;
import com.bribevan.android.util.Session;
import com.bribevan.android.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

public class ProfileImageAdapter extends PagerAdapter {
	
	private Activity activity; 
	private List<String> imagePaths;
	private int duid;

	private Session session;
	
	// Display Image options
    private final DisplayImageOptions displayImageOptions;
    
    /**
     * Number of photos free to view; -1 removes the limit.
     */
    private int maxPhotos = 2;

	
	public ProfileImageAdapter(Activity activity, int duid, List<String> imagePaths, int maxPhotosFree) {
		this.activity = activity;
		this.duid = duid;
		this.imagePaths = imagePaths;
		this.maxPhotos = maxPhotosFree;
		
		session = Session.getInstance(activity);
		
		displayImageOptions = (new DisplayImageOptions.Builder())
						.showImageOnLoading(null)
            	        .bitmapConfig(Bitmap.Config.RGB_565)
                        .cacheOnDisc(false)
                        .cacheInMemory(true).build();
	}

	@Override
	public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a changed
        // path list or membership state re-runs the blur check.
        return POSITION_NONE;  // force a view refresh
	}
	
	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}
	
	/**
	 * With maxPhotos 2, positions 0 and 1 are viewable and position 2 onward is blurred, unless
	 * the session is paying or the limit is -1.
	 */
	private boolean canViewPhoto(int photoPosition) {
		return (session.isPayingMember() || maxPhotos == -1 || photoPosition < maxPhotos);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ViewGroup photoItem = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.profile_photo_item, container, false);
		
		final ImageViewTouch imageView = photoItem.findViewById(R.id.profileImageTouch);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setAdjustViewBounds(true);
		
		final ProgressBar progressBar = photoItem.findViewById(R.id.profileImageLoading);
		
		final LinearLayout profileImageOverlay = photoItem.findViewById(R.id.profileImageOverlay);
		// The overlay stays hidden until loading finishes, so a photo that fails to load is never
		// covered.
		profileImageOverlay.setVisibility(View.INVISIBLE);
		
		Button paymentButton = photoItem.findViewById(R.id.paymentButton);
		paymentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MenuActivity) activity).redirectPaymentPage(String.valueOf(duid));
			}
		});
		
		ImageLoader.getInstance().displayImage(imagePaths.get(position), imageView, displayImageOptions, new ImageLoadingListener() {
	            @Override
	            public void onLoadingStarted(String imageUri, View view) {
	                progressBar.setVisibility(View.VISIBLE);
	            }

	            @Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	            	progressBar.setVisibility(View.GONE);
	            }

	            @Override
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	            	progressBar.setVisibility(View.GONE);
		    		
		    		if (!canViewPhoto(position)) {
		    			profileImageOverlay.setVisibility(View.VISIBLE);
		    		} else {
		    			profileImageOverlay.setVisibility(View.INVISIBLE);
		    		}
		    		
		    		if (!canViewPhoto(position)) {
		    			// The blurred copy, at radius 12, replaces the sharp bitmap the loader has
		    			// just displayed.
		    			Bitmap blurredBitmap = Utils.fastblur(loadedImage, 12);
		    			imageView.setImageBitmap(blurredBitmap);
		    		}
	            }

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					progressBar.setVisibility(View.GONE);
				}
	        });
		
		// The page view itself serves as the key returned to the pager, which is why
		// isViewFromObject compares by identity.
		container.addView(photoItem);

		return photoItem;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
