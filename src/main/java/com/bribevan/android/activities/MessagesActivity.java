/*
 * Shows message threads in a list filled by MessagesAdapter, and switches between the list, an
 * error panel and a loading message as the adapter reports load events. Tapping an active thread
 * opens MessagesThreadActivity, and returning from it reloads the list. A trash button in the
 * title bar puts the adapter into multi-select, which shows a cancel/delete bar. Delete hands the
 * selected thread ids to MessageDeleteTask, which calls the remote API once per id in the
 * background, tracks progress in a dialog and reloads the list when it finishes. Back leaves
 * multi-select before it leaves the screen.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.adapters.MessagesAdapter;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Utils;

import java.util.HashMap;
import java.util.List;

public class MessagesActivity extends MenuActivity {
	private ListView messageList;
	private Button errorContentButton;
	private Button wywaOptionsButton;
	private View resultContent;
	private View errorContent;
	private TextView errorContentText;
	
	private MessagesAdapter messagesAdapter;
	private Context mContext;
	
	private Button messageDeleteButton;
	
	private LinearLayout messageMultiOptions;
	private Button messageMultiOptionsCancel;
	private Button messageMultiOptionsDelete;
	
	/**
	 * Always returns true, so a long press is consumed and does nothing else.
	 */
	private OnItemLongClickListener userLongClickListener = new OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
			if (!messagesAdapter.isMultiSelect()) {
			}
			return true;
		}
	};
	
	private OnItemClickListener userClickListener = new OnItemClickListener() {
		public void onItemClick(final AdapterView<?> l, View v,
				final int position, long id) {
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> user = (HashMap<String, Object>) l.getItemAtPosition(position);
			// The row map must hold a Boolean under user_active; rows marked inactive ignore taps.
			if ((Boolean) user.get("user_active")) {
				Boolean viewable = (Boolean) user.get("viewable");
				// A row without a viewable entry is treated as viewable.
				if (viewable == null) {
					viewable = true;
				}
				Intent i = new Intent(getApplicationContext(), MessagesThreadActivity.class);
				// Ids are parsed from their string form, so Integer or String values both work; a
				// non-numeric value throws NumberFormatException.
				i.putExtra("duid", Integer.valueOf(user.get("duid").toString()));
				i.putExtra("thread_id", Integer.valueOf(user.get("thread_id").toString()));
				i.putExtra("username", user.get("username").toString());
				i.putExtra("viewable", viewable);
				// Whatever the thread screen returns, onActivityResult reloads the list.
				startActivityForResult(i, 1);
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The remaining setup runs only when isPageBlocked returns false; otherwise the views and
        // adapter are never set.
        if (!isPageBlocked(true, false)) {
	        mContext = this;
	        
	        setContentView(R.layout.message_results);
	        
	        resultContent = findViewById(R.id.resultContent);
	        errorContent = findViewById(R.id.errorContent);
	        errorContentText = findViewById(R.id.errorContentText);
	        errorContentText.setText(getString(R.string.NoMessages));
	        errorContentButton = findViewById(R.id.errorContentButton);
	        errorContentButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					gotoSearch();
				}
	        });
	        
	        titleBar.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Tapping the title bar scrolls the list back to the first row.
					messageList.setSelection(0);
				}
	        });
	        
	        messagesAdapter = new MessagesAdapter(this, R.layout.messages_list);
	        int backgroundColor = getResources().getColor(R.color.header_text_color);
	        // Alpha 64 of 255 gives roughly a quarter-opacity tint of the header text color for
	        // selected rows.
	        messagesAdapter.setSelectedBackgroundColor(Color.argb(64, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
	        messagesAdapter.setAdapterListener(new AdapterListener() {
	        	public void onAdapterEvent(AdapterEvent event, Object... params) {
	        		// An ad is requested on every adapter event, before the event-specific
	        		// handling.
	        		showAd(messagesAdapter.getAdUnitId());
	        		switch(event) {
	                    case NEW_REQUEST:
	                    	resultContent.setVisibility(View.VISIBLE);
	                    	errorContent.setVisibility(View.GONE);
	                    	// The delete button stays hidden while a load runs and reappears only
	                    	// on LOAD_SUCCESS, so selection cannot start on a list that is still
	                    	// loading.
	                    	messageDeleteButton.setVisibility(View.GONE);
	                		showLoadingMessage();
	                		break;
	                    case LOAD_SUCCESS:
	                    	messageDeleteButton.setVisibility(View.VISIBLE);
	                		hideLoadingMessage();
	                		break;
	        			// Empty and failed loads both show the error panel, whose text was set to
	        			// NoMessages above.
	        			case LOAD_EMPTY:
	        				resultContent.setVisibility(View.GONE);
	        				errorContent.setVisibility(View.VISIBLE);
	        				hideLoadingMessage();
	        				break;
	                    case LOAD_FAIL:
	                    	resultContent.setVisibility(View.GONE);
	                    	errorContent.setVisibility(View.VISIBLE);
	                		hideLoadingMessage();
	                		break;
	                    // A timeout keeps the current panels and shows a dialog that cannot be
	                    // dismissed by back; its OK button only closes it.
	                    case LOAD_TIMEOUT:
	                		hideLoadingMessage();
	                		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	                		builder.setTitle(getString(R.string.Error));
	                		builder.setMessage(getString(R.string.TimeoutError))
	                		       .setCancelable(false)
	                		       .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	                		           public void onClick(DialogInterface dialog, int id) {
	                		           }
	                		       });
	                		AlertDialog alert = builder.create();
	                		alert.show();
	                		break;
	                    case PROFILE_CLICK:
	                    	// PROFILE_CLICK expects a String as its first parameter.
	                    	showProfile((String) params[0]);
	                    	break;
	        		}
	        	}
	        });
	        
	        messageList = findViewById(R.id.messagesList);
	        messageList.setAdapter(messagesAdapter);
	        messageList.setOnItemClickListener(userClickListener);
	        messageList.setOnItemLongClickListener(userLongClickListener);
	        
	        messageMultiOptions = findViewById(R.id.messageMultiOptions);
	        
	        messageMultiOptionsCancel = findViewById(R.id.messageMultiOptionsCancel);
			messageMultiOptionsCancel.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		messagesAdapter.setMultiSelect(false);
	        	}
	        });
	        messageMultiOptionsDelete = findViewById(R.id.messageMultiOptionsDelete);
	        messageMultiOptionsDelete.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		// The selection is read before multi-select is switched off, and the task gets
	        		// that list.
	        		new MessageDeleteTask(messagesAdapter.getSelectedItems()).execute();
	        		messagesAdapter.setMultiSelect(false);
	        	}
	        });
	        
			messagesAdapter.setMultiSelectListener(new MessagesAdapter.MultiSelectListener() {
				public void onStateChange(boolean isMultiSelect) {
					// The cancel/delete bar is visible exactly while the adapter is in
					// multi-select.
					messageMultiOptions.setVisibility((isMultiSelect ? View.VISIBLE : View.GONE));
				}
				public void itemSelected(int position, int itemId) {
					messagesAdapter.getView(position, null, null);
				}
				public void itemDeselected(int position, int itemId) {
				}
			});
			
			messageDeleteButton = new Button(this);
			LinearLayout.LayoutParams mblp = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Top and bottom margins are 5dp converted to pixels for this screen's density.
			mblp.setMargins(0, (int) Utils.convertDpToPixel(5, this), 0, (int) Utils.convertDpToPixel(5, this));
			messageDeleteButton.setLayoutParams(mblp);
			messageDeleteButton.setBackgroundColor(Color.TRANSPARENT);
			Drawable messageDeleteButtonDrawable = getResources().getDrawable(R.drawable.icons_trash);
			// The icon is drawn at 70% of its intrinsic size, truncated: a 48px icon becomes 33px
			// (48 × 0.7 = 33.6).
			messageDeleteButtonDrawable.setBounds(0, 0, (int) (messageDeleteButtonDrawable.getIntrinsicWidth() * 0.7), (int) (messageDeleteButtonDrawable.getIntrinsicHeight() * 0.7));
			messageDeleteButton.setCompoundDrawables(messageDeleteButtonDrawable, null, null, null);
			messageDeleteButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!messagesAdapter.isMultiSelect()) {
						// The button only enters multi-select; leaving it is done by cancel,
						// delete or back.
						messagesAdapter.setMultiSelect(true);
					}
				}
			});
			titleBar.addWithDivider(messageDeleteButton, 2);
	        titleBar.setTitle(getString(R.string.menu_item_messages));
	        // The first load starts last, after messageDeleteButton exists, because the
	        // NEW_REQUEST handler changes its visibility.
	        messagesAdapter.executeSearch();
        }
    }
    
    public void onResume() {
    	super.onResume();
    	setSelectedMenuItem("messages");
    }
	
	protected void onUpgradeComplete(boolean changed) {
		super.onUpgradeComplete(changed);
		
    	// The list reloads only when the upgrade reports a change.
    	if (changed) {
    		refresh();
    	}
	}
    
    public void refresh() {
    	messagesAdapter.executeSearch();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	refresh();
	}
    
    @Override
    public void onBackPressed() {
    	// In multi-select, back only leaves selection mode and stays on this screen.
    	if (messagesAdapter.isMultiSelect()) {
    		messagesAdapter.setMultiSelect(false);
		}
		else {
			super.onBackPressed();
		}
    }
    
  	/**
  	 * Deletes the given thread ids one after another off the UI thread, with a progress dialog
  	 * that cannot be cancelled.
  	 */
  	private class MessageDeleteTask extends AsyncTask<Void, Integer, Void> {
  		private ProgressDialog pd;
  		private List<Integer> messagesToDelete;
  		private int count;
		
  		public MessageDeleteTask(List<Integer> messagesToDelete) {
  			this.messagesToDelete = messagesToDelete;
  		}
  		
  		@Override
		protected void onPreExecute() {
  			pd = new ProgressDialog(mContext);
  			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
  			// The maximum is the number of ids, so the bar is full once each delete call has
  			// returned.
  			pd.setMax(messagesToDelete.size());
  			pd.setMessage(mContext.getString(R.string.DeletingMessages));
  			pd.setCancelable(false);
  			pd.show();
  			
  			// Reset before the work starts; doInBackground increments it once per id.
  			count = 0;
		}
  		
		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < messagesToDelete.size(); i++) {
				// Each thread id gets its own messaging.delete_thread request, run in sequence;
				// the call's result is not checked, so progress advances whether or not a delete
				// succeeds.
				GPNicheApiCall remoteApiCall = new GPNicheApiCall("messaging.delete_thread", session.getApiAuth());
				remoteApiCall.setParam("thread_id", messagesToDelete.get(i).toString());
				remoteApiCall.call(false);
				
				publishProgress(++count);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The dialog may already be gone, so progress is applied only while it is showing.
			if (pd != null && pd.isShowing()) {
				pd.setProgress(progress[0]);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// The list is reloaded after all calls so deleted threads drop out of it.
			messagesAdapter.executeSearch();
		}
  		
  	}
}
