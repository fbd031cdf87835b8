/*
 * Base for purchase operations, holding the product identifier, payment service provider and
 * billing Managed value that subclasses such as IssuePurchaseOperation read. Its own start and its
 * resume and remove hooks do nothing.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.inapppurchase.provider.googleplay.BillingHelper;

public class PurchaseOperation extends DefaultAPIOperation {

  private String paymentServiceProvider;
  private String productIdentifier;
  private BillingHelper.Managed managed;

  public PurchaseOperation(Context context) {
    this(context, null);
  }

  public PurchaseOperation(Context context, DefaultOperation.OperationCallback callback) {
    super(context, callback);
    // Each new instance starts with the provider configured on the default KioskCoreContext, which
    // callers can overwrite with setPaymentServiceProvider.
    setPaymentServiceProvider(KioskCoreContext.defaultContext().getPaymentServiceProvider());
  }

  /**
   * Does nothing here; subclasses supply the purchase flow.
   */
  @Override
  public void start() {
  }

  public String getPaymentServiceProvider() {
    return paymentServiceProvider;
  }

  public void setPaymentServiceProvider(String paymentServiceProvider) {
    this.paymentServiceProvider = paymentServiceProvider;
  }

  public String getProductIdentifier() {
    return productIdentifier;
  }

  public void setProductIdentifier(String productIdentifier) {
    this.productIdentifier = productIdentifier;
  }

  /**
   * These per-product hooks are no-ops in this class.
   */
  public void resumeOperationForProductId(String productIdentifier) {
  }

  public void removeOperationForProductId(String productIdentifier) {
  }

  public BillingHelper.Managed getManaged() {
    return managed;
  }

  public void setManaged(BillingHelper.Managed managed) {
    this.managed = managed;
  }

}
