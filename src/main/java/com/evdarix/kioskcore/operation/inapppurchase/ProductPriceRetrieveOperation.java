package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.utils.TaskManager;

import java.util.Collection;

/**
 * Operation to retrieve the price of a product
 *
 */
public class ProductPriceRetrieveOperation extends DefaultOperation {

	/**
	 * Types of purchase product
	 */
	public enum ProductType {

		/**
		 * Issue is code 1 and Term is code 2.
		 */
		Issue(1),
		Term(2);

		private int code;

		/**
		 * Construct the product type
		 *
		 * @param c the code of the product type
		 */
		private ProductType(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}

	private Collection<String> mProductIdentifiers;

	public ProductPriceRetrieveOperation(Context context) {
		this(context, null);
	}

	public ProductPriceRetrieveOperation(Context context, DefaultOperation.OperationCallback callback) {
		super(context, callback);
	}

	public Collection<String> getProductIdentifiers() {
		return mProductIdentifiers;
	}

	public void setProductIdentifiers(Collection<String> productIdentifiers) {
		mProductIdentifiers = productIdentifiers;
	}

	@Override
	public void start() {
		// Queue the price retrieval on the main task manager
		TaskManager.main().add(new Runnable() {
			@Override
			public void run() {
				// Without a purchase manager the task does nothing. This operation never triggers
				// success or error itself, and failures from retrievePrices are only printed.
				if (KioskCoreContext.defaultContext().getPurchaseManager() != null) {
					try {
						// The identifiers are read when the task runs, not when start() was
						// called.
						KioskCoreContext.defaultContext().getPurchaseManager().retrievePrices(ProductPriceRetrieveOperation.this.getProductIdentifiers());
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}, false);
	}
}
