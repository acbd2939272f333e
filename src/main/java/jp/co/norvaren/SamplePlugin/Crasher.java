/*
 * Logs once, then wraps each array in a new one forever until memory runs out and crashes.
 */
package jp.co.norvaren.SamplePlugin;

import android.util.Log;

public class Crasher
{
    public static void OccurCrash() throws Exception
    {
        Log.d("Crasher", "Try Crash.");

        Object[] array = null;

        while (true)
        {
            array = new Object[]{ array };
        }
    }
}
