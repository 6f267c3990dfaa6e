/*
 * Tests AmemberProService end to end on Robolectric against a local AmemberServer. setUp starts a
 * fresh server holding only "reader"/"secret" and builds a service with passwords enabled. Each
 * test drives the service through its listener API and asserts on what the listener was told, on
 * the service's fields, on the "sollaRioLogin" preferences and on the requests the server logged.
 * Answers arrive through the main looper, so await polls a condition while idling that looper.
 * told additionally asserts that exactly one callback came.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import amember.AmemberServer;

@RunWith(RobolectricTestRunner.class)
public class AmemberProServiceTest {

    /** Records what a listener is told, as "successful" or "FAILURE:message". */
    static class Answers implements Listeners.Listener_SubscriptionLogin, Listeners.Listener_SubscriptionRegister {
        final List<String> told = new ArrayList<>();

        @Override
        public void successful() {told.add("successful");}

        @Override
        public void failed(SubscriptionService.LOGIN_FAILURE failure, String message) {told.add(failure + ":" + message);}

        @Override
        public void failed(SubscriptionService.REGISTER_FAILURE failure, String message) {told.add(failure + ":" + message);}
    }

    private AmemberServer server;
    private Context context;
    private AppConfig_SubscriptionModule config;
    private AmemberProService service;

    @Before
    public void setUp() throws Exception {
        // start() binds a fixed port, so tearDown has to stop the server or the next test's start
        // fails to bind.
        server = AmemberServer.start();
        server.addUser("reader", "secret");
        context = RuntimeEnvironment.getApplication();
        config = new AppConfig_SubscriptionModule();
        config.mPasswordEnabled = true;
        service = newService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AmemberProService newService() {
        return new AmemberProService(context, config, new Listeners.Listener_Services() {});
    }

    /**
     * Polls every 10 ms for up to 10 seconds. Idling the main looper after each sleep runs the
     * queued onPostExecute calls that deliver listener callbacks. Once the deadline passes with
     * the condition still false, the test fails with "no answer in time".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first callback and asserts it was the only one. A second callback that arrives
     * after this check goes unnoticed.
     */
    private String told(Answers answers) throws InterruptedException {
        await(() -> !answers.told.isEmpty());
        assertEquals(1, answers.told.size());
        return answers.told.get(0);
    }

    private String login(AmemberProService on, String user, String password, String... pubGuids) throws InterruptedException {
        Answers answers = new Answers();
        on.login(user, password, answers, pubGuids);
        return told(answers);
    }

    /**
     * Grants pub-1 and edition ed-1 without early access for ttlMinutes. A negative value gives a
     * session that is already expired.
     */
    private void subscribeReader(int ttlMinutes) {
        server.subscribe("reader", Arrays.asList("pub-1"), Arrays.asList("ed-1"), false, ttlMinutes);
    }

    /**
     * Matches on the logged "METHOD path body" strings, so a prefix such as "GET
     * /amember/api2/products" counts that endpoint's calls.
     */
    private long requestsTo(String path) {
        return server.requests.stream().filter(r -> r.startsWith(path)).count();
    }

    /**
     * "[]" is returned when the service has never stored a waiting SKU.
     */
    private String waitingSkus() {
        return prefs().getString("receiptpoductskus", "[]");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
    }

    private static PS_PurchaseReceipt receipt(String sku) {
        PS_PurchaseReceipt receipt = new PS_PurchaseReceipt();
        receipt.productId = sku;
        // Every receipt carries the same token, which the purchase test then expects on every
        // charge.
        receipt.token = "purchase-token";
        return receipt;
    }

    @Test
    public void loginFillsAccessSavesTheSessionAndFetchesTheProducts() throws Exception {
        subscribeReader(60);

        assertEquals("successful", login(service, "reader", "secret", "pub-1"));

        assertEquals(Arrays.asList("pub-1"), service.mPublications);
        assertEquals(Arrays.asList("ed-1"), service.mEditions);
        assertEquals("reader", prefs().getString("user", null));
        // The product fetch may still be in flight when successful() arrives, so it is awaited
        // rather than checked directly.
        await(() -> requestsTo("GET /amember/api2/products") == 1);
    }

    @Test
    public void loginFailuresTellTheirCause() throws Exception {
        assertEquals("FAILED_NO_USERNAME:null", login(service, "", "secret"));
        assertEquals("FAILED_NO_PASSWORD:null", login(service, "reader", ""));
        assertEquals("FAILED_BAD_USERPASS:null", login(service, "reader", "wrong"));
        // setUp added "reader" without subscribing, so the right password reaches the server's "No
        // active subscription" message, which is expected as FAILED_CUSTOM.
        assertEquals("FAILED_CUSTOM:No active subscription", login(service, "reader", "secret"));

        server.addUser("traveller", "secret");
        // A limit of 0 refuses even the first device, because udids.size() >= 0 holds for a new
        // udid.
        server.setDeviceLimit("traveller", 0);
        assertEquals("FAILED_LIMIT_EXCEEDED:null", login(service, "traveller", "secret"));

        server.stop();
        // With nothing listening the request cannot connect. The test expects this to be reported
        // as FAILED_NO_SUBSCRIPTION and to leave the authorisation expired.
        assertEquals("FAILED_NO_SUBSCRIPTION:null", login(service, "reader", "secret"));
        assertTrue(service.hasAuthorisationExpired());
    }

    @Test
    public void appLevelLockLetsALoginWithNoPublicationsThroughAndOverrideUrlTakesEarlyAccess() throws Exception {
        server.subscribe("reader", Collections.emptyList(), Collections.emptyList(), true, 60);
        // The server answers access true with empty publication and edition lists. Without an
        // app-level unlock the test expects that to count as FAILED_BAD_USERPASS.
        assertEquals("FAILED_BAD_USERPASS:null", login(service, "reader", "secret"));

        config.mUnlocks = new HashMap<>();
        // The "app" key puts the whole app behind the subscription, so the same empty login is
        // expected to pass. mOverrideUrl is expected to carry the server's earlyAccess into
        // LoginState.EARLY.
        config.mUnlocks.put("app", "all");
        service.mOverrideUrl = true;
        assertEquals("successful", login(service, "reader", "secret"));
        assertEquals(AmemberProService.LoginState.EARLY, service.earlyAccess);
    }

    @Test
    public void loginAgainSendsTheRefreshTokenAndReachesEachListener() throws Exception {
        subscribeReader(60);
        assertEquals("successful", login(service, "reader", "secret"));

        Answers again = new Answers();
        service.login(again);
        assertEquals("successful", told(again));
        String sent = server.requests.get(server.requests.size() - 1);
        // The last logged request must be the re-login, sending "token" in place of the password.
        assertTrue(sent, sent.startsWith("POST /api/login") && sent.contains("\"token\"") && !sent.contains("secret"));

        service.logout();
        Answers afterLogout = new Answers();
        // The test expects a login after logout to succeed even though logout removed the stored
        // "user" and "password" keys, and to grant pub-1 again.
        service.login(afterLogout, "pub-1");
        assertEquals("successful", told(afterLogout));
        assertTrue(service.canAccess("pub-1", true));
    }

    @Test
    public void restoredSessionIsValidWithoutARequest() throws Exception {
        subscribeReader(60);
        Answers answers = new Answers();
        service.login("reader", "secret", answers);
        // Waiting for the product fetch settles the request log before its size is taken as the
        // baseline.
        await(() -> requestsTo("GET /amember/api2/products") == 1);
        int requests = server.requests.size();

        service.verifyLogin();
        // verifyLogin takes no listener. The test expects it to report a second "successful" to
        // the listener from the earlier login.
        assertEquals(Arrays.asList("successful", "successful"), answers.told);

        AmemberProService restored = newService();
        restored.loadUserCredentials();
        assertFalse(restored.hasAuthorisationExpired());
        assertTrue(restored.canAccess("pub-1", true));
        // An unchanged request count shows that neither verifyLogin nor the restore contacted the
        // server.
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void expiredSessionLogsInAgain() throws Exception {
        // A ttl of -5 minutes gives a session that has expired the moment it arrives.
        subscribeReader(-5);
        Answers answers = new Answers();
        service.login("reader", "secret", answers);
        await(() -> !answers.told.isEmpty());
        assertTrue(service.hasAuthorisationExpired());

        service.verifyLogin();
        await(() -> answers.told.size() == 2);
        // verifyLogin on the expired session must log in again, which makes the second POST
        // /api/login.
        assertEquals(2, requestsTo("POST /api/login"));

        newService().loadUserCredentials();
        // Merely loading the expired saved session into a new service is expected to trigger a
        // third login.
        await(() -> requestsTo("POST /api/login") == 3);
    }

    @Test
    public void canAccessTellsPublicationsFromEditions() throws Exception {
        subscribeReader(60);
        assertEquals("successful", login(service, "reader", "secret"));

        // The boolean picks the id kind: true checks publications and false checks editions. So
        // pub-1 passes only as a publication, and unknown ids are refused.
        assertTrue(service.canAccess("pub-1", true));
        assertTrue(service.canAccess("ed-1", false));
        assertFalse(service.canAccess("pub-1", false));
        assertFalse(service.canAccess("pub-2", true));
    }

    @Test
    public void logoutClearsTheSessionAndKeepsWaitingPurchases() throws Exception {
        // "not.sold" isn't in the catalogue, so it is still waiting when logout runs. That makes
        // it possible to check that logout keeps it.
        service.handlePaymentReceipt(receipt("not.sold"));
        subscribeReader(60);
        assertEquals("successful", login(service, "reader", "secret"));
        await(() -> requestsTo("GET /amember/api2/products") == 1);

        service.logout();

        assertFalse(service.canAccess("pub-1", true));
        assertTrue(service.hasAuthorisationExpired());
        assertNull(prefs().getString("user", null));
        assertEquals("[\"not.sold\"]", waitingSkus());
        AmemberProService restored = newService();
        restored.loadUserCredentials();
        assertFalse(restored.canAccess("pub-1", true));
    }

    @Test
    public void registerUserGetsATokenThenPostsTheForm() throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("login", "newreader");
        fields.put("pass", "secret");
        fields.put("email", "new@example.com");
        Answers answers = new Answers();

        // Registration first fetches a token from /api/access/<guid>, then posts the form.
        service.registerUser(fields, answers, "pub-1");

        assertEquals("successful", told(answers));
        assertEquals(1, requestsTo("POST /api/access/pub-1"));
        // The new account exists but has no subscription, so logging in gets the server's
        // FAILED_CUSTOM message.
        assertEquals("FAILED_CUSTOM:No active subscription", login(service, "newreader", "secret"));
    }

    @Test
    public void registerUserFailuresTellTheirCause() throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("login", "");
        Answers hints = new Answers();
        service.registerUser(fields, hints);
        // Only login is present, and it is empty, so all three hints come back, joined by "</br>"
        // in login, pass, email order.
        assertEquals("FAILED_ERRORMSG:The field login is required</br>The field pass is required</br>The field email is required", told(hints));

        Answers noFields = new Answers();
        service.registerUser(null, noFields);
        assertEquals("FAILED_BAD_RESPONSE:null", told(noFields));

        server.stop();
        Answers noServer = new Answers();
        // The same fields against a stopped server must give FAILED_BAD_RESPONSE rather than the
        // hint message.
        service.registerUser(fields, noServer);
        assertEquals("FAILED_BAD_RESPONSE:null", told(noServer));
    }

    @Test
    public void waitingPurchasesAreInvoicedAndChargedOnceLoggedIn() throws Exception {
        service.handlePaymentReceipt(receipt("magazine.monthly"));
        service.handlePaymentReceipt(receipt("magazine.yearly"));
        service.handlePaymentReceipt(receipt("not.sold"));
        assertEquals("[\"magazine.monthly\",\"magazine.yearly\",\"not.sold\"]", waitingSkus());
        // Before login, receipts are only queued in the preferences, in arrival order, and no
        // request is made.
        assertEquals(0, server.requests.size());

        subscribeReader(60);
        assertEquals("successful", login(service, "reader", "secret"));
        // After login, the SKUs found in the product list leave the queue. Only "not.sold", which
        // has no product, stays.
        await(() -> waitingSkus().equals("[\"not.sold\"]"));

        // Sorting makes the check independent of the order the two invoices were sent. Ids 1 and 2
        // are the catalogue's two products.
        assertEquals(Arrays.asList(1, 2), server.invoicedProducts.stream().sorted().collect(Collectors.toList()));
        assertEquals(2, server.chargeTokens.size());
        assertTrue(server.chargeTokens.values().stream().allMatch("purchase-token"::equals));
    }
}
