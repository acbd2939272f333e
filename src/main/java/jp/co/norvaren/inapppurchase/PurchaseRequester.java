/*
 * Runs Google Play Billing purchases, consumes finished ones and looks up owned in-app items,
 * turning the outcomes into small JSON log strings. Billing callbacks append these logs to a
 * locked list; GetPurchaseResults swaps that list out, adds owned purchases from a completed
 * background query, and returns everything as one { "m_Logs":[...] } document or null.
 * RequestPurchase and FinishPurchase go through InAppPurchase.ConnectAsyncAndRun, so they return
 * Success at once and report the real outcome only through later logs. The owned-purchase query is
 * moved forward one step per GetPurchaseResults call by the QueryPurchaseAsyncWorker state
 * machine.
 */
package jp.co.norvaren.inapppurchase;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PurchaseRequester implements PurchasesUpdatedListener
{
    /**
     * Receives the billing client's purchase results. OK and ITEM_ALREADY_OWNED add one success
     * log per purchase, while other codes add one failed log per purchase. A failure without
     * purchases adds a single failed log naming the product from RequestPurchase; an OK result
     * with a null list adds nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        int responseCode = billingResult.getResponseCode();

        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:// 購入処理成功
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: // 既に購入済みのアイテムを再購入しようとした場合
            {
                List<String> logList = new ArrayList<>();

                if (purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        logList.add(CreatePurchaseSuccessLog(purchase, responseCode));
                    }
                }
                SafeAddCallbackLog(logList);
                break;
            }
            default: {
                List<String> logList = new ArrayList<>();

                if (purchases == null)
                {
                    // The current product id may be null here, and the String overload then writes
                    // an empty product id.
                    logList.add(CreatePurchaseFailedLog(SafeGetCurrentProductId(), responseCode));
                } else
                {
                    for (Purchase purchase : purchases)
                    {
                        logList.add(CreatePurchaseFailedLog(purchase, responseCode));
                    }
                }
                SafeAddCallbackLog(logList);
                break;
            }
        }

        // Cleared after every callback, whatever the code, so a later failure can't name an older
        // product.
        SafeClearCurrentProductId();
    }


    /**
     * All access to the log list goes through the Safe methods below, under m_CallbackLogLock,
     * which stays the same object when the list is swapped.
     */
    private List<String> m_CallbackLog;
    /**
     * Final, so it stays the same lock object while m_CallbackLog is replaced.
     */
    private final Object m_CallbackLogLock = new Object();
    /**
     * Becomes true when an owned-purchase query completes; after that, queries run again only when
     * m_ForceTryQuery is set.
     */
    private boolean m_CheckAlreadyOwned;
    /**
     * Set by a repeated InAppPurchase.Initialize and cleared once the next owned-purchase query
     * completes.
     */
    private boolean m_ForceTryQuery;
    private QueryPurchaseAsyncWorker m_AlreadyOwnedCheckWorker;
    /**
     * Product being bought: set before launchBillingFlow, and cleared after the purchase callback
     * or when the launch is refused.
     */
    private String m_CurrentProductId;

    public PurchaseRequester()
    {
        m_CallbackLog = new ArrayList<>();
        m_CheckAlreadyOwned = false;
        m_ForceTryQuery = false;
        m_AlreadyOwnedCheckWorker = new QueryPurchaseAsyncWorker();
        m_CurrentProductId = null;
    }

    /**
     * The whole list is handed over and replaced under the lock, so the caller owns the returned
     * list and new logs go to the fresh one.
     */
    public List<String> SafeGetAndClearCallbackLog()
    {
        synchronized (m_CallbackLogLock)
        {
            List<String> retval = m_CallbackLog;
            m_CallbackLog = new ArrayList<String>();
            return retval;
        }
    }

    public void SafeAddCallbackLog(final String callbackLog)
    {
        synchronized (m_CallbackLogLock)
        {
            m_CallbackLog.add(callbackLog);
        }
    }

    /**
     * All items are added under one lock, so one callback's entries stay together in order.
     */
    public void SafeAddCallbackLog(final List<String> callbackLog)
    {
        synchronized (m_CallbackLogLock)
        {
            for (String item : callbackLog)
            {
                m_CallbackLog.add(item);
            }
        }
    }

    //購入処理終了時に必ず設定する。
    public void SafeClearCurrentProductId()
    {
        SafeSetCurrentProductId(null);
    }

    //launchBillingFlow()呼び出し前に必ず設定する。
    public void SafeSetCurrentProductId(final String productId)
    {
        m_CurrentProductId = productId;
    }

    //購入処理中に設定されている
    public String SafeGetCurrentProductId()
    {
        return m_CurrentProductId;
    }

    public void SetForceTryQuery()
    {
        m_ForceTryQuery = true;
    }

    /*コールバックログと購入済みアイテムの照会結果を
    { "m_Logs":[...] } 形式のjson文字列で返す。返すものがない場合はnull

    stateInt: {
        Invalid : 0
        Purchasing : 1
        Purchased : 2
        Failed : 3
        RemoveFailed : 5//consumeAsyncに失敗
        AndroidPending : 6
        Removed : 100
    }
    m_Additionalは失敗時のみbase64で設定される
    m_Receipt : <m_Receiptはjson文字列>
    */
    public String GetPurchaseResults()
    {
        // Pending logs are taken first; if they are empty and no owned purchases are ready,
        // returning null loses nothing.
        List<String> callbackLog = SafeGetAndClearCallbackLog();
        boolean logIsEmpty = (callbackLog.size() == 0);

        {
            List<Purchase> ownedPurchaseList = null;

            boolean ownedPurchaseListIsEmpty = true;

            queryStep:
            {
                // Each call moves the query at most one step, so owned purchases normally show up
                // only on a later call.
                if ((!this.m_CheckAlreadyOwned) || this.m_ForceTryQuery)
                {
                    int queryState = m_AlreadyOwnedCheckWorker.SafeGetState();

                    switch (queryState)
                    {
                        // A failed query is reset and then restarted by the WAITING case below.
                        case QueryPurchaseAsyncWorker.STATE_FAILED:
                            //リセットして再検索
                            m_AlreadyOwnedCheckWorker.Reset();
                            // fall through
                        case QueryPurchaseAsyncWorker.STATE_WAITING:
                            //非同期タスクを開始
                            final BillingClient client = InAppPurchase.CheckConnected_GetBillingClient();
                            // Without a connected client, this call only asks for a connection,
                            // and a later call starts the query.
                            if (client != null)
                            {

                                m_AlreadyOwnedCheckWorker.RequestQueryPurchasesAsync(client);
                            } else
                            {
                                InAppPurchase.RequestConnectBillingClient();
                            }
                            // A query just started or a connection just requested gives no owned
                            // list on this call.
                            break queryStep;
                        case QueryPurchaseAsyncWorker.STATE_COMPLETED:
                            //成功返却
                            ownedPurchaseList = m_AlreadyOwnedCheckWorker.GetInappPurchaseList();
                            ownedPurchaseListIsEmpty = (ownedPurchaseList.size() == 0);

                            m_AlreadyOwnedCheckWorker.Reset();

                            // Marks the check as done so later calls skip the query until
                            // SetForceTryQuery asks again.
                            m_CheckAlreadyOwned = true;
                            m_ForceTryQuery = false;
                            break queryStep;
                        // A query still running is left alone; its result is picked up by a later
                        // call.
                        case QueryPurchaseAsyncWorker.STATE_PROCESSING_INAPP:
                        default:
                            //処理中なので待つ
                            break queryStep;
                    }
                }


            }

            if (logIsEmpty && ownedPurchaseListIsEmpty)
            {
                return null;
            } else
            {
                StringBuilder builder = new StringBuilder();
                // Log strings are already JSON objects and are joined as they are; isFirst runs
                // across both sources, so two logs and one owned purchase give three entries with
                // two commas.
                builder.append("{ \"m_Logs\":[");

                boolean isFirst = true;

                if (!logIsEmpty)
                {
                    for (String log : callbackLog)
                    {
                        if (!isFirst)
                        {
                            builder.append(",");
                        }

                        builder.append(log);
                        isFirst = false;
                    }
                }

                // Each completed query's purchases are reported, so a forced re-query can report
                // purchases that were already seen.
                if (ownedPurchaseList != null)
                {

                    for (Purchase purchase : ownedPurchaseList)
                    {
                        if (!isFirst)
                        {
                            builder.append(",");
                        }

                        //照会済みの購入を成功ログとして追加
                        builder.append(CreatePurchaseSuccessLog(purchase, BillingClient.BillingResponseCode.OK));

                        isFirst = false;
                    }
                }


                builder.append("] }");

                return builder.toString();
            }
        }
    }

    //SkuDetailsを指定してinapp購入処理を開始
    public IAPResult RequestPurchase(final SkuDetails skuDetails)
    {
        // Success is returned before the purchase starts; the request outcome appears as a
        // Purchasing or Failed log in GetPurchaseResults.
        InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction()
                                   {
                                       @Override
                                       public void OnConnectedAction(final BillingClient client)
                                       {
                                           final String productId = skuDetails.getSku();
                                           final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                                   .setSkuDetails(skuDetails);

                                           final BillingFlowParams billingFlowParams;
                                           String requestLog = null;

                                           // Each failing step sets requestLog, and later steps
                                           // run only while it is still null, so exactly one log
                                           // is added whatever path is taken.
                                           if (builder == null)
                                           {
                                               requestLog = CreateRequestPurchaseFailedLog(productId, "BillingFlowParams.Builder create failed");
                                           }

                                           if (requestLog == null)
                                           {
                                               billingFlowParams = builder.build();
                                           } else
                                           {
                                               billingFlowParams = null;
                                           }

                                           if (requestLog == null && billingFlowParams == null)
                                           {
                                               requestLog = CreateRequestPurchaseFailedLog(productId, "BillingFlowParams build failed");
                                           }


                                           if (requestLog == null)
                                           {
                                               //set処理を実行
                                               PurchaseRequester.this.SafeSetCurrentProductId(productId);
                                               final BillingResult launchResult = client.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
                                               int responseCode = launchResult.getResponseCode();
                                               // A refused launch clears the product id and logs
                                               // Failed with the response code in m_Additional.
                                               if (responseCode != BillingClient.BillingResponseCode.OK)
                                               {
                                                   // 購入処理呼び出し失敗
                                                   //clearを実行
                                                   PurchaseRequester.this.SafeClearCurrentProductId();
                                                   requestLog = CreateRequestPurchaseFailedLog(productId, "launchBillingFlow failed : " + responseCode);
                                               }
                                               else
                                               {
                                                   // 処理呼び出し成功
                                                   requestLog = CreateRequestPurchaseSuccessLog(productId);
                                               }
                                           }

                                           PurchaseRequester.this.SafeAddCallbackLog(requestLog);
                                       }

                                       @Override
                                       public void OnConnectFailedAction(final BillingResult billingResult)
                                       {
                                           // A connection failure becomes a Failed log whose
                                           // m_Additional holds the connection response code.
                                           final String productId = skuDetails.getSku();
                                           final int responseCode = billingResult.getResponseCode();

                                           String failedErrorLog = CreateRequestPurchaseFailedLog(productId, "PurchaseRequest connection failed[" + responseCode + "]");

                                           PurchaseRequester.this.SafeAddCallbackLog(failedErrorLog);
                                       }
                                   }
                                );
        //結果はGetPurchaseResultsで拾えるので無条件でSuccess
        return IAPResult.Success;
    }

    /*指定トランザクションIDの購入をconsumeして完了させる。*/
    public IAPResult FinishPurchase(final String productId, final String transactionId)
    {
        // A non-empty transaction id is consumed asynchronously; a null or empty one is logged as
        // Removed at once.
        if ((transactionId != null) && !transactionId.isEmpty())
        {
            InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction()
                                       {
                                           @Override
                                           public void OnConnectFailedAction(final BillingResult billingResult)
                                           {
                                               String errorLog = CreatePurchaseFinishFailedLog(productId, transactionId);
                                               PurchaseRequester.this.SafeAddCallbackLog(errorLog);
                                           }

                                           @Override
                                           public void OnConnectedAction(final BillingClient client)
                                           {
                                               ConsumeResponseListener listener = new ConsumeResponseListener()
                                               {
                                                   @Override
                                                   public void onConsumeResponse(final BillingResult billingResult, final String purchaseToken)
                                                   {
                                                       int responseCode = billingResult.getResponseCode();
                                                       // ITEM_NOT_OWNED also counts as finished, so a
                                                       // purchase that is no longer owned is still reported
                                                       // as Removed.
                                                       if ((responseCode == BillingClient.BillingResponseCode.OK)
                                                       || (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED))
                                                       {
                                                           // The success log uses the token returned by the
                                                           // callback, while failure logs use the transactionId
                                                           // passed in.
                                                           String finishedLog = CreatePurchaseFinishedLog(productId, purchaseToken);
                                                           PurchaseRequester.this.SafeAddCallbackLog(finishedLog);
                                                       } else
                                                       {
                                                           String errorLog = CreatePurchaseFinishFailedLog(productId, transactionId);
                                                           PurchaseRequester.this.SafeAddCallbackLog(errorLog);
                                                       }
                                                   }
                                               };

                                               // The transaction id passed in is the purchase
                                               // token, the same value written as m_TransactionId
                                               // in success logs.
                                               final ConsumeParams consumeParams =
                                                       ConsumeParams.newBuilder()
                                                               .setPurchaseToken(transactionId)
                                                               .build();
                                               client.consumeAsync(consumeParams, listener);
                                           }
                                       }
                                    );
            return IAPResult.Success;
        } else
        {
            //トランザクションIDがないものは成功とみなす。
            String finishedLog = CreatePurchaseFinishedLog(productId, transactionId);
            PurchaseRequester.this.SafeAddCallbackLog(finishedLog);
            return IAPResult.Success;
        }
    }


////////////////////private section///////////////////////////////////////////////////////////

    private String CreateRequestPurchaseSuccessLog(String productId)
    {
        // Purchasing (1) log written when launchBillingFlow returned OK; it has no transaction id.
        return "{ " +
                "\"m_State\":" + IAPPurchaseState.Purchasing.GetValue() +
                ", \"m_ProductId\":\"" + productId + "\"" +
                " }";
    }

    private String CreateRequestPurchaseFailedLog(String productId, String error)
    {
        // Failed (3) log with an empty transaction id; the error text is Base64-encoded with
        // NO_WRAP, so it has no line breaks inside the JSON string.
        return "{ " +
                "\"m_State\":" + IAPPurchaseState.Failed.GetValue() +
                ", \"m_TransactionId\":\"" + "" + "\"" +
                ", \"m_ProductId\":\"" + productId + "\"" +
                ", \"m_Additional\":\"" + Base64.encodeToString(error.getBytes(), Base64.NO_WRAP) + "\"" +
                " }";
    }

    private String CreatePurchaseSuccessLog(Purchase purchase, int responseCode)
    {
        // The original purchase JSON is Base64-encoded, so its own quotes need no escaping inside
        // the receipt.
        String receiptStringJsonigString = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
        // Every inner quote of this json/signature object is written as three backslashes and a
        // quote, so the object can sit inside the quoted m_Receipt value of the log.
        String receiptJsonOuterStr = "{ \\\\\\\"json\\\\\\\":\\\\\\\"" + String.format("%s", receiptStringJsonigString) + "\\\\\\\", \\\\\\\"signature\\\\\\\":\\\\\\\"" + purchase.getSignature() + "\\\\\\\"}";
        int purchaseState = purchase.getPurchaseState();
        int unityPurchaseStateInt;
        // PENDING becomes AndroidPending (6), PURCHASED becomes Purchased (2), and every other
        // state becomes Invalid (0).
        switch (purchaseState)
        {
            case Purchase.PurchaseState.PENDING:
                unityPurchaseStateInt = IAPPurchaseState.AndroidPending.GetValue();
                break;
            case Purchase.PurchaseState.PURCHASED:
                unityPurchaseStateInt = IAPPurchaseState.Purchased.GetValue();
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
            default:
                unityPurchaseStateInt = IAPPurchaseState.Invalid.GetValue();
                break;
        }

        // Only the first sku of the purchase is written as m_ProductId.
        return  ("{ " +
                        "\"m_State\":" + unityPurchaseStateInt +
                        ", \"m_TransactionId\":\"" + purchase.getPurchaseToken() + "\"" +
                        ", \"m_ProductId\":\"" + purchase.getSkus().get(0) + "\"" +
                        ", \"m_Receipt\":\"" + receiptJsonOuterStr + "\"" +
                        " }");
    }

    /**
     * Used when the failure has no Purchase: a null product id becomes empty and the transaction
     * id is empty.
     */
    private String CreatePurchaseFailedLog(String productId, int responseCode)
    {
        if (productId == null)
        {
            productId = "";
        }
        return CreatePurchaseFailedLog(productId, "", responseCode);
    }

    /**
     * A null purchase gives empty transaction and product ids; otherwise its token and first sku
     * are used.
     */
    private String CreatePurchaseFailedLog(Purchase purchase, int responseCode)
    {
        String transactionId = "";
        if (purchase != null)
        {
            transactionId = purchase.getPurchaseToken();
        }


        String productId = "";
        if (purchase != null)
        {
            productId = purchase.getSkus().get(0);
        }
        return CreatePurchaseFailedLog(productId, transactionId, responseCode);
    }

    /**
     * m_Additional is the Base64 of "error:" followed by the code, for example "error:1" for code
     * 1, encoded in the default charset.
     */
    private String CreatePurchaseFailedLog(String productId, String transactionId, int responseCode)
    {
        return "{ " +
                "\"m_State\":" + IAPPurchaseState.Failed.GetValue() +
                ", \"m_TransactionId\":\"" + transactionId + "\"" +
                ", \"m_ProductId\":\"" + productId + "\"" +
                ", \"m_Additional\":\"" + Base64.encodeToString(("error:" + responseCode).getBytes(), Base64.NO_WRAP) + "\"" +
                " }";
    }

    /**
     * Removed (100) log for a consumed or token-less purchase.
     */
    private String CreatePurchaseFinishedLog(String productId, String transactionId)
    {
        return "{ " +
                "\"m_State\":" + IAPPurchaseState.Removed.GetValue() +
                ", \"m_TransactionId\":\"" + transactionId + "\"" +
                ", \"m_ProductId\":\"" + productId + "\"" +
                " }";
    }

    /**
     * RemoveFailed (5) log, written when consumeAsync fails or no connection could be made.
     */
    private String CreatePurchaseFinishFailedLog(final String productId, final String transactionId)
    {
        return "{ " +
                "\"m_State\":" + IAPPurchaseState.RemoveFailed.GetValue() +
                ", \"m_TransactionId\":\"" + transactionId + "\"" +
                ", \"m_ProductId\":\"" + productId + "\"" +
                " }";
    }

    //inappの購入済みアイテムを非同期で照会する
    private class QueryPurchaseAsyncWorker implements PurchasesResponseListener
    {
        //未実行
        static public final int STATE_WAITING = 0;
        //処理中
        static public final int STATE_PROCESSING_INAPP = STATE_WAITING + 1;
        //結果送出可能状態
        static public final int STATE_COMPLETED = STATE_PROCESSING_INAPP + 1;
        //エラー
        static public final int STATE_FAILED = STATE_COMPLETED + 1;

        //スレッド間で値交換するときに必要なもの セットは直接やらせない
        private int m_State;
        /**
         * Guards m_State, which the billing callback sets and GetPurchaseResults reads.
         */
        private final Object m_StateLock;
        private BillingClient m_Client;
        private List<Purchase> m_InappPurchaseList;

        public QueryPurchaseAsyncWorker()
        {
            m_State = STATE_WAITING;

            m_StateLock = new Object();
            m_Client = null;

            m_InappPurchaseList = null;
        }

        //lock付きで状態を取得
        public int SafeGetState()
        {
            synchronized (m_StateLock)
            {
                return m_State;
            }
        }

        /**
         * Private, so only the worker itself changes state.
         */
        private void SafeSetState(int state)
        {
            synchronized (m_StateLock)
            {
                m_State = state;
            }
        }

        /**
         * Holds a list only in the COMPLETED state; it is null after Reset or while a query runs.
         */
        public List<Purchase> GetInappPurchaseList()
        {
            return m_InappPurchaseList;
        }

        /**
         * Returns the worker to WAITING so the next GetPurchaseResults can start a new query.
         */
        public void Reset()
        {
            m_Client = null;
            m_InappPurchaseList = null;

            SafeSetState(STATE_WAITING);
        }

         /*状態遷移記録も兼ねる*/
        public void RequestQueryPurchasesAsync(BillingClient client)
        {
            m_Client = client;
            m_InappPurchaseList = null;

            // The state is set first, since the response may arrive on another thread before
            // the query call returns.
            SafeSetState(STATE_PROCESSING_INAPP);
            // Only in-app purchases are queried.
            this.StartQueryPurchasesAsyncInternal(BillingClient.SkuType.INAPP);
        }

        /*実処理だけを行う*/
        private void StartQueryPurchasesAsyncInternal(String skuType)
        {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(skuType)
                    .build();

            m_Client.queryPurchasesAsync(params, this);
        }

        /**
         * OK while PROCESSING stores the list and then sets COMPLETED, so a reader that sees
         * COMPLETED finds the list. An OK response in any other state, or any non-OK code, sets
         * FAILED, which the next GetPurchaseResults resets and retries.
         */
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
        {
            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                if (SafeGetState() != STATE_PROCESSING_INAPP)
                {
                    // 何か遷移がおかしい
                    SafeSetState(STATE_FAILED);
                } else
                {
                    //完了
                    m_InappPurchaseList = list;
                    SafeSetState(STATE_COMPLETED);
                }
            } else
            {
                //エラー処理に伝播
                SafeSetState(STATE_FAILED);
            }
        }
    }
}
