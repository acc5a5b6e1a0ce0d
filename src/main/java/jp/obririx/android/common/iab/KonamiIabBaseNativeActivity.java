/*
 * Offers the same in-app billing wrapper for a NativeActivity, but hands results to native code
 * through the four native methods instead of Java listeners. Each billing request is posted with
 * runOnUiThread, so callers on other threads, such as native ones, have the helper used on the UI
 * thread. initializeIAB creates mHelper and starts asynchronous setup whose callback sets
 * mIsIabAvailable; the other requests need that helper in place. Purchase results return through
 * onActivityResult, and onDestroy disposes of the helper and nulls the field.
 */
package jp.obririx.android.common.iab;

import android.app.NativeActivity;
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

public class KonamiIabBaseNativeActivity extends NativeActivity {
	public static final String TAG = "KonamiIabBaseNativeActivity";

	// 購入フローのリクエストコード
	static final int RC_IAB_REQUEST = 10573;

	/**
	 * Assigned by initializeIAB and cleared in onDestroy; the posted runnables read it when they
	 * run on the UI thread, not when the public method was called.
	 */
	protected IabHelper mHelper;
	/**
	 * False until the setup callback sees success with mHelper still set.
	 */
	protected boolean mIsIabAvailable;

	// ------------------------------------------------------------------
	// native method wrapper

	public native void nativeOnBuyFinished(IabResult result, Purchase info);

	/**
	 * Called from the inventory callback with the inventory's purchases.
	 */
	public native void nativeOnGetInventoryFinished(IabResult result,
			List<Purchase> infos);

	/**
	 * Shared by getItemDetails and getItemDetail; on failure it receives an empty list, not null.
	 */
	public native void nativeOnGetItemDetailsFinished(IabResult result,
			List<SkuDetails> skus);

	/**
	 * Receives result first, the reverse of the helper's consume callback.
	 */
	public native void nativeOnConsumeFinished(IabResult result, Purchase info);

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

		// Any exception from dispose is dropped so the field below is still cleared.
		try {
			if (mHelper != null)
				mHelper.dispose();
		} catch (Exception e) {
			// 破棄時の例外は無視する
		}
		// A setup callback that arrives later sees null here and reports billing as unavailable.
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true when it took a purchase-flow result; others go to
		// NativeActivity.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ------------------------------------------------------------------
	// IAB interface

	protected void initializeIAB(String base64EncodedPublicKey,
			boolean enableDebugLogging,
			final KonamiIabInitializationFinishedListener listener) {
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(enableDebugLogging);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// The listener is told true only when setup succeeded and mHelper survived until the
		// callback; each failure branch passes false.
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
	 * Variant without a listener: callers learn the outcome only by polling canMakePayment after
	 * setup completes.
	 */
	protected void initializeIAB(String base64EncodedPublicKey,
			boolean enableDebugLogging) {
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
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
		// Reports false rather than failing when no helper exists yet or it was already destroyed.
		return mHelper.subscriptionsSupported();
	}

	public void buyItem(final String sku, final String developerPayload) {
		// Posting to the UI thread lets native callers start the purchase flow, which needs this
		// activity as its host.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// RC_IAB_REQUEST is the request code onActivityResult later passes to the helper
				// to finish this purchase.
				mHelper.launchPurchaseFlow(KonamiIabBaseNativeActivity.this,
						sku, RC_IAB_REQUEST,
						new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(
									IabResult result, Purchase purchase) {
								nativeOnBuyFinished(result, purchase);
							}
						}, developerPayload);
			}
		});
	}

	public void getInventory() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result,
							Inventory inventory) {
						// The inventory is flattened to its purchase list before crossing to
						// native code.
						nativeOnGetInventoryFinished(result,
								inventory.getAllPurchases());
					}
				});
			}
		});
	}

	public void getItemDetails(final String[] skus) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "getItemDetails[Array]");
				// A fixed-size view over the captured array, so the query sees the SKUs in caller
				// order.
				List<String> additionalSkuList = Arrays.asList(skus);
				mHelper.queryInventoryAsync(true, additionalSkuList,
						new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(
									IabResult result, Inventory inventory) {
								List<SkuDetails> details = new ArrayList<SkuDetails>();
								if (result.isSuccess()) {
									// Iterating the captured array keeps request order and skips
									// SKUs the inventory lacks: asking for {a, b} when only b is
									// known sends [b]; a repeated SKU is sent twice.
									for (String sku : skus) {
										SkuDetails detail = inventory
												.getSkuDetails(sku);
										if (detail != null) {
											details.add(detail);
										}
									}
								}
								nativeOnGetItemDetailsFinished(result, details);
							}
						});
			}
		});
	}

	public void getItemDetail(final String sku) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The single SKU is wrapped in a one-element list because the query takes a list.
				List<String> additionalSkuList = new ArrayList<String>();
				additionalSkuList.add(sku);
				mHelper.queryInventoryAsync(true, additionalSkuList,
						new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(
									IabResult result, Inventory inventory) {
								List<SkuDetails> details = new ArrayList<SkuDetails>();
								if (result.isSuccess()) {
									SkuDetails detail = inventory
											.getSkuDetails(sku);
									if (detail != null) {
										details.add(detail);
									}
								}
								// Called on failure as well, with an empty list.
								nativeOnGetItemDetailsFinished(result, details);
							}
						});
			}
		});
	}

	public void consumeItem(final Purchase purchase) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The callback's purchase parameter shadows the captured one; the helper's copy is
				// what reaches native code.
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						// Swaps the helper's (purchase, result) order into the native method's
						// (result, info) order.
						nativeOnConsumeFinished(result, purchase);
					}
				});
			}
		});
	}
}
