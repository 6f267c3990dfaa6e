/*
 * Callbacks a SubscriptionService reports through. Login and registration each end in successful()
 * or in failed() with an enum cause and an optional message. Listener_Services declares no
 * methods.
 */
package com.sollario.subscriptionservice.subscription.component;

import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

/** What a subscription service tells its caller. */
public class Listeners {

    public interface Listener_Services {
    }

    public interface Listener_SubscriptionLogin {
        void successful();

        void failed(SubscriptionService.LOGIN_FAILURE failure, String message);
    }

    public interface Listener_SubscriptionRegister {
        void successful();

        void failed(SubscriptionService.REGISTER_FAILURE failure, String message);
    }
}
