/*
 * Shows the session user's profile photos in a grid. executeSearch clears the list and calls
 * fetchData, which sends one "user.profile" request for the session's duid. On success the
 * returned photos array goes to addResults, which builds one map per cell and notifies the grid.
 * getView draws the ADD entry from its own layout and draws each photo through ImageLoader; a long
 * press on a photo hands it back to the hosting EditPhotosActivity. An optional AdapterListener
 * hears NEW_REQUEST, LOAD_SUCCESS, LOAD_FAIL or LOAD_TIMEOUT events.
 */
package com.bribevan.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bribevan.android.R;
import com.bribevan.android.activities.EditPhotosActivity;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.AdapterListener.AdapterEvent;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.GPNicheApiCall.ApiResponseHandler;
import com.bribevan.android.util.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditPhotosAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * One map per grid cell, keyed "pic_num", "score" and "image_url". After a successful load,
	 * index 0 holds the ADD entry, so grid positions run one ahead of the server's photos array.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	private int itemLayoutResource;
	private AdapterListener adapterListener = null;
	private Session session;
	/**
	 * Set when a request goes out and cleared first thing in the response handler. A fetchData
	 * call made while a request is in flight is dropped, not queued, though executeSearch still
	 * clears the list in that case.
	 */
	private boolean alreadyLoadingData = false;
	
	/**
	 * Cached in the cell view's tag so a recycled cell skips findViewById.
	 */
	private class ViewHolder {
	   public ImageView imageView;
	}
	
	public EditPhotosAdapter(Context c,int itemLayoutResoure) {
		mContext =  c;		
		mData = new ArrayList<HashMap<String, Object>>();
		itemLayoutResource = itemLayoutResoure;
		session = Session.getInstance(mContext);
	}
	
	public void setAdapterListener(AdapterListener listener) {
		adapterListener = listener;
	}
	
	public void setItemLayoutResource(int itemLayoutResoure) {
		itemLayoutResource = itemLayoutResoure;
		notifyDataSetChanged();
	}
	
	public void executeSearch() {
		if(adapterListener != null) {
			adapterListener.onAdapterEvent(AdapterEvent.NEW_REQUEST);
		}
		// The list is cleared, and the grid told, before the request goes out, so the grid empties
		// at once.
		mData.clear();
		notifyDataSetChanged();
		fetchData();
	}
	
	private void fetchData() {
		if(!alreadyLoadingData) {
			alreadyLoadingData = true;
			final GPNicheApiCall remoteApi = new GPNicheApiCall("user.profile");
			remoteApi.setAuth(session.getApiAuth());
			remoteApi.setParam("profile_duid", session.getString("duid"));
			remoteApi.setParam("nopic_off", "1");
			remoteApi.setResponseHandler(new ApiResponseHandler(){
				@Override
				public void onResponse(boolean success, JSONObject obj) {
					alreadyLoadingData = false;
					// There are three outcomes. A success whose result carries photos fills the
					// grid. A reply with status 0 and an errors array passes each error string
					// along with LOAD_FAIL. Anything else reports LOAD_TIMEOUT if the call timed
					// out, and a bare LOAD_FAIL otherwise.
					if(success && !obj.optJSONObject("result").isNull("photos")) {
						addResults(obj.optJSONObject("result").optJSONArray("photos"));
					} else if(obj != null && obj.optInt("status")==0 && !obj.isNull("errors")) {
						if(adapterListener != null) {
							ArrayList<String> errStrings = new ArrayList<String>();
							for(int i=0;i<obj.optJSONArray("errors").length();i++) {
								errStrings.add(obj.optJSONArray("errors").optString(i));
							}
							adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL, errStrings);
						}
					} else {
						if(adapterListener != null) {
					 		if(remoteApi.hasTimedOut()) {
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_TIMEOUT);
							} else {
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL);
							}
						}
					}
				}
			});
			remoteApi.call();
		}
	}
	
	
	private void addResults(JSONArray pData) {
		// The ADD entry is appended before the photos, so after executeSearch it sits at position
		// 0.
		HashMap<String, Object> addButtonEntry = new HashMap<String, Object>();
		addButtonEntry.put("pic_num", "ADD");
		addButtonEntry.put("score",0);
		addButtonEntry.put("image_url", "ADD_A_PHOTO");
		mData.add(addButtonEntry);
		
		// An empty photos array still yields a one-cell grid holding only the ADD entry, followed
		// by LOAD_SUCCESS.
		if(pData.length() > 0) {
			for(int i=0;i<pData.length();i++) {
				HashMap<String, Object> photoEntry = new HashMap<String, Object>();
				photoEntry.put("pic_num", pData.optJSONObject(i).optString("pic_num"));
				photoEntry.put("score", pData.optJSONObject(i).optInt("score"));
				// Each cell keeps only the "small" URL from the photo's url object; that URL is
				// also the cache key evicted below.
				photoEntry.put("image_url", pData.optJSONObject(i).optJSONObject("url").optString("small"));
				mData.add(photoEntry);
				
				//delete from cache
				DiskCacheUtils.removeFromCache(photoEntry.get("image_url").toString(), ImageLoader.getInstance().getDiscCache());
				MemoryCacheUtils.removeFromCache(photoEntry.get("image_url").toString(), ImageLoader.getInstance().getMemoryCache());				
			}
		} 	
		
		if(adapterListener != null) {
			adapterListener.onAdapterEvent(AdapterEvent.LOAD_SUCCESS);
		}
		notifyDataSetChanged();
		
	}

	
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int pos) {
		return mData.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Position doubles as the id, so ids are not stable across reloads.
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Holder pattern on list item
		ViewHolder holder = null;
		if (convertView != null) {
		    holder = (ViewHolder) convertView.getTag();  
		}
		// A recycled view with a null tag, such as an old ADD cell, is treated as no view at all,
		// and a fresh photo cell is inflated.
		if (convertView == null || holder == null) {    
		    // inflate the GridView item layout
			convertView = View.inflate(mContext, itemLayoutResource, null);
		    // initialize the view holder
		    holder = new ViewHolder();
		    holder.imageView = 
		        (ImageView) convertView.findViewById(R.id.editPhotosImage);		
		    convertView.setTag(holder);
		}	
		
		
		
		// The ADD cell is inflated from its own layout with a null tag, so when recycled it fails
		// the holder check above and is never reused as a photo cell.
		if(mData.get(position).get("pic_num").toString().equals("ADD")) {
			convertView = View.inflate(mContext, R.layout.edit_photos_add_button, null);
			convertView.setTag(null);
		} else {
		    if(holder.imageView != null) {
		    	// The listener reads mData at click time through the final position and passes
		    	// pic_num, position and image URL. The cast means the Context given to the
		    	// constructor must be an EditPhotosActivity.
		    	holder.imageView.setOnLongClickListener(new OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						((EditPhotosActivity) mContext).editPhotoMenuCallback(mData.get(position).get("pic_num").toString(),position,mData.get(position).get("image_url").toString());
						return true;
					}   		
		    	});
		    }
		    // ImageLoader fetches, decodes and sets the bitmap on the holder's ImageView; the
		    // listener callbacks are all empty.
		    ImageLoader.getInstance().displayImage(mData.get(position).get("image_url").toString(),holder.imageView,new ImageLoadingListener(){
		    	@Override
		    	public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {} });
		}
		return convertView;
	}

	
	
	

}
