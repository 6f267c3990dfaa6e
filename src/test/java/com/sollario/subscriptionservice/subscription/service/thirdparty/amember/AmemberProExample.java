/*
 * Drives the library the way a caller app would, against a local AmemberServer: register, log in,
 * check access, hand over a receipt, restore the session in a second service, then log out. It
 * prints each outcome instead of asserting it. Inputs come from system properties with defaults.
 * Each network step reports on the main looper, so the example waits through
 * AmemberProServiceTest.await before printing. The server is stopped in finally, which releases
 * its fixed port even when a step throws.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import android.content.Context;

import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import amember.AmemberServer;

/**
 * The library used as a caller app uses it, against the aMember stand-in of stubs/:
 * mvn -q test -Dtest=AmemberProExample -Duser=... -Dpassword=... (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AmemberProExample {

    @Test
    public void run() throws Exception {
        String user = System.getProperty("user", "reader");
        String pubGuid = System.getProperty("pubGuid", "pub-1");
        AmemberServer server = AmemberServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            AppConfig_SubscriptionModule config = new AppConfig_SubscriptionModule();
            config.mPasswordEnabled = true;
            AmemberProService service = new AmemberProService(context, config, new Listeners.Listener_Services() {});

            HashMap<String, String> fields = new HashMap<>();
            fields.put("login", user);
            fields.put("pass", System.getProperty("password", "secret"));
            fields.put("email", System.getProperty("email", "reader@example.com"));
            AmemberProServiceTest.Answers register = new AmemberProServiceTest.Answers();
            // The server starts with no users, so this call is what creates the account used
            // below.
            service.registerUser(fields, register, pubGuid);
            AmemberProServiceTest.await(() -> !register.told.isEmpty());
            System.out.println("registerUser: " + register.told);

            AmemberProServiceTest.Answers login = new AmemberProServiceTest.Answers();
            // loginPassword defaults to the registration password. Even so, the new account has no
            // subscription, so with the defaults the registration test expects this login to fail
            // with "No active subscription". Passing a different password instead exercises the
            // bad-credentials cause.
            service.login(user, System.getProperty("loginPassword", fields.get("pass")), login, pubGuid);
            AmemberProServiceTest.await(() -> !login.told.isEmpty());
            System.out.println("login: " + login.told);
            System.out.println("canAccess(" + pubGuid + "): " + service.canAccess(pubGuid, true));

            PS_PurchaseReceipt receipt = new PS_PurchaseReceipt();
            // With the default SKU, the receipt names a product in the server's catalogue.
            receipt.productId = System.getProperty("sku", "magazine.monthly");
            receipt.token = System.getProperty("purchaseToken", "purchase-token");
            service.handlePaymentReceipt(receipt);
            // Reads the waiting-SKU list straight from the preferences file, the same key the
            // tests check.
            System.out.println("waiting SKUs: " + context.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE).getString("receiptpoductskus", "[]"));

            // A fresh service on the same Context only has what loadUserCredentials reads back
            // from the preferences, which shows what outlives a restart.
            AmemberProService restored = new AmemberProService(context, config, new Listeners.Listener_Services() {});
            restored.loadUserCredentials();
            System.out.println("restored session: canAccess(" + pubGuid + "): " + restored.canAccess(pubGuid, true));

            service.logout();
            System.out.println("logout: canAccess(" + pubGuid + "): " + service.canAccess(pubGuid, true));
        } finally {
            server.stop();
        }
    }
}
