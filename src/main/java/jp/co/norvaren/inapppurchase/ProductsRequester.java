/*
 * Fetches in-app product details through the shared billing connection and keeps the last result
 * for price listing and purchase lookup. UpdateProductDetail sets a busy flag and returns at once;
 * the connect-failure or query callback stores the response code and list and clears the flag.
 * GetProductsJson turns the stored list into a JSON document of valid products once the flag is
 * clear and the code was OK, while GetProductSkuDetails searches the stored list by product id.
 */
package jp.co.norvaren.inapppurchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public class ProductsRequester
{
    /**
     * True from the start of UpdateProductDetail until one of its callbacks has stored a result.
     */
    private boolean m_Busy;
    /**
     * Product list from the last completed query, or null before one finishes or after a
     * connection failure.
     */
    private List<SkuDetails> m_LastResult;
    /**
     * Billing response code of the last query; 0 is also the value used while a query is running.
     */
    private int m_LastError;

    public ProductsRequester()
    {
        m_Busy = false;
        m_LastResult = null;
        m_LastError = 0;
    }

    public boolean IsBusy()
    {
        return m_Busy;
    }

    /**
     * Returns Success as soon as the request is queued; the outcome is read later through IsBusy,
     * GetProductsJson and GetProductSkuDetails.
     */
    public IAPResult UpdateProductDetail(List<String> productIdList)
    {
        if (this.m_Busy)
        {
            return IAPResult.Busy;
        }

        this.m_Busy = true;

        // The previous result is cleared up front, so a lookup during the query finds no product.
        this.m_LastResult = null;
        this.m_LastError = 0;

        InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction()
                                   {
                                       @Override
                                       public void OnConnectedAction(final BillingClient client)
                                       {
                                           // Only in-app (INAPP) products are queried, matching
                                           // the purchase and owned-purchase paths.
                                           SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                                   .setType(BillingClient.SkuType.INAPP)
                                                   .setSkusList(productIdList)
                                                   .build();

                                           client.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
                                           {
                                               @Override
                                               public void onSkuDetailsResponse(
                                                       BillingResult billingResult,
                                                       List<SkuDetails> skuDetailsList)
                                               {
                                                   m_LastError = billingResult.getResponseCode();
                                                   m_LastResult = skuDetailsList;

                                                   // The busy flag is cleared last, after the code and
                                                   // list have been stored.
                                                   m_Busy = false;
                                               }
                                           });
                                       }

                                       @Override
                                       public void OnConnectFailedAction(final BillingResult billingResult)
                                       {
                                           // 接続失敗はエラー扱い
                                           m_LastError = BillingClient.BillingResponseCode.ERROR;
                                           m_LastResult = null;

                                           m_Busy = false;
                                       }
                                   }
                                );

        return IAPResult.Success;
    }

    /**
     * Returns the first entry whose sku equals productId, or null when no list is stored or none
     * matches; the stored response code is not checked here.
     */
    public SkuDetails GetProductSkuDetails(String productId)
    {
        if (this.m_LastResult == null)
        {
            return null;
        }
        for (SkuDetails skuDetails : this.m_LastResult)
        {
            if (productId.equals(skuDetails.getSku()))
            {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Returns null while busy, when no list is stored, or when the last response code was not OK.
     */
    public String GetProductsJson()
    {
        if (this.m_Busy)
        {
            return null;
        }
        if (this.m_LastResult == null)
        {
            return null;
        }
        if (this.m_LastError != BillingClient.BillingResponseCode.OK)
        {
            return null;
        }

        // Output looks like { "m_ValidProducts": [ {...},{...} ], "m_InvalidProducts" : [] }, with
        // commas placed before every entry except the first.
        StringBuilder products = new StringBuilder();
        products.append("{ \"m_ValidProducts\": [");
        boolean isFirst = true;

        for (SkuDetails skuDetails : this.m_LastResult)
        {
            if (!isFirst)
            {
                products.append(",");
            }
            isFirst = false;

            products.append("{ \"m_ProductId\":\"");
            products.append(skuDetails.getSku());

            products.append("\", \"m_PriceValue\":");
            //マイクロ単位の価格を通貨単位に変換
            final double priceMicros = skuDetails.getPriceAmountMicros();
            // For example 1,250,000 micros divided by 1,000,000 gives a price value of 1.25.
            final double microsPerUnit = 1000000.0;
            products.append(priceMicros / microsPerUnit);

            products.append(", \"m_PriceLocale\":\"");
            // getPrice is the formatted price text, kept next to the numeric value.
            products.append(skuDetails.getPrice());

            products.append("\", \"m_Available\":");
            // Every listed product is marked available, since only details returned by the query
            // are listed.
            products.append("true");

            products.append(", \"m_CurrencyCode\":\"");
            products.append(skuDetails.getPriceCurrencyCode());

            products.append("\" }");
        }

        // The invalid-products array is always written empty.
        products.append("], \"m_InvalidProducts\" : [");
        products.append("] }");

        return products.toString();
    }
}
