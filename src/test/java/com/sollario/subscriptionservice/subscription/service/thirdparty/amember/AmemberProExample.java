package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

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

    /** Prints what it is told and remembers that an answer came. */
    static class Printer implements Listeners.Listener_SubscriptionLogin, Listeners.Listener_SubscriptionRegister {
        final String job;
        boolean told;

        Printer(String job) {this.job = job;}

        @Override
        public void successful() {print("successful", null);}

        @Override
        public void failed(SubscriptionService.LOGIN_FAILURE failure, String message) {print(failure.name(), message);}

        @Override
        public void failed(SubscriptionService.REGISTER_FAILURE failure, String message) {print(failure.name(), message);}

        private void print(String answer, String message) {
            System.out.println(job + ": " + answer + (message != null ? " (" + message + ")" : ""));
            told = true;
        }

        void await() throws InterruptedException {
            for (int i = 0; i < 1000 && !told; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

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
            Printer register = new Printer("registerUser");
            service.registerUser(fields, register, pubGuid);
            register.await();

            Printer login = new Printer("login");
            service.login(user, System.getProperty("loginPassword", fields.get("pass")), login, pubGuid);
            login.await();
            System.out.println("canAccess(" + pubGuid + "): " + service.canAccess(pubGuid, true));

            PS_PurchaseReceipt receipt = new PS_PurchaseReceipt();
            receipt.productId = System.getProperty("sku", "magazine.monthly");
            receipt.token = System.getProperty("purchaseToken", "purchase-token");
            service.handlePaymentReceipt(receipt);
            System.out.println("waiting SKUs: " + context.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE).getString("receiptpoductskus", "[]"));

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
