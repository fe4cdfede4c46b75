/*
 * Backs a list of users (friends, favourites or pending friend requests) that is filled page by
 * page from a remote API. A caller picks one search type with a setter, then calls executeSearch,
 * which empties the list and requests page 1. Each response is parsed into maps that getView binds
 * to row views. getView also requests the next page when the second-to-last row is drawn. The
 * searchNumber and alreadyLoadingData fields tie the two halves together: they drop stale
 * responses and keep at most one page request going per search.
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
import com.bribevan.android.activities.FriendsAndFavsActivity;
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

public class FriendsAndFavsAdapter extends BaseAdapter {
    /**
     * Element 0 is the API method name passed to GPNicheApiCall; element 1 is the key inside the
     * response's "result" object that holds the array of rows.
     */
    private static final String[] SEARCHTYPE_FRIENDS = new String[] { "network.get_friends_list", "users" };
    private static final String[] SEARCHTYPE_FAVORITES = new String[] { "network.get_favorites_list", "users" };
    private static final String[] SEARCHTYPE_REQUESTS = new String[] { "network.pending_requests", "requests" };

    private AdapterListener adapterListener = null;

    private Context mContext;
    private Session session;
    private ArrayList<HashMap<String, Object>> mData;
    private HashMap<String, String> searchParams;
    private int itemLayoutResource;
    /**
     * Sent as items_per_page. It is also the number of rows that must be loaded before getView
     * will ask for another page.
     */
    private Integer itemsPerPage = 100;
    /**
     * The page most recently requested. The response handler reads it when the response arrives,
     * not when the request was made.
     */
    private Integer pageNumber = 0;
    private Integer totalResults = 0;
    /**
     * True from the moment a page is requested until its current response arrives. It stays true
     * after a later page comes back empty, which stops getView from requesting further pages until
     * the next search.
     */
    private boolean alreadyLoadingData = false;
    /** Counts the searches, so that a response to an earlier one is dropped. */
    private int searchNumber = 0;

    private String[] searchType = null;

    /**
     * Holds "show_ad" from the page-1 response of the current search; it is null for any other
     * page or when no data came back.
     */
    private String adUnitId = null;

    /**
     * Shared by every getView call and overwritten on each one. Callbacks that outlive a call must
     * copy it first.
     */
    private ViewHolder holder;

    private class ViewHolder {
        public int layoutId;
        public ImageView imageView;
        public ImageView onlineIcon;
        public TextView profileUsername;
        public TextView profileInfo;
        public TextView profilePhotos;
        public TextView profileLastLogin;
        public Button acceptFriendRequestButton;
        public Button rejectFriendRequestButton;
        public ImageView removeButton;
    }

    /**
     * The click handlers in getView cast this context to FriendsAndFavsActivity, so the adapter
     * must be created with that activity.
     */
    public FriendsAndFavsAdapter(Context context, int itemLayoutResoure) {
        mContext = context;
        mData = new ArrayList<HashMap<String, Object>>();
        searchParams = new HashMap<String, String>();
        itemLayoutResource = itemLayoutResoure;

        session = Session.getInstance(mContext);
    }

    public void setAdapterListener(AdapterListener pAdapterListener) {
        adapterListener = pAdapterListener;
    }

    /**
     * Views inflated from the old layout are thrown away in getView because their holder's
     * layoutId no longer matches.
     */
    public void setItemLayoutResource(int pItemLayoutResource) {
        itemLayoutResource = pItemLayoutResource;
        notifyDataSetChanged();
    }

    public void setItemsPerPage(Integer pItemsPerPage) {
        itemsPerPage = pItemsPerPage;
    }

    /**
     * searchType starts null, so one of the three search setters must be called before
     * executeSearch. Each one also clears any extra search parameters.
     */
    public void setFriendsSearch() {
        searchType = SEARCHTYPE_FRIENDS;
        searchParams.clear();
    }

    public void setFavoritesSearch() {
        searchType = SEARCHTYPE_FAVORITES;
        searchParams.clear();
    }

    public void setFriendRequestSearch() {
        searchType = SEARCHTYPE_REQUESTS;
        searchParams.clear();
    }

    public int getTotalResults() {
        return totalResults;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Incrementing searchNumber after clearing the rows makes any response still in flight for the
     * previous search be ignored, so old rows cannot reappear.
     */
    public void executeSearch() {
        if (adapterListener != null) {
            adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.NEW_REQUEST);
        }

        mData.clear();
        notifyDataSetChanged();
        searchNumber++;

        fetchData(1);
    }

    private void fetchData(int pNextPage) {
        pageNumber = pNextPage;
        alreadyLoadingData = true;
        // Captured at request time so the handler can compare it against the searchNumber current
        // when the response arrives.
        final int search = searchNumber;

        GPNicheApiCall remoteApi = new GPNicheApiCall(searchType[0], session.getApiAuth());
        remoteApi.setParams(searchParams);
        remoteApi.setParam("page", pageNumber.toString());
        remoteApi.setParam("items_per_page", itemsPerPage.toString());

        remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            @Override
            public void onResponse(boolean pSuccess, JSONObject pResponseData) {
                // A response to an earlier search adds nothing; the listener only hears that it
                // ended, so the loading message shown for it is hidden.
                if (search != searchNumber) {
                    if (adapterListener != null) {
                        adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_SUCCESS);
                    }
                    return;
                }

                // Clearing this here re-enables paging from getView; the branch at the empty-page
                // check may set it back to true.
                alreadyLoadingData = false;

                // Only the first page decides the ad unit. For example, a page-2 response with
                // "show_ad" set still leaves adUnitId null.
                if (pResponseData == null || pageNumber != 1) {
                    adUnitId = null;
                } else {
                    adUnitId = pResponseData.optString("show_ad", null);
                }

                // Failure path. A non-null "errors" field yields LOAD_FAIL with its strings, or
                // with an empty list if that field is not an array. Otherwise the listener gets
                // LOAD_TIMEOUT when the call timed out, else a plain LOAD_FAIL.
                if (!pSuccess || pResponseData == null || pResponseData.isNull("result")) {
                    if (pResponseData != null && !pResponseData.isNull("errors")) {
                        if (adapterListener != null) {
                            ArrayList<String> errors = new ArrayList<String>();

                            if (pResponseData.optJSONArray("errors") != null) {
                                for (int i = 0; i < pResponseData.optJSONArray("errors").length(); i++) {
                                    errors.add(pResponseData.optJSONArray("errors").optString(i));
                                }
                            }

                            adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_FAIL, errors);
                        }
                    } else {
                        if (adapterListener != null) {
                            if (remoteApi.hasTimedOut()) {
                                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_TIMEOUT);
                            } else {
                                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_FAIL);
                            }
                        }
                    }
                } else {
                    // A missing or empty list means there are no rows. On page 1 that is reported
                    // as an empty result; on a later page it means the end of the list.
                    if (pResponseData.optJSONObject("result").isNull(searchType[1])
                    || pResponseData.optJSONObject("result").optJSONArray(searchType[1]).length() <= 0) {
                        if (pageNumber == 1) {
                            if (adapterListener != null) {
                                adapterListener.onAdapterEvent(AdapterListener.AdapterEvent.LOAD_EMPTY);
                            }
                        } else {
                            // Marking loading as still in progress blocks the prefetch check in
                            // getView, so no further pages are requested for this search.
                            alreadyLoadingData = true;
                        }
                    } else {
                        addResults(pResponseData.optJSONObject("result").optJSONArray(searchType[1]));
                    }
                }
            }
        });

        remoteApi.call();
    }

    /**
     * Each JSON object is copied into a map with fixed keys. Missing numbers become 0 and missing
     * strings become empty, because of the opt* defaults.
     */
    private void addResults(JSONArray pData) {
        if (pData.length() > 0) {
            for (int i = 0; i < pData.length(); i++) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("friend_req_id", pData.optJSONObject(i).optInt("friend_req_id", 0));
                item.put("duid", pData.optJSONObject(i).optInt("duid"));
                item.put("friendship_id", pData.optJSONObject(i).optInt("friendship_id", 0));
                item.put("pic", pData.optJSONObject(i).optString("pic"));
                item.put("username", pData.optJSONObject(i).optString("username"));
                item.put("age", pData.optJSONObject(i).optInt("age"));
                item.put("location", pData.optJSONObject(i).optString("location"));
                // Stored as 1 or 0. Any value other than the exact string "ONLINE", including a
                // missing field, gives 0.
                item.put("online", pData.optJSONObject(i).optString("online_status").equals("ONLINE") ? 1 : 0);
                item.put("seeking", pData.optJSONObject(i).optString("seeking"));
                item.put("gender", pData.optJSONObject(i).optString("gender"));
                item.put("last_login", pData.optJSONObject(i).optString("last_login"));
                item.put("npics", pData.optJSONObject(i).optInt("npics"));

                mData.add(item);
            }

            // update data in our adapter
            notifyDataSetChanged();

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
        // Row ids are just positions, so they change whenever the list is cleared or reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;

        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();
            // A recycled view built from a different layout is discarded and a fresh one is
            // inflated below.
            if (holder.layoutId != itemLayoutResource) {
                convertView = null;
                holder = null;
            }
        }

        if (convertView == null) {
            convertView = View.inflate(mContext, itemLayoutResource, null);

            holder = new ViewHolder();
            holder.layoutId = itemLayoutResource;
            holder.imageView = convertView.findViewById(R.id.profileImage);
            holder.onlineIcon = convertView.findViewById(R.id.onlineIcon);
            holder.profileUsername = convertView.findViewById(R.id.profileUsername);
            holder.profileInfo = convertView.findViewById(R.id.profileInfo);
            holder.profilePhotos = convertView.findViewById(R.id.profilePhotos);
            holder.profileLastLogin = convertView.findViewById(R.id.profileLastLogin);
            holder.acceptFriendRequestButton = convertView.findViewById(R.id.acceptFriendRequestButton);
            holder.rejectFriendRequestButton = convertView.findViewById(R.id.rejectFriendRequestButton);
            holder.removeButton = convertView.findViewById(R.id.removeButton);
            convertView.setTag(holder);
        }
        // Listeners are attached on every bind rather than only at inflation, because a recycled
        // view now shows a different position. Any of these buttons is absent from layouts that
        // lack its id.
        if (holder.acceptFriendRequestButton != null) {
            holder.acceptFriendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FriendsAndFavsActivity) mContext).acceptFriendRequest(Integer.valueOf(mData.get(position).get("friend_req_id").toString()), position);
                }
            });
        }

        if (holder.rejectFriendRequestButton != null) {
            holder.rejectFriendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FriendsAndFavsActivity) mContext).rejectFriendRequest(Integer.valueOf(mData.get(position).get("friend_req_id").toString()), position);
                }
            });
        }

        if (holder.removeButton != null) {
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FriendsAndFavsActivity) mContext).removeFriend(Integer.valueOf(mData.get(position).get("duid").toString()), mData.get(position).get("username").toString(), Integer.valueOf(mData.get(position).get("friendship_id").toString()), position);
                }
            });
        }

        // Hidden on every bind, because a recycled view may still show the icon from its previous
        // row.
        holder.onlineIcon.setVisibility(View.INVISIBLE);
        final boolean isOnline = Integer.parseInt(mData.get(position).get("online").toString()) == 1 ? true : false;
        // the shared holder field changes with every row, so keep this row's holder for the callback
        final ViewHolder rowHolder = holder;

        ImageLoader.getInstance().displayImage(mData.get(position).get("pic").toString(), holder.imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The icon appears only after the picture has loaded, and only for online users.
                // If loading fails or is cancelled, it stays hidden.
                if (isOnline) {
                    rowHolder.onlineIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        // Prefetch trigger. For example, with itemsPerPage 100 and 100 rows loaded, drawing
        // position 98 requests page 2. If page 1 returned fewer than itemsPerPage rows, no more
        // pages are requested.
        if (getCount() >= itemsPerPage && position == getCount() - 2 && !alreadyLoadingData) {
            fetchData(pageNumber + 1);
        }

        try {
            holder.profileUsername.setText(mData.get(position).get("username").toString());
            // Formats as age, slash, upper-cased first letter of gender, then location. For
            // example, 34, "female" and "Austin" give "34/F, Austin".
            holder.profileInfo.setText(mData.get(position).get("age").toString() + "/" + mData.get(position).get("gender").toString().substring(0, 1).toUpperCase() + ", " + mData.get(position).get("location").toString());
            // Picks the singular string only when the photo count is exactly "1"; 0 and any larger
            // count use the plural.
            holder.profilePhotos.setText(mData.get(position).get("npics").toString() + " " + mContext.getString(mData.get(position).get("npics").toString().equals("1") ? R.string.Photo : R.string.Photos));
            // Online users show the "online now" text instead of their last-login value.
            holder.profileLastLogin.setText(mContext.getString(R.string.LastLogin) + ": " + (isOnline ? mContext.getString(R.string.OnlineNow) : mData.get(position).get("last_login").toString()));
        } catch (Exception ex) {}

        return convertView;
    }
}
