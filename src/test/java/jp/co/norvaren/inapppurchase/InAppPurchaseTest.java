/*
 * Tests InAppPurchase against the billing service that Device binds, the way the game's scripts
 * use it: start a call, then poll once per frame until its answer appears. Each test clears the
 * static m_InitializeResult, starts the game, installs the service it needs and calls Initialize,
 * in that order. It ends the connection afterwards, so the next test binds again. Answers come
 * back as JSON text, which the tests match whole or by prefix and fragment. GetPurchaseResults
 * hands a batch out once and then gives null until something new arrives.
 */
package jp.co.norvaren.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.android.billingclient.api.BillingClient;

import jp.co.norvaren.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

import device.PlayStoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
    /**
     * A purchase record in the Play Store's JSON form, used both in the owned-purchases answer and
     * in the PURCHASES_UPDATED broadcast; its purchaseToken paid-token-1 is what the tests expect
     * back as m_TransactionId.
     */
    private static final String PAID = "{\"orderId\":\"GPA.0001\",\"productId\":\"coin_pack_100\",\"purchaseTime\":1,"
            + "\"purchaseState\":0,\"purchaseToken\":\"paid-token-1\",\"acknowledged\":false}";

    /** The Play Store as it is after a test paid for coin_pack_100: it lists that purchase as owned. */
    private static class OwningBillingService extends PlayStoreBillingService
    {
        /**
         * Declared to throw because the base constructor reads products.csv and can fail with
         * IOException or JSONException.
         */
        OwningBillingService() throws Exception
        {
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        {
            // Code 11 is the base class's GET_PURCHASES; every other call, such as buy requests
            // and product queries, goes to the base class's catalog answers unchanged.
            if (code != 11)
            {
                return super.onTransact(code, data, reply, flags);
            }
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList("coin_pack_100")));
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(PAID)));
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("signature")));
            // Same reply layout as the base class: no exception, then 1 to mark that a Bundle
            // follows, then the Bundle; without the 1 the reader would take the Bundle as absent.
            reply.writeNoException();
            reply.writeInt(1);
            owned.writeToParcel(reply, 0);
            return true;
        }
    }

    private Activity m_Game;

    @Before
    public void setUp() throws Exception
    {
        // InAppPurchase keeps its requesters from an earlier test; the game starts afresh.
        ReflectionHelpers.setStaticField(InAppPurchase.class, "m_InitializeResult", null);
        // The activity is kept so that paidPurchaseIsReportedOnceAndFinished can send the purchase
        // broadcast from the running game.
        m_Game = Device.startGame();
    }

    @After
    public void tearDown()
    {
        // After this, CheckConnected_GetBillingClient gives null (as the first test asserts), so
        // no client bound to this test's service is left for the next one.
        InAppPurchase.EndServiceConnection();
    }

    private static void frame() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Runs only the work already due on the main looper, then gives other threads 50 ms;
        // callbacks they post in that time run at the start of the next frame, not this one.
        Thread.sleep(50);
    }

    /** Polls GetPurchaseResults each frame, as the scripts do, until it has something. */
    private static String pollResults() throws InterruptedException
    {
        String results = null;
        // At most 100 frames, about 5 seconds of sleeping, so a result that never comes gives null
        // instead of a hung test; paidPurchaseIsReportedOnceAndFinished asserts exactly that null
        // before its broadcast.
        for (int frame = 0; frame < 100 && results == null; frame++)
        {
            frame();
            results = InAppPurchase.GetPurchaseResults();
        }
        return results;
    }

    private static void loadProducts() throws InterruptedException
    {
        // no_such_item is not in products.csv's catalog. Success only means the query was started:
        // right after it, IsUpdateProductsBusy is still true.
        assertEquals(IAPResult.Success.GetValue(), InAppPurchase.UpdateProductDetail(new String[]{"coin_pack_100", "no_such_item"}));
        waitForProducts();
    }

    private static void waitForProducts() throws InterruptedException
    {
        for (int frame = 0; frame < 100 && InAppPurchase.IsUpdateProductsBusy(); frame++)
        {
            frame();
        }
    }

    @Test
    public void initializeListsOwnedPurchasesAgainAndEndDisconnects() throws Exception
    {
        // Installed before Initialize so that the binding made there reaches the service that
        // reports coin_pack_100 as owned.
        Device.installBillingService(new OwningBillingService());

        assertEquals(IAPResult.Success.GetValue(), InAppPurchase.Initialize());
        assertEquals(IAPResult.Success.GetValue(), InAppPurchase.GetInitializeResult());
        // Initialize alone is expected to bring the owned purchase into the results, with its
        // purchaseToken as m_TransactionId.
        String owned = pollResults();
        assertTrue(owned, owned.contains("\"m_State\":2, \"m_TransactionId\":\"paid-token-1\", \"m_ProductId\":\"coin_pack_100\""));
        // One more frame with nothing new: results already taken are not handed out a second time.
        frame();
        assertNull(InAppPurchase.GetPurchaseResults());

        // A second Initialize lists the owned purchase again, so the same token shows up anew.
        assertEquals(IAPResult.Success.GetValue(), InAppPurchase.Initialize());
        assertTrue(pollResults().contains("paid-token-1"));

        BillingClient first = InAppPurchase.CheckConnected_GetBillingClient();
        InAppPurchase.EndServiceConnection();
        assertNull(InAppPurchase.CheckConnected_GetBillingClient());
        // loadProducts connects again on its own. The client it leaves is a new object, not the
        // one ended above.
        loadProducts();
        assertNotSame(first, InAppPurchase.CheckConnected_GetBillingClient());
        assertNotNull(InAppPurchase.CheckConnected_GetBillingClient());
    }

    @Test
    public void productsAreLookedUpOneQueryAtATime() throws Exception
    {
        Device.installBillingService(new PlayStoreBillingService());
        // Initialize's result is not checked here; the test is about the product query that
        // follows.
        InAppPurchase.Initialize();

        assertEquals(IAPResult.Success.GetValue(), InAppPurchase.UpdateProductDetail(new String[]{"coin_pack_100", "no_such_item"}));
        // While the first query runs, a second one is refused with Busy, and GetProducts still
        // gives null rather than a partial list.
        assertTrue(InAppPurchase.IsUpdateProductsBusy());
        assertEquals(IAPResult.Busy.GetValue(), InAppPurchase.UpdateProductDetail(new String[]{"coin_pack_550"}));
        assertNull(InAppPurchase.GetProducts());
        waitForProducts();

        assertFalse(InAppPurchase.IsUpdateProductsBusy());
        // Only coin_pack_100 comes back valid. no_such_item, though asked for, is in neither list
        // of the expected text.
        assertEquals("{ \"m_ValidProducts\": [{ \"m_ProductId\":\"coin_pack_100\", \"m_PriceValue\":0.99, \"m_PriceLocale\":\"$0.99\","
                + " \"m_Available\":true, \"m_CurrencyCode\":\"USD\" }], \"m_InvalidProducts\" : [] }", InAppPurchase.GetProducts());
    }

    @Test
    public void unpaidPurchaseFailsAndUnknownProductIsInvalid() throws Exception
    {
        Device.installBillingService(new PlayStoreBillingService());
        InAppPurchase.Initialize();
        loadProducts();

        // coin_pack_550 was not among the looked-up products, so StartPurchase refuses it at once
        // with InvalidArgument.
        assertEquals(IAPResult.InvalidArgument.GetValue(), InAppPurchase.StartPurchase("coin_pack_550"));
        assertEquals(IAPResult.Success.GetValue(), InAppPurchase.StartPurchase("coin_pack_100"));

        // The service answers every buy request with USER_CANCELED, so the result arrives with an
        // empty m_TransactionId.
        String results = pollResults();
        assertTrue(results, results.startsWith("{ \"m_Logs\":[{ \"m_State\":3, \"m_TransactionId\":\"\", \"m_ProductId\":\"coin_pack_100\""));
        frame();
        assertNull(InAppPurchase.GetPurchaseResults());
    }

    @Test
    public void paidPurchaseIsReportedOnceAndFinished() throws Exception
    {
        Device.installBillingService(new PlayStoreBillingService());
        InAppPurchase.Initialize();
        loadProducts();
        // Nothing arrives before the broadcast: pollResults runs all 100 frames and gives null.
        assertNull(pollResults());

        // Paid in the Play Store's own window: it tells the library so by this broadcast.
        m_Game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(m_Game.getPackageName())
                .putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(PAID)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("signature"))));
        String paid = pollResults();
        // The paid purchase comes with its m_Receipt and is handed out only once.
        assertTrue(paid, paid.startsWith("{ \"m_Logs\":[{ \"m_State\":2, \"m_TransactionId\":\"paid-token-1\", \"m_ProductId\":\"coin_pack_100\", \"m_Receipt\":"));
        assertNull(InAppPurchase.GetPurchaseResults());

        // Finishing is reported through the same results, ready within the polling.
        assertEquals(IAPResult.Success.GetValue(), InAppPurchase.FinishPurchase("coin_pack_100", "paid-token-1"));
        assertEquals("{ \"m_Logs\":[{ \"m_State\":100, \"m_TransactionId\":\"paid-token-1\", \"m_ProductId\":\"coin_pack_100\" }] }", pollResults());

        // An empty token is still accepted, and its answer is expected at once from
        // GetPurchaseResults, with no frame in between.
        assertEquals(IAPResult.Success.GetValue(), InAppPurchase.FinishPurchase("coin_pack_100", ""));
        assertEquals("{ \"m_Logs\":[{ \"m_State\":100, \"m_TransactionId\":\"\", \"m_ProductId\":\"coin_pack_100\" }] }", InAppPurchase.GetPurchaseResults());
    }
}
