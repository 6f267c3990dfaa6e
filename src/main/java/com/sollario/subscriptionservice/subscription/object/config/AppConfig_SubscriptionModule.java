package com.sollario.subscriptionservice.subscription.object.config;

import java.util.HashMap;

/** The caller's settings of the subscription module. */
public class AppConfig_SubscriptionModule {
    public boolean mPasswordEnabled;
    public String mEnvironment;
    /** What sits behind the subscription; the key "app" puts the whole app behind it. */
    public HashMap<String, String> mUnlocks;
}
