/*
 * Shows the messages of one conversation thread in a list, fetched page by page from a remote API,
 * with one of two row layouts chosen by whether the current session user sent each message.
 * executeSearch empties the list and asks for page 1. The response handler stores thread-wide
 * details (the other user's id, name, picture, online, blocked and active flags, and the message
 * count), appends each message as a key/value map, and reports progress through AdapterListener
 * events. getView binds those maps and thread details into recycled rows, loads avatars and
 * attachments asynchronously, and wires approve and deny buttons to a second API call. The thread
 * id lives in the shared apiParams map, so setThreadId must run before executeSearch.
 */
package com.bribevan.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.activities.MenuActivity;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.AdapterListener.AdapterEvent;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.GPNicheApiCall.ApiResponseHandler;
import com.bribevan.android.util.Session;
import com.bribevan.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are built from mData, and the thread-wide fields below come from the latest response that
 * held at least one message.
 */
public class MessagesThreadAdapter extends BaseAdapter {
	
	/**
	 * Gets load and click events; when it is null the loading paths skip their notifications.
	 */
	private AdapterListener adapterListener = null;
	private String remoteApi = "messaging.view_message_thread";
	private Context mContext;
	/**
	 * One map per message, in the order the responses returned them; the keys are set in
	 * addResults and read back by getView.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	/**
	 * Base parameters handed to every fetch; holds thread_id.
	 */
	private HashMap<String, String> apiParams;

    private int otherItemLayoutResource;
    private int myItemLayoutResource;
    
    /**
     * Both are sent as strings; pageNumber holds the page of the latest request, and the response
     * handler reads it to decide ad and empty handling.
     */
    private Integer itemsPerPage = 100;
    private Integer pageNumber = 0;
    
    // params
    private int threadId;
    /**
     * These fields are overwritten only by a response whose thread_messages array is non-empty, so
     * an empty or failed response leaves the previous values.
     */
    private int userDuid;
    private String username;
    private String userPic;
    private int numMessages;
    private boolean onlineStatus;
    private boolean userBlocked;
    private boolean userActive;
    
	private Session session;
	
	private ViewHolder holder;
	/**
	 * True while a request is outstanding, and also left true when a later page comes back empty,
	 * marking the thread as exhausted.
	 */
	private boolean alreadyLoadingData = false;
	private boolean payError = false;
	
	/**
	 * getViewTypeCount returns 2, so the list keeps a separate pool of recycled rows for each
	 * layout.
	 */
	private static final int MESSAGE_THREAD_MINE = 0;
	private static final int MESSAGE_THREAD_YOURS = 1;
	private static final int MESSAGE_THREAD_MAX_COUNT = 2;
	
	private boolean showMessageAttachments = true;
	
	/**
	 * Taken only from a page-1 response's show_ad field; any other response resets it to null.
	 */
	private String adUnitId = null;
	/**
	 * Caches a row's child views and is stored as the row's tag, so findViewById runs only when a
	 * row is inflated.
	 */
	private class ViewHolder {
		public ImageView imageView;
		public ImageView onlineIcon;
		public TextView messageUsername;
		public TextView messageInfo;
		public TextView messageText;
		public TextView messageNew;
		public ImageView messageAttachment;
		public Button approveButton;
		public Button denyButton;
		public LinearLayout approvePrivatePics;
	}


	/**
	 * No data is requested here; executeSearch has to be called to load the thread.
	 */
	public MessagesThreadAdapter(Context c, int myLayoutResource, int otherLayoutResource, int threadId) {
		mContext = c;
		mData = new ArrayList<HashMap<String, Object>>();
		apiParams = new HashMap<String, String>();
		
		this.otherItemLayoutResource = otherLayoutResource;
		this.myItemLayoutResource = myLayoutResource;
		
		session = Session.getInstance(mContext);
		
		setThreadId(threadId);
	}

	public void setAdapterListener(AdapterListener listener) {
		this.adapterListener = listener;
	}
	
	public void setItemsPerPage(Integer numItems) {
		this.itemsPerPage = numItems;
	}
	
    public int getThreadId() {
		return threadId;
	}
    
	/**
	 * Also writes the id into apiParams so the next fetch targets this thread; rows already loaded
	 * stay until executeSearch clears them.
	 */
	public void setThreadId(int threadId) {
		this.threadId = threadId;
		apiParams.put("thread_id", String.valueOf(this.threadId));
	}
    
    public int getDuid() {
		return userDuid;
	}
    
    public int getNumMessages() {
		return numMessages;
	}
    
    public boolean isUserOnline() {
		return onlineStatus;
	}
    
    public boolean isUserBlocked() {
		return userBlocked;
	}
    
    public boolean isUserActive() {
		return userActive;
	}
    
    public boolean hasPayError() {
		return payError;
	}
    
	public String getAdUnitId() {
		return adUnitId;
	}
    
	/**
	 * NEW_REQUEST goes out first, then the list is emptied and redrawn so the old rows vanish
	 * before page 1 arrives.
	 */
	public void executeSearch() {
		
		if (adapterListener != null) {
			adapterListener.onAdapterEvent(AdapterEvent.NEW_REQUEST);
		}
		
		mData.clear();
		notifyDataSetChanged();
		fetchData(1);
	}
	
	private void fetchData(int pageNum) {
		pageNumber = pageNum;
		
		// Marks the request as in flight and clears any pay error left by the previous response.
		alreadyLoadingData = true;
		payError = false;
		
		GPNicheApiCall remoteApiCall = new GPNicheApiCall(remoteApi, session.getApiAuth());
		remoteApiCall.setParams(apiParams);
		remoteApiCall.setParam("order", "reverse");
		remoteApiCall.setParam("page", pageNumber.toString());
		remoteApiCall.setParam("items_per_page", itemsPerPage.toString());
		remoteApiCall.setResponseHandler(new ApiResponseHandler() {
			
			@Override
			public void onResponse(boolean success, JSONObject response) {
				
				alreadyLoadingData = false;
				
				// The ad id is kept only for the first page; later pages and null responses clear
				// it.
				if (response != null && pageNumber == 1) {
					adUnitId = response.optString("show_ad", null);
				} else {
					adUnitId = null;
				}
				
				// A response takes one of three paths: a result object, an errors field, or
				// anything else, which is treated as a timeout or plain failure.
				if (success && response != null && !response.isNull("result")) {
					
					if (!response.optJSONObject("result").isNull("thread_messages") && 
							response.optJSONObject("result").optJSONArray("thread_messages").length() > 0) {
						
						userDuid = response.optJSONObject("result").optInt("msg_duid");
						userActive = response.optJSONObject("result").optString("msg_account_status").equals("ACTIVE");
						username = response.optJSONObject("result").optString("msg_username");
						userPic = response.optJSONObject("result").optString("msg_pic");
						onlineStatus = response.optJSONObject("result").optString("online_status").equals("ONLINE");
						numMessages = response.optJSONObject("result").optInt("num_messages");
						// A user_blocked value of 1 means blocked; any other value, including a
						// missing one read as 0, means not blocked.
						userBlocked = response.optJSONObject("result").optInt("user_blocked") == 1 ? true : false;
						
						// For an inactive account the thread details are still stored, but no rows
						// are added and the listener is told the load was empty.
						if (userActive) {
							addResults(response.optJSONObject("result").optJSONArray("thread_messages"));
						} else {
							if (adapterListener != null) {
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);
							}
						}
						
					} else {
						// An empty first page means the thread has no messages; an empty later
						// page sets the loading flag again, so the thread counts as fully loaded.
						if (pageNumber == 1) {
							if (adapterListener != null) {
								adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);
							}
						} else {
							alreadyLoadingData = true;
						}
					}
				} else if (response != null && !response.isNull("errors")){
					// Errors are collected, and payError updated, only when a listener is
					// attached.
					if (adapterListener != null) {
						
						ArrayList<String> errors = new ArrayList<String>();
						
						// If errors is present but not an array, the list passed with LOAD_FAIL
						// stays empty.
						if (response.optJSONArray("errors") != null) {
							for (int i = 0; i < response.optJSONArray("errors").length(); i++) {
								errors.add(response.optJSONArray("errors").optString(i));
							}
						}
						
						payError = response.optBoolean("pay_error", false);
						
						adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL, errors);
					}
				} else {
					if (adapterListener != null) {
						
						// A timed-out call is reported as LOAD_TIMEOUT; any other failure is
						// reported as LOAD_FAIL, with pay_error read from the response when one
						// exists.
						if (remoteApiCall.hasTimedOut()) {
							adapterListener.onAdapterEvent(AdapterEvent.LOAD_TIMEOUT);
						} else {
							if (response != null)
								payError = response.optBoolean("pay_error", false);
							
							adapterListener.onAdapterEvent(AdapterEvent.LOAD_FAIL);
						}
					}
				}
			}
		});
		remoteApiCall.call();
	}
	

	/**
	 * Turns each message object into a map and appends it after the existing rows, so pages pile
	 * up. A missing int field becomes 0 and a missing string becomes empty, except the two
	 * attachment keys, which default to null.
	 */
	private void addResults(JSONArray results) {
		if (results.length() > 0) {
			
            for (int i = 0; i < results.length(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                
                map.put("msg_id", results.optJSONObject(i).optInt("msg_id"));
                map.put("viewed", results.optJSONObject(i).optString("viewed"));
                map.put("to_duid", results.optJSONObject(i).optInt("to_duid"));
                map.put("from_duid", results.optJSONObject(i).optInt("from_duid"));
                map.put("time_sent", results.optJSONObject(i).optInt("time_sent"));
                map.put("message", results.optJSONObject(i).optString("message"));
                map.put("gift_id", results.optJSONObject(i).optInt("gift_id"));
                map.put("time_sent_ago_value", results.optJSONObject(i).optJSONObject("time_sent_ago").optInt("value"));
                map.put("time_sent_ago_type", results.optJSONObject(i).optJSONObject("time_sent_ago").optString("type"));
                map.put("converted_time_sent", results.optJSONObject(i).optString("converted_time_sent"));
                map.put("attachment", results.optJSONObject(i).optString("attachment",null));
                map.put("attachment_large", results.optJSONObject(i).optString("attachment_large",null));
                map.put("show_private_request_buttons", results.optJSONObject(i).optBoolean("show_private_request_buttons",false));
                
                mData.add(map);
            }
            
            // The list is notified once for the whole batch, not once per message.
            notifyDataSetChanged();
            
            if (adapterListener != null) {
                adapterListener.onAdapterEvent(AdapterEvent.LOAD_SUCCESS);
            }
            
		} else {
			if (adapterListener != null) {
				adapterListener.onAdapterEvent(AdapterEvent.LOAD_EMPTY);
			}
		}
	}

    @Override
    public int getItemViewType(int position) {
        // A row is the user's own when its from_duid, as text, equals the session's duid string;
        // for example, from_duid 42 and duid "42" give MESSAGE_THREAD_MINE. Positions past the end
        // fall back to the other user's layout.
        if (position <= mData.size() - 1)
	        return mData.get(position).get("from_duid").toString().equals(session.getString("duid")) ? MESSAGE_THREAD_MINE : MESSAGE_THREAD_YOURS;
        else
        	return MESSAGE_THREAD_YOURS;
    }

    @Override
    public int getViewTypeCount() {
        return MESSAGE_THREAD_MAX_COUNT;
    }
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position past the end instead of throwing.
		return position > mData.size() - 1 ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
        // holder is a field shared by every getView call, so it is reset before each row is bound.
        holder = null;

        int type = getItemViewType(position);
        int layoutResource = type == MESSAGE_THREAD_MINE ? myItemLayoutResource : otherItemLayoutResource;
        
        boolean online = false;

        // A recycled view already carries its ViewHolder from inflation, and the per-type pools
        // make sure its layout matches this row's type.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(mContext, layoutResource, null);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.profileImage);
            holder.onlineIcon = convertView.findViewById(R.id.onlineIcon);
            holder.messageUsername = convertView.findViewById(R.id.messageUsername);
            holder.messageInfo = convertView.findViewById(R.id.messageInfo);
            holder.messageText = convertView.findViewById(R.id.messageText);
            holder.messageNew = convertView.findViewById(R.id.messageNew);
            holder.messageAttachment = convertView.findViewById(R.id.messageAttachment);
            holder.approvePrivatePics = convertView.findViewById(R.id.approvePrivatePics);
            holder.approveButton = convertView.findViewById(R.id.approveButton);
            holder.denyButton = convertView.findViewById(R.id.denyButton);
            		
            convertView.setTag(holder);
        }
        
    	// The user's own rows show the session's picture and username, never show the new marker,
    	// and count as online, so the online icon appears once the avatar loads.
    	if (layoutResource == myItemLayoutResource) {
    		holder.imageView.setTag(session.getString("main_pic"));
    		holder.messageUsername.setText(session.getString("username"));
    		holder.messageNew.setVisibility(View.INVISIBLE);
    		online = true;
    	} else {
    		holder.imageView.setTag(userPic);
    		// Tapping the other user's picture or name sends PROFILE_CLICK with their duid as a
    		// string.
    		holder.imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					adapterListener.onAdapterEvent(AdapterEvent.PROFILE_CLICK, String.valueOf(userDuid));
				}
			});
    		
    		holder.messageUsername.setText(this.username);
    		holder.messageUsername.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					adapterListener.onAdapterEvent(AdapterEvent.PROFILE_CLICK, String.valueOf(userDuid));
				}
			});
    		
    		online = onlineStatus;
    		
        	// The new marker shows only when the message's viewed value is exactly "N".
        	holder.messageNew.setVisibility(mData.get(position).get("viewed").toString().equals("N") ? View.VISIBLE : View.INVISIBLE);
    	}
    	
    	// Final copies for the async listener, because the holder field may already point to
    	// another row by the time the image finishes loading.
    	final boolean rowOnline = online;
    	final ViewHolder rowHolder = holder;
        // The icon stays hidden until the avatar loads, so a recycled row never shows the previous
        // row's online state.
        holder.onlineIcon.setVisibility(View.INVISIBLE);
		// The avatar URL is the tag set just above on the image view.
		ImageLoader.getInstance().displayImage(holder.imageView.getTag().toString(), holder.imageView, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (rowOnline) {
		     		rowHolder.onlineIcon.setVisibility(View.VISIBLE);
	        	}

			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		   
    	holder.messageInfo.setText(mData.get(position).get("converted_time_sent").toString());
    	// Newlines become <br /> before HTML parsing, because Html.fromHtml folds raw newlines
    	// into spaces; LinkMovementMethod makes links in the text clickable.
    	holder.messageText.setText(Html.fromHtml(mData.get(position).get("message").toString().replace("\n", "<br />\n")));
    	holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	// The attachment view is reset first so a recycled row never shows a previous row's image.
    	holder.messageAttachment.setVisibility(View.GONE);
    	holder.messageAttachment.setTag(null);
    	// An attachment is shown only when its value is non-null, non-empty and not the text
    	// "null".
    	if (showMessageAttachments && mData.get(position).get("attachment") != null && !mData.get(position).get("attachment").toString().equals("") && !mData.get(position).get("attachment").toString().equals("null")) {
    		holder.messageAttachment.setVisibility(View.VISIBLE);
    		// Side of the square box the attachment must fit, 250 dp converted to pixels.
    		final int scaleTo = (int) Utils.convertDpToPixel(250, mContext);
    		ImageLoader.getInstance().displayImage(mData.get(position).get("attachment").toString(), holder.messageAttachment, new ImageLoadingListener() {
    			
    			@Override
    			public void onLoadingStarted(String imageUri, View view) {
    			}
    			
    			@Override
    			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    			}
    			
    			@Override
    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    				ImageView imgView = (ImageView) view;
    				if (scaleTo > 0) {
    					int imgWidth = loadedImage.getWidth();
    					int imgHeight = loadedImage.getHeight();
    					
    					// The smaller ratio keeps the aspect while fitting the box. For example,
    					// with scaleTo 500 a 1000x500 image gives min(0.5, 1.0) = 0.5 and becomes
    					// 500x250, while a 100x50 image gives min(5, 10) = 5 and is enlarged to
    					// 500x250.
    					float ratio = Math.min ( (float) scaleTo / imgWidth, (float) scaleTo / imgHeight);
    					int newWidth = (int) (imgWidth * ratio);
    					int newHeight = (int) (imgHeight * ratio);
    		
    					// Equal minimum and maximum sizes pin the view to the computed size, and
    					// because the aspect is kept, FIT_XY fills it without distortion.
    					imgView.setMinimumWidth(newWidth);
    					imgView.setMinimumHeight(newHeight);
    					
    					imgView.setMaxWidth(newWidth);
    					imgView.setMaxHeight(newHeight);
    					
    					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
    				}
    			}
    			
    			@Override
    			public void onLoadingCancelled(String imageUri, View view) {
    			}
    		});
    	}
    	
    	// addResults always stores this key as a Boolean, so the cast and unboxing hold for every
    	// row.
    	if ((Boolean) mData.get(position).get("show_private_request_buttons")) {
			// One listener serves both buttons and picks the action from the id of the view that
			// was clicked.
			OnClickListener privateRequestListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					String action = null;
					if (v.getId() == R.id.approveButton) {
						action = "approve";
					} else if (v.getId() == R.id.denyButton) {
						action = "deny";
					}
					if (action != null) {
						// The request targets the thread's other user. Its result is shown as a
						// crouton on mContext, which therefore has to be a MenuActivity.
						GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.mod_user_media_private_request", session.getApiAuth());
						final String apiAction = action.toLowerCase();
						remoteApiCall.setParam("duid", String.valueOf(userDuid));
		            	remoteApiCall.setParam("action", apiAction);
		            	
		            	remoteApiCall.setResponseHandler(new ApiResponseHandler() {
							@Override
							public void onResponse(boolean success, JSONObject response) {
								StringBuilder croutonText = new StringBuilder();
								if (success) {
									croutonText.append("Private picture request ");
									if (apiAction.equals("approve")) {
										croutonText.append("approved!");
									} else {
										croutonText.append("denied.");
									}
								} else {
									croutonText.append("Unable to complete request.");
								}
								
								Utils.showCroutonBelowTitleBar(((MenuActivity) mContext), croutonText.toString(), success ? Style.CONFIRM : Style.ALERT);
							}
						});
		            	remoteApiCall.call();
					}
				}
			};
			holder.approveButton.setOnClickListener(privateRequestListener);
			holder.denyButton.setOnClickListener(privateRequestListener);
			holder.approvePrivatePics.setVisibility(View.VISIBLE);
		} else {
			// The listeners are cleared so a recycled row cannot fire a request meant for an
			// earlier message.
			holder.approvePrivatePics.setVisibility(View.GONE);
			holder.approveButton.setOnClickListener(null);
			holder.denyButton.setOnClickListener(null);
		}
        
    	if (position == getCount() - 2) {
    		if (!alreadyLoadingData) {
    			
    		}
    	}
    	
    	return convertView;
	}
    

}
