/*
 * Starts the game as the launcher does, copies a string with ClipBoardCopy.CopyToClipboard, and
 * checks two things: the call returns true, and the first item of the clipboard's primary clip
 * holds exactly that text.
 */
package jp.co.norvaren.clipboardcopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import jp.co.norvaren.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipBoardCopyTest
{
    @Test
    public void copiedTextIsOnTheClipboard()
    {
        Context game = Device.startGame();

        assertTrue(ClipBoardCopy.CopyToClipboard("friend code 1234"));

        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("friend code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
