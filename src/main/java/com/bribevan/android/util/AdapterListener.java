/*
 * Defines a callback for adapter events; each AdapterEvent keeps a fixed numeric code from 1 to 8,
 * and onAdapterEvent takes any extra parameters.
 */
package com.bribevan.android.util;

public abstract class AdapterListener {
	public enum AdapterEvent {
		NEW_REQUEST(1), 
		LOAD_SUCCESS(2), 
		LOAD_EMPTY(3), 
		LOAD_FAIL(4), 
		LOAD_TIMEOUT(5), 
		PROFILE_CLICK(6),
		QUICK_CHAT_CLICK(7),
		SEND_WINK_CLICK(8);

		private Integer code;
		private AdapterEvent(int code) {
			this.code = code;
		}
		public Integer getCode() { return code; }
	};

	public abstract void onAdapterEvent(AdapterEvent e, Object ... params);
}
