/*
 * Checks the licence side of the app end to end against the backend the tests run against. It
 * covers the ping's warnings when another device uses the account or the account is unverified,
 * premium features locked until the premium product is purchased, and the request a refused
 * purchase sends. Steps come from ProductSteps and JobSteps. Mail and logs are read from the
 * backend's state folder, and ProductSteps.finish runs after every test.
 */
package com.raltero.android;

import static com.raltero.android.ProductSteps.PASSWORD;
import static com.raltero.android.ProductSteps.drawer;
import static com.raltero.android.ProductSteps.message;
import static com.raltero.android.ProductSteps.openSetting;
import static com.raltero.android.ProductSteps.post;
import static com.raltero.android.ProductSteps.product;
import static com.raltero.android.ProductSteps.signUp;
import static com.raltero.android.ProductSteps.tap;
import static com.raltero.android.ProductSteps.view;
import static com.raltero.android.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltero.android.fragment.GribListFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.model.CreateAccount;
import com.raltero.android.model.Products;
import com.raltero.android.model.RegisterResult;
import com.raltero.android.model.SigninUser;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.HttpHelper;
import com.raltero.android.util.UiUtils;
import com.raltero.android.util.executer.SigninUserTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @After
    public void finish() {
        ProductSteps.finish();
    }

    /** The backend stand-in's state directory (its mail outbox and logs). */
    private static Path state(String name) {
        // The folder comes from system property stub.state. It falls back to
        // target/stub-server/state under the working directory.
        return Paths.get(System.getProperty("stub.state", "target/stub-server/state"), name);
    }

    /** The user's other phone signs in to the account (the stand-in makes it the account's active device). */
    private static Products otherPhoneSignsIn(String userId, String email) {
        // With a null email the request carries no password digests, so it signs in by user id
        // alone. Otherwise PASSWORD goes as both a SHA-256 and a SHA-1 digest.
        return post(UiUtils.getSigninBaseUrl(), new SigninUser(userId, email, email == null ? null : UiUtils.digest(PASSWORD, "SHA-256"),
                email == null ? null : UiUtils.digest(PASSWORD, "SHA-1"), "1.0", "other-phone", "Other phone", "14", "en"), Products.class);
    }

    @Test
    public void pingWarnsWhileAnotherDeviceUsesTheAccount() throws Exception {
        MainActivity main = Device.launch().get();
        String email = signUp(main);
        String userId = RalteRoApplication.getInstance().getProducts().getUserId();
        // The user opens the link of the registration mail, then signs in on the other phone.
        List<String> mail = Files.readAllLines(state("outbox").resolve(userId + ".txt"));
        new HttpHelper("yyyy").request(mail.get(mail.size() - 1), null, "GET", null);
        // The other phone's sign-in must answer with status 0 before this phone pings.
        assertEquals(0, otherPhoneSignsIn(null, email).getStatus());

        // The ping answers in the background, so its warning is awaited for up to 10 s before its
        // exact text is compared.
        main.startPing();
        waitFor("the ping's message", 10000, () -> message() != null);
        assertEquals("Your account is used on another ChartNav-device", message());

        // Signed in here again: the next ping closes the message.
        ProductSteps.finish();
        // This phone signs in again with the same email and password, and the next ping must then
        // leave no message.
        new SigninUserTask(main, null, false).execute(null, email, PASSWORD);
        ProductSteps.finish();
        main.startPing();
        waitFor("the message to close", 10000, () -> message() == null);
    }

    @Test
    public void pingAtStartWarnsThatTheAccountIsNotVerified() throws Exception {
        Device.startServer();
        // Registered on the other phone and used there first; the mail link is never opened.
        String email = ProductSteps.newEmail();
        // The account is created by posting to the create-account URL, not through the app. Its
        // user id then signs in on the other phone with no email.
        RegisterResult account = post(UiUtils.getCreateAccountBaseUrl(), new CreateAccount(email, PASSWORD, "Skipper", "en"), RegisterResult.class);
        otherPhoneSignsIn(account.getUserId(), null);

        ActivityController<MainActivity> app = Device.launch();
        new SigninUserTask(app.get(), null, false).execute(null, email, PASSWORD);
        waitFor("the sign-in's message", 10000, () -> message() != null);
        // The sign-in keeps the product list under key product_list, carrying the account's user
        // id.
        Products saved = DatabaseHelper.getInstance().readObject("product_list", Products.class);
        assertEquals(account.getUserId(), saved.getUserId());

        // Next start: the terms are shown again and only the ping, sent at once, speaks of the account.
        ProductSteps.finish();
        Device.restart(app);
        // This reference is taken before the new launch. The wait compares with !=, so it waits
        // for a new Products object, not for changed contents.
        Products before = RalteRoApplication.getInstance().getProducts();
        app = Device.launch();
        waitFor("the ping's message", 10000, () -> message() != null);
        assertEquals("Account not verified", message());
        // The message closes the terms, whose acceptance signs in with the saved account: its answer comes first.
        waitFor("the start's sign-in", 10000, () -> RalteRoApplication.getInstance().getProducts() != before);

        // The mail link opened, the app left and opened again: the same dialog shows the ping's new message.
        List<String> mail = Files.readAllLines(state("outbox").resolve(account.getUserId() + ".txt"));
        // The same kind of mail link as in the first test, now opened after the account was
        // already used elsewhere.
        new HttpHelper("yyyy").request(mail.get(mail.size() - 1), null, "GET", null);
        ProductSteps.finish();
        // Pause, stop, start and resume without restart mimic leaving the app and coming back. The
        // dialog already on screen must then show the new message.
        app.pause().stop().start().resume();
        waitFor("the ping's message", 10000, () -> message() != null);
        assertEquals("Your account is used on another ChartNav-device", message());
    }

    @Test
    public void premiumFeaturesStayBehindTheLicenceCheck() {
        MainActivity main = Device.launch().get();
        // Without a licence, adding a mark opens the premium details in the drawer and stores no
        // mark. The GRIB menu is locked the same way.
        main.onClickMark(null);
        Device.settle(100);
        assertTrue(drawer(main) instanceof PremiumDetailsFragment);
        openSetting(main, R.id.grib_menu);
        assertTrue(drawer(main) instanceof PremiumDetailsFragment);
        assertEquals(0, RalteRoApplication.getInstance().getMarks().getMarkList().size());

        // The test's own call: the premium bundle becomes active on the app's product list.
        signUp(main);
        // The purchase state is set directly on the premium product. The same mark and menu
        // actions must then succeed.
        product("com.raltero.premium").setPurchaseState("PURCHASED");
        main.onClickMark(null);
        assertEquals(1, RalteRoApplication.getInstance().getMarks().getMarkList().size());
        openSetting(main, R.id.grib_menu);
        assertTrue(drawer(main) instanceof GribListFragment);
    }

    @Test
    public void purchaseVerificationIsRefusedWithEachFieldInItsPlace() throws Exception {
        MainActivity main = Device.launch().get();
        signUp(main);
        String userId = RalteRoApplication.getInstance().getProducts().getUserId();
        openSetting(main, R.id.produtcs_charts);
        tap(main, "Sweden");
        tap(main, "Sweden");

        // Play reports the purchase of the Sweden chart; the licence server must verify it.
        String token = "token-" + UUID.randomUUID();
        // A random token makes the log line this test looks for unique. The order id is built from
        // the token's hash, so it changes with every run too.
        String order = "GPA.3301-2847-5521-" + token.hashCode();
        Purchase purchase = new Purchase("{\"orderId\":\"" + order + "\",\"packageName\":\"com.raltero.android\",\"productId\":\"chart_se\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "c2lnbmF0dXJl");
        // The listener is read from the private field purchaseListener by reflection. Response
        // code 0 is the billing library's OK, so the app takes the purchase as made and sends it
        // for verification.
        PurchasesUpdatedListener store = ReflectionHelpers.getField(main, "purchaseListener");
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        // The server's refusal shows only as the purchase_failed toast, awaited for up to 10 s.
        waitFor("the refusal", 10000, () -> main.getString(R.string.verify_purchase__error__purchase_failed)
                .equals(ShadowToast.getTextOfLatestToast()));

        JsonObject request = null;
        // The log holds one JSON request per line. The last line carrying this token wins, so
        // lines from earlier runs are skipped.
        for (String line : Files.readAllLines(state("refused-purchases.log"))) {
            if (line.contains(token)) {
                request = JsonParser.parseString(line).getAsJsonObject();
            }
        }
        assertNotNull(request);
        // Each field must come from its own source: the user id from the account, the version from
        // the app, and the rest from the purchase as built above.
        assertEquals(userId, request.get("userId").getAsString());
        assertEquals(order, request.get("orderId").getAsString());
        assertEquals("chart_se", request.get("productId").getAsString());
        assertEquals("c2lnbmF0dXJl", request.get("signature").getAsString());
        assertEquals(token, request.get("purchaseToken").getAsString());
        assertEquals(UiUtils.getAppVersionName(), request.get("version").getAsString());
        // Still unpaid: the chart cannot be installed and can be bought again.
        assertFalse(product("com.raltero.chart.se").isActive());
        assertFalse(view(main, R.id.install_chart).isEnabled());
        assertTrue(view(main, R.id.buy_chart).isEnabled());
    }
}
