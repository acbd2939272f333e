package jp.co.norvaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.StrictMode;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Security;

import device.AndroidKeyStoreProvider;
import device.PlayStoreBillingService;

/**
 * The device's part around the plug-ins, under Robolectric: the launcher that starts the game, an
 * app that takes shares, the key store and the Play Store's billing service.
 */
public final class Device
{
    public static final ComponentName SHARE_APP = new ComponentName("com.example.share", "com.example.share.ShareActivity");
    private static final ComponentName BILLING = new ComponentName(PlayStoreBillingService.PACKAGE, "com.android.vending.billing.InAppBillingService");

    private Device()
    {
    }

    /**
     * Starts the game's launcher activity as the launcher does. Like the device for an app that
     * targets Android 7 or later, a file:// URI handed to another app then throws.
     */
    public static Activity startGame()
    {
        Application app = RuntimeEnvironment.getApplication();
        StrictMode.enableDeathOnFileUriExposure();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
    }

    /** An app whose activity takes ACTION_SEND of text and images. */
    public static void installShareApp()
    {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(SHARE_APP);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try
        {
            filter.addDataType("text/plain");
            filter.addDataType("image/*");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            throw new IllegalArgumentException(e);
        }
        pm.addIntentFilterForActivity(SHARE_APP, filter);
    }

    /** The key store is the JVM's, so it is installed once. */
    public static void installKeyStore()
    {
        if (Security.getProvider("AndroidKeyStore") == null)
        {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static void installBillingService(Binder service)
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(BILLING);
        pm.addIntentFilterForService(BILLING, new IntentFilter(PlayStoreBillingService.BIND_ACTION));
        Intent bind = new Intent(PlayStoreBillingService.BIND_ACTION).setPackage(BILLING.getPackageName()).setComponent(BILLING);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, BILLING, service);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
