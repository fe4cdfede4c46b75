/*
 * Backs a list of blocked users that is filled page by page from the "user.get_blocked_users"
 * call. executeSearch clears the rows, bumps a search counter and requests page 1. getView
 * requests the next page when the second-to-last row is drawn. Each response for the current
 * search appends rows as maps holding duid, username and pic, and every outcome is reported to the
 * optional AdapterListener as an event. The delete button casts the context to
 * AccountSettingsActivity, so the adapter must be created with that activity.
 */
package com.bribevan.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.activities.AccountSettingsActivity;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockListAdapter extends BaseAdapter {

    private Context mContext;
    private boolean multiSelect = false;
    private ArrayList<HashMap<String, Object>> mData;
    private AdapterListener adapterListener = null;
    /**
     * Sent with every request; starts empty, with page and items_per_page added after it on each
     * call.
     */
    private HashMap<String, String> apiParams;
    private String remoteApi = "user.get_blocked_users";
    private int itemLayoutResource;
    /**
     * Sets the page size sent to the server and also the row count the list must reach before
     * getView asks for more.
     */
    private Integer itemsPerPage = 100;
    /**
     * The page most recently requested; the response handler reads it to decide whether an empty
     * result means "no data at all" or "end of list".
     */
    private Integer pageNumber = 0;
    private Session session;
    /**
     * A single field reassigned on every getView call, so it only refers to the row currently
     * being bound.
     */
    private ViewHolder holder;
    /**
     * Blocks new page requests while one is pending; it is also set to true after an empty later
     * page, which stops further paging until the next executeSearch.
     */
    private boolean alreadyLoadingData = false;
    /** Counts the searches, so that a response to an earlier one is dropped. */
    private int searchNumber = 0;

    public BlockListAdapter(Context context, int itemLayoutResoure){
        mContext = context;
        mData = new ArrayList();
        apiParams = new HashMap<String, String>();
        itemLayoutResource = itemLayoutResoure;
        session = Session.getInstance(mContext);
    }

    public void setAdapterListener(AdapterListener adapterListener){
        this.adapterListener = adapterListener;
    }

    public void setItemLayoutResource(int itemLayoutResource){
        this.itemLayoutResource = itemLayoutResource;
        notifyDataSetChanged();
    }

    public void setItemsPerPage(Integer itemsPerPage){
        this.itemsPerPage = itemsPerPage;
    }

    public boolean isMultiSelect(){
        return this.multiSelect;
    }

    public void executeSearch(){
        if(adapterListener != null)
            adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.NEW_REQUEST);
        mData.clear();
        notifyDataSetChanged();
        // Incremented after clearing, so any request still in flight now carries an old number and
        // its rows are dropped.
        searchNumber++;

        fetchData(1);
    }

    private void fetchData(int page){
        pageNumber=page;
        alreadyLoadingData = true;
        // Captures the search this request belongs to, for comparison when the response arrives.
        final int search = searchNumber;

        final GPNicheApiCall remoteApiCall = new GPNicheApiCall(remoteApi, session.getApiAuth());
        remoteApiCall.setParams(apiParams);
        remoteApiCall.setParam("page", pageNumber.toString());
        remoteApiCall.setParam("items_per_page", itemsPerPage.toString());

        remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                // A response to an earlier search adds nothing; the listener only hears that it
                // ended, so the loading message shown for it is hidden.
                if(search != searchNumber){
                    if(adapterListener != null)
                        adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_SUCCESS);
                    return;
                }
                // Cleared on every response to the current search, including failures, so a later
                // getView can retry the same page.
                alreadyLoadingData = false;
                if(success && jsonResponse != null && !jsonResponse.isNull("result")){
                    // Rows are appended only when "blocked_users" is present and non-empty.
                    if(!jsonResponse.optJSONObject("result").isNull("blocked_users")
                            && jsonResponse.optJSONObject("result").optJSONArray("blocked_users").length() > 0){
                        addResults(jsonResponse.optJSONObject("result").optJSONArray("blocked_users"));
                    }else{
                        // An empty page 1 means the user has no blocked users; an empty later page
                        // means the end was reached, and paging is stopped.
                        if(pageNumber.intValue() == 1){
                            if(adapterListener != null)
                                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_EMPTY);
                        }else{
                            alreadyLoadingData = true;
                        }
                    }
                }else if(jsonResponse != null && !jsonResponse.isNull("errors") && adapterListener != null){
                    ArrayList<String> errors =  new ArrayList();
                    if(jsonResponse.optJSONArray("errors") != null)
                        for(int i=0; i < jsonResponse.optJSONArray("errors").length(); i++)
                            errors.add(jsonResponse.optJSONArray("errors").optString(i));

                    adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_FAIL, errors);
                } else if(adapterListener != null){
                    // Without an error list, a timed-out call is told apart from any other
                    // failure.
                    if(remoteApiCall.hasTimedOut())
                        adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_TIMEOUT);
                    else
                        adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_FAIL);
                }
            }
        });

        remoteApiCall.call();
    }

    private void addResults(JSONArray pData){
        // An empty array reports LOAD_EMPTY and leaves the list unchanged.
        if(pData.length() > 0){
            for(int i =0; i < pData.length(); i++){
                HashMap<String,Object> tmpData = new HashMap();
                // A missing duid becomes 0 and a missing username or pic becomes the empty string.
                tmpData.put("duid", pData.optJSONObject(i).optInt("duid"));
                tmpData.put("username", pData.optJSONObject(i).optString("username"));
                tmpData.put("pic", pData.optJSONObject(i).optString("pic"));
                mData.add(tmpData);
            }
            notifyDataSetChanged();
            if(adapterListener != null)
                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_SUCCESS);
        }else{
            if(adapterListener != null)
                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_EMPTY);
        }
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * Later rows shift down by one, so positions captured by existing row listeners stay stale
     * until the list redraws.
     */
    public void removeItem(int position){
        mData.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Ids are list positions, so they change after removeItem.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;
        // A recycled row reuses the holder stored in its tag, and only new rows inflate the layout
        // and look up their views.
        if(convertView != null){
            holder = (ViewHolder) convertView.getTag();
        }else{
            convertView = View.inflate(mContext, itemLayoutResource, null);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.profileImage);
            holder.username = convertView.findViewById(R.id.profileUsername);
            holder.deleteButton = convertView.findViewById(R.id.blockListDeleteButton);
            convertView.setTag(holder);
        }

        // Listeners are set again on every bind because recycled views still carry those of their
        // previous position.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the image and the username report the row's duid as a string with
                // PROFILE_CLICK.
                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.PROFILE_CLICK, mData.get(position).get("duid").toString());
            }
        });

        ImageLoader.getInstance().displayImage(mData.get(position).get("pic").toString(), holder.imageView, new ImageLoadingListener() {
            @Override public void onLoadingStarted(String s, View view) {}
            @Override public void onLoadingFailed(String s, View view, FailReason failReason) {}
            @Override public void onLoadingComplete(String s, View view, Bitmap bitmap) { }
            @Override public void onLoadingCancelled(String s, View view) {}
        });

        holder.username.setText(mData.get(position).get("username").toString());

        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.PROFILE_CLICK, mData.get(position).get("duid").toString());
            }
        });

        // The host activity receives the duid parsed back to an Integer and the row position, so
        // it can remove the item.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountSettingsActivity)mContext).removeFromBlockList(Integer.valueOf(mData.get(position).get("duid").toString()), position);
            }
        });

        // With 100 items per page, once page 1 fills 100 rows, drawing row 98 asks for page 2, and
        // at 200 rows row 198 asks for page 3. A first page shorter than the page size never
        // triggers paging.
        if (     getCount() >= itemsPerPage
                && position == (getCount()-2)
                && !alreadyLoadingData
                ){
            fetchData(pageNumber + 1);
        }

        return convertView;
    }

    /**
     * Caches the three child views of a row in its tag so rebinding needs no new lookups.
     */
    private class ViewHolder {
        public ImageView imageView;
        public TextView username;
        public Button deleteButton;
    }
}
