/*
 * Callbacks a client registers through KioskCoreContext.setListener; KioskCoreContext calls
 * onPricesRetrieved after caching the store prices it receives.
 */
package com.evdarix.kioskcore.operation;

import com.evdarix.kioskcore.lib.purchase.IPurchaseManager;
import com.evdarix.kioskcore.library.Library;

import java.util.Map;

public interface KioskCoreContextListener {

	// Datasource libraries operation
    void onIssueStatusChanged(String issueIdentifier);
	void onLibraryChanged(Library library);

	// Status progress downloaded files
	void onIssueProgressChanged( String key, float progress );

	// In app purchase
	void onPricesRetrieved( Map< String,
	        IPurchaseManager.PriceInfo > prices );

}
