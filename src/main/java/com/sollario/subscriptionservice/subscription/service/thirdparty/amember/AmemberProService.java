/*
 * Signs a user in against a remote login endpoint, using a stored refresh token if one is held and
 * otherwise the username and password. It keeps the returned publication and edition GUIDs, the
 * tokens and a computed expiry in fields and in the "sollaRioLogin" shared preferences, and
 * reports outcomes to the listener held in mExternalListener. After a successful login it fetches
 * a product list with the access token, then replays purchase SKUs recorded on the device: each
 * SKU is mapped to a product id, posted as a receipt to obtain an invoice id, and that invoice is
 * charged with the stored purchase token. Registration is also two chained requests. Because the
 * steps share the mSubscriptionPoster and mInternalListener fields, each step replaces the
 * previous step's helper.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.ServiceStaticUtils;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.object.thirdparty.amember.AmemberProProduct;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.utilities.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AmemberProService extends SubscriptionService {

    /**
     * NONE is set by logout, and also results from an unknown stored name. NORMAL and EARLY come
     * from the login response's earlyAccess flag when mOverrideUrl is true, or are restored from
     * preferences.
     */
    public enum LoginState {
        NONE, NORMAL, EARLY
    }

    /**
     * These are keys in the login response JSON. AMEMBER_TOKEN, AMEMBER_REFRESH,
     * AMEMBER_CUSTOMERID and AMEMBER_EARLYACCESS are also used as keys in the "sollaRioLogin"
     * preferences.
     */
    protected static final String AMEMBER_ACCESS = "access";
    protected static final String AMEMBER_PUBS = "publications";
    protected static final String AMEMBER_EDITIONS = "editions";

    public static final String AMEMBER_ERRORMSG = "errorMessage";
    protected static final String AMEMBER_EXPIRES = "expiryDate";
    public static final String AMEMBER_CUSTOMERID = "userID";
    public static final String AMEMBER_EARLYACCESS = "earlyAccess";
    protected static final String AMEMBER_TOKEN = "token";
    protected static final String AMEMBER_REFRESH = "refreshToken";
    protected static final String AMEMBER_TTL = "ttl";

    private boolean access;
    /**
     * The only effect is in parseResponse: when true, the response's earlyAccess flag sets the
     * login state, and when false the state is left as it was.
     */
    public boolean mOverrideUrl;
    /**
     * The raw arrays are kept beside the string lists so that saveUserCredentials can store them
     * as JSON text, which loadUserCredentials parses back.
     */
    private JSONArray publicationsObj;
    private JSONArray editionsObj;
    /**
     * These are the GUID lists that canAccess checks. They are refilled on each successful login
     * and cleared by logout.
     */
    public ArrayList<String> mPublications;
    public ArrayList<String> mEditions;
    public LoginState earlyAccess;
    public String mCustomerID;

    /**
     * mAccessT is sent as the bearer token on the product-list, receipt and charge requests. A
     * non-empty mRefreshT replaces username and password in the next login body.
     */
    protected String mAccessT;
    /**
     * Holds local time as "yyyy-MM-dd'T'HH:mm:ss", computed at login as now plus mTimeToLive
     * minutes. verifyLogin acts only when it is non-empty, and hasAuthorisationExpired compares
     * the current time against it.
     */
    protected String mRawExpiryDate;
    /**
     * Counts minutes. A missing or zero ttl becomes 1, and logout sets it to -1.
     */
    protected int mTimeToLive;
    protected String mRefreshT;
    protected Calendar mExpiryDate;

    protected String mRegisterAccessUrl;
    protected String mProductsListUrl;
    protected String mProductsChargeUrl;

    /**
     * Holds receipts waiting to be sent. Only one is popped at a time, and the next is popped only
     * after the previous charge request finishes.
     */
    private Stack<PS_PurchaseReceipt> toProcess;
    /**
     * Comes from the products-list endpoint and is used only to map a store SKU to a product id.
     */
    private ArrayList<AmemberProProduct> mProductsList;

    /**
     * All URLs come from string resources. The base URL switches to the dev variant when
     * build_isDev is true. The charge URL keeps an "[invoice_id]" placeholder that
     * receiptHandlerResult fills in. If any resource lookup throws, the error is only printed and
     * the fields after it stay unset.
     */
    public AmemberProService(Context context, AppConfig_SubscriptionModule moduleConfiguration, Listeners.Listener_Services externalListener) {
        super(context, moduleConfiguration, externalListener);
        try{
            mRootUrl = context.getString(R.string.urls_subscriptions_amember_login);
            mRegisterAccessUrl = context.getString(R.string.urls_subscriptions_amember_access);

            String baseUrl = context.getString(R.string.urls_subscriptions_amember_base);
            boolean isDev = mContext.getResources().getBoolean(R.bool.build_isDev);
            if(isDev){baseUrl = context.getString(R.string.urls_subscriptions_amember_base_dev);}
            mReceiptUrl = baseUrl + context.getString(R.string.urls_subscriptions_amember_receipt);
            mRegisterUrl = baseUrl + context.getString(R.string.urls_subscriptions_amember_register);
            mProductsListUrl = baseUrl + context.getString(R.string.urls_subscriptions_amember_productslist);
            mProductsChargeUrl = baseUrl + "amember/api2/user/invoice/[invoice_id]/charge";

            mPublications = new ArrayList<>();
            mEditions = new ArrayList<>();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reuses the mUser and mPassword already held, for example after loadUserCredentials has
     * restored them.
     */
    @Override
    public void login(Listeners.Listener_SubscriptionLogin externalListener) {
        login(mUser, mPassword, externalListener);
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin externalListener, String... modulePublications) {
        login(mUser, mPassword, externalListener, modulePublications);
    }

    /**
     * The checks run in order. An empty user fails with FAILED_NO_USERNAME. An empty password when
     * passwords are enabled fails with FAILED_NO_PASSWORD. Otherwise a JSON body is built and
     * posted asynchronously, and the result arrives through parseResponse. isVerifyingLogin stays
     * true until a callback path resets it. An exception while building the body, such as a
     * non-numeric application id, is only printed, so no listener is called.
     */
    @Override
    public void login(String user, String password, Listeners.Listener_SubscriptionLogin externalListener, String... pubGuids) {
        try {
            if (!TextUtils.isEmpty(user)) {
                if (TextUtils.isEmpty(password) && mModuleConfig.mPasswordEnabled) {
                    externalListener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD, null);
                } else {
                    isVerifyingLogin = true;
                    mExternalListener = externalListener;
                    this.mUser = user;
                    this.mPassword = password;

                    //Post/ Get Login Data
                    int appId = Integer.parseInt(mContext.getString(R.string.config_applicationId));
                    JSONObject obj = new JSONObject();

                    // A held refresh token takes precedence, so username and password are left out
                    // of the body entirely.
                    if(!TextUtils.isEmpty(mRefreshT)){
                        obj.put(AMEMBER_TOKEN, mRefreshT);
                    }else{
                        obj.put(mContext.getString(R.string.subscriptions_login_node_username), user);
                        obj.put(mContext.getString(R.string.subscriptions_login_node_password), password);
                    }

                    String device = DeviceUtils.isPhone(mContext) ? "android-phone" : "android-tablet";
                    obj.put(mContext.getString(R.string.subscriptions_login_node_bundle), mContext.getPackageName());
                    obj.put(mContext.getString(R.string.subscriptions_login_node_appid), appId);
                    obj.put(mContext.getString(R.string.subscriptions_login_node_udid), DeviceUtils.generateUdid(mContext, user));
                    obj.put(mContext.getString(R.string.subscriptions_login_node_deviceType), device);

                    if(!TextUtils.isEmpty(mModuleConfig.mEnvironment)){
                        obj.put("environment", mModuleConfig.mEnvironment);
                    }

                    // Each passed GUID goes into a JSON array. When pubGuids is null or empty, the
                    // key is omitted.
                    if (pubGuids != null) {
                        int guidLength = pubGuids.length;
                        if (guidLength > 0) {
                            JSONArray pubs = new JSONArray();
                            for(int i=0; i < guidLength; i++){pubs.put(pubGuids[i]);}
                            obj.put(mContext.getString(R.string.subscriptions_login_node_pubguids), pubs);
                        }
                    }

                    //AMEMBER VALUES
                    obj.put(AMEMBER_CUSTOMERID, "");
                    // If the package lookup throws, control goes to the outer catch and no request
                    // is sent.
                    String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                    obj.put("version",version);

                    mSubscriptionPoster = new SimplePoster();
                    // A finished request is handed to parseResponse whatever its status code.
                    // Cancellation alone is reported here, as FAILED_NO_SUBSCRIPTION.
                    mInternalListener = new SimpleHttp.HttpResponseListener() {
                        @Override
                        public void finished(SimpleResponse response) {
                            try{
                                parseResponse(response);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void cancelled() {
                            if(mExternalListener != null){
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, null);
                            }
                            isVerifyingLogin = false;
                        }
                    };
                    // The URL, listener and body must all be set before execute, because the
                    // poster reads these fields when it runs.
                    mSubscriptionPoster.mUrl = mRootUrl;
                    mSubscriptionPoster.mListener = mInternalListener;
                    mSubscriptionPoster.mJObject = obj;
                    mSubscriptionPoster.execute();
                }
            } else {externalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);}
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    protected void parseResponse(SimpleResponse response) {
        try {
            if (response != null && response.mStatusCode == 200 && !TextUtils.isEmpty(response.mContent)) {
                if(!response.mContent.startsWith("{")){
                    logout();
                    if (mExternalListener != null) {mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);}
                    isVerifyingLogin = false;
                }else {
                    JSONObject obj = new JSONObject(response.mContent);
                    // optBoolean gives false when the key is missing, so a response without
                    // "access" counts as a refusal.
                    boolean access = obj.optBoolean(AMEMBER_ACCESS);
                    if (access) {
                        // A missing publications or editions array becomes an empty one, so the
                        // lists and stored JSON are never null after a granted login.
                        publicationsObj = obj.optJSONArray(AMEMBER_PUBS);
                        if (publicationsObj == null) { publicationsObj = new JSONArray();}

                        editionsObj = obj.optJSONArray(AMEMBER_EDITIONS);
                        if (editionsObj == null) { editionsObj = new JSONArray();}

                        mPublications = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(publicationsObj);
                        mEditions = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(editionsObj);

                        // The customer id changes only when the response carries a non-empty one,
                        // so a previous value survives otherwise.
                        String customerId = obj.optString(AMEMBER_CUSTOMERID);
                        if(!TextUtils.isEmpty(customerId)){mCustomerID = customerId;}

                        // optString gives an empty string for a missing key. An empty refresh
                        // token therefore makes the next login send username and password again.
                        mAccessT = obj.optString(AMEMBER_TOKEN);
                        mRefreshT = obj.optString(AMEMBER_REFRESH);

                        // For example, ttl 30 received at 10:00:00 gives an expiry of 10:30:00. A
                        // missing ttl gives 1 minute, so the next verifyLogin after that minute
                        // performs a fresh login.
                        mTimeToLive = obj.optInt(AMEMBER_TTL);
                        if(mTimeToLive == 0){mTimeToLive = 1;}
                        // The pattern has no zone, so it uses the device's default time zone. The
                        // expiry is written and later parsed with this same pattern, so it
                        // round-trips to whole seconds.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        long now = System.currentTimeMillis();
                        now += (mTimeToLive * 60 * 1000L);
                        mRawExpiryDate = simpleDateFormat.format(new Date(now));

                        // Access is granted only when at least one publication or edition is
                        // returned, unless the configuration unlocks the whole app.
                        if ((mRawExpiryDate == null || mRawExpiryDate.isEmpty()) || ((mPublications == null || mPublications.size() <= 0) && (mEditions == null || mEditions.size() <= 0) && !isAppLevelLock())) {
                            logout();
                            if (mExternalListener != null) {mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);}
                            isVerifyingLogin = false;
                        } else {
                            mExpiryDate = Calendar.getInstance();
                            mExpiryDate.setTime(simpleDateFormat.parse(mRawExpiryDate));

                            // When mOverrideUrl is false, earlyAccess keeps whatever value it held
                            // before.
                            if (mOverrideUrl) {
                                setLoginState(obj.optBoolean(AMEMBER_EARLYACCESS, false));
                            }
                            // isLoggedIn has to be set before obtainAmemberProductsList, because
                            // that method returns without a request when the user is not logged
                            // in.
                            saveUserCredentials();
                            isLoggedIn = true;
                            // The product fetch runs asynchronously. successful() is reported
                            // without waiting for it or for any receipt replay.
                            obtainAmemberProductsList();
                            if(mExternalListener != null){mExternalListener.successful();}
                            isVerifyingLogin = false;
                        }
                    } else {
                        logout();
                        if (mExternalListener != null) {
                            String errorMessage = obj.optString(AMEMBER_ERRORMSG);
                            // The check is case-insensitive: a message containing "device limit
                            // exceeded" maps to FAILED_LIMIT_EXCEEDED. Any other non-empty message
                            // is passed through with FAILED_CUSTOM, and no message falls back to
                            // FAILED_BAD_USERPASS.
                            if (!TextUtils.isEmpty(errorMessage) && errorMessage.toLowerCase().contains("device limit exceeded")) {
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_LIMIT_EXCEEDED, null);
                            } else if (!TextUtils.isEmpty(errorMessage)) {
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_CUSTOM, errorMessage);
                            } else {
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                            }
                        }
                        isVerifyingLogin = false;
                    }
                }
            } else {
                logout();
                if (mExternalListener != null) {mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, null);}
                isVerifyingLogin = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void loadUserCredentials() {
        try{
            SharedPreferences preferences = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
            //Check that what we need is available
            if (preferences.contains("expiryDate") && preferences.contains("user") && preferences.contains("password") && preferences.contains("publications") && preferences.contains("editions")) {
                mAccessT = preferences.getString(AMEMBER_TOKEN, null);
                mRefreshT = preferences.getString(AMEMBER_REFRESH, null);
                mUser = preferences.getString("user", null);
                mPassword = preferences.getString("password", null);
                publicationsObj = new JSONArray(preferences.getString("publications", null));
                editionsObj = new JSONArray(preferences.getString("editions", null));
                mPublications = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(publicationsObj);

                if ((publicationsObj != null && publicationsObj.length() > 0) || (editionsObj != null && editionsObj.length() > 0) || isAppLevelLock()) {
                    mRawExpiryDate = preferences.getString("expiryDate", null);
                    mEditions = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(editionsObj);
                    // A missing customer id restores as "-1", not null.
                    mCustomerID = preferences.getString(AMEMBER_CUSTOMERID, "-1");
                    // A missing state restores as NONE, because the stored name is matched by
                    // setLoginState.
                    setLoginState(preferences.getString(AMEMBER_EARLYACCESS, LoginState.NONE.name()));
                    isLoggedIn = true;
                    verifyLogin();
                }
            }else{
                if (mExternalListener != null) {mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);}
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void saveUserCredentials() {
        try{
            SharedPreferences preferences = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user", mUser);
            editor.putString("password", mPassword);

            if(!TextUtils.isEmpty(mAccessT)){editor.putString(AMEMBER_TOKEN, mAccessT);}
            if(!TextUtils.isEmpty(mRefreshT)){editor.putString(AMEMBER_REFRESH, mRefreshT);}
            editor.putString("expiryDate", mRawExpiryDate);
            editor.putString("publications", String.valueOf(publicationsObj));
            editor.putString("editions", String.valueOf(editionsObj));
            editor.putString(AMEMBER_CUSTOMERID, mCustomerID);

            if(earlyAccess != null){editor.putString(AMEMBER_EARLYACCESS, earlyAccess.name());}
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void logout(){
        super.logout();
        try{
            mRawExpiryDate = null;
            mExpiryDate = null;
            mAccessT = null;
            mRefreshT = null;
            // -1 marks "no session", which is distinct from the 1-minute default parseResponse
            // applies to a missing ttl.
            mTimeToLive = -1;

            mPublications.clear();
            mEditions.clear();
            publicationsObj = null;
            editionsObj = null;

            mCustomerID = null;
            earlyAccess = LoginState.NONE;
            // With the product list cleared, getAmemberProductId returns "" until the list is
            // fetched again.
            mProductsList = null;
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * The match is an exact, case-sensitive contains on the chosen list. A null list gives false.
     */
    public boolean canAccess(String editionOrPublicationGuid, boolean isPublication) {
        List<String> guidList = isPublication ? mPublications : mEditions;
        return guidList != null && guidList.contains(editionOrPublicationGuid);
    }

    @Override
    public void verifyLogin(String... moduleGuids) {
        try{
            if (!TextUtils.isEmpty(mRawExpiryDate)) {
                boolean performLogin = hasAuthorisationExpired();
                if (performLogin) {
                    String[] modulePublications = mPublications.toArray(new String[mPublications.size()]);
                    login(mUser, mPassword, mExternalListener, modulePublications);
                } else {
                    if(mExternalListener != null){mExternalListener.successful();}
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasAuthorisationExpired() {
        try{
            if (!TextUtils.isEmpty(mRawExpiryDate)) {
                mExpiryDate = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date dateOfExpiry = simpleDateFormat.parse(mRawExpiryDate);
                mExpiryDate.setTime(dateOfExpiry);

                Calendar today = Calendar.getInstance();
                if(today.getTimeInMillis() < mExpiryDate.getTimeInMillis()){return false;}
            }
        }catch (Exception e){e.printStackTrace();}
        return true;
    }

    /**
     * True only when the configured unlocks map has the key "app". A null configuration, null map
     * or empty map gives false.
     */
    protected boolean isAppLevelLock() {
        try{
            if (mModuleConfig != null && mModuleConfig.mUnlocks != null && mModuleConfig.mUnlocks.size() > 0) {
                return mModuleConfig.mUnlocks.containsKey("app");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The boolean is mapped to an enum name so that both overloads share the string matching.
     */
    private void setLoginState(boolean isEarlyAccess){
        setLoginState(isEarlyAccess ? LoginState.EARLY.name() : LoginState.NORMAL.name());
    }

    /**
     * The match ignores case, so a stored "early" still restores as EARLY, and any other name
     * becomes NONE.
     */
    private void setLoginState(String name){
        if(name.equalsIgnoreCase(LoginState.NORMAL.name())){
            earlyAccess = LoginState.NORMAL;
        }else if(name.equalsIgnoreCase(LoginState.EARLY.name())){
            earlyAccess = LoginState.EARLY;
        }else{
            earlyAccess = LoginState.NONE;
        }
    }

    @Override
    public ArrayList<String> getCustomCookies() {
        return null;
    }

    @Override
    public SubscriptionUser getUser() {
        return null;
    }

    @Override
    public LoginResponse getLoginResponse() {
        return null;
    }

    // Start - register asyncTask
    @Override
    public void registerUser(HashMap<String, String> reqFields,Listeners.Listener_SubscriptionRegister externalListerer, String... moduleGuids){
        try {
            if(reqFields != null) {
                mExternalRegisterListener = externalListerer;
                mSubscriptionPoster = new SimplePoster();

                String managerPubGuid = moduleGuids != null && moduleGuids.length > 0 ? moduleGuids[0] : "50f08b01-57fe-41f5-b9c5-4cc38a883fef";
                String finalUrl = mRegisterAccessUrl.replace("{PUBGUID}", managerPubGuid);

                mSubscriptionPoster.mUrl = finalUrl;
                mSubscriptionPoster.mListener = new SimpleHttp.HttpResponseListener() {
                    @Override
                    public void finished(SimpleResponse response) {
                        registerUserWithTooken(reqFields,response);
                    }

                    @Override
                    public void cancelled() {
                        registerUserResult(null);
                    }
                };
                mSubscriptionPoster.execute();
            }else{
                super.registerUser(reqFields, externalListerer, moduleGuids);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Expects a JSON object whose "AccessToken" is non-empty. The caller's fields are copied into
     * a new map and posted as a form to mRegisterUrl with that token as bearer. Any other response
     * reports FAILED_BAD_RESPONSE.
     */
    protected void registerUserWithTooken(HashMap<String, String> reqFields ,SimpleResponse response){
        try{
            if(response != null && response.mStatusCode == 200 && !TextUtils.isEmpty(response.mContent)) {

                Object json = new JSONTokener(response.mContent).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject result = (JSONObject)json;
                    String tooken = result.optString("AccessToken");
                    if(!TextUtils.isEmpty(tooken)){
                        HashMap<String, String> formContent = new HashMap<>();
                        formContent.putAll(reqFields);
                        mSubscriptionPoster = new SimplePoster();
                        // The listener is created once and kept in a field, so later registrations
                        // reuse it. It forwards both outcomes to registerUserResult.
                        if(mRegisterListener == null){
                            mRegisterListener = new SimpleHttp.HttpResponseListener() {
                                @Override
                                public void finished(SimpleResponse response) {
                                    registerUserResult(response);
                                }

                                @Override
                                public void cancelled() {
                                    registerUserResult(null);
                                }
                            };
                        }
                        mSubscriptionPoster.mUrl = mRegisterUrl;
                        mSubscriptionPoster.mCustomHeaders = new HashMap<>();
                        mSubscriptionPoster.mCustomHeaders.put("Authorization", "Bearer "+tooken);
                        mSubscriptionPoster.mListener = mRegisterListener;
                        mSubscriptionPoster.mFormContent = formContent;
                        mSubscriptionPoster.execute();
                        // Returning here keeps the failure call below for responses that did not
                        // yield a token.
                        return;
                    }
                }
            }

            if(mExternalRegisterListener != null){
                mExternalRegisterListener.failed(REGISTER_FAILURE.FAILED_BAD_RESPONSE, null);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * A 200 or 201 status counts as success. The body is parsed only as a check: if parsing
     * throws, control goes to the catch and no listener is called.
     */
    protected void registerUserResult(SimpleResponse response){
        try{
            if(response != null && (response.mStatusCode == 200 || response.mStatusCode == 201)){
                if(!TextUtils.isEmpty(response.mContent)) {
                    Object json = new JSONTokener(response.mContent).nextValue();
                }
                if(mExternalRegisterListener != null){
                    mExternalRegisterListener.successful();
                }
                return;
            }else if(response != null) {
                if(!TextUtils.isEmpty(response.mContent)) {
                    Object json = new JSONTokener(response.mContent).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject result = (JSONObject)json;
                        String genericErrorMsg = result.optString("message");
                        // String values in "hint" are joined with "</br>". For example,
                        // {"email":"taken","login":"too short"} gives "taken</br>too short", in
                        // the order the keys come back. Non-string values are skipped but still
                        // counted, so when the first value is not a string the message starts with
                        // "</br>".
                        JSONObject errorHint = result.optJSONObject("hint");

                        String errorMsg = "";
                        if(errorHint != null){
                            Iterator hintKeys = errorHint.keys();
                            int count = 0;

                            while (hintKeys.hasNext()){
                                Object hintMsg = errorHint.get((String) hintKeys.next());
                                if(hintMsg instanceof String){
                                    if(count == 0){
                                        errorMsg = (String)hintMsg;
                                    }else{
                                        errorMsg += "</br>" + hintMsg;
                                    }
                                }
                                count++;
                            }
                        }

                        // The joined hint text is preferred over the generic "message".
                        if(!TextUtils.isEmpty(errorMsg)){
                            if(mExternalRegisterListener != null){
                                mExternalRegisterListener.failed(REGISTER_FAILURE.FAILED_ERRORMSG, errorMsg);
                            }
                            return;
                        }else if(!TextUtils.isEmpty(genericErrorMsg)){
                            if(mExternalRegisterListener != null){
                                mExternalRegisterListener.failed(REGISTER_FAILURE.FAILED_ERRORMSG, genericErrorMsg);
                            }
                            return;
                        }
                    }
                }
            }
            // This is reached by a null response, an empty error body, a non-object body, or an
            // error carrying neither hints nor a message.
            if(mExternalRegisterListener != null){ mExternalRegisterListener.failed(REGISTER_FAILURE.FAILED_BAD_RESPONSE, null);}
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs only when logged in with a non-empty access token, otherwise silently. It is a GET with
     * a bearer header. It overwrites mInternalListener, replacing the login listener held there.
     */
    protected void obtainAmemberProductsList(){
        try{
            if(isLoggedIn) {
                if(!TextUtils.isEmpty(mAccessT)) {
                    mSubscriptionGetter = new SimpleGetter();
                    mInternalListener = new SimpleHttp.HttpResponseListener() {
                        @Override
                        public void finished(SimpleResponse response) {
                            handleProductsLists(response);
                        }

                        @Override
                        public void cancelled() {
                            handleProductsLists(null);
                        }
                    };

                    mSubscriptionGetter.mUrl = mProductsListUrl;
                    mSubscriptionGetter.mListener = mInternalListener;
                    mSubscriptionGetter.mCustomHeaders = new HashMap<>();
                    mSubscriptionGetter.mCustomHeaders.put("Authorization", "Bearer " + mAccessT);
                    mSubscriptionGetter.execute();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects {"data":[...]} with a 200 or 201 status. A parsed non-null list replaces
     * mProductsList and starts the receipt replay. Cancellation passes null, and nothing changes.
     */
    protected void handleProductsLists(SimpleResponse response){
        try{
            if(response != null && (response.mStatusCode == 200 || response.mStatusCode == 201)){
                if(!TextUtils.isEmpty(response.mContent)) {
                    Object json = new JSONTokener(response.mContent).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject result = (JSONObject)json;
                        JSONArray dataList = result.optJSONArray("data");
                        if(dataList != null) {
                            AmemberProParser parser = new AmemberProParser();
                            mProductsList = parser.parseAmemberProductsList(dataList);
                            if(mProductsList != null){
                                checkPurchaseReciepts(true);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Has two modes. ensure=true rebuilds the queue from the stored "receiptpoductskus" JSON array
     * and starts it. ensure=false sends the next queued receipt, and receiptHandlerResult calls it
     * again after each charge, which forms a sequential loop.
     */
    protected void checkPurchaseReciepts(boolean ensure){
        try{
            if(ensure){
                SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
                JSONArray receiptSkuList = new JSONArray();
                if(prefs.contains("receiptpoductskus")) {
                    String receiptSkuString = prefs.getString("receiptpoductskus","");
                    receiptSkuList = new JSONArray(receiptSkuString);
                }
                int length = receiptSkuList.length();
                if(length > 0) {
                    // A fresh stack replaces any queue already in progress.
                    toProcess = new Stack<>();
                    for(int i=0; i < length; i++) {
                        String productSKUId = receiptSkuList.optString(i);
                        String amemberProductId = getAmemberProductId(productSKUId);
                        // SKUs with no matching product are not queued, but they stay in
                        // preferences for a later replay.
                        if(!TextUtils.isEmpty(amemberProductId)) {
                            PS_PurchaseReceipt receipt = new PS_PurchaseReceipt();
                            receipt.productId = productSKUId;
                            receipt.orderId = amemberProductId;
                            // A stack pops last-in first. For example, stored ["a","b"] are sent
                            // as "b" and then "a".
                            toProcess.add(receipt);
                        }
                    }

                    if(!toProcess.empty()){
                        checkPurchaseReciepts(false);
                    }
                }
            }else{
                if(toProcess != null){
                    // An empty queue is set to null, which ends the loop until the next
                    // ensure=true call.
                    if(toProcess.empty()){
                        toProcess = null;
                    }else{
                        PS_PurchaseReceipt nextPurchase = toProcess.pop();
                        postReceiptId(nextPurchase);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void handlePaymentReceipt(PS_PurchaseReceipt paymentReceipt){
        if(paymentReceipt != null) {
            try {
                String productId = paymentReceipt.productId;
                String tokenId = paymentReceipt.token != null ? paymentReceipt.token : "";
                SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
                JSONArray productsList = new JSONArray();
                if(prefs.contains("receiptpoductskus")) {
                    String receiptSkuString = prefs.getString("receiptpoductskus","");
                    productsList = new JSONArray(receiptSkuString);
                }
                int skuPosition = -1;
                int length = productsList.length();
                for(int i=0; i < length; i++){
                    String sku = productsList.optString(i);
                    if(sku.equalsIgnoreCase(productId)){
                        skuPosition = i;
                    }
                }
                if(skuPosition != -1){productsList.remove(skuPosition);}
                productsList.put(productId);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("receiptpoductskus", productsList.toString());
                editor.putString("receiptpoductToken", tokenId);
                editor.commit();

                if(isLoggedIn){
                    obtainAmemberProductsList();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The first product whose title equals the SKU, ignoring case, gives its numeric id as text.
     * Dev builds fall back to the product titled with the default product-id resource. With no
     * match, or no product list, the result is "".
     */
    protected String getAmemberProductId(String skuId){
        try{
            if(!TextUtils.isEmpty(skuId) && mProductsList != null && mProductsList.size() > 0){
                for(AmemberProProduct proProduct : mProductsList){
                    if(proProduct.title.equalsIgnoreCase(skuId)){
                        return Integer.toString(proProduct.productid);
                    }
                }

                boolean isDev = mContext.getResources().getBoolean(R.bool.build_isDev);
                if(isDev){
                    for(AmemberProProduct proProduct : mProductsList){
                        if(proProduct.title.equalsIgnoreCase(mContext.getResources().getString(R.string.productid_default_id))){
                            return Integer.toString(proProduct.productid);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Posts a form naming the trimmed product id and the payment system "google-iap", with the
     * access token as bearer. The SKU is captured so the result handler can remove it from the
     * stored list.
     */
    protected void postReceiptId(PS_PurchaseReceipt receipt){
        try{
            String productId = receipt.orderId;
            String sku = receipt.productId;

            HashMap<String, String> formContent = new HashMap<>();
            formContent.put("products[0][product_id]", productId.trim());
            formContent.put("paysys_id","google-iap");

            mSubscriptionPoster = new SimplePoster();
            mReceiptListener = new SimpleHttp.HttpResponseListener() {
                @Override
                public void finished(SimpleResponse response) {
                    receiptHandlerResult(response, sku);
                }

                @Override
                public void cancelled() {
                    receiptHandlerResult(null, sku);
                }
            };
            mSubscriptionPoster.mUrl = mReceiptUrl;
            mSubscriptionPoster.mCustomHeaders = new HashMap<>();
            mSubscriptionPoster.mCustomHeaders.put("Authorization", "Bearer "+mAccessT);
            mSubscriptionPoster.mListener = mReceiptListener;
            mSubscriptionPoster.mFormContent = formContent;
            mSubscriptionPoster.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads data.invoice_id from the receipt response and fills it into the charge URL, so
     * {"data":{"invoice_id":42}} gives ".../invoice/42/charge". With no "data" object the id stays
     * -1. If response is null, reading its content throws, so the exception is caught, no charge
     * is sent and no further receipt is popped.
     */
    protected void receiptHandlerResult(SimpleResponse response, String sku){
        try{
            SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin",Context.MODE_PRIVATE);

            HashMap<String,String> inputBody = new HashMap<>();
            Object json = new JSONTokener(response.mContent).nextValue();
            int invoiceId = -1;
            String token = prefs.getString("receiptpoductToken","");
            String url = mProductsChargeUrl;

            if (json instanceof JSONObject) {
                JSONObject result = (JSONObject)json;
                JSONObject dataChild = result.optJSONObject("data");
                if(dataChild != null){
                    invoiceId = dataChild.optInt("invoice_id");
                }
            }

            url = url.replace("[invoice_id]", String.valueOf(invoiceId));
            inputBody.put("token", token);

            mSubscriptionPoster = new SimplePoster();
            mChargeListener = new SimpleHttp.HttpResponseListener() {
                // Whatever the status code, a finished charge removes the SKU from the stored list
                // and moves to the next queued receipt.
                @Override
                public void finished(SimpleResponse response) {
                    JSONArray receiptSkuList = new JSONArray();
                    if(prefs.contains("receiptpoductskus")) {
                        String receiptSkuString = prefs.getString("receiptpoductskus","");
                        try {
                            receiptSkuList = new JSONArray(receiptSkuString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if(receiptSkuList.length() > 0) {
                        int length = receiptSkuList.length();
                        int skuPosition = -1;
                        for(int i=0; i < length; i++) {
                            String productSKUId = receiptSkuList.optString(i);
                            if(productSKUId.equalsIgnoreCase(sku)){ skuPosition = i;}
                        }
                        if(skuPosition != -1){ receiptSkuList.remove(skuPosition);}
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("receiptpoductskus", receiptSkuList.toString());
                        editor.commit();
                    }
                    checkPurchaseReciepts(false);
                }

                // Cancellation does nothing, so the replay loop stops there and the SKU stays
                // stored for the next ensure=true pass.
                @Override
                public void cancelled() {
                }
            };

            mSubscriptionPoster.mCustomHeaders = new HashMap<>();
            mSubscriptionPoster.mCustomHeaders.put("Authorization", "Bearer "+mAccessT);
            mSubscriptionPoster.mUrl = url;
            mSubscriptionPoster.mListener = mChargeListener;
            mSubscriptionPoster.mFormContent = inputBody;
            mSubscriptionPoster.execute();
        }catch (Exception e){e.printStackTrace();}
    }
}
