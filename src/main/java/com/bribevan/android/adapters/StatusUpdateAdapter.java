/*
 * Loads a filtered feed of status updates from the remote "sfeed.get_feed" call and shows each
 * entry as a list row. The flag setters build the request parameters. executeSearch clears the
 * rows and requests page 1. The response handler either passes the entries to addResults, which
 * appends them and refreshes the list, or reports an empty, failed or timed-out load to the
 * optional AdapterListener. getView binds each stored entry to a recycled row, choosing text or
 * photos by the entry's type. mData, searchNumber, pageNumber, alreadyLoadingData and adUnitId are
 * shared between the network callback and the list's view requests.
 */
package com.bribevan.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.activities.StatusUpdateActivity;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Session;
import com.bribevan.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each row is a HashMap keyed by the names addResults writes, and getView casts several values
 * back to Integer, so keys and value types must stay in step between the two methods.
 */
public class StatusUpdateAdapter extends BaseAdapter {
    
    /**
     * Besides inflating rows, this is cast to StatusUpdateActivity in the photo click handlers, so
     * photo rows need that activity as context.
     */
    private Context mContext;
    /**
     * Every layout used here must contain all the ids getView looks up, or the holder fields are
     * null.
     */
    private int itemLayoutResource;
    
    /**
     * Optional; every event call is guarded, so with no listener the adapter still loads and shows
     * data silently.
     */
    private AdapterListener adapterListener = null;
    
    private Session session;
    /**
     * Entries in the order the server returned them, appended page after page and emptied only by
     * executeSearch.
     */
    private ArrayList<HashMap<String, Object>> mData;
    private String remoteApi = "sfeed.get_feed";
    /**
     * Read only by the row-count check at the end of getView; the request sets its own page size.
     */
    private Integer itemsPerPage = 100;
    /**
     * Set by fetchData and read by the response handler, which treats page 1 as a fresh result for
     * the empty event and the ad id.
     */
    private Integer pageNumber = 0;
    /**
     * Set when a fetch starts and cleared when the current search's response arrives, except after
     * an empty later page, where it stays set.
     */
    private boolean alreadyLoadingData = false;
    /** Counts the searches, so that a response to an earlier one is dropped. */
    private int searchNumber = 0;
    
    /**
     * Taken from "show_ad" in a page-1 response; any other response resets it to null.
     */
    private String adUnitId = null;
    
    // filter variables
    private HashMap<String, String> apiParams;

    
    /**
     * Starts with no filters and no rows; nothing is fetched until executeSearch is called.
     */
    public StatusUpdateAdapter(Context context, int itemLayoutResoure) {
        this.mContext = context;
        mData = new ArrayList<HashMap<String, Object>>();
        apiParams = new HashMap<String, String>();
        this.itemLayoutResource = itemLayoutResoure;
        this.session = Session.getInstance(mContext);
    }
    
    public void setAdapterListener(AdapterListener listener) {
        this.adapterListener = listener;
    }
    
    public void setItemLayoutResource(int itemLayoutResource) {
        this.itemLayoutResource = itemLayoutResource;
        // Tells the list its rows are stale so it requests them again from getView.
        this.notifyDataSetChanged();
    }
    
    public void setItemsPerPage(Integer itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }
    
    /**
     * Each filter setter works the same way: true stores the key with "1", false removes it.
     * fetchData reads apiParams, so a change takes effect on the next fetch.
     */
    public void setStatusFlag(boolean flag) {
        if (flag) {
            apiParams.put("status", "1");
        } else {
            if (apiParams.containsKey("status")) {
                apiParams.remove("status");
            }
        }
    }
    
    public void setPhotosFlag(boolean flag) {
        if (flag) {
            apiParams.put("photos", "1");
        } else {
            if (apiParams.containsKey("photos")) {
                apiParams.remove("photos");
            }
        }
    }
    
    public void setProfileFlag(boolean flag) {
        if (flag) {
            apiParams.put("profile", "1");
        } else {
            if (apiParams.containsKey("profile")) {
                apiParams.remove("profile");
            }
        }
    }
    
    public void setFriendsOnly(boolean flag) {
        if (flag) {
            apiParams.put("fo", "1");
        } else {
            if (apiParams.containsKey("fo")) {
                apiParams.remove("fo");
            }
        }
    }
    
    
    public String getAdUnitId() {
        return adUnitId;
    }
    
    
    /**
     * The order matters: listener notified, rows cleared, search counter raised, then page 1
     * requested.
     */
    public void executeSearch() {
        if (adapterListener != null) {
            adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.NEW_REQUEST);
        }
        
        // Cleared before the fetch, and the list told, so rows from the previous filter never mix
        // with new results.
        mData.clear();
        notifyDataSetChanged();
        // Any request still in flight has captured the old number. For example, search 1 is
        // pending when this raises the counter to 2, so its handler sees 1 != 2 and drops its
        // rows.
        searchNumber++;
        
        fetchData(1);
    }
    
    /**
     * Records the page and the current search number before the asynchronous call so the handler
     * can tell which request it is answering.
     */
    private void fetchData(int page) {
        pageNumber = page;
        alreadyLoadingData = true;
        final int search = searchNumber;
        
        final GPNicheApiCall remoteApiCall = new GPNicheApiCall(remoteApi, session.getApiAuth());
        // Filter flags go first, then the paging parameters are added on top.
        remoteApiCall.setParams(apiParams);
        remoteApiCall.setParam("page",pageNumber.toString());
        remoteApiCall.setParam("items_per_page", String.valueOf(100));
        // add the response handler
        remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            @Override
            public void onResponse(boolean isSuccessful, JSONObject response) {
                // A response to an earlier search adds nothing; the listener only hears that it
                // ended, so the loading message shown for it is hidden.
                if (search != searchNumber) {
                    if (adapterListener != null) {
                        adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_SUCCESS);
                    }
                    return;
                }

                // Only the current search reaches this point, so a stale response never clears the
                // flag.
                alreadyLoadingData = false;

                // The ad id is kept only from the first page; a later page or a null response
                // clears it.
                if ((response != null) && (pageNumber == 1)) {
                    adUnitId = response.optString("show_ad", null);
                } else {
                    adUnitId = null;
                }

                // parse response
                if (isSuccessful && (response != null) && !response.isNull("result")) {
                    // An absent or zero-length "current_sfeeds" array counts as no results; only
                    // page 1 reports LOAD_EMPTY to the listener.
                    if (response.optJSONObject("result").isNull("current_sfeeds") || (response.optJSONObject("result").optJSONArray("current_sfeeds").length() <= 0)) {
                        // no results
                        if (pageNumber == 1) {
                            if (adapterListener != null) {
                                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_EMPTY);
                            }
                        } else {
                            // After an empty later page the flag is left set, so the check in
                            // getView sees a load as still running.
                            alreadyLoadingData = true;
                        }
                    } else {
                        // update results
                        addResults(response.optJSONObject("result").optJSONArray("current_sfeeds"));
                    }
                } else if ((response != null) && (!response.isNull("errors"))) {
                    // Collects "errors" as strings; if the value is not an array, the listener
                    // gets LOAD_FAIL with an empty message list.
                    if (adapterListener!= null) {
                        ArrayList<String> messages = new ArrayList<String>();
                        if (response.optJSONArray("errors") != null) {
                            for (int i=0; i<response.optJSONArray("errors").length(); i++) {
                                messages.add(response.optJSONArray("errors").optString(i));
                            }
                        }
                        adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_FAIL, messages);
                    }
                } else {
                    if (adapterListener != null) {
                        // Any other outcome, such as an unsuccessful call with no result or
                        // errors, is a timeout if the call reports one and a plain failure
                        // otherwise.
                        if (remoteApiCall.hasTimedOut()) {
                            adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_TIMEOUT);
                        } else {
                            adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_FAIL);
                        }
                    }
                }
            }
        });
        // execute the call
        remoteApiCall.call();
    }
    
    /**
     * Appends one map per JSON entry. Missing numbers become 0 and missing strings become ""
     * through the opt methods, while "pics" may be stored as null.
     */
    private void addResults(JSONArray items) {
        if (items.length() > 0) {
            for (int i=0; i<items.length(); i++) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                // Values stored as ints are later cast to Integer or turned into text by getView;
                // changing any of them to another type breaks those casts.
                result.put("id", items.optJSONObject(i).optInt("id"));
                result.put("duid", items.optJSONObject(i).optInt("duid"));
                result.put("status", items.optJSONObject(i).optString("status"));
                result.put("username", items.optJSONObject(i).optString("username"));
                result.put("age", items.optJSONObject(i).optInt("age"));
                result.put("gender", items.optJSONObject(i).optString("gender"));
                result.put("location", items.optJSONObject(i).optString("location"));
                result.put("pic", items.optJSONObject(i).optString("profile_pic"));
                result.put("discreet", items.optJSONObject(i).optInt("discreet"));
                result.put("type_id", items.optJSONObject(i).optInt("type_id"));
                result.put("pics", items.optJSONObject(i).optJSONArray("pics"));
                result.put("sfeed_timestamp", items.optJSONObject(i).optInt("sfeed_timestamp"));
                // add to the data
                mData.add(result);
            }

            // One refresh after the whole page is added, not one per entry, then the listener
            // hears LOAD_SUCCESS.
            this.notifyDataSetChanged();
            if (adapterListener != null) {
                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_SUCCESS);
            }
        } else {
            if (adapterListener != null) {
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
        // The id is just the position, so ids change whenever rows are cleared.
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row carries its holder in its tag, so the child views are looked up only once
        // per inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {        
            convertView = View.inflate(mContext, itemLayoutResource, null);
            
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.profileImage);
            holder.profileUsername = convertView.findViewById(R.id.profileUsername);
            holder.profileInfo = convertView.findViewById(R.id.profileInfo);
            
            holder.statusUpdateText = convertView.findViewById(R.id.statusUpdateText);
            holder.statusUpdateAge = convertView.findViewById(R.id.statusUpdateAge);
            
            // linear layout holder
            holder.statusUpdatePhotos = convertView.findViewById(R.id.statusUpdatePhotos);
            // photos
            holder.statusUpdatePhoto1 = convertView.findViewById(R.id.statusUpdatePhoto1);
            holder.statusUpdatePhoto1_photo = convertView.findViewById(R.id.statusUpdatePhoto1_photo);
            holder.statusUpdatePhoto2 = convertView.findViewById(R.id.statusUpdatePhoto2);
            holder.statusUpdatePhoto2_photo = convertView.findViewById(R.id.statusUpdatePhoto2_photo);
            holder.statusUpdatePhoto3 = convertView.findViewById(R.id.statusUpdatePhoto3);
            holder.statusUpdatePhoto3_photo = convertView.findViewById(R.id.statusUpdatePhoto3_photo);
            
            convertView.setTag(holder);
        }
        
        ImageLoader.getInstance().displayImage(mData.get(position).get("pic").toString(), holder.imageView);
        holder.profileUsername.setText(mData.get(position).get("username").toString());
        
        // setup profile information, age, gender, location
        String age = mData.get(position).get("age").toString();
        // Only the first letter of gender is shown, upper-cased. For example, age 25, gender
        // "male" and location "Leeds" display as "25/M, Leeds".
        String gender = mData.get(position).get("gender").toString().substring(0, 1).toUpperCase();
        String location = mData.get(position).get("location").toString();
        holder.profileInfo.setText(age + "/" + gender + ", " + location);
        
        // setup age, readable timestamp
        holder.statusUpdateAge.setText(Utils.readableTimestamp(mContext, (Integer) mData.get(position).get("sfeed_timestamp")));
        
        // A recycled row keeps the visibility of whatever it showed before, so every optional part
        // is hidden first and the switch shows only what this entry needs.
        holder.statusUpdateText.setVisibility(View.GONE);
        holder.statusUpdatePhotos.setVisibility(View.GONE);
        
        holder.statusUpdatePhoto1.setVisibility(View.GONE);
        holder.statusUpdatePhoto2.setVisibility(View.GONE);
        holder.statusUpdatePhoto3.setVisibility(View.GONE);
        
        // status update text body can be either status, changed profile, added photos
        
        switch ((Integer) mData.get(position).get("type_id")) {
        	case 1: // status
        		holder.statusUpdateText.setVisibility(View.VISIBLE);
        		holder.statusUpdateText.setText(mData.get(position).get("status").toString());
        		break;
        	case 3: // changed profile
        		holder.statusUpdateText.setVisibility(View.VISIBLE);
        		// This compares the whole stored gender, not the letter shown above, so only the
        		// exact values "M" and "F" pick the his or her text.
        		if (mData.get(position).get("gender").toString().equals("M")) {
        			holder.statusUpdateText.setText(mContext.getString(R.string.UpdatedHisProfile));
        		} else if (mData.get(position).get("gender").toString().equals("F")) {
        			holder.statusUpdateText.setText(mContext.getString(R.string.UpdatedHerProfile));
        		} else {
        			holder.statusUpdateText.setText(mContext.getString(R.string.UpdatedTheirProfile));
        		}        		
        		break;
        	case 4: // added photos
        		// A discreet entry, with "discreet" equal to 1, shows a text line instead of the
        		// photos.
        		if (mData.get(position).get("discreet").toString().equals("1")) {
        			holder.statusUpdateText.setVisibility(View.VISIBLE);
        			holder.statusUpdateText.setText(mContext.getString(R.string.AddedNewPhotos));
        		} else {
	        		holder.statusUpdatePhotos.setVisibility(View.VISIBLE);
	        		// Up to three photos are shown, one per slot. With two URLs, slots 1 and 2
	        		// become visible and slot 3 stays hidden from the reset above.
	        		final JSONArray pics = (JSONArray) mData.get(position).get("pics");
	        		
	        		if (pics.optString(0, null) != null) {
	        			holder.statusUpdatePhoto1.setVisibility(View.VISIBLE);
	        			ImageLoader.getInstance().displayImage(pics.optString(0), holder.statusUpdatePhoto1_photo);
	        			
	        			// The listener is replaced on every bind, so a recycled slot always opens
	        			// the entry it now shows, using the final position and pics captured here.
	        			holder.statusUpdatePhoto1.setClickable(true);
	        			holder.statusUpdatePhoto1.setOnClickListener(new View.OnClickListener() {
	        			    @Override
	        			    public void onClick(View v) {
	        			        // open the poster's profile with this photo
	        			        ((StatusUpdateActivity)mContext).showProfile(mData.get(position).get("duid").toString(), pics.optString(0));
	        			    }
	        			});
	        		}
	        		
	        		if (pics.optString(1, null) != null) {
	        			holder.statusUpdatePhoto2.setVisibility(View.VISIBLE);
	        			ImageLoader.getInstance().displayImage(pics.optString(1), holder.statusUpdatePhoto2_photo);
	        			
	        			holder.statusUpdatePhoto2.setClickable(true);
	        			holder.statusUpdatePhoto2.setOnClickListener(new View.OnClickListener() {
	        			    @Override
	        			    public void onClick(View v) {
	        			        // open the poster's profile with this photo
	        			        ((StatusUpdateActivity)mContext).showProfile(mData.get(position).get("duid").toString(), pics.optString(1));
	        			    }
	        			});
	        		}
	        		
	        		if (pics.optString(2, null) != null) {
	        			holder.statusUpdatePhoto3.setVisibility(View.VISIBLE);
	        			ImageLoader.getInstance().displayImage(pics.optString(2), holder.statusUpdatePhoto3_photo);
	        			
	        			holder.statusUpdatePhoto3.setClickable(true);
	        			holder.statusUpdatePhoto3.setOnClickListener(new View.OnClickListener() {
	        			    @Override
	        			    public void onClick(View v) {
	        			        // open the poster's profile with this photo
	        			        ((StatusUpdateActivity)mContext).showProfile(mData.get(position).get("duid").toString(), pics.optString(2));
	        			    }
	        			});
	        		}
        		}
        		break;
        }
        
        // loading the next page at the 2nd last item is disabled
        if ((getCount() >= itemsPerPage) && (position == (getCount() - 2)) && !alreadyLoadingData) {
        }
        
        // The same view object comes back whether it was recycled or newly inflated.
        return convertView;
    }
    
    /**
     * Caches the child views of one inflated row; it is stored in the row's tag and reused on
     * every later bind of that row.
     */
    private class ViewHolder {
        public ImageView imageView;
        public TextView profileUsername;
        public TextView profileInfo;
        public TextView statusUpdateText;
        public TextView statusUpdateAge;
        public ImageView statusUpdatePhoto1_photo;
        public ImageView statusUpdatePhoto2_photo;
        public ImageView statusUpdatePhoto3_photo;
        public LinearLayout statusUpdatePhotos;
        public FrameLayout statusUpdatePhoto1;
        public FrameLayout statusUpdatePhoto2;
        public FrameLayout statusUpdatePhoto3;
    }
}
