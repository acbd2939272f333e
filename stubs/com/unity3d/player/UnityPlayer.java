// Stand-in for the Unity engine's UnityPlayer: only the activity that the plug-ins read.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    /** The game's running activity, set by UnityPlayerActivity when it is created. */
    public static Activity currentActivity;
}
