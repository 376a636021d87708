/*
 * Holds what one inventory query found, keyed by sku. IabHelper.queryInventory fills the
 * package-visible maps directly, and readers get the values copied into new lists.
 */
package kr.co.solrolor.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Owned purchases and sku details, by sku
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }
	public List<SkuDetails> getAllSkus() { return new ArrayList<SkuDetails>(mSkuMap.values()); }
}
