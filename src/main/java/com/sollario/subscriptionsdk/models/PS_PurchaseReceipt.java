package com.sollario.subscriptionsdk.models;

/** A store purchase: the SKU bought, its order id and its purchase token. */
public class PS_PurchaseReceipt {
    public String productId;
    public String orderId;
    public String token;
}
