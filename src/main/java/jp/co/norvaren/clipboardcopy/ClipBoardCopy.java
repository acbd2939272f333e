/*
 * Puts the given text on the system clipboard as a plain-text clip with an empty label, reaching
 * the clipboard service through the current Unity activity.
 */
package jp.co.norvaren.clipboardcopy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class ClipBoardCopy
{
    public static boolean CopyToClipboard(String text)
    {
        ClipboardManager clipboardManager = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null service lookup means nothing was copied, reported as false.
        if (clipboardManager == null)
        {
            return false;
        }

        ClipData clipData = ClipData.newPlainText("", text);

        clipboardManager.setPrimaryClip(clipData);
        return true;
    }
}
