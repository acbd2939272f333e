/*
 * Static entry point for in-app purchases: Initialize creates one ProductsRequester and one
 * PurchaseRequester, and the other methods forward to them, so it must run first. It also owns the
 * single BillingClient and its connection state. ConnectAsyncAndRun queues actions while a
 * connection is being set up and, when setup finishes, runs each queued action as either connected
 * or failed. The PurchaseRequester is registered as the client's purchase listener, so purchase
 * results flow back through it.
 */
package jp.co.norvaren.inapppurchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase
{
    /**
     * Success once Initialize has run; later calls use it to skip rebuilding the requesters.
     */
    private static IAPResult m_InitializeResult;
    private static BillingClient m_BillingClient;
    private static ConnectState m_ConnectState;
    private static PurchaseRequester m_PurchaseRequester;
    private static ProductsRequester m_ProductsRequester;
    /**
     * Actions waiting for the connection in progress; swapped for a fresh list each time setup
     * finishes.
     */
    private static List<BillingClientConnectAction> m_OnConnectActions;

    private enum ConnectState
    {
        Disconnected,
        Connecting,
        Connected
    }

    public interface BillingClientConnectAction
    {
        void OnConnectedAction(final BillingClient client);

        void OnConnectFailedAction(final BillingResult billingResult);
    }

    static int Initialize()
    {
        // A repeated Initialize keeps the existing requesters and connection, and only makes the
        // next GetPurchaseResults query owned purchases again.
        if (InAppPurchase.m_InitializeResult == IAPResult.Success)
        {
            m_PurchaseRequester.SetForceTryQuery();
            return IAPResult.Success.GetValue();
        }
        if (InAppPurchase.m_InitializeResult == IAPResult.Busy)
        {
            return IAPResult.Failed.GetValue();
        }

        // Both requesters are created before any connection, because ConnectAsyncAndRun registers
        // m_PurchaseRequester as the client's listener.
        m_ProductsRequester = new ProductsRequester();

        m_PurchaseRequester = new PurchaseRequester();

        m_InitializeResult = IAPResult.Success;
        m_ConnectState = ConnectState.Disconnected;

        m_OnConnectActions = new ArrayList<>();

        return IAPResult.Success.GetValue();
    }

    static int GetInitializeResult()
    {
        return m_InitializeResult.GetValue();
    }

    static void EndServiceConnection()
    {
        // Does nothing when already disconnected; otherwise it drops the client so the next
        // ConnectAsyncAndRun builds a new one.
        if (m_ConnectState != ConnectState.Disconnected)
        {
            m_ConnectState = ConnectState.Disconnected;
            m_BillingClient.endConnection();
            m_BillingClient = null;
        }
    }

    /**
     * Returns null unless setup has finished with OK, so callers never get a client that is still
     * connecting.
     */
    public static BillingClient CheckConnected_GetBillingClient()
    {
        if (m_ConnectState == ConnectState.Connected)
        {
            return m_BillingClient;
        }
        return null;
    }

    /**
     * Starts a connection without a pending action; an attempt already in progress or a live
     * connection is left alone.
     */
    public static void RequestConnectBillingClient()
    {
        if (m_ConnectState == ConnectState.Disconnected)
        {
            InAppPurchase.ConnectAsyncAndRun(null);
        }
    }

    //接続済みなら即実行し、未接続なら接続完了後に実行する
    public static void ConnectAsyncAndRun(final BillingClientConnectAction action)
    {

        // Connected runs the action now, Connecting queues it behind the setup in progress, and
        // Disconnected queues it and starts a new connection.
        switch (m_ConnectState)
        {
            case Connected: {
                if (action != null)
                {
                    action.OnConnectedAction(m_BillingClient);
                }
                break;
            }
            case Connecting: {
                if (action != null)
                {
                    m_OnConnectActions.add(action);
                }
                break;
            }
            case Disconnected: {
                if (action != null)
                {
                    m_OnConnectActions.add(action);
                }
                // The client reports purchases to m_PurchaseRequester and has pending purchases
                // enabled, so PENDING states can reach the logs.
                m_BillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                        .setListener(m_PurchaseRequester)
                        .enablePendingPurchases()
                        .build();
                // Set before startConnection so that calls made while setup is running queue their
                // actions instead of starting a second client.
                m_ConnectState = ConnectState.Connecting;

                m_BillingClient.startConnection(new BillingClientStateListener()
                {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult)
                    {
                        // The list is taken and replaced before the actions run, so actions added
                        // during this callback land in the new list and the loop's list is not
                        // changed under it.
                        List<BillingClientConnectAction> onConnectActions = m_OnConnectActions;
                        m_OnConnectActions = new ArrayList<>();

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            // State becomes Connected before the actions run, so an action that
                            // calls ConnectAsyncAndRun again is run at once.
                            m_ConnectState = ConnectState.Connected;

                            for (BillingClientConnectAction onConnectAction : onConnectActions)
                            {
                                onConnectAction.OnConnectedAction(m_BillingClient);
                            }
                        } else
                        {
                            m_ConnectState = ConnectState.Disconnected;

                            for (BillingClientConnectAction onConnectAction : onConnectActions)
                            {
                                onConnectAction.OnConnectFailedAction(billingResult);
                            }
                        }

                    }

                    // Only the state changes here; the old client stays in m_BillingClient until
                    // the next Disconnected branch replaces it.
                    @Override
                    public void onBillingServiceDisconnected() {
                        m_ConnectState = ConnectState.Disconnected;
                    }
                });
                break;
            }
        }
    }

    /**
     * Returns Busy while an earlier product query is still waiting for its callback; otherwise the
     * id array is copied into a list and the query starts.
     */
    static int UpdateProductDetail(String[] idArray)
    {
        if (m_ProductsRequester.IsBusy())
        {
            return IAPResult.Busy.GetValue();
        }

        List<String> idList = new ArrayList<>(idArray.length);

        for (String id : idArray)
        {
            idList.add(id);
        }

        return m_ProductsRequester.UpdateProductDetail(idList).GetValue();
    }

    static boolean IsUpdateProductsBusy()
    {
        return m_ProductsRequester.IsBusy();
    }

    static String GetProducts()
    {
        return m_ProductsRequester.GetProductsJson();
    }

    //productIDを指定してinappの購入処理開始
    static int StartPurchase(String productId)
    {
        // Purchases are only possible for products found in the last stored product list; an
        // unknown id gives InvalidArgument.
        SkuDetails skuDetails = m_ProductsRequester.GetProductSkuDetails(productId);
        if (skuDetails == null)
        {
            return IAPResult.InvalidArgument.GetValue();
        }

        return m_PurchaseRequester.RequestPurchase(skuDetails).GetValue();
    }

    //productIDとトランザクションIDを指定してconsumeAsync呼び出し
    static int FinishPurchase(String productId, String transactionId)
    {
        // The transaction id is used as the purchase token for consumeAsync.
        return m_PurchaseRequester.FinishPurchase(productId, transactionId).GetValue();
    }

    //処理済みログ文字列を返す。返すものがない場合はnull
    static String GetPurchaseResults()
    {
        return m_PurchaseRequester.GetPurchaseResults();
    }
}
