package com.bribevan.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.activities.MenuActivity;
import com.bribevan.android.util.GPNicheApiCall;

import org.json.JSONObject;

public class SendWinkDialogFragment extends DialogFragment {
	
	public interface SendWinkListener {
		public void onSent(boolean success);
	}

	private TextView sendWinkMessage;
	
	private SendWinkListener listener = null;
	
	public static SendWinkDialogFragment newInstance(int duid, String username) {
		SendWinkDialogFragment frag = new SendWinkDialogFragment();
		Bundle args = new Bundle();
		args.putInt("duid", duid);
		args.putString("username", username);
		frag.setArguments(args);
		return frag;
	}
	
	public int getDuid() {
		return getArguments().getInt("duid", 0);
	}
	
	public String getUsername() {
		return getArguments().getString("username", null);
	}
	
	public void setListener(SendWinkListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Not cancelable, so the user cannot dismiss it while the request is in flight; the
		// response handler closes it.
		setCancelable(false);
		
		// The wink is sent as soon as the fragment is created; the dialog only shows a waiting
		// message until the reply. A dialog restored after the activity is recreated (e.g. a
		// rotation) sent its wink already, and its reply goes to the instance that sent it, so it
		// closes instead of sending a second one.
		if (savedInstanceState != null) {
			dismiss();
			return;
		}
		GPNicheApiCall remoteApi = new GPNicheApiCall("messaging.send_wink",
				((MenuActivity) getActivity()).getSession().getApiAuth());
		remoteApi.setParam("fduid", String.valueOf(getDuid()));
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				// After a recreation this instance is detached and has no activity to close it in.
				if (getActivity() != null) {
					((MenuActivity) getActivity()).hideSendWinkDialog();
				}
				if (listener != null) {
					listener.onSent(success);
				}
			}
		});
		remoteApi.call();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_send_wink, container, false);
		
		sendWinkMessage = view.findViewById(R.id.sendWinkMessage);
		sendWinkMessage.setVisibility(View.VISIBLE);
		
		return view;
	}
	
}
