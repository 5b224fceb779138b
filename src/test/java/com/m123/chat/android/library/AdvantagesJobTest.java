/*
 * Each test signs in a newly registered man, opens My advantages from the drawer and checks
 * prices, the help link or the subscription rules. Purchases put into InAppBillingServiceHolder
 * are static and are cleared after each test. Subscription flags are set directly on the manager
 * to reach the refusal messages without a real purchase. assertUnpaid is the shared end state: no
 * option held, no subscriber preference, and the premium pack at its default price.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceHolder;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.fragment.MyAdvantagesFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My advantages and the subscription purchase flow, against the unpaid billing stand-in. */
public class AdvantagesJobTest extends AppTestBase {

    /**
     * Set by openAdvantages; text and the tests read from it, so openAdvantages must run first.
     */
    private MenuActivity menu;

    @After
    public void forgetPurchases() {
        InAppBillingServiceHolder.clearPurchasesForTest();
    }

    private void openAdvantages() {
        menu = signIn(registerOtherUser("adv", Constants.USER_SEX_MAN), "secret1");
        ((ListView) menu.findViewById(R.id.listViewLeftDrawer)).performItemClick(null, 1, 1);
        waitUntil("my advantages", () -> currentFragment(menu) instanceof MyAdvantagesFragment);
    }

    private String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /**
     * Builds the expected label as the price string, a space, then the per-month string.
     */
    private String perMonth(int price) {
        return app.getString(price) + " " + app.getString(R.string.pricePerMonth);
    }

    private void assertUnpaid() {
        assertFalse(manager().isOptionPremiumSubscribed() || manager().isAtLeastOneOptionsSubscriber());
        assertFalse(new AppPreferences(app).getBooleanPrefs("PREFERENCES_PP_SUBSCRIBER"));
        assertEquals(perMonth(R.string.ppPriceDefault), text(R.id.textPPPrice));
    }

    @Test
    public void advantagesShowTheDefaultPricesWhenNothingIsPaid() {
        openAdvantages();
        assertUnpaid();
        assertEquals(perMonth(R.string.voicePriceDefault), text(R.id.textVoicePrice));
        assertEquals(perMonth(R.string.tmPriceDefault), text(R.id.textTMPrice));
        assertEquals(perMonth(R.string.naPriceDefault), text(R.id.textNAPrice));
        // With nothing paid, the free-period price stays hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.textPPFreePeriodPrice).getVisibility());

        click(menu.findViewById(R.id.textUnsubscribeLink));
        Intent help = shadowOf(menu).getNextStartedActivity();
        // Only the prefix is checked, since the language after hl= varies.
        assertTrue(help.getData().toString().startsWith("https://support.google.com/googleplay/answer/7018481?hl="));
    }

    @Test
    public void subscribingEndsUnpaid() {
        openAdvantages();
        click(menu.findViewById(R.id.textPPPrice));
        // No intent sender request after the flow settles means the purchase screen was never
        // launched.
        settle(300);
        assertNull(shadowOf(menu).getLastIntentSenderRequest());
        assertUnpaid();
    }

    @Test
    public void purchaseSetInTheStoreIsRefusedByTheSignatureCheck() {
        String sku = app.getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID);
        // A char array starts filled with '\0', so the replace yields 120 't' characters as the
        // token.
        String token = new String(new char[120]).replace('\0', 't');
        // The stored purchase carries a signature that the check refuses, so it must not count as
        // held.
        InAppBillingServiceHolder.setPurchaseForTest(sku,
                "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", "c2lnbmF0dXJl");
        openAdvantages();
        assertUnpaid();
        click(menu.findViewById(R.id.textPPPrice));
        // The purchase screen is requested with code 1010, and the same code is fed back to
        // onActivityResult below.
        assertEquals(1010, shadowOf(menu).getLastIntentSenderRequest().requestCode);
        Intent purchaseScreen = shadowOf(menu).getNextStartedActivity();
        assertNotNull(purchaseScreen);
        shadowOf(menu).callOnActivityResult(1010, Activity.RESULT_OK, purchaseScreen);
        settle(300);
        assertUnpaid();
        // Had the token been sent to rtdn/user/set, the store's notification would now reach this user.
        server.notifyPurchase(token, sku, 4);
        // An empty map shows that the store notification for this token reached no product of this
        // user.
        assertTrue(manager().getLastRTDNTypeByProduct().isEmpty());
    }

    @Test
    public void subscriptionRulesRefuseWhatIsAlreadyHeld() {
        openAdvantages();
        // With voice held, the premium pack is refused as partly held; once all three options are
        // held, the message changes.
        manager().setOptionVoiceSubscribed(true);
        click(menu.findViewById(R.id.textPPPrice));
        assertEquals(app.getString(R.string.advantageAlreadySubscribed), ShadowToast.getTextOfLatestToast());
        manager().setOptionMsgSubscribed(true);
        manager().setOptionAdSubscribed(true);
        click(menu.findViewById(R.id.textPPPrice));
        assertEquals(app.getString(R.string.allAdvantagesSubscribed), ShadowToast.getTextOfLatestToast());

        manager().setOptionVoiceSubscribed(false);
        // With the premium pack held, a single option is refused as already included, and no
        // purchase is started.
        manager().setOptionPremiumSubscribed(true);
        click(menu.findViewById(R.id.textVoicePrice));
        assertEquals(app.getString(R.string.advantageAlreadyInPP), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getLastIntentSenderRequest());

        ((ListView) menu.findViewById(R.id.listViewLeftDrawer)).performItemClick(null, 1, 1);
        // Opening the drawer item again refreshes the price labels, so the premium one must read
        // "subscribed".
        waitUntil("the subscribed label", () -> app.getString(R.string.subscribed).equals(text(R.id.textPPPrice)));
    }
}
