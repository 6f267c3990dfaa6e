/*
 * Empty type that SubscriptionService.getUser returns.
 */
package com.sollario.subscriptionservice.subscription.object;

public class SubscriptionUser {
}
