/*
 * Robolectric tests of sign-in, driven through the real terms, login and create-account dialogs.
 * Results are checked against the product list stored in the database under "product_list" and
 * against the application's settings. Each test launches MainActivity through Device and keeps its
 * controller in main, which the view helpers shown, text, tap and type search; restart swaps in a
 * fresh launch. waitFor polls for asynchronous results while letting the device run. post sets up
 * accounts on the service directly, without the app's help.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.device.Device;
import com.raltero.android.stub.device.Screen;
import com.raltero.android.util.executer.VerifyPurchaseTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Controller of the current activity. restart replaces it, so the helpers always search the
     * newest activity.
     */
    private ActivityController<MainActivity> main;

    /** Job 2: a fresh start shows the terms; I agree, Create account: signed in, products stored, licences from them. */
    @Test
    public void termsThenCreateAccountSignsInAndStoresProducts() {
        main = Device.launch();
        String email = signUp();
        Products stored = stored();
        assertEquals(email, stored.getUsername());
        assertNotNull(stored.getUserId());
        assertNotNull(RalteRoApplication.getInstance().getSettings().getTermsOfConditionAgreeTimestamp());
        // The free world chart is offered and installed from the stand-in; paid products stay unpaid.
        waitFor("world chart installed", () -> product(stored(), "com.raltero.chart.world").isInstalled());
        // Installed and active are separate flags: the free chart must be both, while the premium
        // product and bundle stay off.
        assertTrue(product(stored(), "com.raltero.chart.world").isActive());
        assertFalse(product(stored(), "com.raltero.premium").isActive());
        assertFalse(RalteRoApplication.getInstance().hasPremiumBundle());
    }

    /** Sign-in answers 1 (unknown e-mail or wrong password) and 5 (e-mail not verified) in the login dialog. */
    @Test
    public void signInAnswersShowTheirMessages() throws Exception {
        main = Device.launch();
        waitFor("terms", () -> shown(R.id.agree_btn));
        // The screen turns: the new main screen shows the terms itself.
        main.recreate();
        // The newest dialog is the terms dialog. Its base context must be the recreated activity,
        // not the one that recreate destroyed.
        Dialog terms = Screen.dialogs().get(Screen.dialogs().size() - 1);
        assertSame(main.get(), ((ContextWrapper) terms.getContext()).getBaseContext());
        tap(R.id.agree_btn);
        waitFor("login dialog", () -> shown(R.id.sign_in_btn));
        // nanoTime makes the address new on every run, so no account exists for it and the service
        // answers status 1.
        type(R.id.user_name, "nobody" + System.nanoTime() + "@example.com");
        type(R.id.pwd, "harbour");
        tap(R.id.sign_in_btn);
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.signin__lbl__invalid_email_or_pswd);
        waitFor("status 1 toast", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        // The login dialog stays open after the failed sign-in.
        assertTrue(shown(R.id.sign_in_btn));

        // An account made elsewhere (the service's own sign-up) whose e-mail link is not followed yet.
        String email = "deck" + System.nanoTime() + "@example.com";
        // The password matches the one still in the pwd field, and only user_name is retyped, so
        // the unverified e-mail is the only reason for the refusal.
        post("account/create", "{\"email\":\"" + email + "\",\"password\":\"harbour\",\"locale\":\"en\"}");
        type(R.id.user_name, email);
        tap(R.id.sign_in_btn);
        waitFor("status 5 message", () -> shown(R.id.messageView));
        assertEquals("Account not verified", text(R.id.titleView));
        // The status 5 message has replaced the login dialog.
        assertFalse(shown(R.id.sign_in_btn));
    }

    /** The stored account at the next start: 0 signs in without dialogs, 3 used on another phone, 2 no licence. */
    @Test
    public void storedAccountAtNextStart() throws Exception {
        main = Device.launch();
        String email = signUp();
        String userId = stored().getUserId();
        waitFor("world chart installed", () -> product(stored(), "com.raltero.chart.world").isInstalled());

        // before is the list the new process starts with; the sign-in is detected once getProducts
        // returns a different object.
        Products before = restart();
        waitFor("signed in by itself", () -> RalteRoApplication.getInstance().getProducts() != before);
        // Settling after the sign-in gives any dialog time to appear before the test asserts that
        // none did.
        Device.settle(300);
        assertTrue(Screen.dialogs().isEmpty());
        assertEquals(0, stored().getStatus());

        // The same account signs in with Facebook on another phone, which becomes its active device.
        String fbId = "fb" + System.nanoTime();
        // The hash is the SHA-256 hex of the Facebook id, the e-mail, the key and rndKey joined in
        // that order; deviceId names the other phone.
        post("account/signinFacebook", "{\"username\":\"" + email + "\",\"rndKey\":\"k1\",\"userId\":\"" + fbId
                + "\",\"hash\":\"" + sha256(fbId + email + "YOUR_FACEBOOK_SIGNIN_KEY" + "k1") + "\",\"deviceId\":\"other-phone\"}");
        restart();
        waitFor("status 3 stored", () -> stored().getStatus() == 3);
        // The sign-in's message, or the start's licence ping's if it answered 3 first.
        waitFor("status 3 message", () -> shown(R.id.messageView));
        assertTrue((text(R.id.titleView) + text(R.id.messageView)).contains("another"));

        // A purchase the service refuses leaves status 2: the next start asks to sign in, no licence.
        new VerifyPurchaseTask(main.get(), null, false).execute(userId, "com.raltero.premium", "GPA.1", "token", "signature");
        waitFor("refused purchase stored", () -> stored().getStatus() == 2);
        restart();
        String noLicence = RuntimeEnvironment.getApplication().getString(R.string.signin__lbl__no_license);
        waitFor("status 2 toast", () -> noLicence.equals(ShadowToast.getTextOfLatestToast()));
        // The login dialog opened (the start's ping may replace it with its status 3 message).
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.sign_in_btn) != null));
    }

    /** Terms, I agree, login dialog, Create account with e-mail and password, until the sign-in is stored. */
    private String signUp() {
        waitFor("terms", () -> shown(R.id.agree_btn));
        tap(R.id.agree_btn);
        waitFor("login dialog", () -> shown(R.id.create_account_btn));
        tap(R.id.create_account_btn);
        waitFor("create-account dialog", () -> shown(R.id.create_account));
        String email = "crew" + System.nanoTime() + "@example.com";
        type(R.id.email, email);
        type(R.id.pwd, "harbour");
        tap(R.id.create_account);
        // Waits for a stored list with products, not just any stored object, because the sign-in
        // ends when the products are saved.
        waitFor("signed in", () -> stored() != null && !stored().getProducts().isEmpty());
        assertEquals(0, stored().getStatus());
        // The create-account dialog has closed after the success.
        assertFalse(shown(R.id.create_account));
        return email;
    }

    /** The app's process ends and a new one starts from the launcher; returns the products the new process read. */
    private Products restart() {
        Device.restart(main);
        // Read after the old process ends but before the launch, so it is the list the new
        // application holds before any sign-in.
        Products before = RalteRoApplication.getInstance().getProducts();
        main = Device.launch();
        return before;
    }

    private static Products stored() {
        return DatabaseHelper.getInstance().readObject("product_list", Products.class);
    }

    private static Product product(Products products, String id) {
        for (Product p : products.getProducts()) {
            if (p.getProductId().equals(id)) {
                return p;
            }
        }
        // Fails the test instead of returning null when no product has the id.
        throw new AssertionError("no product " + id);
    }

    private boolean shown(int id) {
        View v = Screen.find(main.get(), id);
        // isShown also needs every ancestor to be visible, so a view inside a hidden dialog counts
        // as not shown.
        return v != null && v.isShown();
    }

    private String text(int id) {
        return ((TextView) Screen.find(main.get(), id)).getText().toString();
    }

    private void tap(int id) {
        // Tapping a view that is not on screen fails here. The 100 ms settle afterwards lets click
        // handlers and new dialogs run.
        assertTrue(shown(id));
        Screen.find(main.get(), id).performClick();
        Device.settle(100);
    }

    private void type(int id, String text) {
        ((EditText) Screen.find(main.get(), id)).setText(text);
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Deadline of 20 s. Each failed check lets the device run for 50 ms, so there are at most
        // about 400 polls before the assertion fails with the given description.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("in 20 s: " + what, System.currentTimeMillis() < end);
            Device.settle(50);
        }
    }

    /** A request to the backend stand-in from elsewhere than this app (the service's web site, another phone). */
    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://service.example/accountweb/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test; the response body is then opened and closed to
        // finish the exchange.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    private static String sha256(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, and %064x pads them back to 64 hex digits; a digest
        // starting 0x00 0x1f would otherwise print as 62 digits starting with "1f".
        return String.format("%064x", new BigInteger(1, d));
    }
}
