// Stand-in for the Play Store's billing service, as the billing library binds and calls it on the
// device: it answers with the products of its catalog (products.csv beside it), refuses every
// purchase as not paid (USER_CANCELED), owns no purchase and so consumes none.
package device;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends Binder
{
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_BUY_INTENT = 8;
    private static final int GET_PURCHASES = 11;
    private static final int CONSUME_PURCHASE = 12;
    private static final int GET_SKU_DETAILS = 901;

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    /** SkuDetails JSON of each catalog product, by id. */
    private final Map<String, String> m_Catalog = new LinkedHashMap<>();

    public PlayStoreBillingService() throws IOException, JSONException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PlayStoreBillingService.class.getResourceAsStream("products.csv"), StandardCharsets.UTF_8)))
        {
            for (String line; (line = reader.readLine()) != null; )
            {
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                String[] field = line.split(",", 5);
                JSONObject details = new JSONObject()
                        .put("productId", field[0])
                        .put("type", "inapp")
                        .put("price", field[1])
                        .put("price_amount_micros", Long.parseLong(field[2]))
                        .put("price_currency_code", field[3])
                        .put("title", field[4])
                        .put("description", field[4]);
                m_Catalog.put(field[0], details.toString());
            }
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    {
        if (code != IS_BILLING_SUPPORTED && code != GET_BUY_INTENT && code != GET_PURCHASES
                && code != CONSUME_PURCHASE && code != GET_SKU_DETAILS)
        {
            // Anything else is left unanswered, which the library reads as 0 or null.
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        // The API version and package name are read only to move past them. This stub answers
        // whatever they are, where the Play Store refuses API versions it does not support.
        data.readInt(); // API version
        data.readString(); // package name

        reply.writeNoException();
        if (code == IS_BILLING_SUPPORTED)
        {
            reply.writeInt(OK);
            return true;
        }

        Bundle answer = new Bundle();
        switch (code)
        {
            case GET_SKU_DETAILS: {
                // The product type is skipped: a subs query gets the same inapp catalog, where the
                // Play Store answers only with products of the requested type.
                data.readString(); // type
                ArrayList<String> details = new ArrayList<>();
                for (String id : readBundle(data).getStringArrayList("ITEM_ID_LIST"))
                {
                    if (m_Catalog.containsKey(id))
                    {
                        details.add(m_Catalog.get(id));
                    }
                }
                answer.putInt("RESPONSE_CODE", OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                break;
            }
            case GET_BUY_INTENT:
                // No purchase is paid here.
                answer.putInt("RESPONSE_CODE", USER_CANCELED);
                answer.putString("DEBUG_MESSAGE", "The purchase was not paid.");
                break;
            case GET_PURCHASES:
                answer.putInt("RESPONSE_CODE", OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
                break;
            default: // CONSUME_PURCHASE: no purchase is owned.
                answer.putInt("RESPONSE_CODE", ITEM_NOT_OWNED);
                break;
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data)
    {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }
}
