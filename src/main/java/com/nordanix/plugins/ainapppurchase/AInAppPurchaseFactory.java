package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;

import com.nordanix.plugins.ainapppurchase.amazon.AmazonIAP;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this class to create a platform-specific implementation of AInAppPurchase.
 * 
 * 
 */
public class AInAppPurchaseFactory
{
	/**
	 * Key for the app public key property.
	 */
	private static final String APP_PUBLIC_KEY = "APP_PUBLIC_KEY";

	/**
	 * Key for the SKU mapping property.
	 */
	private static final String AINAPPPURCHASE_SKU_MAPPING_KEY = "AINAPPPURCHASE_SKU_MAPPING";

	/**
	 * Key for the TStore SKU mapping property.
	 */
	private static final String TSTORE_SKU_MAPPING_KEY = "TSTORE_SKU_MAPPING";

	/**
	 * The logger.
	 */
	private final Logger mLog = LoggerFactory.getLogger(getClass());

	/**
	 * The callable that returns the Activity.
	 */
	private final Callable<Activity> mActivityGetter;

	/**
	 * 
	 * @param activityGetter
	 *            the activity Callable; must not be null.
	 */
	public AInAppPurchaseFactory(Callable<Activity> activityGetter)
	{
		// Checked here so later activity lookups never face a null getter.
		Common.require(activityGetter != null, "activityGetter == null");

		mActivityGetter = activityGetter;
		mLog.info("AInAppPurchase Version: {}", BuildConfig.VERSION_NAME);
	}

	/**
	 * Creates a platform-specific implementation of AInAppPurchase.
	 * 
	 * @param callbacks
	 *            the callbacks.
	 * @param properties
	 *            the key/value pairs.
	 * @return the non-null platform-specific implementation of AInAppPurchase.
	 */
	public AInAppPurchase createAInAppPurchase(AInAppPurchase.Callbacks callbacks,
			Map<String, String> properties)
	{
		AInAppPurchase ret;

		// BUILD_TYPE must be present. It matches "google" or "amazon" in any case, and any other
		// value throws IllegalArgumentException.
		String type = properties.get("BUILD_TYPE");
		if (type.equalsIgnoreCase("google"))
		{
			ret = createGoogle(callbacks, properties);
		}
		else if (type.equalsIgnoreCase("amazon"))
		{
			ret = createAmazon(callbacks, properties);
		}
		else
		{
			throw new IllegalArgumentException(String.format("Unknown type '%s'",
					type));
		}

		return ret;
	}

	private static Collection<String> getManagedSkus(Map<String, String> properties)
	{
		return getManagedSkus(properties.get("IAP_MANAGED_ITEMS"));
	}
	
	/**
	 * Splits on "|", then lower-cases with the English locale, trims, and drops blanks. Duplicates
	 * collapse; for example, " Gems |gems||Coins " gives {gems, coins}. A missing property gives
	 * an empty set.
	 */
	private static Collection<String> getManagedSkus(String property)
	{
		Set<String> ret;
		if(property == null)
		{
			ret = new HashSet<String>();
		}
		else
		{
			String[] managedSKUs = property.split("\\|");
			ret = new HashSet<String>(managedSKUs.length);
			for(String m : managedSKUs)
			{
				String sku = m.toLowerCase(Locale.ENGLISH).trim();
				if(sku.length() > 0)
				{
					ret.add(sku);
				}
			}
		}
		return ret;
	}
	
	private AInAppPurchase createGoogle(AInAppPurchase.Callbacks callbacks,
			Map<String, String> properties)
	{
		String appPublicKey = properties.get(APP_PUBLIC_KEY);
		Collection<String> managedItems = getManagedSkus(properties);
		// Groups are split with "|" and ";" as the separators.
		Collection<List<String>> subscriptionGroups = StringUtils.parseJaggedList(properties.get("AINAPPPURCHASE_EXCLUSIVE_SUBSCRIPTION_GROUPS"), "\\|", ";");
		
		AInAppPurchase ret = new GoogleIAP(mActivityGetter, callbacks, appPublicKey, managedItems, subscriptionGroups);
		// Both builders call init before returning, so callers always receive an initialized
		// instance.
		ret.init();
		return ret;
	}

	private AInAppPurchase createAmazon(AInAppPurchase.Callbacks callbacks,
			
			Map<String, String> properties)
			
	{
		// Amazon ignores the properties, including the public key and managed items.
		AInAppPurchase ret = new AmazonIAP(mActivityGetter, callbacks);
		ret.init();
		return ret;
	}
}
