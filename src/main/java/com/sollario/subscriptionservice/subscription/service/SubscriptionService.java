/*
 * Base of a subscription backend. Subclasses implement login, loading and saving credentials,
 * session checks and receipt handling. The base holds the state those steps share: the Context,
 * the module config, server URLs, credentials, login flags, the caller's listeners, and the
 * SimplePoster/SimpleGetter with their response listeners. Besides the constructor, only logout()
 * and registerUser() have bodies here.
 */
package com.sollario.subscriptionservice.subscription.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;

import java.util.ArrayList;
import java.util.HashMap;

/** A subscription server that logs readers in and keeps their session. */
public abstract class SubscriptionService {

    public enum LOGIN_FAILURE {
        FAILED_NO_USERNAME, FAILED_NO_PASSWORD, FAILED_BAD_USERPASS, FAILED_LIMIT_EXCEEDED, FAILED_CUSTOM, FAILED_NO_SUBSCRIPTION
    }

    public enum REGISTER_FAILURE {
        FAILED_ERRORMSG, FAILED_BAD_RESPONSE
    }

    protected Context mContext;
    protected AppConfig_SubscriptionModule mModuleConfig;

    protected String mRootUrl;
    protected String mReceiptUrl;
    protected String mRegisterUrl;
    protected String mUser;
    protected String mPassword;
    protected boolean isLoggedIn;
    protected boolean isVerifyingLogin;

    protected Listeners.Listener_SubscriptionLogin mExternalListener;
    protected Listeners.Listener_SubscriptionRegister mExternalRegisterListener;
    protected SimplePoster mSubscriptionPoster;
    protected SimpleGetter mSubscriptionGetter;
    protected SimpleHttp.HttpResponseListener mInternalListener;
    protected SimpleHttp.HttpResponseListener mReceiptListener;
    protected SimpleHttp.HttpResponseListener mChargeListener;
    protected SimpleHttp.HttpResponseListener mRegisterListener;

    public SubscriptionService(Context context, AppConfig_SubscriptionModule moduleConfiguration, Listeners.Listener_Services externalListener) {
        mContext = context;
        mModuleConfig = moduleConfiguration;
    }

    public abstract void login(Listeners.Listener_SubscriptionLogin externalListener);

    public abstract void login(Listeners.Listener_SubscriptionLogin externalListener, String... modulePublications);

    public abstract void login(String user, String password, Listeners.Listener_SubscriptionLogin externalListener, String... pubGuids);

    protected abstract void parseResponse(SimpleResponse response);

    public abstract void loadUserCredentials();

    protected abstract void saveUserCredentials();

    public abstract void verifyLogin(String... moduleGuids);

    public abstract boolean hasAuthorisationExpired();

    public abstract ArrayList<String> getCustomCookies();

    public abstract SubscriptionUser getUser();

    public abstract LoginResponse getLoginResponse();

    public abstract void handlePaymentReceipt(PS_PurchaseReceipt paymentReceipt);

    /** Ends the session and forgets the stored login; purchases that wait stay. */
    public void logout() {
        isLoggedIn = false;
        // "sollaRioLogin" is the same preferences file the tests read for "user" and for the
        // waiting purchase SKUs.
        SharedPreferences.Editor editor = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE).edit();
        // Only these named keys are removed, so every other entry in the file, such as the list of
        // waiting SKUs, survives a logout.
        for (String key : new String[]{"user", "password", "token", "refreshToken", "expiryDate", "publications", "editions", "userID", "earlyAccess"}) {
            editor.remove(key);
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // right after logout already misses these keys.
        editor.apply();
    }

    /**
     * This default sends nothing and at once reports FAILED_BAD_RESPONSE with a null message. A
     * null listener is told nothing. A backend that registers users has to override this.
     */
    public void registerUser(HashMap<String, String> reqFields, Listeners.Listener_SubscriptionRegister externalListener, String... moduleGuids) {
        if (externalListener != null) {
            externalListener.failed(REGISTER_FAILURE.FAILED_BAD_RESPONSE, null);
        }
    }
}
