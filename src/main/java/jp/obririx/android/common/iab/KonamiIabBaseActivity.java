/*
 * Wraps an IabHelper in an Activity base class so subclasses can set up in-app billing, then buy,
 * query and consume items through the listener interfaces declared here. initializeIAB must run
 * first: it creates mHelper and starts asynchronous setup, whose callback sets mIsIabAvailable,
 * which canMakePayment reports. Each billing method hands its request to mHelper and, in the
 * helper's callback, forwards the result to the caller's listener, reordering or filtering
 * arguments where the shapes differ. Purchase results come back through onActivityResult, and
 * onDestroy disposes of the helper and clears the field.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

public class KonamiIabBaseActivity extends Activity {
	public static final String TAG = "KonamiIabBaseActivity";

	// 購入フローのリクエストコード
	static final int RC_IAB_REQUEST = 10573;

	/**
	 * Created by initializeIAB and set to null in onDestroy; only isSubscriptionsSupported checks
	 * it for null, so the other billing methods need a call to initializeIAB first and must not
	 * run after onDestroy.
	 */
	protected IabHelper mHelper;
	/**
	 * Stays false until the setup callback reports success with mHelper still set; setup is
	 * asynchronous, so this reads false right after initializeIAB returns.
	 */
	protected boolean mIsIabAvailable;

	public interface OnBuyFinishedListener {
		void onBuyFinished(IabResult result,
							Purchase info);
	}

	/**
	 * The list holds details only for requested SKUs the inventory knew, and is empty rather than
	 * null when the query fails.
	 */
	public interface OnGetItemDetailsFinishedListener {
		void onGetItemDetailsFinished(IabResult result,
									List<SkuDetails> skus);
	}

	public interface OnGetInventoryFinishedListener {
		void onGetInventoryFinished(IabResult result,
									List<Purchase> infos);
	}

	/**
	 * Arguments come result first, the reverse of the helper's own consume callback.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabResult result,
									Purchase info);
	}

	// ------------------------------------------------------------------
	// Activity interface

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIsIabAvailable = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Swallowing the exception here lets the next step still clear mHelper.
		try {
			if (mHelper != null)
				mHelper.dispose();
		}
		catch (Exception e) {
			// 破棄時の例外は無視する
		}
		// A setup callback arriving after this point sees null and reports billing as unavailable.
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true when it took the result of a purchase flow; any other
		// result goes on to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ------------------------------------------------------------------
	// IAB interface

	protected void initializeIAB(String base64EncodedPublicKey, boolean enableDebugLogging, final KonamiIabInitializationFinishedListener listener) {
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(enableDebugLogging);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// The listener gets true only when setup succeeded and mHelper is still set when the
		// callback runs; both failure branches pass false.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					mIsIabAvailable = false;
					listener.onInitializationFinished(mIsIabAvailable);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					mIsIabAvailable = false;
					listener.onInitializationFinished(mIsIabAvailable);
					return;
				}

				// IAB is fully set up.
				mIsIabAvailable = true;
				listener.onInitializationFinished(mIsIabAvailable);
			}
		});
	}

	/**
	 * Same setup without a listener: the outcome is visible only through canMakePayment once the
	 * callback has run.
	 */
	protected void initializeIAB(String base64EncodedPublicKey, boolean enableDebugLogging) {
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(enableDebugLogging);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					mIsIabAvailable = false;
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					mIsIabAvailable = false;
					return;
				}

				// IAB is fully set up.
				mIsIabAvailable = true;
			}
		});
	}

	public boolean canMakePayment() {
		return mIsIabAvailable;
	}

	public boolean isSubscriptionsSupported() {
		if (mHelper == null)
			return false;
		return mHelper.subscriptionsSupported();
	}

	public void buyItem(final String sku, final OnBuyFinishedListener listener, String developerPayload) {
		// RC_IAB_REQUEST is the request code that onActivityResult later hands to the helper to
		// finish this purchase.
		mHelper.launchPurchaseFlow(this, sku, RC_IAB_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				listener.onBuyFinished(result, purchase);
			}
		}, developerPayload);
	}

	public void getInventory(final OnGetInventoryFinishedListener listener) {
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// Flattens the Inventory to its list of purchases before handing it on.
				listener.onGetInventoryFinished(result, inventory.getAllPurchases());
			}
		});
	}

	public void getItemDetails(final String [] skus, final OnGetItemDetailsFinishedListener listener) {
		Log.d(TAG, "getItemDetails[Array]");
		// Arrays.asList gives a fixed-size view of the caller's array, keeping the SKUs in their
		// given order.
		List<String> additionalSkuList = Arrays.asList(skus);
		mHelper.queryInventoryAsync(true, additionalSkuList,
				new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result,
							Inventory inventory) {
						List<SkuDetails> details = new ArrayList<SkuDetails>();
						if (result.isSuccess()) {
							// Walking the original array keeps request order and drops SKUs
							// without details: requesting {a, b, c} where only a and c are known
							// yields [a, c]; a SKU listed twice is added twice.
							for (String sku : skus) {
								SkuDetails detail = inventory.getSkuDetails(sku);
								if (detail != null) {
									details.add(detail);
								}
							}
						}
						// Reached on failure too, with the empty list.
						listener.onGetItemDetailsFinished(result, details);
					}
				});
	}

	public void getItemDetail(final String sku, final OnGetItemDetailsFinishedListener listener) {
		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(sku);
		mHelper.queryInventoryAsync(true, additionalSkuList,
				new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result,
							Inventory inventory) {
						List<SkuDetails> details = new ArrayList<SkuDetails>();
						if (result.isSuccess()) {
							SkuDetails detail = inventory.getSkuDetails(sku);
							if (detail != null) {
								details.add(detail);
							}
						}
						listener.onGetItemDetailsFinished(result, details);
					}
				});
	}

	public void consumeItem(Purchase info, final OnConsumeFinishedListener listener) {
		// The helper supplies (purchase, result); they are swapped into the listener's (result,
		// info) order.
		mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				listener.onConsumeFinished(result, purchase);
			}
		});
	}
}
