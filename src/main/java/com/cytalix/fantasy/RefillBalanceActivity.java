/*
 * Lists coin packages from Google Play in-app billing and sends purchases to the server for
 * verification. onCreate binds to the Play billing service and loads the user profile. When the
 * service connects, one background task re-verifies purchases Play already reports as owned. A
 * second fetches the server's denominations, asks Play for their details and lists them sorted by
 * price. A tap on a price starts the Play purchase flow, whose result reaches onActivityResult and
 * goes to PaymentGoogleVerifyTask; onTaskComplete returns RESULT_OK and closes once a verification
 * is approved. mService is null until the service connects and again after it disconnects.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.cytalix.fantasy.async.PaymentDenominationsTask;
import com.cytalix.fantasy.async.PaymentGoogleVerifyTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.payment.PaymentDenoninationItem;
import com.cytalix.fantasy.components.api.user.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RefillBalanceActivity extends BaseActivity implements OnTaskCompleteListener {

	/**
	 * Matches the purchase flow's result in onActivityResult to the flow started by a price
	 * button.
	 */
	public static final int PURCHASE_SENDER_REQUEST_CODE = 1028;
	
	AsyncTaskManager mAsyncTaskManager;
	
	IInAppBillingService mService;

	ViewGroup mSkuList;
	
	/**
	 * Set when UserPofileTask succeeds; its id is sent as the purchase payload.
	 */
	Profile mUserProfile;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == PURCHASE_SENDER_REQUEST_CODE) {

			if (resultCode == RESULT_OK) {
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				Log.i("INAPP", "" + purchaseData);
				Log.i("INAPP", "" + dataSignature);
				try {
					// The success alert appears only if the purchase data parses as JSON;
					// verification is started either way.
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					alert(getString(R.string.purchase_success));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The purchase data and signature go to the server through the task manager, so
				// the outcome reaches onTaskComplete.
				mAsyncTaskManager.setupTask(new PaymentGoogleVerifyTask(this, purchaseData, dataSignature, mService));
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		setContentView(R.layout.refill_balance);

		mSkuList = (ViewGroup) findViewById(R.id.skuList);

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the bind to the Play Store package makes the intent explicit, which
		// bindService requires on Android 5.0 and later.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// The profile loads while the service is still binding; the purchase listener needs both.
		mAsyncTaskManager.setupTask(new UserPofileTask(this));
	}

	@Override
	protected void onDestroy() {
		// Unbinds only while connected; any exception from unbinding is ignored.
		if (mService != null) {
			try {
				unbindService(mServiceConn);
			} catch (Exception e) {/*nothing*/
			}
		}
		super.onDestroy();
	}

	View.OnClickListener mOnPurchaseButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The tag holds the Play product id, set when the row was built from the SKU details.
			final String sku = (String) v.getTag();

			try {
				String customID = Integer.toString(mUserProfile.getId());
				// Uses billing API version 3 and type "inapp", and passes the user's profile id as
				// the purchase payload; any failure here is only logged.
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, "inapp", customID);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The flow's result comes back to onActivityResult with
				// PURCHASE_SENDER_REQUEST_CODE.
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						PURCHASE_SENDER_REQUEST_CODE, new Intent(), Integer.valueOf(0),
						Integer.valueOf(0), Integer.valueOf(0));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	ServiceConnection mServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mService = IInAppBillingService.Stub.asInterface(service);

			AsyncTask<Object,Object,Bundle> task1 = new AsyncTask<Object,Object,Bundle>() {
				protected Bundle doInBackground(Object... params) {
					try {
						// A null continuation token asks for the first page of owned purchases.
						Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
						return ownedItems;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
				protected void onPostExecute(Bundle ownedItems) {
					super.onPostExecute(ownedItems);
					if(ownedItems == null) return ;
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList =  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

						// The data, signature and SKU lists are parallel, so one index picks one
						// purchase from each.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);
							new PaymentGoogleVerifyTask(RefillBalanceActivity.this, purchaseData, signature, mService).execute();
						}
					}
				}
			};
			task1.execute();

			AsyncTask<Object,Object,Bundle> task2 = new AsyncTask<Object,Object,Bundle>() {
				protected Bundle doInBackground(Object... params) {
					// executeSync runs the server request on this background thread and returns
					// the failure, or null on success.
					PaymentDenominationsTask pdt = new PaymentDenominationsTask(RefillBalanceActivity.this) ;
					Exception e = pdt.executeSync();
					if(e != null) {
						e.printStackTrace();
						return null;
					}
					final ArrayList<String> skuList = new ArrayList<String>() ;
					for(PaymentDenoninationItem item : pdt.getPaymentDenoninations()) {
						Log.i("RBAL", "name: " + item.getName() + ", coins: " + item.getCoins() + ", price: " + item.getPrice());
						// Each denomination's name is used as the Play product id in the details
						// query.
						skuList.add(item.getName());
					}
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails;
					try {
						skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
						return skuDetails;
					} catch (RemoteException e1) {
						e1.printStackTrace();
						return null;
					}
				}
				protected void onPostExecute(Bundle skuDetails) {
					super.onPostExecute(skuDetails);
					
					final Activity activity = RefillBalanceActivity.this ;
					
					// Nothing is listed if the denominations or the Play query failed and returned
					// null.
					if(activity == null || skuDetails == null) return ;
					
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						mSkuList.removeAllViews();
						LayoutInflater li = activity.getLayoutInflater();
						// Sorts the purchase items by price
						class ViewPrice implements Comparable<ViewPrice> {
							View v;
							int price;
							@Override
							public int compareTo(ViewPrice another) {
								// Compares micro-units; 990000 against 1990000 gives a negative
								// value, so the cheaper item sorts first.
								return this.price - another.price;
							}
						}
						List<ViewPrice> items = new ArrayList<ViewPrice>() ;
						for (String thisResponse : responseList) {
							try {
								JSONObject object = new JSONObject(thisResponse);
								String sku = object.getString("productId");
								String price = object.getString("price");
								// Keeps only the title's first word, so "100 Coins (App)" would
								// show as "100".
								String title = object.getString("title").split(" ")[0].trim();
								String description = object.getString("description");
								int price_amount_micros = object.getInt("price_amount_micros");
								String type = object.getString("type");
								String price_currency_code = object.getString("price_currency_code");
								// Inflated against mSkuList for layout params but not attached
								// yet; rows are added only after sorting.
								View itemView = li.inflate(R.layout.topup_item, mSkuList, false);
								TextView btnPurchase = (TextView) itemView.findViewById(R.id.btn_purchase);
								((TextView) itemView.findViewById(R.id.name)).setText(title);
								((TextView) itemView.findViewById(R.id.btn_purchase)).setText(price);
								((View) itemView.findViewById(R.id.btn_purchase)).setTag(sku);
								btnPurchase.setOnClickListener(mOnPurchaseButtonClickListener);
								ViewPrice vp = new ViewPrice() ;
								vp.v = itemView ;
								vp.price = price_amount_micros ; 
								items.add(vp);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Sorting by price_amount_micros keeps the order numeric rather than
						// following the formatted price strings.
						Collections.sort(items);
						for(ViewPrice vpi : items) {
							mSkuList.addView(vpi.v);
						}
					}
					
				}
			};
			task2.execute();
			
		}
	};

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {

		if (task == null) {
			return;
		}

		if (task.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
			return;
		}

		Object result = null;

		try {
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null result means success here too; a profile is stored, and an approved verification
		// returns RESULT_OK and closes the screen.
		if (result == null) {
			if(task instanceof UserPofileTask) {
				mUserProfile = ((UserPofileTask) task).getProfile();
			} 
			if(task instanceof PaymentGoogleVerifyTask) {
				if( ((PaymentGoogleVerifyTask) task).isApproved() ) {
					alert("Payment was successfully verified");
					setResult(RESULT_OK);
					finish();
				} else {
					alert("Payment was not approved");
				}
			}
		} else {

			Exception e = (Exception) result;

			new AlertDialog.Builder(this).setMessage(mClient.translate(e.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			}).create().show();
		}

	}
}
