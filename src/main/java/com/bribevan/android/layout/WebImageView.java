package com.bribevan.android.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * ImageView whose image comes from a URI through the shared ImageLoader. A placeholder is set at
 * construction.
 */
public class WebImageView extends ImageView {
	// NOTE: Any "ImageView" has access to images from resources. But, this is
	// an extension that allows us to use images from the web. 
	
	private Uri imageUrl;
	private Drawable placeholderImage;

	public WebImageView(Context context) {
		super(context);
		init();
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init () {
		setPlaceholderImage(android.R.drawable.ic_menu_gallery);
	}

	public void setPlaceholderImage(Drawable image) {
		placeholderImage = image;
		setImageDrawable(placeholderImage);
	}
	
	public void setPlaceholderImage(int resourceId) {
		setPlaceholderImage(getResources().getDrawable(resourceId));
	}
	
	/**
	 * imageUrl stays null until one of the setImageURI overloads runs.
	 */
	public String getImageURI() {
		return imageUrl.toString();
	}
	
	/**
	 * Replaces the platform behaviour: the URI goes to ImageLoader as a string instead of being
	 * resolved by ImageView.
	 */
	@Override
	public void setImageURI(Uri uri) {
		imageUrl = uri;
    	ImageLoader.getInstance().displayImage(imageUrl.toString(), this);
	}
	
	public void setImageURI(String uri) { 
		imageUrl = Uri.parse(uri);

    	ImageLoader.getInstance().displayImage(imageUrl.toString(), this);
	}

}
