/*
 * A View that inflates the payment_button layout and keeps the four text views it holds: duration,
 * description, cost and cost term. Each getter and setter reads or writes the text of one of those
 * views. Getters convert the CharSequence to a String. The views are looked up once in the
 * constructor, so the accessors always work on that one inflated tree held in mainView.
 */
package com.bribevan.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bribevan.android.R;

/**
 *  View for built in payment amounts
 */
public class PaymentButton extends View {
	public View mainView;
	public TextView paymentDuration;
	public TextView paymentDescription;
	public TextView paymentCost;
	public TextView paymentCostTerm;

	public PaymentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// Inflated with a null root, so the tree is not attached to any parent by this call.
			mainView = inflater.inflate(R.layout.payment_button, null);
		}
		
		// These ids must exist in payment_button, or the lookups find nothing.
		paymentDuration = mainView.findViewById(R.id.paymentDuration);
		paymentDescription = mainView.findViewById(R.id.paymentDescription);
		paymentCost = mainView.findViewById(R.id.paymentCost);
		paymentCostTerm = mainView.findViewById(R.id.paymentCostTerm);
	}
	
	public String getDurationText() {
		return paymentDuration.getText().toString();
	}
	
	public void setDurationText(String text) {
		paymentDuration.setText(text);
	}
	
	public String getDescriptionText() {
		return paymentDescription.getText().toString();
	}
	
	public void setDescriptionText(String text) {
		paymentDescription.setText(text);
	}
	
	public String getCostText() {
		return paymentCost.getText().toString();
	}
	
	public void setCostText(String text) {
		paymentCost.setText(text);
	}

	public String getCostTermText() {
		return paymentCostTerm.getText().toString();
	}
	
	public void setCostTermText(String text) {
		paymentCostTerm.setText(text);
	}
}
