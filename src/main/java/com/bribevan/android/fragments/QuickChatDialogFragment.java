/*
 * Lets the user pick one of the server's quick chat messages and send it to the member given by
 * duid, in a dialog that only its own buttons or the send reply can close. The option list is
 * fetched with messaging.get_quick_chat into a static array shared by every instance, so later
 * dialogs reuse it. updateSpinner fills the spinner once both the view and the options exist,
 * whichever arrives last. Sending disables the controls and shows the sending box. It then calls
 * messaging.send_quick_chat with the chosen key, asks MenuActivity to hide the dialog, and reports
 * the success flag to the listener. The host activity must be MenuActivity.
 */
package com.bribevan.android.fragments;

import android.app.Dialog;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.activities.MenuActivity;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Session;

import java.util.Iterator;

import org.json.JSONObject;

public class QuickChatDialogFragment extends DialogFragment {
	
	/**
	 * Called once when the send reply arrives, with the API's success flag.
	 */
	public interface QuickChatListener {
		public void onSent(boolean success);
	}

	/**
	 * Static, so options survive across instances. The array stays empty until a fetch returns a
	 * "result" object, and its order follows the key order of that JSON object.
	 */
	private static KeyValuePair[] quickChatOptions = new KeyValuePair[0];
	
	private ViewGroup quickChatMainLayout;
	private ViewGroup quickChatSendingMessageBox;
	private TextView quickChatTitleUsername;
	private Spinner quickChatMessageSpinner;
	private Button quickChatUpgradeButton;
	private Button quickChatCancelButton;
	private Button quickChatSendButton;
	
	/**
	 * The listener is a plain field, not an argument, so a recreated instance has none unless it
	 * is set again.
	 */
	private QuickChatListener listener = null;
	
	/**
	 * duid and username go into the arguments Bundle so that they survive recreation.
	 */
	public static QuickChatDialogFragment newInstance(int duid, String username) {
		QuickChatDialogFragment frag = new QuickChatDialogFragment();
		Bundle args = new Bundle();
		args.putInt("duid", duid);
		args.putString("username", username);
		frag.setArguments(args);
		return frag;
	}
	
	public int getDuid() {
		// Falls back to 0 when no duid was passed.
		return getArguments().getInt("duid", 0);
	}
	
	public String getUsername() {
		return getArguments().getString("username");
	}
	
	public void setListener(QuickChatListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Back presses and outside touches do not close the dialog.
		setCancelable(false);
		
		// Options are fetched only while none are cached. A reply without a result leaves the
		// array empty, so the next dialog fetches again.
		if (quickChatOptions == null || quickChatOptions.length == 0) {
			// The session is read from Session itself: a dialog restored with its activity is
			// created before the activity has taken its session.
			GPNicheApiCall remoteApi = new GPNicheApiCall("messaging.get_quick_chat",
					Session.getInstance(getActivity()).getApiAuth());
			remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
				@Override
				public void onResponse(boolean success, JSONObject jsonResponse) {
					// The success flag is ignored here. Without a "result" object nothing changes
					// and the spinner stays disabled.
					JSONObject options = jsonResponse.optJSONObject("result");
					if (options != null) {
						Iterator<String> iter = options.keys();
						// The array is sized from the object's key count, and i advances in step
						// with the key iterator.
						quickChatOptions = new KeyValuePair[options.length()];
						for (int i = 0; iter.hasNext(); i++) {
							String key = iter.next();
							String value = options.optString(key);
							quickChatOptions[i] = new KeyValuePair(key, value);
						}
						// This may run before onCreateView. updateSpinner then returns early, and
						// onCreateView fills the spinner later.
						updateSpinner();
					}
				}
			});
			remoteApi.call();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // A window feature must be requested before content is set, so it is done while the dialog
	    // is built.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}

	@Override
	public void onStart() {
	    super.onStart();

	    // safety check
	    if (getDialog() != null) {
	    	// Widens the dialog to full width, with its height wrapping the content.
	    	getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_quick_chat, container, false);
		
		quickChatMainLayout = view.findViewById(R.id.quickChatMainLayout);
		quickChatMainLayout.setVisibility(View.VISIBLE);
		
		quickChatSendingMessageBox = view.findViewById(R.id.quickChatSendingMessageBox);
		quickChatSendingMessageBox.setVisibility(View.GONE);
		
		quickChatTitleUsername = view.findViewById(R.id.quickChatTitleUsername);
		quickChatTitleUsername.setText(getUsername());
		
		quickChatMessageSpinner = view.findViewById(R.id.quickChatMessageSpinner);
		// The spinner stays disabled until updateSpinner has options to give it.
		quickChatMessageSpinner.setEnabled(false);
		
		quickChatUpgradeButton = view.findViewById(R.id.quickChatUpgradeButton);
		// A multiply of 0 plus an add colour replaces the background's RGB with the header text
		// colour.
		quickChatUpgradeButton.getBackground().setColorFilter(new LightingColorFilter(0x00000000, getResources().getColor(R.color.header_text_color)));
		quickChatUpgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MenuActivity) getActivity()).hideQuickChatDialog();
				((MenuActivity) getActivity()).redirectPaymentPage(String.valueOf(getDuid()));
			}
		});
		// Paying members are not offered the upgrade.
		if (((MenuActivity) getActivity()).getSession().isPayingMember()) {
			quickChatUpgradeButton.setVisibility(View.GONE);
		}
		
		quickChatCancelButton = view.findViewById(R.id.quickChatCancelButton);
		quickChatCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MenuActivity) getActivity()).hideQuickChatDialog();
			}
		});
		
		quickChatSendButton = view.findViewById(R.id.quickChatSendButton);
		quickChatSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling every input first means send cannot be pressed twice while the request
				// is in flight.
				quickChatMessageSpinner.setEnabled(false);
				quickChatCancelButton.setEnabled(false);
				quickChatSendButton.setEnabled(false);
				quickChatMainLayout.setVisibility(View.GONE);
				quickChatSendingMessageBox.setVisibility(View.VISIBLE);
				
				// Send is enabled only after updateSpinner has set an adapter of KeyValuePair, so
				// the cast matches.
				KeyValuePair item = (KeyValuePair) quickChatMessageSpinner.getSelectedItem();
				Log.v("Meetlocals", "SELECTED: " + item.getKey() + ": " + item.getValue());
				
				GPNicheApiCall remoteApi = new GPNicheApiCall("messaging.send_quick_chat",
						((MenuActivity) getActivity()).getSession().getApiAuth());
				remoteApi.setParam("fduid", String.valueOf(getDuid()));
				// The server gets the option's key, while the spinner shows its value.
				remoteApi.setParam("quick_chat_msg", item.getKey());
				remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
					@Override
					public void onResponse(boolean success, JSONObject jsonResponse) {
						// After a recreation (e.g. a rotation) this instance is detached and has no
						// activity to close it in.
						if (getActivity() != null) {
							((MenuActivity) getActivity()).hideQuickChatDialog();
						}
						if (listener != null) {
							listener.onSent(success);
						}
					}
				});
				remoteApi.call();
			}
		});
		// Disabled until updateSpinner has filled the spinner.
		quickChatSendButton.setEnabled(false);
		
		// Covers options that were already cached or that arrived before the view existed.
		updateSpinner();
		
		return view;
	}
	
	private void updateSpinner() {
		// Nothing to show until both the view and the options exist; either order of arrival ends
		// up filling the spinner. A detached instance (after a recreation) has nothing to fill.
		if (quickChatMessageSpinner == null || quickChatOptions == null || quickChatOptions.length == 0 || getActivity() == null) {
			return;
		}
		
		// ArrayAdapter shows each item's toString, so the value text is displayed.
		ArrayAdapter<KeyValuePair> adapter = new ArrayAdapter<KeyValuePair>(getActivity(), android.R.layout.simple_spinner_item, quickChatOptions);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_wrap);
		quickChatMessageSpinner.setAdapter(adapter);
		quickChatMessageSpinner.setEnabled(true);
		quickChatSendButton.setEnabled(true);
	}

	/**
	 * Pairs a server-side option key with the text shown to the user.
	 */
	private static class KeyValuePair {
		private String key;
		private String value;
		
		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}
}
