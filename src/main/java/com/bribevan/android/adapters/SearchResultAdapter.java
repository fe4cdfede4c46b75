/*
 * Android list and grid adapter that fetches pages of user profiles from a remote API, keeps each
 * profile as a map and binds it to a row view. The caller picks a search kind through one of the
 * search setters, which sets the API method and result key and may add request parameters. It may
 * also set sort, friend filter and page size, then calls executeSearch. Later pages come from
 * nextPage, or from getView when a row near the end is bound. A response handler appends results
 * to mData and reports success, empty, failure or timeout through AdapterListener events.
 * searchNumber and alreadyLoadingData coordinate these asynchronous requests.
 */
package com.bribevan.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.AdapterListener.AdapterEvent;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.GPNicheApiCall.ApiResponseHandler;
import com.bribevan.android.util.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultAdapter extends BaseAdapter {

	/**
	 * Each search type pairs the API method name at index 0 with the key, at index 1, under which
	 * the response's "result" object holds the user array.
	 */
	private static final String[] SEARCHTYPE_DASHBOARD_POPULAR = new String[] { "user.dashboard_popular", "popular" };
	private static final String[] SEARCHTYPE_DASHBOARD_FEATURED = new String[] { "user.dashboard_featured", "featured" };
	private static final String[] SEARCHTYPE_DASHBOARD_WHOSONLINE = new String[] { "user.dashboard_whosonline", "whosonline" };
	private static final String[] SEARCHTYPE_DASHBOARD_FRIENDSANDFAVS = new String[] { "user.dashboard_friendsandfavs", "friendsandfavs" };
	private static final String[] SEARCHTYPE_DASHBOARD_VIEWEDME = new String[] { "user.dashboard_viewedme", "viewedme" };
	private static final String[] SEARCHTYPE_QUICKSEARCH = new String[] { "search.quicksearch", "users" };
	private static final String[] SEARCHTYPE_VIEWEDME = new String[] { "search.viewed", "users" };
	private static final String[] SEARCHTYPE_FRIENDS = new String[] { "network.get_friends_list", "users" };
	private static final String[] SEARCHTYPE_MUTUAL_MATCHES = new String[] { "wanttomeet.get_matches", "users" };
	
	private Context mContext;
	/**
	 * One map per listed user, filled by addResults and read back by getView under the same keys;
	 * "sent_wink" and "sent_chat" hold Booleans that getView casts directly.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	private int itemLayoutResource;
	/**
	 * Reassigned on every getView call, so the image callback captures its own local copy rather
	 * than reading this field later.
	 */
	private ViewHolder holder;
	private Session session;
	
	private AdapterListener adapterListener = null;
	
	private Integer itemsPerPage = 100;
	/**
	 * The 1-based page last requested; fetchData overwrites it, and nextPage and auto-load advance
	 * it before fetching.
	 */
	private Integer pageNumber = 0;
	/**
	 * True while a request for the current search is pending. It is set again after a later page
	 * comes back empty, so getView's auto-load stops requesting.
	 */
	private boolean alreadyLoadingData = false;
	// Counts the searches, so that a response to an earlier one is dropped.
	private int searchNumber = 0;
	private boolean autoLoad = true;
	private boolean isGridView = false;
	/**
	 * Null until a search setter runs; fetchData indexes it, so a setter must be called before
	 * executeSearch.
	 */
	private String[] searchType = null;
	
	/**
	 * Kept across searches, and only setUsernameSearch clears it, so keys from earlier setters
	 * remain in later requests.
	 */
	private HashMap<String, String> searchParams;
	
	private String adUnitId = null;
	
	private SortOptions sort = null;
	private FriendOptions friend = null;
	
	private int gridImageWidth = 0, gridImageHeight = 0;
	
	/**
	 * The code is sent as the "sort" request parameter.
	 */
	public enum SortOptions {
		SORT_DISTANCE(1),
		SORT_POPULAR(2),
		SORT_LAST_LOGIN(3),
		SORT_NUM_PHOTOS(4);
		
		private Integer code;
		
		SortOptions(int code) {
			this.code = code;
		}
		
		public Integer getCode() {
			return code;
		}
	}
	
	/**
	 * The code is never sent. FRIENDS_ONLY only takes effect with a quick search, where it
	 * switches the API method to the friends list.
	 */
	public enum FriendOptions {
		FRIENDS_ONLY(1),
		EVERYONE(2);
		
		private Integer code;
		
		FriendOptions(int code) {
			this.code = code;
		}
		
		public Integer getCode() {
			return code;
		}
	}

	public SearchResultAdapter(Context context, int itemLayoutResoure) {
		mContext = context;
		mData = new ArrayList<HashMap<String, Object>>();
		searchParams = new HashMap<String, String>();
		itemLayoutResource = itemLayoutResoure;
		
		session = Session.getInstance(mContext);
	}
	
	public void setAdapterListener(AdapterListener listener) {
		adapterListener = listener;
	}
	
	public void setItemLayoutResource(int itemLayout) {
		itemLayoutResource = itemLayout;
		notifyDataSetChanged();
	}
	
	public void setSortType(SortOptions sort) {
		this.sort = sort;
	}
	
	public void setFriendType(FriendOptions friend) {
		this.friend = friend;
	}
	
	public void setItemsPerPage(Integer num) {
		itemsPerPage = num;
	}
	
	public void setDashboardPopular() {
		searchType = SEARCHTYPE_DASHBOARD_POPULAR;
	}
	
	public void setDashboardFeatured() {
		searchType = SEARCHTYPE_DASHBOARD_FEATURED;
	}
	
	public void setDashboardWhosOnline() {
		searchType = SEARCHTYPE_DASHBOARD_WHOSONLINE;
	}
	
	public void setDashboardFriendsAndFavs() {
		searchType = SEARCHTYPE_DASHBOARD_FRIENDSANDFAVS;
		
		// searchParams is not cleared here, so keys set by an earlier setter on this adapter are
		// also sent with this search.
		searchParams.put("friends", "1");
		searchParams.put("favorites", "1");
	}
	
	public void setDashboardViewedMe() {
		searchType = SEARCHTYPE_DASHBOARD_VIEWEDME;
	}
	
	/**
	 * The Integer arguments must be non-null because each is turned into text with toString.
	 * Seeking loses its spaces and is upper-cased, so "Men, Women" becomes "MEN,WOMEN".
	 */
	public void setQuickSearch(String location, String country_code, String gender, String seeking, Integer start_age,
			Integer end_age, Integer photos_only, Integer online_only) {
		searchType = SEARCHTYPE_QUICKSEARCH;
		
		searchParams.put("location", location);
		searchParams.put("country_code", country_code);
		searchParams.put("gender", gender);
		searchParams.put("seeking", seeking.replace(" ", "").toUpperCase(Locale.getDefault()));
		searchParams.put("start_age", start_age.toString());
		searchParams.put("end_age", end_age.toString());
		searchParams.put("photos_only", photos_only.toString());
		searchParams.put("online", online_only.toString());
	}
	
	/**
	 * Clearing first means only the username goes out, through the quick search method.
	 */
	public void setUsernameSearch(String username) {
		searchType = SEARCHTYPE_QUICKSEARCH;
		
		searchParams.clear();
		searchParams.put("username", username);
	}
	
	public void setViewedMe(Integer photos_only) {
		searchType = SEARCHTYPE_VIEWEDME;
		
		searchParams.put("photos_only", photos_only.toString());
	}
	
	public void setMutualMatches() {
		searchType = SEARCHTYPE_MUTUAL_MATCHES;
	}
	
	public void setAutoLoad(boolean value) {
		autoLoad = value;
	}
	
	public void setGridView(boolean value) {
		isGridView = value;
	}
	
	public String getAdUnitId() {
		return adUnitId;
	}
	
	/**
	 * The listener hears NEW_REQUEST before the list empties. Incrementing searchNumber makes any
	 * response still in flight for an earlier request be ignored; page 1 is then fetched.
	 */
	public void executeSearch() {
		if (adapterListener != null)
			adapterListener.onAdapterEvent(AdapterEvent.NEW_REQUEST);
		
		mData.clear();
		notifyDataSetChanged();
		searchNumber++;
		
		fetchData(1);
	}
	
	/**
	 * Pre-increment: after page 1 this requests page 2. Unlike auto-load, it does not check
	 * alreadyLoadingData.
	 */
	public void nextPage() {
		fetchData(++pageNumber);
	}
	
	private void fetchData(int page) {
		pageNumber = page;
		
		String api = searchType[0];
		// Array equals compares references, which works because searchType is always assigned one
		// of the static arrays. The friends method's result key is also "users", so parsing is
		// unaffected by the swap.
		if (searchType.equals(SEARCHTYPE_QUICKSEARCH) && friend != null && friend.equals(FriendOptions.FRIENDS_ONLY))
			api = SEARCHTYPE_FRIENDS[0];
		
		// In grid view the request asks for non-discreet users, and addResults also drops discreet
		// rows.
		if (isGridView)
			searchParams.put("discreet", "N");
		
		alreadyLoadingData = true;
		// The searchNumber at request time, compared in the callback to detect a newer search.
		final int search = searchNumber;
		
		final GPNicheApiCall api_call = new GPNicheApiCall(api, session.getApiAuth());
		api_call.setParams(searchParams);
		api_call.setParam("page", pageNumber.toString());
		api_call.setParam("items_per_page", itemsPerPage.toString());
		if (sort != null)
			api_call.setParam("sort", sort.getCode().toString());
		
		api_call.setResponseHandler(new ApiResponseHandler() {
			
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				// A response to an earlier search adds nothing; the listener only hears that it
				// ended, so the loading message shown for it is hidden.
				if (search != searchNumber) {
					if (adapterListener != null)
						adapterListener.onAdapterEvent(AdapterEvent.LOAD_SUCCESS);
					return;
				}
				
				// Only a response to the current search gets here.
				alreadyLoadingData = false;
				
				// The ad unit is taken only from page 1 and is null if "show_ad" is absent; any
				// other current response resets it to null.
				if (jsonResponse != null && pageNumber == 1)
					adUnitId = jsonResponse.optString("show_ad", null);
				else
					adUnitId = null;
				
				// A non-empty result array is appended. An empty one on page 1 reports LOAD_EMPTY,
				// and on a later page marks the end of the results.
				if (success && jsonResponse != null
						&& !jsonResponse.isNull("result")) {
					if (!jsonResponse.optJSONObject("result").isNull(
							searchType[1])
							&& jsonResponse.optJSONObject("result")
									.optJSONArray(searchType[1]).length() > 0)
						addResults(jsonResponse.optJSONObject("result")
								.optJSONArray(searchType[1]));
					else if (pageNumber == 1) {
						if (adapterListener != null)
							adapterListener
									.onAdapterEvent(AdapterEvent.LOAD_EMPTY);
					}
					else
						// No more pages: keep auto-loading from requesting again
						alreadyLoadingData = true;
				}
				else if (jsonResponse != null && !jsonResponse.isNull("errors")) {
					// Error strings come from the "errors" array. If "errors" is not an array,
					// LOAD_FAIL is still sent with an empty list.
					if (adapterListener != null) {
						ArrayList<String> errors = new ArrayList<String>();
						if (jsonResponse.optJSONArray("errors") != null) {
							for (int i = 0; i < jsonResponse.optJSONArray(
									"errors").length(); i++)
								errors.add(jsonResponse.optJSONArray("errors")
										.optString(i));
						}
						adapterListener
								.onAdapterEvent(AdapterEvent.LOAD_FAIL, errors);
					}
				}
				else if (adapterListener != null) {
					// Reached when there is no JSON, or neither result nor errors; a timeout is
					// reported separately from other failures.
					if (api_call.hasTimedOut())
						adapterListener
							.onAdapterEvent(AdapterEvent.LOAD_TIMEOUT);
					else
						adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL);
				}
			}
		});

		api_call.call();
	}
	
	/**
	 * Missing fields fall back to the opt* defaults, 0 or "". Online becomes 1 only for an
	 * online_status of exactly "ONLINE", and both sent flags start false.
	 */
	private void addResults(JSONArray data) {
		if (data.length() > 0) {
			for (int i = 0; i < data.length(); i++) {
				HashMap<String, Object> itemMap = new HashMap<String, Object>();

				itemMap.put("duid", data.optJSONObject(i).optInt("duid"));
				itemMap.put("pic", data.optJSONObject(i).optString("pic"));
				itemMap.put("username", data.optJSONObject(i).optString("username"));
				itemMap.put("age", data.optJSONObject(i).optInt("age"));
				itemMap.put("location", data.optJSONObject(i).optString("location"));
				itemMap.put("online", data.optJSONObject(i).optString("online_status")
						.equals("ONLINE") ? 1 : 0);
				itemMap.put("seeking", data.optJSONObject(i).optString("seeking"));
				itemMap.put("gender", data.optJSONObject(i).optString("gender"));
				itemMap.put("last_login", data.optJSONObject(i).optString("last_login"));
				itemMap.put("npics", data.optJSONObject(i).optInt("npics"));
				itemMap.put("sent_wink", false);
				itemMap.put("sent_chat", false);

				// Only grid view drops users marked discreet "Y"; a missing value counts as "N".
				// LOAD_SUCCESS is still sent even if every row was dropped.
				if (!isGridView || !data.optJSONObject(i).optString("discreet", "N").equals("Y"))
					mData.add(itemMap);
			}
			
			notifyDataSetChanged();
			if (adapterListener != null)
				adapterListener.onAdapterEvent(AdapterEvent.LOAD_SUCCESS);
		}
		else
			if (adapterListener != null)
				adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across searches.
		return position;
	}
	
	/**
	 * Read only when a new row is inflated with searchresult_medium. A height of 0 gives a square
	 * image.
	 */
	public void setGridImageSize(int width, int height) {
		gridImageWidth = width;
		gridImageHeight = height;
	}
	
	/**
	 * The position indexes mData directly; getView shows the new flag by disabling the button and
	 * changing its text.
	 */
	public void setChatted(int position, Boolean value) {
		mData.get(position).put("sent_chat", value);
		notifyDataSetChanged();
	}

	public void setWinked(int position, Boolean value) {
		mData.get(position).put("sent_wink", value);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		
		View view = convertView;

		if (convertView != null) {
			holder = (ViewHolder) view.getTag();
		}
		else {
			view = View.inflate(mContext, itemLayoutResource, null);
			holder = new ViewHolder();

			holder.imageView = view.findViewById(R.id.profileImage);
			holder.onlineIcon = view.findViewById(R.id.onlineIcon);
			holder.profileUsername = view.findViewById(R.id.profileUsername);
			holder.profileInfo = view.findViewById(R.id.profileInfo);
			holder.profilePhotos = view.findViewById(R.id.profilePhotos);
			holder.profileLastLogin = view.findViewById(R.id.profileLastLogin);
			holder.quickChat = view.findViewById(R.id.quickChat);
			holder.sendWink = view.findViewById(R.id.sendWink);
			
			// Sizing happens only at inflation, so rows inflated before setGridImageSize keep
			// their layout size. Width 120 with height 0 gives 120x120.
			if (itemLayoutResource == R.layout.searchresult_medium && gridImageWidth > 0) {
				if (gridImageHeight == 0)
					gridImageHeight = gridImageWidth;
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(gridImageWidth, gridImageHeight);
				holder.imageView.setLayoutParams(lp);
			}

			view.setTag(holder);
		}
		
		// Both buttons are optional in the item layout.
		if (holder.quickChat != null) {
			if ((Boolean) mData.get(position).get("sent_chat")) {
				holder.quickChat.setEnabled(false);
				holder.quickChat.setText(R.string.Chatted);
			}
			else {
				holder.quickChat.setEnabled(true);
				holder.quickChat.setText(R.string.Chat);
				
				// The listener is set on each bind because rows are recycled, and it reports this
				// row's position. A disabled button keeps its old listener.
				holder.quickChat.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (adapterListener != null)
							adapterListener.onAdapterEvent(AdapterEvent.QUICK_CHAT_CLICK,
									mData.get(position).get("duid"),
									mData.get(position).get("username"),
									position);
					}
				});
			}
		}
		
		if (holder.sendWink != null) {
			if ((Boolean) mData.get(position).get("sent_wink")) {
				holder.sendWink.setEnabled(false);
				holder.sendWink.setText(R.string.Winked);
			}
			else {
				holder.sendWink.setEnabled(true);
				holder.sendWink.setText(R.string.Wink);
				
				holder.sendWink.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (adapterListener != null)
							adapterListener.onAdapterEvent(AdapterEvent.SEND_WINK_CLICK,
									mData.get(position).get("duid"),
									mData.get(position).get("username"),
									position);
					}
				});
			}
		}
		
		// A duid of 0, the optInt default when duid is missing, clears the image only; the text
		// views keep whatever they showed before.
		if (Integer.parseInt(mData.get(position).get("duid").toString()) == 0) {
			holder.imageView.setImageDrawable(null);
			holder.imageView.setTag(null);
		}
		else {
			try {
				final boolean isOnline = Integer.parseInt(mData.get(position).get("online").toString()) == 1;
				final ViewHolder rowHolder = holder;
				// The icon is shown only once the image finishes loading and the user is online,
				// so after a failed load it stays hidden.
				holder.onlineIcon.setVisibility(View.INVISIBLE);
					
				ImageLoader.getInstance().displayImage(
										mData.get(position).get("pic").toString(),
										holder.imageView,
										new ImageLoadingListener() {
											
											@Override
											public void onLoadingStarted(String imageUri, View view) {}
											@Override
											public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
											@Override
											public void onLoadingCancelled(String imageUri, View view) {}
											@Override
											public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												if (isOnline)
													rowHolder.onlineIcon.setVisibility(View.VISIBLE);
											}
										});
				
				// Load the next page when the list nears its end
				if (autoLoad && position == getCount() - 8 && !alreadyLoadingData) {
					// This fires only when the row exactly 8 from the end is bound: with 100 rows,
					// at position 92. With fewer than 8 rows it never fires.
					pageNumber++;
					fetchData(pageNumber);
				}
				
				holder.profileUsername.setText(mData.get(position).get("username").toString());
				
				// Age 30, gender "female" and location "Paris" give "30/F, Paris". An empty gender
				// throws in substring, and the catch below leaves the remaining text unbound.
				String infoText = mData.get(position).get("age").toString() + "/" +
								mData.get(position).get("gender").toString().substring(0,1).toUpperCase(Locale.getDefault()) + ", " +
								mData.get(position).get("location").toString();
				
				holder.profileInfo.setText(infoText);
				
				StringBuilder photoText = new StringBuilder();
				photoText.append(mData.get(position).get("npics").toString());
				photoText.append(" ");
				// The singular label is used only when npics reads exactly "1".
				photoText.append(mContext.getString(mData.get(position).get("npics").toString().equals("1") ? R.string.Photo : R.string.Photos));
				holder.profilePhotos.setText(photoText.toString());

				StringBuilder lastLoginText = new StringBuilder();
				lastLoginText.append(mContext.getString(R.string.LastLogin));
				lastLoginText.append(": ");
				// While online, "OnlineNow" replaces the last login time.
				if (isOnline)
					lastLoginText.append(mContext.getString(R.string.OnlineNow));
				else
					lastLoginText.append(mData.get(position).get("last_login").toString());
				holder.profileLastLogin.setText(lastLoginText.toString());
			}
			catch (Exception ex) {
			}
		}
		
		return view;
	}

	/**
	 * Cached child views, kept as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		public ImageView imageView;
		public ImageView onlineIcon;
		public TextView profileUsername, profileInfo, profileLastLogin, profilePhotos;
		public Button quickChat, sendWink;
	}

}
