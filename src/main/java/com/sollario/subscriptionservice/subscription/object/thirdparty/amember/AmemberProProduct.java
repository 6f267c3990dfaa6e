package com.sollario.subscriptionservice.subscription.object.thirdparty.amember;

/** An aMember product; its title is the store SKU that it sells. */
public class AmemberProProduct {
    public int productid;
    public String title;
}
