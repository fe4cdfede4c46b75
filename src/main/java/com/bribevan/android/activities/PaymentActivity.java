package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevan.android.BillingProduct;
import com.bribevan.android.R;
import com.bribevan.android.adapters.SearchResultAdapter;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sells a subscription through the billing service, beside either one passed-in profile or a few
 * featured search results.
 */
public class PaymentActivity extends MenuActivity {

	private Context mContext;
	public static final int RC_SUBSCRIPTION = 1000;
	private View paymentDefaultResults;
	private View searchResultLayout;
	private TextView paymentTitle;
	private Button paymentButton;
	private Integer sduid = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment_joinpre);
		
		// Profile to display, if one was passed in
		if(getIntent().getExtras() != null) {
			// The extra is parsed whenever any extras exist; a missing or non-numeric "sduid"
			// throws here.
			sduid = Integer.parseInt(getIntent().getStringExtra("sduid"));
		}
		
		// Halt loading until login state has been checked
		if(isPageBlocked(true, false)) {
			return;
		}

		// If the user is already a paying member, finish the activity
		if(session.isPayingMember()) {
			Toast.makeText(this, getString(R.string.AlreadyPaid), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Load available billing products
		loadAvailableProducts();

		// Keep a reference to this activity
		mContext = this;
		
		paymentTitle = (TextView) findViewById(R.id.paymentTitle);
		
		// Hide the search result display by default
		searchResultLayout = findViewById(R.id.searchResultLayout);
		searchResultLayout.setVisibility(View.GONE);
		paymentDefaultResults = findViewById(R.id.paymentDefaultResults);
		searchResultLayout.setVisibility(View.GONE);
		
		// Join button
		paymentButton = (Button) findViewById(R.id.paymentButton);
		paymentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickView) {
				// Arrays are sized to all products, but null products are skipped, so trailing
				// slots stay null; the dialog lists only the first productCount entries.
				final String[] billingOptions = new String[billingProducts.size()];
				final BillingProduct products[] = new BillingProduct[billingProducts.size()];
				int productCount = 0;
				for(BillingProduct product : billingProducts.values()) {
					if(product != null) {
						billingOptions[productCount] = product.getDescription() +" - "+ product.getPrice();
						products[productCount] = product;
						++productCount;
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(getString(R.string.JoinPageSelectSubscription))
		        .setItems(Arrays.copyOf(billingOptions, productCount), new DialogInterface.OnClickListener() {							
					public void onClick(DialogInterface dialog, int which) {
						// Dismiss the dialog
						dialog.dismiss();
						
						// Get the selected product object
						final BillingProduct selectedProduct = (BillingProduct) products[which];
						// The product is checked for null before use; otherwise an "Unsupported
						// product" toast is shown.
						if(selectedProduct != null)
						{
							try {					

								// Prompt the user for payment giving the option to cancel the payment flow
								Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), selectedProduct.getProductId(), selectedProduct.getType().toString(), session.getString("duid"));
								PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
								// The result comes back to onActivityResult under RC_SUBSCRIPTION.
								startIntentSenderForResult(pendingIntent.getIntentSender(), RC_SUBSCRIPTION, new Intent(), 0, 0, 0);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(mContext, getString(R.string.PurchaseFailedMessage), Toast.LENGTH_SHORT).show();
							}
						}
						else
							Toast.makeText(mContext, "Unsupported product", Toast.LENGTH_SHORT).show();
					}});     
		        AlertDialog alertDialog = builder.create();
		        alertDialog.show();	
			}
		});
		
		if(sduid != null) {
			// Fetch the profile information to display
			GPNicheApiCall remoteApi = new GPNicheApiCall("user.profile", session.getApiAuth());
			remoteApi.setParam("my_duid", session.getString("duid"));
			remoteApi.setParam("profile_duid", sduid.toString());
			remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
				public void onResponse(boolean success, JSONObject jsonResponse) {
					// A failed call or null result falls back to the featured results.
					if(success && !jsonResponse.isNull("result")) {
						displayProfile(jsonResponse.optJSONObject("result"));
					}
					else {
						displayDefaultResults();
					}
				}
			});
			remoteApi.call();
		}
		else {
			displayDefaultResults();
		}
		
		// Update the logo in the title bar
		titleBar.setLogo(R.drawable.logo_top);
	}
	
    // Listen for the result of the subscription purchase flow
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed flow started by this screen is processed; cancellations and other
        // request codes are ignored.
        if(resultCode == RESULT_OK && requestCode == RC_SUBSCRIPTION) {

        	// Get the purchase data string and signature
        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    		
    		// Attempt processing of the subscription transaction
    		processSubscription(purchaseData, signature, true);
        }
    }

    @Override
    protected void onUpgradeComplete(boolean success) {

    	// Check if purchase was successful
    	if(success) {
			// Show a message to the user that purchase was successful
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			AlertDialog alertDialog = alertDialogBuilder
			        .setTitle(getString(R.string.PurchaseSuccessTitle))
			        .setMessage(getString(R.string.PurchaseSuccessMessage))
			        .setCancelable(false)
			        .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
				            
			                dialog.cancel();
			        		
			                // Take them back to the dashboard
			        		Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
			        		// CLEAR_TOP drops activities above an existing dashboard, so back does
			        		// not return to the payment screen.
			        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        		finish();
			         		startActivity(i);
			            }
			          })
			        .create();
			 
			        alertDialog.show();
    	}
    	else {
			// Show a message to the user that purchase failed
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			AlertDialog alertDialog = alertDialogBuilder
			        .setTitle(getString(R.string.PurchaseFailedTitle))
			        .setMessage(getString(R.string.PurchaseFailedMessage))
			        .setCancelable(false)
			        .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			            }
			          })
			        .create();
			 
			        alertDialog.show();
    	}
    }
	
	/**
	 * Shows the generic heading and fills the default area with featured profiles.
	 */
	private void displayDefaultResults() {
		// Update the title text
		paymentTitle.setText(getString(R.string.payment_heading1));
		
		// Update view visibility
		searchResultLayout.setVisibility(View.GONE);
		paymentDefaultResults.setVisibility(View.VISIBLE);
		
		// See if any featured search results can be displayed
		final SearchResultAdapter sra = new SearchResultAdapter(PaymentActivity.this, R.layout.searchresult_medium);
		sra.setDashboardFeatured();
		sra.executeSearch();
		// The listener is set after executeSearch, so an event raised before this line would be
		// missed.
		sra.setAdapterListener(new AdapterListener() {			
			public void onAdapterEvent(AdapterEvent event, Object... params) {
				switch(event) {
					case LOAD_SUCCESS:
						// Adds positions 0 to 3, as far as there are results.
						for(int i = 0; i < 4 && i < sra.getCount(); ++i) {
							((ViewGroup) paymentDefaultResults).addView(sra.getView(i, null, null));
						}
						break;
				}
			}
		});
	}
	
	private void displayProfile(JSONObject profileData) {
		
		// With no profile data the page falls back to the featured results.
		if(profileData == null) {
			displayDefaultResults();
			return;
		}
		
		// Update the title text
		paymentTitle.setText(getString(R.string.payment_heading2));
		
		// Update view visibility
		searchResultLayout.setVisibility(View.VISIBLE);
		paymentDefaultResults.setVisibility(View.GONE);
		
		// Profile image, if the profile has any photos
		ImageView profileImage = (ImageView) searchResultLayout.findViewById(R.id.profileImage);
		// A missing "photos" counts as an empty array, which yields a null firstPhoto and no image.
		JSONArray photos = profileData.optJSONArray("photos") != null ? profileData.optJSONArray("photos") : new JSONArray();
		JSONObject firstPhoto = photos.optJSONObject(0);
		if(firstPhoto != null) {
			ImageLoader.getInstance().displayImage(firstPhoto.optJSONObject("url").optString("small"), profileImage);
		}
			
		// Username
		TextView profileUsername = (TextView) searchResultLayout.findViewById(R.id.profileUsername);
		profileUsername.setText(profileData.optString("username"));
		
		// Age/gender, Location
		TextView profileInfo = (TextView) searchResultLayout.findViewById(R.id.profileInfo);
		StringBuilder sb = new StringBuilder();
		sb.append(profileData.optString("age")).append("/");
		String genderString = "?";
		if(profileData.optString("gender").equals("MAN")) {
			genderString = getString(R.string.Male);
		}
		else if(profileData.optString("gender").equals("WOMAN")) {
			genderString = getString(R.string.Female);
		}
		else if(profileData.optString("gender").equals("COUPLE")) {
			genderString = getString(R.string.Couple);
		}
		// Only the first letter of the gender label is shown, e.g. age 34 and "Female" give "34/F,
		// " plus the location; an unknown gender shows "?".
		sb.append(genderString.substring(0,1).toUpperCase(Locale.getDefault())).append(", ").append(profileData.optString("location"));
		profileInfo.setText(sb.toString());

		// Photo count
		TextView profilePhotos = (TextView) searchResultLayout.findViewById(R.id.profilePhotos);
		sb = new StringBuilder();
		// One photo takes the singular label, any other count including zero the plural.
		sb.append(photos.length()).append(" ").append( mContext.getString((photos.length() == 1) ? R.string.Photo : R.string.Photos));
		profilePhotos.setText(sb.toString());

		// Last Login/Online Status
		TextView profileLastLogin = (TextView) searchResultLayout.findViewById(R.id.profileLastLogin);
		sb = new StringBuilder();
		sb.append(mContext.getString(R.string.LastLogin)).append(": ");
		// Online profiles show the online label in place of the last login time.
		if(profileData.optString("online_status").equals("ONLINE")) {
			sb.append(mContext.getString(R.string.OnlineNow));
		}
		else {
			sb.append(profileData.optString("last_login"));
		}
		profileLastLogin.setText(sb.toString());
	}
}
