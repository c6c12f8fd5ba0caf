/*
 * Connects the in-app purchase plugin's callbacks to the static hooks on Blammo, turning store
 * events into game purchase responses, analytics revenue and lifetime value. The constructor
 * merges ADDITIONAL_IAP_MAPPING into the shared Blammo.IAP_HARDCODED_VALUES table, and the
 * purchase and owned-item callbacks read it to find USD prices. onConnected and onFailed set the
 * flags behind isBillingSupported. Store-query results are cached in queriedPrices for the price,
 * currency and title getters. Owned-item results hand at most one non-subscription receipt to the
 * game per call, tracked through pendingReceipt, and always clear Blammo.queryInProgress.
 */
package com.nordanix.blammo;

import android.app.Activity;
import android.util.Log;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class BlammoIAPEnvironment implements Callable<Activity>,
		AInAppPurchase.Callbacks {

	/**
	 * Set true together by onConnected and false together by onFailed; isBillingSupported needs
	 * both.
	 */
	private boolean iapSupported = false;
	private boolean subscriptionSupported = false;
	private boolean serviceConnected = false;
	/**
	 * Fallback SKU for failure and cancel callbacks that arrive with a null or empty SKU.
	 */
	public String currentSku = null;
	private Activity currentActivity = null;

	private final XLogger log = XLoggerFactory.getXLogger(getClass());

	/**
	 * Keyed by item.sku exactly as the store returned it, while the getters look up a lowercased
	 * id, so only lowercase keys can be found.
	 */
	private HashMap<String, ItemDescription> queriedPrices = new HashMap<String, ItemDescription>();

	/**
	 * Last non-subscription receipt passed to the game; once set, owned-item processing stops at
	 * the first non-subscription receipt.
	 */
	private Receipt pendingReceipt;

	private Map<String, String> ph;

	public BlammoIAPEnvironment(Activity activity) {
		log.entry(activity);
		currentActivity = activity;
		// ph must be assigned before loadExtraPropertyValues, which parses nothing while ph is
		// null.
		ph = Blammo.mUtil.getProperties();
		loadExtraPropertyValues();
	}

	/**
	 * Expects "sku,price;sku,price", e.g. "a.gems,1.99;a.coins,4.99" adds a.gems→1.99 and
	 * a.coins→4.99. A malformed entry (no comma, non-numeric price) throws inside the try, so
	 * entries before it are kept and later ones are skipped.
	 */
	private void loadExtraPropertyValues() {

		String additionalIapMapping = (String) (Blammo.mUtil
				.getProperty("ADDITIONAL_IAP_MAPPING"));
		String skuValue;
		if (ph != null && additionalIapMapping != null) {
			String[] mappings;
			try {
				mappings = additionalIapMapping.split(";");

				for (String property : mappings) {
					skuValue = property.split(",")[0];
					String value = property.split(",")[1];
					log.debug("adding {} with value {} to hardcoded IAP values...",
							skuValue, value);
					Blammo.IAP_HARDCODED_VALUES.put(skuValue,
							Double.parseDouble(value));

				}
			} catch (Exception ex) {
				log.error("Cannot parse map of ADDITIONAL_IAP_MAPPING", ex);
			}

			// Logs the whole shared table, including entries that were there before this merge.
			for (Map.Entry<String, Double> entry : Blammo.IAP_HARDCODED_VALUES.entrySet()) {
				log.debug("sku: {} value: {}", entry.getKey(), entry.getValue());
			}
		}
	}

	public Double getCurrencyMapping(String sku) {
		// Null when the SKU is unmapped; the key must match exactly, including case.
		return Blammo.IAP_HARDCODED_VALUES.get(sku);
	}

	public Double getCurrencyMappingInCents(String sku) {
		// The SKU must be mapped; a missing entry unboxes null and throws NullPointerException.
		return Blammo.IAP_HARDCODED_VALUES.get(sku) * 100;
	}

	/**
	 * Returns true if the Billing API is supported and the service is connected.
	 */
	public boolean isBillingSupported() {
		return iapSupported && serviceConnected;
	}

	/**
	 * Returns true if subscriptions are supported.
	 */
	public boolean isSubscriptionSupported() {
		return subscriptionSupported;
	}

	// Uppercases the last SKU segment (the one before last for "fake" SKUs).
	public String productToUpperCase(String sku) {
		log.entry(sku);
		if (sku == null)
			return "";

		// Example: "com.a.gems" becomes "com.a.GEMS", and "com.a.gems.fake" becomes
		// "com.a.GEMS.fake"; "fake" may appear anywhere in the SKU.
		String[] temp = sku.split("\\.");
		if (sku.contains("fake"))
			temp[temp.length - 2] = temp[temp.length - 2].toUpperCase();
		else
			temp[temp.length - 1] = temp[temp.length - 1].toUpperCase();
		sku = temp[0];
		for (int j = 1; j < temp.length; j++)
			sku += "." + temp[j];

		return sku;
	}

	@Override
	public Activity call() {
		// Returns the static Blammo.instance, not the activity given to the constructor.
		return Blammo.instance;
	}

	@Override
	public void onConnected() {
		log.entry();
		iapSupported = true;
		serviceConnected = true;
		// Flags are set before the refresh so that it sees billing as supported.
		Blammo.refreshIAP();
	}

	@Override
	public void onFailed(Throwable failure) {
		log.entry(failure);
		iapSupported = false;
		serviceConnected = false;
	}

	@Override
	public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
		log.entry(receipt, origin);
		// Subscriptions are reported and tracked but not confirmed; other types are also stored in
		// pendingReceipt and confirmed.
		if (receipt.type == InAppPurchaseType.SUBSCRIPTION) {
			String.format(
					"{\"nonce\":-100, \"orders\":[%s]}", receipt.data);
			Blammo.onPurchaseResponse(true, productToUpperCase(receipt.sku),
					receipt.data);
			Double iapMappedPrice = getCurrencyMapping(receipt.sku);
			// Revenue is logged only when the SKU has a mapped price and analytics exists, with
			// zero balances and no extra data.
			if (iapMappedPrice != null) {
				final Double value = iapMappedPrice;
				if (Blammo.analytics != null) {
					logInAppPurchase(value, receipt.sku, 0, 0, 0, null);
				}

			}
		} else {
			log.entry("onPurchaseSuccessful-onPurchaseResponse");
			boolean awarded = Blammo.onPurchaseResponse(true,
					productToUpperCase(receipt.sku), receipt.data);
			log.entry(awarded);
			Double iapMappedPrice = getCurrencyMapping(receipt.sku);
			if (iapMappedPrice != null) {
				final Double value = iapMappedPrice;
				if (Blammo.analytics != null) {
					logInAppPurchase(value, receipt.sku, 0, 0, 0, null);
				}
				log.entry(value);
			} else {
				log.debug("revenue tracking failed: {}", receipt.sku);
			}
			// dispatch confirmation to google play

			log.entry("onPurchaseSuccessful-confirm");
			pendingReceipt = receipt;
			// When this flag is set, the store confirmation is not sent from here.
			if (!BlammoRenderer.m_gvs_enabled_android)
			{
				Blammo.iapInstance.confirm(receipt.token, receipt.sku, receipt.type);
			}
			log.entry("onPurchaseSuccessful-done");
		}
	}

	public Receipt GetPendingReceipt()
	{
		return pendingReceipt;
	}

	@Override
	public void onPurchaseFailed(Throwable failure, String token, String sku,
			ResponseOrigin origin) {
		log.entry(failure, token, sku, origin);
		if (sku == null || sku.isEmpty())
			sku = currentSku;
		// origin and failure must be non-null, because their name and message go into the response
		// text.
		Blammo.onPurchaseResponse(
				false,
				productToUpperCase(sku),
				"Origin: " + origin.name() + ", token: " + token + ", failure: "
						+ failure.getMessage());
	}

	@Override
	public void onPurchaseCancelled(String sku) {
		log.entry(sku);
		if (sku == null || sku.isEmpty())
			sku = currentSku;
		Blammo.onPurchaseResponse(false, productToUpperCase(sku), "cancelled");
	}

	private static void putSecondsInGame(Map<String, Object> json,
			int secondsInGame) {
		// Adds "tig" only for values of 0 or more; the calls in this class all pass 0, so it is
		// always present.
		CollectionUtil.putIf(json, secondsInGame >= 0, "tig", secondsInGame);
	}

	/**
	 * Blammo.analytics must be non-null, as the callers check. The same jsonData goes to both the
	 * event, with the price in cents, and the USD revenue call.
	 */
	private void logInAppPurchase(double price, String sku, int hcBalance,
			int scBalance, int secondsInGame, Map<String, ? extends Object> data) {
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		CollectionUtil.putIfNotEmpty(jsonData, "iap_pack", sku);
		putSecondsInGame(jsonData, secondsInGame);
		Blammo.analytics.logEvent((String) null, // level
				"IAP", // event category
				"IAP_SUCCESS", // event name
				(String) null, // item
				Conversion.usdToCents(price), // price
				(Long) null, // time spent
				jsonData); // additional data

		Blammo.analytics.trackRevenueInUsd(price, // price
				(String) null, // level
				(String) null, // source
				(String) null, // item
				jsonData); // data
	}

	@Override
	public void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems,
			List<Throwable> errors) {
		log.entry(ownedItems, errors);
		for (Receipt receipt : ownedItems) {
			if (receipt.type == InAppPurchaseType.SUBSCRIPTION) {
				// Wraps the order data as {"nonce":-100,"orders":[data]}, the form passed to
				// GWalletSubscribe for vip_club SKUs.
				String gwalletReceipt = String.format(
						"{\"nonce\":-100, \"orders\":[%s]}", receipt.data);

				if (!receipt.sku.contains("vip_club")) {
					Blammo.onPurchaseResponse(true,
							productToUpperCase(receipt.sku), receipt.data);

				} else {
					if (receipt.sku.contains("com.nordanix.stardomkim.vip_club")
							|| receipt.sku
									.contains("com.nordanix.stardomkim.vip_club_2")) {
						Blammo.GWalletSubscribe(true,
								productToUpperCase(receipt.sku),
								gwalletReceipt, false);
					}
				}
				Blammo blammo = (Blammo) Blammo.instance;
				int ltv = Blammo.mPlayerInfo.getLifetimeValue();
				// Seeds lifetime value only while it is still 0 and not overridden. Example: 1.10
				// becomes 110 cents, and ceil rounds 1.999 (199.9) up to 200.
				if (ltv == 0) {
					Double iapMappedPrice = getCurrencyMapping(receipt.sku);
					if (iapMappedPrice != null) {
						// Scaled in decimal: 1.10 * 100.0 in doubles is 110.00000000000001.
						Double valueCents = Math
								.ceil(BigDecimal.valueOf(iapMappedPrice).movePointRight(2).doubleValue());
						Integer valueInt = valueCents.intValue();
						if (!BlammoRenderer.mOverrideLTV) {
							blammo = (Blammo) Blammo.instance;
							Blammo.mPlayerInfo.setLifetimeValue(valueInt);
						}
					}
				}
			} else {
				log.entry("onQueryOwnedItemsSuccessful - onPurchaseResponse");
				// pendingReceipt is set before the award check, so after one non-subscription
				// receipt any later one ends the loop, whether or not the first was awarded.
				if (pendingReceipt != null) {
					break;
				}
				pendingReceipt = receipt;

				boolean awarded = Blammo.onPurchaseResponse(true,
					productToUpperCase(receipt.sku), receipt.data);
				log.entry(awarded);
				// Tracking and confirmation happen only for awarded receipts; an unawarded one
				// lets the loop move on to later subscriptions.
				if (awarded) {
					Double iapMappedPrice = getCurrencyMapping(receipt.sku);
					if (iapMappedPrice != null) {
						final Double value = iapMappedPrice;
						if (Blammo.analytics != null) {
							logInAppPurchase(value, receipt.sku, 0, 0, 0, null);
						}
					} else {
						Log.d("IAP",
								"Revenue tracking failed: " + receipt.sku);
					}
					// dispatch confirmation to google play
					log.entry("onQueryOwnedItemsSuccessful-confirm");
					if (!BlammoRenderer.m_gvs_enabled_android)
					{
						Blammo.iapInstance.confirm(receipt.token, receipt.sku, receipt.type);
					}
					log.entry("onQueryOwnedItemsSuccessful-done");
					// process one unconsumed item at the time
					break;
				}
			}
		}
		// break only leaves the loop, so the flag is cleared on every successful query.
		Blammo.queryInProgress = false;
	}

	@Override
	public void onQueryOwnedItemsFailed(Throwable failure) {
	}

	@Override
	public void onQueryStoreItemsSuccessful(List<String> requestedSkus,
			List<ItemDescription> items) {
		log.entry(requestedSkus, items);
		log.debug("onQueryStoreItemsResponseSuccessful! skus.length: "
				+ items.size());
		int i = 0;
		// Holds the uppercased SKUs in the store's order for the game, while the cache keeps each
		// item's original SKU.
		String[] array_skus = new String[items.size()];
		for (ItemDescription item : items) {
			array_skus[i++] = productToUpperCase(item.sku);
			queriedPrices.put(item.sku, item);
		}
		Blammo.onQueryStoreItemsResponse(array_skus);
	}

	@Override
	public void onQueryStoreItemsFailed(Throwable failure) {
		Blammo.onQueryStoreItemsResponseFail();
	}

	@Override
	public void onUserPromoEligibleUpdated(boolean isEligible) {

	}

	public String getPrice(String skuId) {
		// Null when the SKU was never returned by a store query.
		ItemDescription item = queriedPrices.get(skuId.toLowerCase());
		if (item == null) {
			return null;
		} else {
			return item.price;
		}
	}

	public Float getPriceFloat(String skuId) {
		ItemDescription item = queriedPrices.get(skuId.toLowerCase());

		if (item == null) {
			// Returns 0 instead of null for an unknown SKU, so a missing item looks like a zero
			// price.
			return 0f;
		}

		return item.priceValue.floatValue();
	}

	public String getCurrencyCode(String skuId) {
		ItemDescription item = queriedPrices.get(skuId.toLowerCase());
		if (item == null) {
			return null;
		} else {
			return item.currencyCode;
		}
	}

	public String getTitle(String skuId) {
		ItemDescription item = queriedPrices.get(skuId.toLowerCase());
		if (item == null) {
			return null;
		} else {
			return item.title;
		}
	}

}
