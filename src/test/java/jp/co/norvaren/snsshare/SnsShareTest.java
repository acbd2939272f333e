/*
 * Tests SnsShare.CreateChooser in four cases: a text share, an image share with a content URI, no
 * app to share to, and a null path. An empty path gives a text/plain share. A path gives an image
 * share whose type follows the extension, so team.PNG gives image/png.
 */
package jp.co.norvaren.snsshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import jp.co.norvaren.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnsShareTest
{
    @Test
    public void textAndImageSharesReachTheApp()
    {
        Activity game = Device.startGame();
        Device.installShareApp();

        assertEquals(SnsShare.Result.Success.GetValue(), SnsShare.CreateChooser("Join me!", ""));
        Intent text = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Join me!", text.getStringExtra(Intent.EXTRA_TEXT));

        // The chooser is only reachable because Device.installShareApp registered an activity for
        // ACTION_SEND.
        assertEquals(SnsShare.Result.Success.GetValue(), SnsShare.CreateChooser("My team", "/data/shots/team.PNG"));
        Intent image = shadowOf(game).getNextStartedActivity();
        assertEquals("image/png", image.getType());
        assertEquals("My team", image.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://jp.bralerex.pokemonquest.fileprovider/root/data/shots/team.PNG"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app must get read access to the URI, and the intent must resolve to
        // Device.SHARE_APP.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(Device.SHARE_APP, game.getPackageManager().resolveActivity(image, 0).getComponentInfo().getComponentName());
    }

    @Test
    public void noAppGivesNotAvailable()
    {
        Device.startGame();

        // Without installShareApp nothing takes ACTION_SEND, which gives NotAvailable.
        assertEquals(SnsShare.Result.NotAvailable.GetValue(), SnsShare.CreateChooser("Join me!", ""));
    }

    @Test
    public void nullPathGivesError()
    {
        Device.startGame();
        Device.installShareApp();

        // A null path gives Error, unlike the empty path, which means a text share.
        assertEquals(SnsShare.Result.Error.GetValue(), SnsShare.CreateChooser("Join me!", null));
    }
}
