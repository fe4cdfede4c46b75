/*
 * Shows the upload guidelines layout in a dialog with no title that back presses and outside
 * touches do not close. Its close button asks the hosting EditPhotosActivity to hide the dialog,
 * so that activity must be the host.
 */
package com.bribevan.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.bribevan.android.R;
import com.bribevan.android.activities.EditPhotosActivity;

public class UploadGuidelinesDialogFragment extends DialogFragment {
	
	public static final String DIALOG_TAG = "upload_guidelines";
	
	public interface SendWinkListener {
		public void onSent(boolean success);
	}

	private Button uploadGuidelinesClose;
	
	
	public static UploadGuidelinesDialogFragment newInstance() {
		return new UploadGuidelinesDialogFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the close button ends the dialog.
		setCancelable(false);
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
		View view = inflater.inflate(R.layout.upload_guidelines_dialog, container, false);
		
		uploadGuidelinesClose = view.findViewById(R.id.uploadGuidelinesClose);
		// Closing is left to the activity rather than calling dismiss here. The cast fails if the
		// host is any other activity.
		uploadGuidelinesClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditPhotosActivity) getActivity()).hideUploadGuidelinesDialog();
			}
		});
				
		return view;
	}
	
}
