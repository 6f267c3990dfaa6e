/*
 * Empty type that SubscriptionService.getLoginResponse returns.
 */
package com.sollario.subscriptionservice.subscription.object;

public class LoginResponse {
}
