package com.bribevan.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.layout.SegmentedRadioButtonGroup;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.AdapterListener.AdapterEvent;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Session;
import com.bribevan.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardAdapter extends BaseAdapter {

	/**
	 * Each search type holds two strings. The first is the API method name, and the second is the
	 * key of the result array inside "result".
	 */
	private static final String[] SEARCHTYPE_DASHBOARD_POPULAR = new String[] {"user.dashboard_popular", "popular"};
	private static final String[] SEARCHTYPE_DASHBOARD_FEATURED = new String[] {"user.dashboard_featured", "featured"};
	private static final String[] SEARCHTYPE_DASHBOARD_WHOSONLINE = new String[] {"user.dashboard_whosonline", "whosonline"};
	private static final String[] SEARCHTYPE_DASHBOARD_FRIENDSANDFAVS = new String[] {"user.dashboard_friendsandfavs", "friendsandfavs"};
	private static final String[] SEARCHTYPE_DASHBOARD_VIEWEDME = new String[] {"user.dashboard_viewedme", "viewedme"};

	/**
	 * These are public values for the type argument of setFeaturedScroller. Any value other than
	 * FEATURED selects popular.
	 */
	public static final int DASHBOARD_TOPROW_FEATURED = 0;
	public static final int DASHBOARD_TOPROW_POPULAR = 1;
	
	/**
	 * These view types must match getViewTypeCount, and each must be below DASHBOARD_TYPE_COUNT,
	 * as ListView requires.
	 */
	private static final int DASHBOARD_TYPE_FEATURED = 0;
	private static final int DASHBOARD_TYPE_FILTERS = 1;
	private static final int DASHBOARD_TYPE_NORMAL = 2;
	private static final int DASHBOARD_TYPE_COUNT = 3;
	
	private String[] searchType = null;								//Search Type
	
	private String adUnitId = null;
	
	private Context mContext;										//General Context
	
	private SortOptions sort = null;	
	
	/*
	 * Paging
	 */
	
	private int imagesPerRow;										//Images per row
	private int rowsPerPage; 										//Number of rows per page
	private int itemsPerPage;										//Number of images requested per API call
	private int pageNumber;											//Holds the current page being displayed in the ListView
	
	private AdapterListener adapterListener;
	private boolean alreadyLoadingData;
	private int searchNumber = 0;									//Counts the searches, so a response to an earlier one is dropped
	
	/*
	 * API Connection
	 */
	
	private Session session;
	private ArrayList<HashMap<String, Object>> mData;				//Holds ListView Data
	private ArrayList<HashMap<String, Object>> featuredData;				//Holds Featured Member Data
	private HashMap<String, String> searchParams;					//Holds extra search parameters

	/*
	 * For Featured Members
	 */
	
	private LinearLayout featuredLayout = null;
	private HorizontalScrollView featuredScroller = null;
	
	private int featuredImagesPerRow;
	private int featuredImageWidth;
	private String featuredText;
	
	/*
	 * Dashboard Filters
	 */
	
	private View dashboardFilters = null;
	

	/**
	 * Constructs a new DashboardAdapter associated with
	 * the given Context.
	 * 
	 * @param context
	 */
	
	public DashboardAdapter(Context context) { 
		setContext(context);
		init();
	}
	
	/**
	 * Constructs a new DashboardAdapter associated with
	 * the given Context.
	 * 
	 * @param context
	 * @param imagesPerRow The number of images per row in a gallery
	 */
	
	public DashboardAdapter(Context context, int imagesPerRow) { 
		setContext(context);
		init();
		setImagesPerRow(imagesPerRow);
	}	
	
	/**
	 * Constructs a new DashboardAdapter associated with 
	 * the given Context.
	 * 
	 * @param context
	 * @param imagesPerRow The number of images per row in a gallery
	 * @param rowsPerPage The number of rows to display per page
	 */
	
	public DashboardAdapter(Context context, int imagesPerRow, int rowsPerPage) { 
		setContext(context);
		init();
		setImagesPerRow(imagesPerRow);
		setRowsPerPage(rowsPerPage);
	}

	/*
	 * Initialization
	 */
	
	private void init() {
		imagesPerRow = 4;
		rowsPerPage = 25;
		itemsPerPage = 0;
		pageNumber = 0;
		
		adapterListener = null;			//Points to the Object Listening for Adapter Events
		alreadyLoadingData = false;
		
		// mContext must already be set, which is why every constructor calls setContext before
		// init.
		session = Session.getInstance(mContext);
		mData = new ArrayList<HashMap<String, Object>>();
		featuredData = new ArrayList<HashMap<String, Object>>();
		searchParams = new HashMap<String, String>();
	
		featuredImagesPerRow = 4;			//Images per row in the featured gallery
		featuredImageWidth = 0;				//The width of the image
	}
	
	/**
	 * Returns the ad unit id set during execution of remote API call
	 * 
	 * @return String the ad unit id set during execution of remote API call
	 */
	
	public String getAdUnitId() {
		return adUnitId;
	}
	
	/**
	 * Starts a single-page request for the featured or popular strip, and sets its header text.
	 * Results are appended to featuredData, which is never cleared, so calling this twice duplicates
	 * members.
	 */
	public void setFeaturedScroller(int type, int featuredImagesPerRow, int items) { 
		
		//Get the Images
		
		this.featuredImagesPerRow = featuredImagesPerRow;
		
		String[] featuredSearch;
		
		if (type == DASHBOARD_TOPROW_FEATURED) {  
			featuredSearch = SEARCHTYPE_DASHBOARD_FEATURED;
			featuredText = mContext.getString(R.string.FeaturedMembers);
		}
		else {
			featuredSearch = SEARCHTYPE_DASHBOARD_POPULAR;
			featuredText = mContext.getString(R.string.PopularMembers);
		}
		
		if (adapterListener != null) { 
			adapterListener.onAdapterEvent(AdapterEvent.NEW_REQUEST);
		}

		final GPNicheApiCall remoteApi = new GPNicheApiCall(featuredSearch[0], session.getApiAuth());
		remoteApi.setParam("page", "1");
		remoteApi.setParam("items_per_page", String.valueOf(items));

		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			/**
			 * Fires upon receiving the response from the Remote API Call
			 * 
			 * @param success <tt>true</tt> if Remote API Call returns no errors or network issues
			 *                <tt>false</tt> otherwise
			 * @param response The JSONObject returned from the Remote API Call
			 */
			@Override
			public void onResponse(boolean success, JSONObject response) {
				
				if (success && response != null && !response.isNull("result")) { 
					
					// This reads optJSONArray on the result key. If that value exists but is not
					// an array, length() throws.
					if (!response.optJSONObject("result").isNull(featuredSearch[1]) && response.optJSONObject("result").optJSONArray(featuredSearch[1]).length() > 0) { 
						addFeaturedResults(response.optJSONObject("result").optJSONArray(featuredSearch[1]));
					}
					else { 
						// pageNumber belongs to the main list, so LOAD_EMPTY for the strip only
						// fires while the main list is on page 1.
						if (pageNumber == 1 && adapterListener != null) { 
							adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);
						}
					}
				}
				
				else { 
					
					if (response != null && !response.isNull("errors") && adapterListener != null) { 
						
						ArrayList<String> errors = new ArrayList<String>();
						
						if (response.optJSONArray("errors") != null) { 
							for (int i = 0; i < response.optJSONArray("errors").length(); i++) {
								errors.add(response.optJSONArray("errors").optString(i));
							}
						}
						
						adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL, errors);
					}
					
					else { 
						
						if (adapterListener != null) { 
							
							if (remoteApi.hasTimedOut()) { 
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_TIMEOUT);
							}
							else { 
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL);
							}
						}
					}
				}
			}
		});

		remoteApi.call();		
	}

	public int getFeaturedSize() { 
		return featuredData.size();
	}
	
	public int getFeaturedImageSize() { 
		return featuredImageWidth;
	}
	
	public HorizontalScrollView getFeaturedScroller() { 
		return featuredScroller;
	}
	
	/**
	 * This is null until getView has built the filter row at position 1, so calling it earlier
	 * throws.
	 */
	public View getDashboardFilters() { 
		return dashboardFilters.findViewById(R.id.mainGalleryControl);
	}
	
	public void setSortType(SortOptions sort) { 
		this.sort = sort;
	}
	
	/**
	 * Sets the Dashboard Tab to Popular
	 */
	
	public void setDashboardPopular() { 
		searchType = SEARCHTYPE_DASHBOARD_POPULAR;
		searchParams.clear();
	}
		
	/**
	 * Sets the Dashboard Tab to Featured
	 */
	
	public void setDashboardFeatured() { 
		searchType = SEARCHTYPE_DASHBOARD_FEATURED;
		searchParams.clear();
	}
	
	/**
	 * Sets the Dashboard Tab to Who's Online
	 */
	
	public void setDashboardWhosOnline() { 
		searchType = SEARCHTYPE_DASHBOARD_WHOSONLINE;	
		searchParams.clear();
	}
	
	/**
	 * Sets the Dashboard Tab to Friends & Favorites
	 */
	
	public void setDashboardFriendsAndFavs() { 
		searchType = SEARCHTYPE_DASHBOARD_FRIENDSANDFAVS;
		// The other tabs' setters clear these parameters again.
		searchParams.put("friends", "1");
		searchParams.put("favorites", "1");
	}
	
	/**
	 * Sets the Dashboard Tab to Who Viewed Me
	 */
	
	public void setDashboardViewedMe() { 
		searchType = SEARCHTYPE_DASHBOARD_VIEWEDME;		
		searchParams.clear();
	}
	
	/**
	 * Sets up the number of image views in a single row
	 * 
	 * @param imagesPerRow The number of image views per row
	 */
	
	public void setImagesPerRow(int imagesPerRow) {
		this.imagesPerRow = imagesPerRow;
	}
	
	/**
	 * Sets up the number of rows per page
	 * 
	 * @param rowsPerPage The number of row per page to display in a ListView Adapter
	 */
	
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}
	
	/**
	 * Sets up the Context for the Adapter
	 * 
	 * @param context The Context associated with this Adapter
	 */
	
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Sets up the Adapter Listener to capture Adapter Events
	 * 
	 * @param listener The listener listening for Adapter events
	 */
	
	public void setAdapterListener(AdapterListener listener) {
		this.adapterListener = listener;
	}
	
	/**
	 * Executes the Remote API Call for the initial Search Results
	 */
	
	public void executeSearch() {
		// The page size is derived from the layout. Example: 25 rows × 4 images request 100 items
		// per call.
		itemsPerPage = (rowsPerPage * imagesPerRow);
		
		if (adapterListener != null) { 
			adapterListener.onAdapterEvent(AdapterEvent.NEW_REQUEST);
		}
		
		// Old results are dropped before page 1 is fetched, so switching tabs does not mix result
		// lists.
		mData.clear();
		notifyDataSetChanged();
		searchNumber++;
		fetchData(1);
	}
	
	/**
	 * Fetches the results for the members
	 * 
	 * @param page The page # we're looking to fetch
	 */
	
	private void fetchData(int page) {
				
		pageNumber = page;
		alreadyLoadingData = true;
		final int search = searchNumber;
		
		//Get the Images
		
		final GPNicheApiCall remoteApi = new GPNicheApiCall(searchType[0], session.getApiAuth());
		remoteApi.setParams(searchParams);
		remoteApi.setParam("page", String.valueOf(pageNumber));
		remoteApi.setParam("items_per_page", String.valueOf(itemsPerPage));
		
		if (sort != null) { 
			remoteApi.setParam("sort", sort.getCode().toString());
		}
		
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			/**
			 * Fires upon receiving the response from the Remote API Call
			 * 
			 * @param success <tt>true</tt> if Remote API Call returns no errors or network issues
			 *                <tt>false</tt> otherwise
			 * @param response The JSONObject returned from the Remote API Call
			 */
			@Override
			public void onResponse(boolean success, JSONObject response) {
				
				// A response to an earlier search adds nothing; the listener only hears that it
				// ended.
				if (search != searchNumber) { 
					if (adapterListener != null) { 
						adapterListener.onAdapterEvent(AdapterEvent.LOAD_SUCCESS);
					}
					return;
				}
				
				alreadyLoadingData = false;
				
				/*
				 * Store the ad unit id for the first page,
				 * otherwise clear it out
				 */
				
				if (response != null && pageNumber == 1) { 
					// The ad unit id is kept only from a first-page response. Any later page, or a
					// missing response, clears it.
					adUnitId = response.optString("show_ad", null);
				}
				else { 
					adUnitId = null;
				}
				
				// searchType must be set by one of the setDashboard methods before executeSearch
				// runs. Otherwise searchType[0] throws when fetchData builds the call.
				if (success && response != null && response.optJSONObject("result") != null && searchType[1] != null) { 
										
					if (response.optJSONObject("result").optJSONArray(searchType[1]) != null && response.optJSONObject("result").optJSONArray(searchType[1]).length() > 0) { 
						addResults(response.optJSONObject("result").optJSONArray(searchType[1]));
					}
					else { 
						if (pageNumber == 1) { 
							if (adapterListener != null) { 
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);
							}
						}
						else { 
							// An empty page after the first marks loading as in progress, which
							// stops further paging. LOAD_EMPTY is sent only for page 1.
							alreadyLoadingData = true;
						}
					}
				}
				
				else { 
					
					// A failure that carries an "errors" array sends LOAD_FAIL with the messages.
					// Other failures send LOAD_TIMEOUT or a plain LOAD_FAIL, depending on whether
					// the call timed out.
					if (response != null && !response.isNull("errors") && adapterListener != null) {
						
						ArrayList<String> errors = new ArrayList<String>();
						
						if (response.optJSONArray("errors") != null) { 
							for (int i = 0; i < response.optJSONArray("errors").length(); i++) {
								errors.add(response.optJSONArray("errors").optString(i));
							}
						}

						adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL, errors);
					}
					
					else { 
						
						if (adapterListener != null) { 
							
							if (remoteApi.hasTimedOut()) { 
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_TIMEOUT);	
							}
							else { 
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL);	
							}
						}
					}
				}
			}
		});

		remoteApi.call();
	}
	
	/**
	 * Adds the results from API call to the Adapter
	 * 
	 * @param pData The member data coming in
	 */
	
	private void addResults(JSONArray pData) {
		
		if (pData.length() > 0) { 

			for (int i = 0; i < pData.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("duid", pData.optJSONObject(i).optInt("duid"));
				map.put("pic", pData.optJSONObject(i).optString("pic"));
				map.put("username", pData.optJSONObject(i).optString("username"));
				map.put("age", pData.optJSONObject(i).optInt("age"));
				map.put("location", pData.optJSONObject(i).optString("location"));
				// Online status is reduced to 1 only for the exact string "ONLINE". Anything else,
				// including a missing value, becomes 0.
				map.put("online", (pData.optJSONObject(i).optString("online_status").equals("ONLINE")) ? 1 : 0);
				map.put("seeking", pData.optJSONObject(i).optString("seeking"));
				map.put("gender", pData.optJSONObject(i).optString("gender"));
				map.put("last_login", pData.optJSONObject(i).optString("last_login"));
				map.put("npics", pData.optJSONObject(i).optInt("npics"));
				mData.add(map);
			}
			
			notifyDataSetChanged();
			
			if (adapterListener != null) { 
				adapterListener.onAdapterEvent(AdapterEvent.LOAD_SUCCESS);
			}			
		}
		
		else { 
			if (adapterListener != null) { 
				adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);	
			}
		}
	}
	
	private void addFeaturedResults(JSONArray pData) {

		if (pData.length() > 0) { 
			
			for (int i = 0; i < pData.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("duid", pData.optJSONObject(i).optInt("duid"));
				map.put("pic", pData.optJSONObject(i).optString("pic"));
				map.put("username", pData.optJSONObject(i).optString("username"));
				map.put("age", pData.optJSONObject(i).optInt("age"));
				map.put("location", pData.optJSONObject(i).optString("location"));
				map.put("online", (pData.optJSONObject(i).optString("online_status").equals("ONLINE")) ? 1 : 0);
				map.put("seeking", pData.optJSONObject(i).optString("seeking"));
				map.put("gender", pData.optJSONObject(i).optString("gender"));
				map.put("last_login", pData.optJSONObject(i).optString("last_login"));
				map.put("npics", pData.optJSONObject(i).optInt("npics"));
				featuredData.add(map);
			}
			
			notifyDataSetChanged();
			
			if (adapterListener != null) { 
				adapterListener.onAdapterEvent(AdapterEvent.LOAD_SUCCESS);
			}
			
		}
		
		else { 
			if (adapterListener != null) { 
				adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);	
			}
		}
	}
	
	@Override
	public int getCount() {
		int count = 0;
		
		// Rows are the data count divided by imagesPerRow, rounded up. Example: 10 members at 4
		// per row give 3 rows, plus the 2 fixed rows, for 5 in total. With no data the count is
		// still 2.
		count = (int) Math.ceil((double) mData.size() / imagesPerRow);
		// The two fixed rows occupy positions 0 and 1. getItemViewType and the startPos offset in
		// getView both rely on this.
		count += 2; 											//Add Featured & Filters
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) { 
		int itemType;
		
		if (position == 0) { 
			itemType = DASHBOARD_TYPE_FEATURED;
		}
		else if (position == 1) { 
			itemType = DASHBOARD_TYPE_FILTERS;
		}
		else { 
			itemType = DASHBOARD_TYPE_NORMAL;
		}
		
		return itemType;
		
	}
	
	@Override 
	public int getViewTypeCount() { 
		return DASHBOARD_TYPE_COUNT;
	}

	private class ViewHolder {
		public ArrayList<FrameLayout> imageFrames;
	}
	
	private ViewHolder holder = null;
	
	/**
	 * Every tab change first resets all three icons to inactive, then marks the chosen one active
	 * and starts a new search from page 1.
	 */
	private RadioGroup.OnCheckedChangeListener mainGalleryControlChange = new RadioGroup.OnCheckedChangeListener() { 
        public void onCheckedChanged(RadioGroup rg, int id) {
        	
	        Button buttonDashboardWhosOnline = rg.findViewById(R.id.buttonDashboardWhosOnline);
	        Button buttonDashboardFriendsAndFavs = rg.findViewById(R.id.buttonDashboardFriendsAndFavs);
	        Button buttonDashboardViewedMe = rg.findViewById(R.id.buttonDashboardViewedMe);
	        
	        buttonDashboardWhosOnline.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_tabs_online_inactive, 0, 0, 0);
	        buttonDashboardFriendsAndFavs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_tabs_friends_and_favs_inactive, 0, 0, 0);
	        buttonDashboardViewedMe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_tabs_viewedme_inactive, 0, 0, 0);
	        
	        switch (id) { 
	        case R.id.buttonDashboardWhosOnline:
	        	buttonDashboardWhosOnline.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_tabs_online_active, 0, 0, 0);
	        	
				setDashboardWhosOnline();		
	        	executeSearch();
	        	break;
	        case R.id.buttonDashboardFriendsAndFavs:
	        	buttonDashboardFriendsAndFavs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_tabs_friends_and_favs_active, 0, 0, 0);
	        	
				setDashboardFriendsAndFavs();
				executeSearch();
				
	        	break;
	        case R.id.buttonDashboardViewedMe:
	        	buttonDashboardViewedMe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_tabs_viewedme_active, 0, 0, 0);

				setDashboardViewedMe();
				executeSearch();
				
	        	break;
	        }
	    }
	};
	
	private FeaturedViewHolder featuredViewHolder = null;
	
	private class FeaturedViewHolder { 
		public ArrayList<FrameLayout> imageFrames;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		/*
		 * Featured Rows
		 */
		
		View v = null;										//Contains the view for the row to display
		final int viewType = getItemViewType(position);		//Determines which view type
		
		/*
		 * Check and see what type this position is and act upon it
		 */
		
		if (viewType == DASHBOARD_TYPE_FEATURED) { 
						
			// The featured row is built once and then reused on every call. If featuredData is still
			// empty, a blank placeholder is returned and nothing is cached, so the row is built on
			// a later call once data has arrived.
			if (featuredLayout == null) { 
				
				if (featuredData.size() == 0) { 
					return new LinearLayout(mContext);
				}
				
				/*
				 * Create the Header
				 */
				
				featuredLayout = new LinearLayout(mContext);
				featuredLayout.setOrientation(LinearLayout.VERTICAL);
				
				TextView tv = new TextView(mContext);
				LinearLayout.LayoutParams lp_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(lp_tv);
				tv.setBackgroundResource(R.drawable.bgs_small_title_bg);
				tv.setTextColor(Color.WHITE);
				tv.setPadding(5, 0, 0, 0);
				tv.setText(featuredText);
				featuredLayout.addView(tv);
				
				/*
				 * Create the Gallery
				 */
				
				int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
				// The screen is split into featuredImagesPerRow equal squares, and 2 pixels are
				// taken off each. Example: 480 px across 4 images gives 120, minus 2 for 118. The
				// online overlay is one eighth of that, or 14.
				int imageSize = (int) Math.floor(screenWidth / featuredImagesPerRow);
				imageSize -= 2;
				// Integer division happens before Math.floor, so the floor has no effect here.
				int imageSize_o = (int) Math.floor(imageSize / 8);
				// leftmargin pushes the overlay toward the bottom-right corner of the frame,
				// leaving a 2 dp gap.
				int leftmargin = (int) (imageSize - imageSize_o - (2 * mContext.getResources().getDisplayMetrics().density));
				
				featuredImageWidth = imageSize;				
				
				LinearLayout view = new LinearLayout(mContext);
				view.setOrientation(LinearLayout.HORIZONTAL);
				
				FrameLayout frame = null;
				ImageView img = null;
				ImageView img_o = null;
				
				featuredViewHolder = new FeaturedViewHolder();
				featuredViewHolder.imageFrames = new ArrayList<FrameLayout>();
				
				for (int i = 0; i < featuredData.size(); i++) {
					
					// create a new image frame with picture, overlay and online indicator, and add it to the row
					frame = new FrameLayout(mContext);
					FrameLayout.LayoutParams lp_frame = new FrameLayout.LayoutParams(imageSize, imageSize);
					frame.setLayoutParams(lp_frame);
					int margin = (int) Utils.convertDpToPixel(2, mContext);
					
					img = new ImageView(mContext);
					FrameLayout.LayoutParams lp_img = new FrameLayout.LayoutParams(imageSize, imageSize);
					lp_img.setMargins(margin, margin, margin, margin);
					img.setLayoutParams(lp_img);
					frame.addView(img);

					ImageView img_s = new ImageView(mContext);
					FrameLayout.LayoutParams lp_img_s = new FrameLayout.LayoutParams(imageSize, imageSize);
					lp_img_s.setMargins(margin, margin, margin, margin);
					img_s.setLayoutParams(lp_img_s);
					img_s.setImageDrawable(null);
					frame.addView(img_s);
					
					img_o = new ImageView(mContext);
				    FrameLayout.LayoutParams lp_img_o = new FrameLayout.LayoutParams(imageSize_o, imageSize_o);
					lp_img_o.setMargins(leftmargin, leftmargin, margin, margin);
					img_o.setLayoutParams(lp_img_o);
					img_o.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icons_online));
					frame.addView(img_o);
					
					view.addView(frame);
					featuredViewHolder.imageFrames.add(frame);
				}
								
				view.setTag(featuredViewHolder);
					
				for (int i = 0; i < featuredData.size(); i++) {
					
					final int index = i;
					// The "online" value is stored as 1 or 0 by addResults and addFeaturedResults.
					// It is parsed back from its string form here.
					final boolean online = (Integer.parseInt(featuredData.get(index).get("online").toString()) == 1) ? true : false;
					
					featuredViewHolder.imageFrames.get(i).getChildAt(2).setVisibility(View.INVISIBLE);
					
					// download and display image from url
					ImageLoader.getInstance().displayImage(featuredData.get(index).get("pic").toString(), ((ImageView) featuredViewHolder.imageFrames.get(i).getChildAt(0)), new ImageLoadingListener(){
					    @Override
					    public void onLoadingStarted(String imageUri, View view) {
					    	
					    }
					    @Override
					    public void onLoadingFailed(String imageUri, View view,
					            FailReason failReason) {
					    	
					    }
					    @Override
					    public void onLoadingComplete(String imageUri, View view,
					            Bitmap loadedImage) {
					    	
					    	if (online) { 
					    		featuredViewHolder.imageFrames.get(index).getChildAt(2).setVisibility(View.VISIBLE);
					    	}
					    	
					    }
					    @Override
					    public void onLoadingCancelled(String imageUri, View view) {

					    }
					});
					
				    featuredViewHolder.imageFrames.get(i).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							if (adapterListener != null) { 
								adapterListener.onAdapterEvent(AdapterEvent.PROFILE_CLICK, featuredData.get(index).get("duid").toString());
							}							
						}
				    });
				}
				
				featuredScroller = new HorizontalScrollView(mContext);
				featuredScroller.addView(view);
				featuredScroller.setHorizontalScrollBarEnabled(false);
				featuredScroller.setVerticalScrollBarEnabled(false);
				featuredLayout.addView(featuredScroller);
				
			}
			
			v = featuredLayout;
		}
		
		/*
		 * Top Row Filters
		 */
		
		else if (viewType == DASHBOARD_TYPE_FILTERS) { 
						
			// The filter row is inflated once and reused, which keeps the selected segment and its
			// listener across scrolling.
			if (dashboardFilters == null) { 

				dashboardFilters = View.inflate(mContext, R.layout.dashboard_filter, null);
				
				SegmentedRadioButtonGroup mainGalleryControl = dashboardFilters.findViewById(R.id.mainGalleryControl);
				mainGalleryControl.setRoundedCorners(false);
				mainGalleryControl.setOnCheckedChangeListener(mainGalleryControlChange);
			}			
			
			v = dashboardFilters;
		}

		/*
		 * Rest of the Rows
		 */
		
		else { 
			
			/*
			 * Rows are recycled as horizontal sets of image frames.  Each row sets the image and click
			 * listener for every frame in it.  Reaching the row imagesPerRow * 2 positions before the end
			 * loads the next page.  The loaded images are stored in mData and the page in pageNumber.
			 */
			
			holder = null;
			LinearLayout layout = (LinearLayout) convertView;
			v = layout;
			
			// Recycled rows keep the frame count they were built with. Changing imagesPerRow after
			// rows exist would leave holders sized to the old count.
			if (convertView != null) {
				// if it's recycled, get the viewholder back; much faster than building it again
				holder = (ViewHolder) v.getTag();
			}
			else {
				int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
				int imageSize = (int) Math.floor(screenWidth / imagesPerRow);
				int imageSize_o = (int) Math.floor(imageSize / 8);
				int leftmargin = (int) (imageSize - imageSize_o - (2 * mContext.getResources().getDisplayMetrics().density));
				
				layout = new LinearLayout(mContext);
				v = layout;
				layout.setOrientation(LinearLayout.HORIZONTAL);
				
				FrameLayout frame = null;
				ImageView img = null;
				ImageView img_o = null;
							
				holder = new ViewHolder();
				holder.imageFrames = new ArrayList<FrameLayout>();
					
				for (int i = 0; i < imagesPerRow; i++) {	
					// create a new image frame with picture, overlay and online indicator, and add it to the row
					
					frame = new FrameLayout(mContext);
					FrameLayout.LayoutParams lp_frame = new FrameLayout.LayoutParams(imageSize, imageSize);
					frame.setLayoutParams(lp_frame);
					int margin = (int) Utils.convertDpToPixel(2, mContext);
					
					img = new ImageView(mContext);
					FrameLayout.LayoutParams lp_img = new FrameLayout.LayoutParams(imageSize, imageSize);
					lp_img.setMargins(margin, margin, margin, margin);
					img.setLayoutParams(lp_img);
					frame.addView(img);

					ImageView img_s = new ImageView(mContext);
					FrameLayout.LayoutParams lp_img_s = new FrameLayout.LayoutParams(imageSize, imageSize);
					lp_img_s.setMargins(margin, margin, margin, margin);
					img_s.setLayoutParams(lp_img_s);
					img_s.setImageDrawable(null);
					frame.addView(img_s);
					
					img_o = new ImageView(mContext);
				    FrameLayout.LayoutParams lp_img_o = new FrameLayout.LayoutParams(imageSize_o, imageSize_o);
					lp_img_o.setMargins(leftmargin, leftmargin, margin, margin);
					img_o.setLayoutParams(lp_img_o);
					img_o.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icons_online));
					frame.addView(img_o);
					
					layout.addView(frame);
					holder.imageFrames.add(frame);
				}
								
				layout.setTag(holder);
			}
						
			// Positions 0 and 1 are the featured and filter rows, so data rows start at position
			// 2. Example: with 4 images per row, position 5 shows mData indexes 12 to 15.
			int startPos = imagesPerRow * (position - 2);

			for (int i = 0; i < imagesPerRow; i++) { 
			
				final int index = startPos + i;
				
				//Hide the online indicator until the image has loaded
				
				holder.imageFrames.get(i).getChildAt(2).setVisibility(View.INVISIBLE);
				
				// The last row may be only partly filled. Frames past the end of mData are
				// disabled and their image is cleared, so no old picture or click handler survives
				// from a recycled row.
				if (index < mData.size()) { 
					final boolean online = (Integer.parseInt(mData.get(index).get("online").toString()) == 1) ? true : false;
					final int column = i;
					final ViewHolder rowHolder = holder;
					
					holder.imageFrames.get(i).setEnabled(true);
					
					// download and display image from url
					ImageLoader.getInstance().displayImage(mData.get(index).get("pic").toString(), ((ImageView) holder.imageFrames.get(i).getChildAt(0)), new ImageLoadingListener(){
					    @Override
					    public void onLoadingStarted(String imageUri, View view) {
					    	
					    }
					    @Override
					    public void onLoadingFailed(String imageUri, View view,
					            FailReason failReason) {
					    	
					    }
					    @Override
					    public void onLoadingComplete(String imageUri, View view,
					            Bitmap loadedImage) {
					    	
					    	if (online) { 
					    		rowHolder.imageFrames.get(column).getChildAt(2).setVisibility(View.VISIBLE);
					    	}
					    	
					    }
					    @Override
					    public void onLoadingCancelled(String imageUri, View view) {

					    }
					});
					
				    holder.imageFrames.get(i).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							if (adapterListener != null) { 
								adapterListener.onAdapterEvent(AdapterEvent.PROFILE_CLICK, mData.get(index).get("duid").toString());
							}							
						}
				    });
				}
				
				else { 
					holder.imageFrames.get(i).setEnabled(false);
					
					ImageLoader.getInstance().displayImage(null, ((ImageView) holder.imageFrames.get(i).getChildAt(0)));
				}
			}
			
			// Paging trigger, checked only for normal rows. It compares a row position against
			// imagesPerRow * 2, a count of images. Example: with 4 images per row and 30 rows, the
			// next page is fetched when position 22 is drawn. It also only fires when getCount()
			// is at least rowsPerPage, so a short first page never pages further.
			if (getCount() >= rowsPerPage && position == (getCount() - (imagesPerRow * 2))) {
				// alreadyLoadingData is set by fetchData and cleared when each response arrives. It
				// is set back to true when a later page comes back empty, which stops any further
				// page fetches for this search.
				if (!alreadyLoadingData) { 
					// pageNumber is advanced before the call, and fetchData stores it again. The
					// response handler reads pageNumber to decide on the ad unit id and on
					// LOAD_EMPTY.
					pageNumber++;
					fetchData(pageNumber);	
				}	
			}			
		}
		
		return v;
	}	
	
	/**
	 * The numeric code is sent as the "sort" parameter on every page request while a sort is set.
	 */
	public enum SortOptions { 
		SORT_DISTANCE(1),
		SORT_POPULAR(2),
		SORT_LAST_LOGIN(3),
		SORT_NUM_PHOTOS(4);
		
		private Integer code;
		
		private SortOptions(int code) { 
			this.code = code;
		}
		
		public Integer getCode() { 
			return this.code;
		}
	}
	
}
