/*
 * Lets the user pick photos from their Facebook profile-pictures album in a checkable grid.
 * executeSearch clears the data and sends an async Graph request for /me/albums. That callback
 * finds the first album whose lowercased name is "profile pictures" and chains a second request
 * for that album's photos; if no album matches, it reports LOAD_FAIL. The photos callback stores
 * each photo's ids, thumbnail, full-size URL and parsed times, sizes checkStates to match, and
 * notifies the grid. getView keeps each cell's checkbox and image tap in step with checkStates,
 * and getSelectedImages turns the checked indices into full-size URLs.
 */
package com.bribevan.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.bribevan.android.R;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.AdapterListener.AdapterEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacebookUploadPhotosAdapter extends BaseAdapter {
	/**
	 * Holder of the cell currently being bound, overwritten by every getView call. The listeners
	 * read positions from view tags, not from this field.
	 */
	private ViewHolder holder;
	private Context mContext;
	private ArrayList<HashMap<String, Object>> mData;
	private int itemLayoutResource;
	private AdapterListener adapterListener = null;
	private int gridImageWidth = 0; //option to include width and height so that the image can be resized
	private int gridImageHeight = 0;
	/**
	 * One flag per entry in mData at the same index: 0 unchecked, 1 checked. The checkbox and the
	 * image tap both write it, and getView and getSelectedImages read it.
	 */
	private int[] checkStates;
	SimpleDateFormat dateParser;
	/**
	 * The trailing Z takes a numeric offset such as +0000, the form the Graph timestamps are
	 * parsed in here.
	 */
	private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
	
	private class ViewHolder {
	   public ImageView imageView;
	   public CheckBox checkBox;
	}
	
	public FacebookUploadPhotosAdapter(Context c,int itemLayoutResoure) {
		mContext =  c;		
		itemLayoutResource = itemLayoutResoure;
		mData = new ArrayList<HashMap<String, Object>>();
		adapterListener = null;
		dateParser = new SimpleDateFormat(ISO_8601_FORMAT_STRING);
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
		mData.clear();
		// Reset to length zero rather than left holding the old flags, so nothing reads stale
		// selections while the new load is pending.
		checkStates = new int[0];
		notifyDataSetChanged();
		makeMeAlbumsRequest();
	}
	
	private void makeMeAlbumsRequest() {
		// Session here is the Facebook SDK's session, not the app's own Session class; its active
		// session authorizes both Graph requests.
		Request request = Request.newGraphPathRequest(Session.getActiveSession(), "/me/albums", new Request.Callback(){
			@Override
			public void onCompleted(Response response) {
				GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
				
				boolean foundAlbum = false;
				if (result != null) {
					GraphObjectList<GraphObject> data = result.getData();
					List<GraphObject> graphObjects = data.castToListOf( GraphObject.class );
					
					for(int i=0;i<graphObjects.size();i++) {
						GraphObject obj = graphObjects.get(i);
						// The loop stops at the first album whose lowercased name matches, so only
						// one album's photos are ever requested.
						if(obj.getProperty("name").toString().toLowerCase().equals("profile pictures")) {
							makeMeAlbumPhotosRequest(obj.getProperty("id").toString());
							foundAlbum = true;
							break;
						}
					}
					
				} 
				
				// A null result and an album list with no match both end here as LOAD_FAIL.
				if(!foundAlbum) {
					if(adapterListener != null) {
						adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL);
					}
				}
				
			}
		});
		request.executeAsync();
	}	

	private void makeMeAlbumPhotosRequest(final String albumId) {
		Request request = Request.newGraphPathRequest(Session.getActiveSession(), albumId+"/photos", new Request.Callback(){
			@Override
			public void onCompleted(Response response) {
				GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
				
				if (result != null) {
					GraphObjectList<GraphObject> data = result.getData();
					if(data != null) {
						List<GraphObject> graphObjects = data.castToListOf( GraphObject.class );
					
						// An album with no photos reports LOAD_EMPTY and leaves checkStates
						// unchanged. A null data list or a null result reports LOAD_FAIL.
						if(graphObjects.size() > 0) {
							for(int i=0;i<graphObjects.size();i++) {

								GraphObject obj = graphObjects.get(i);
								HashMap<String, Object> photoEntry = new HashMap<String, Object>();
								
								photoEntry.put("id", (String)obj.getProperty("id"));
								photoEntry.put("album_id", albumId);
								photoEntry.put("picture", (String)obj.getProperty("picture"));
								photoEntry.put("source", (String)obj.getProperty("source"));
								
								// If either timestamp fails to parse, both keys are stored as
								// null, even when created_time parsed fine.
								try {
									photoEntry.put("created_time", dateParser.parse((String)obj.getProperty("created_time")));
									photoEntry.put("updated_time", dateParser.parse((String)obj.getProperty("updated_time")));
								} catch(ParseException e){
									photoEntry.put("created_time", null);
									photoEntry.put("updated_time", null);
								}
								
								mData.add(photoEntry);
							}
							
							// checkStates is created only on a non-empty load. Before the first
							// search it is null, so getView and getSelectedImages must not run
							// before then; executeSearch empties it along with the photos.
							checkStates = new int[mData.size()];
							for(int i=0;i<checkStates.length;i++) {
								checkStates[i] = 0; //none selected
							}
							
							// The grid is redrawn before LOAD_SUCCESS fires, so a listener sees
							// the new count.
							notifyDataSetChanged();
							if(adapterListener != null) {
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_SUCCESS);
							}
						} else if(adapterListener != null) {
							adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);
						}
					} else if(adapterListener != null){
						adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL);
					}
				} else if(adapterListener != null){
					adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL);
				}
				
			}
		});
		request.executeAsync();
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
		return pos;
	}
	
	/**
	 * Walks checkStates in index order, so URLs come back in grid order. Each is the full-size
	 * "source" URL, not the "picture" thumbnail shown in the cell.
	 */
	public List<String> getSelectedImages() {
		List<String> selectedUrls = new ArrayList<String>();
		for(int i=0;i<checkStates.length;i++) {
			if(checkStates[i] == 1) {
				selectedUrls.add((String)mData.get(i).get("source"));
			}
		}
		return selectedUrls;
	}
	
	/**
	 * Applies only to cells inflated after this call, since getView sizes the ImageView only when
	 * it inflates a new cell.
	 */
	public void setGridImageSize(int gridImageWidth, int gridImageHeight) {
		this.gridImageWidth = gridImageWidth;
		this.gridImageHeight = gridImageHeight;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		if (convertView != null) {
		    holder = (ViewHolder) convertView.getTag();  
		}
		
		// A newly inflated cell gets its ImageView sized here. With width 40 and height 0, height
		// becomes 40 for a square cell, and the field keeps that value for every later cell.
		if (convertView == null) {    
		    // inflate the GridView item layout
			convertView = View.inflate(mContext, itemLayoutResource, null);
		    // initialize the view holder
		    holder = new ViewHolder();
		    holder.imageView = 
		        (ImageView) convertView.findViewById(R.id.profileImage);	
		    holder.checkBox = 
			    (CheckBox) convertView.findViewById(R.id.checkBox);
		    if(gridImageWidth > 0) {
		    	if(gridImageHeight ==  0) {
		    		gridImageHeight = gridImageWidth;
		    	}
		        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(gridImageWidth, gridImageHeight);
		        holder.imageView.setLayoutParams(lp); 
		    }
		    convertView.setTag(holder);
		} 
		
		// The tag is set before setChecked below. If the previous row's listener is still
		// attached, it fires with this row's position and writes back the same flag value.
		holder.checkBox.setTag(position);
		if(checkStates[position] == 0) {
			holder.checkBox.setChecked(false);
		} else {
			holder.checkBox.setChecked(true);
		}
		
		// A new listener replaces the old one on each bind and looks up its row through the tag
		// set above, which stays correct after the view is recycled.
		holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                int pos = (Integer) buttonView.getTag();
                if (!buttonView.isChecked()) {
                    checkStates[pos] = 0;
                } else {
                    checkStates[pos] = 1;
                }
            }
        });
		
		holder.imageView.setTag(position);
		// Tapping the picture flips the flag and redraws the grid, and the redraw is what brings
		// the checkbox into line with the new state.
		holder.imageView.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                if(checkStates[pos] == 1) {
                	checkStates[pos] = 0;
                } else {
                	checkStates[pos] = 1;
                }
                notifyDataSetChanged();
        	}
         });
		
		// Shows the small "picture" thumbnail; the loading listener callbacks are all empty.
		ImageLoader.getInstance().displayImage(mData.get(position).get("picture").toString(),holder.imageView,new ImageLoadingListener(){
	    	@Override
	    	public void onLoadingStarted(String imageUri, View view) {}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {} });
		return convertView;
	}

}
