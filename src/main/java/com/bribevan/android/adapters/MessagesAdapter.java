/*
 * Fills a list with message threads fetched page by page from the "messaging.messages" remote
 * call, and tracks which rows are checked in multi-select mode. executeSearch clears the rows and
 * selections and requests page 1. Each response handler turns the JSON "messages" array into
 * per-thread maps appended to mData, and reports success, empty, timeout or failure through the
 * AdapterListener. getView binds each map to a recycled row. When the second-to-last row of a list
 * at least one page long is drawn and no load is pending, it requests the next page. Selections
 * live in a position-keyed SparseBooleanArray that getSelectedItems maps back to thread ids.
 */
package com.bribevan.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, Object>> mData;
	private int itemLayoutResource;
	
	/**
	 * Reassigned on every getView call, so after binding it refers to the last row drawn; the
	 * checkbox listener captures a local copy of the row layout rather than reading this field
	 * later.
	 */
	private ViewHolder holder;

	private HashMap<String, String> apiParams;
	private boolean multiSelect = false;
	private AdapterListener adapterListener = null;
	private String remoteApi = "messaging.messages";
	/**
	 * Page size sent with each request; getView also uses it as a threshold, so no further page is
	 * requested while the list holds fewer rows than this.
	 */
	private Integer itemsPerPage = 100;
	private Integer pageNumber = 0;
	/**
	 * Set while a request is in flight and cleared when its response arrives, so scrolling cannot
	 * start overlapping loads; it is left true after an empty later page, which stops further
	 * paging until executeSearch.
	 */
	private boolean alreadyLoadingData = false;
	private int defaultBackgroundColor = 0;
	private int selectedBackgroundColor = 0;
	/**
	 * Taken from "show_ad" only in a page-1 response; every other response resets it to null.
	 */
	private String adUnitId = null;
	private Session session;
	private MultiSelectListener multiSelectListener = null;

	/**
	 * Keyed by list position, not thread id; unchecking stores false rather than removing the key.
	 */
	private SparseBooleanArray selectedPositions;

	public MessagesAdapter(Context context, int itemLayoutResoure) {
		this.mContext = context;
		this.mData = new ArrayList<HashMap<String, Object>>();
		this.apiParams = new HashMap<String, String>();
		this.itemLayoutResource = itemLayoutResoure;
		// The session supplies the API auth for each request and the current user's "duid"
		// compared in getView.
		this.session = Session.getInstance(mContext);
		
		selectedPositions = new SparseBooleanArray();
	}
	
	public void setMultiSelectListener(MultiSelectListener listener){
		this.multiSelectListener = listener;
	}

	public void setAdapterListener(AdapterListener listener){
		adapterListener = listener;
	}

	public void setItemLayoutResource(int itemLayoutResource){
		this.itemLayoutResource = itemLayoutResource;
		// Rebinds the visible rows so they pick up the new layout resource.
		notifyDataSetChanged();
	}

	public void setItemsPerPage(Integer count){
		// Takes effect on the next request and on the next load-more check in getView.
		itemsPerPage = count;
	}

	/**
	 * Leaving multi-select drops every selection; the listener is told before the redraw hides the
	 * checkboxes.
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
		
		if(!this.multiSelect) {
			selectedPositions.clear();
		}
		
		if(multiSelectListener != null) {
			multiSelectListener.onStateChange(multiSelect);
		}
		
		notifyDataSetChanged();
	}

	public void setDefaultBackgroundColor(int color){
		defaultBackgroundColor = color;
	}

	public void setSelectedBackgroundColor(int color){
		selectedBackgroundColor = color;
	}

	public boolean isMultiSelect(){
		return multiSelect;
	}

	public String getAdUnitId(){
		return adUnitId;
	}

	public void executeSearch() {
		if(adapterListener != null) {
			// NEW_REQUEST is sent before the old rows are cleared.
			adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.NEW_REQUEST);
		}

		// A new search drops all loaded rows and their selections, and restarts from page 1.
		mData.clear();
		selectedPositions.clear();
		notifyDataSetChanged();
		fetchData(1);
	}

	private void fetchData(final int page) {
		// Records the requested page so the response handler can tell whether this was page 1.
		pageNumber = page;
		alreadyLoadingData = true;

		final GPNicheApiCall remoteApiCall = new GPNicheApiCall(remoteApi, session.getApiAuth());
		remoteApiCall.setParams(apiParams);
		remoteApiCall.setParam("page", pageNumber.toString());
		// Paging values are set after the shared apiParams map is handed to the call.
		remoteApiCall.setParam("items_per_page", itemsPerPage.toString());
		
		remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			public void onResponse(boolean completed, JSONObject data) {
				// Cleared first on every outcome; branches below may set it again.
				alreadyLoadingData = false;
				
				if(data != null && MessagesAdapter.this.pageNumber == 1) {
					adUnitId = data.optString("show_ad", null);
				} else {
					adUnitId = null;
				}

				// Success needs a completed call, non-null data and a non-null "result" object.
				if(completed && data != null && !data.isNull("result")){
					// A non-empty messages array is appended; an empty one on page 1 reports
					// LOAD_EMPTY.
					if(!data.optJSONObject("result").isNull("messages") && data.optJSONObject("result").optJSONArray("messages").length() > 0){
						addResults(data.optJSONObject("result").optJSONArray("messages"));
					} else if(pageNumber == 1){
						if(adapterListener != null) {
							adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_EMPTY);
						}
					} else {
						// No more pages: keep further page loads from starting
						alreadyLoadingData = true;
					}
				} else {
					// Without an "errors" entry, a timed-out call reports LOAD_TIMEOUT and any
					// other failure reports LOAD_FAIL.
					if(data == null || data.isNull("errors")) {
						if(adapterListener != null) {
							if(remoteApiCall.hasTimedOut()) {
								adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_TIMEOUT);
							} else {
								adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_FAIL);
							}
						}
					} else {
						if(adapterListener != null) {
							// Each entry of the "errors" array becomes a string; if "errors" is
							// not an array, LOAD_FAIL is still sent with an empty list.
							ArrayList<String> errors = new ArrayList<String>();

							if(data.optJSONArray("errors") != null){
								for(int i = 0; i < data.optJSONArray("errors").length(); i++){
									errors.add(data.optJSONArray("errors").optString(i));
								}
							}

							adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_FAIL, errors);
						}
					}
				}
			}
		});
		remoteApiCall.call();
	}

	/**
	 * Turns each JSON message into a map of fixed keys. Missing numbers read as 0 and missing
	 * strings as "". "viewable" defaults to true and "mutual_match" to false. "user_active" is
	 * true only when the account status is exactly "ACTIVE".
	 */
	private void addResults(JSONArray data){	
		if(data.length() > 0){
			for (int i = 0; i < data.length(); i++) {
				HashMap<String, Object> dataObject = new HashMap<String, Object>();
				dataObject.put("thread_id", data.optJSONObject(i).optInt("thread_id"));
				dataObject.put("duid", data.optJSONObject(i).optInt("msg_duid"));
				dataObject.put("username", data.optJSONObject(i).optString("msg_username"));
				dataObject.put("time_sent", data.optJSONObject(i).optString("converted_time_sent"));
				dataObject.put("pic", data.optJSONObject(i).optString("msg_pic"));
				dataObject.put("message", data.optJSONObject(i).optString("message"));
				dataObject.put("viewed", data.optJSONObject(i).optString("viewed"));
				dataObject.put("status", data.optJSONObject(i).optString("msg_account_status"));
				dataObject.put("num_messages", data.optJSONObject(i).optInt("num_messages"));
				dataObject.put("last_message_from", data.optJSONObject(i).optInt("last_message_from"));
				dataObject.put("user_active", data.optJSONObject(i).optString("msg_account_status").equals("ACTIVE"));
				dataObject.put("viewable", data.optJSONObject(i).optBoolean("viewable", true));
				dataObject.put("mutual_match", data.optJSONObject(i).optBoolean("mutual_match", false));
				mData.add(dataObject);
			}
			
			// The list is redrawn before LOAD_SUCCESS reaches the listener.
			notifyDataSetChanged();
			
			if(adapterListener != null) {
				adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_SUCCESS);
			}
		} else {
			if(adapterListener != null) {
				adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_EMPTY);
			}
		}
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
		// The id is the position, so ids refer to different threads after executeSearch clears the
		// rows.
		return position;
	}

	public int getThreadId(int position) {
		// The value was stored by optInt, so the Integer cast holds for rows added by addResults.
		return (Integer)mData.get(position).get("thread_id");
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView != null) {
			// Recycled rows carry their ViewHolder as the view tag, set below when first inflated.
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(mContext, itemLayoutResource, null);

			holder = new ViewHolder();
			holder.messageOverlay = convertView.findViewById(R.id.messageOverlay);
			holder.searchResultLayout = convertView.findViewById(R.id.searchResultLayout);
			holder.messageCheckbox = convertView.findViewById(R.id.messageCheckbox);
			holder.imageView = convertView.findViewById(R.id.profileImage);
			holder.onlineIcon = convertView.findViewById(R.id.onlineIcon);
			holder.messageUsername = convertView.findViewById(R.id.messageUsername);
			holder.messageInfo = convertView.findViewById(R.id.messageInfo);
			holder.messageText = convertView.findViewById(R.id.messageText);
			holder.messageNumber = convertView.findViewById(R.id.messageNumber);
			holder.messageNew = convertView.findViewById(R.id.messageNew);
			holder.messageMutualMatch = convertView.findViewById(R.id.messageMutualMatch);
			convertView.setTag(holder);
		}

		// Reset on every bind because rows are recycled; it is shown again only for inactive users
		// further down.
		holder.messageOverlay.setVisibility(View.INVISIBLE);

		final RelativeLayout searchResultLayout = holder.searchResultLayout;

		// The tag carries this row's position, which the listener reads as its selection key.
		holder.messageCheckbox.setTag(Integer.valueOf(position));
		// The selection map is keyed by list position, not thread id. Positions with no entry read
		// as unchecked. The previous row's listener is removed first, so setChecked does not fire it.
		holder.messageCheckbox.setOnCheckedChangeListener(null);
		// Positions with no entry read as unchecked.
		holder.messageCheckbox.setChecked(selectedPositions.get(position));
		holder.searchResultLayout.setBackgroundColor(selectedPositions.get(position) ? selectedBackgroundColor : defaultBackgroundColor);
		holder.messageCheckbox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
		
		holder.messageCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selectedPositions.put((Integer) buttonView.getTag(), isChecked);
				// Recolours only this row's layout, captured when the row was bound.
				searchResultLayout.setBackgroundColor(selectedPositions.get(position) ? selectedBackgroundColor : defaultBackgroundColor);
				
				if(isChecked) {
					if(multiSelectListener != null) {
						// Gives the listener both the list position and the thread id.
						multiSelectListener.itemSelected((Integer) buttonView.getTag(), (Integer) mData.get(position).get("thread_id"));
					}
				} else {
					if(multiSelectListener != null) {
						multiSelectListener.itemDeselected((Integer) buttonView.getTag(), (Integer) mData.get(position).get("thread_id"));
					}
				}
			}
		});

		// Online icon
		holder.onlineIcon.setVisibility(View.INVISIBLE);

		// Image
		holder.imageView.setOnClickListener(new View.OnClickListener () {
			public void onClick(View view) {
				// Profile clicks are sent only for active users, with the duid as a string.
				if((Boolean) mData.get(position).get("user_active")) {
					adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.PROFILE_CLICK, mData.get(position).get("duid").toString());
				}
			}
		});

		// The picture URL comes from "msg_pic"; the loading callbacks do nothing.
		ImageLoader.getInstance().displayImage(mData.get(position).get("pic").toString(), holder.imageView, new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {}
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}
			public void onLoadingCancelled(String imageUri, View view) {}
		});

		// Message Sender
		holder.messageUsername.setText(mData.get(position).get("username").toString());
		holder.messageUsername.setOnClickListener(new View.OnClickListener () {
			public void onClick(View view) {
				if((Boolean) mData.get(position).get("user_active")){
					adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.PROFILE_CLICK, mData.get(position).get("duid").toString());
				}
			}
		});

		// Time String
		holder.messageInfo.setText(mData.get(position).get("time_sent").toString());

		// Message Numbers
		holder.messageNumber.setText(mData.get(position).get("num_messages").toString());

		// Hidden first so a recycled row does not keep the badge from an earlier thread.
		holder.messageMutualMatch.setVisibility(View.INVISIBLE);
		
		if((Boolean)mData.get(position).get("mutual_match")) {
			holder.messageMutualMatch.setVisibility(View.VISIBLE);			
		}
		
		// An unviewed thread ("N") shows the new badge instead of the count. Otherwise the count
		// shows only when above zero; for example "Y" with 3 messages shows "3", and "Y" with 0
		// shows neither.
		if(mData.get(position).get("viewed").toString().equals("N")){
			holder.messageNew.setVisibility(View.VISIBLE);
			holder.messageNumber.setVisibility(View.GONE);
		} else if(Integer.valueOf(mData.get(position).get("num_messages").toString()).intValue() > 0) {
			holder.messageNew.setVisibility(View.GONE);
			holder.messageNumber.setVisibility(View.VISIBLE);
		} else {
			holder.messageNew.setVisibility(View.GONE);
			holder.messageNumber.setVisibility(View.GONE);
		}

		// Last message being vewed or replied
		if(mData.get(position).get("last_message_from").toString().equals(session.getString("duid"))) {
			holder.messageNew.setVisibility(View.GONE);
			holder.messageText.setText(mContext.getString(R.string.messages_delivered));
		} else {
			if(!((Boolean) mData.get(position).get("viewable"))) {
				holder.messageText.setText(mContext.getString(R.string.messages_upgrade));
			} else {
				if(!((Boolean) mData.get(position).get("user_active"))) {
					holder.messageText.setText(mContext.getString(R.string.UserInactive));
					holder.messageOverlay.setVisibility(View.VISIBLE);
				} else {
					holder.messageText.setText(mData.get(position).get("message").toString());
				}
			}
		}

		// Listen for when list reaches the end
		if (getCount() >= itemsPerPage.intValue() && position == getCount() - 2 && !alreadyLoadingData) {
			alreadyLoadingData = true;
			// fetchData sets pageNumber again to the same value.
			pageNumber = pageNumber + 1;
			fetchData(pageNumber);
		}

		return convertView;
	}

	private class ViewHolder {
		public LinearLayout messageOverlay;
		public RelativeLayout searchResultLayout;
		public CheckBox messageCheckbox;
		public ImageView imageView;
		public ImageView onlineIcon;
		public ImageView messageMutualMatch;
		public TextView messageUsername;
		public TextView messageInfo;
		public TextView messageText;
		public TextView messageNumber;
		public TextView messageNew;
	}
	
	/**
	 * Walks every stored key and keeps only those still true, mapping each position back to its
	 * thread id in mData.
	 */
	public List<Integer> getSelectedItems() {
		List<Integer> returnList = new ArrayList<Integer>();
		
		for(int i = 0; i < selectedPositions.size(); i++) {
			int pos = selectedPositions.keyAt(i);

			if(selectedPositions.get(pos)) {
				returnList.add((Integer)mData.get(pos).get("thread_id"));
			}
		}
		
		return returnList;
	}
	
	/** Callbacks for multi-select mode changes and item selection */
	public interface MultiSelectListener {
		/**
		 * Receives the row position and its thread id when a row's checkbox is checked.
		 */
		void itemSelected(int pos, int id);
		void itemDeselected(int pos, int id);
		/**
		 * Called from setMultiSelect before the list is redrawn.
		 */
		void onStateChange(boolean multiSelect);
	}
}
