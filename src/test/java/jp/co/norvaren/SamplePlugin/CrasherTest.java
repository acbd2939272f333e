/*
 * Checks that Crasher.OccurCrash ends by throwing OutOfMemoryError; returning normally or throwing
 * anything else fails the test.
 */
package jp.co.norvaren.SamplePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrasherTest
{
    @Test(expected = OutOfMemoryError.class)
    public void occurCrashEndsInOutOfMemory() throws Exception
    {
        Crasher.OccurCrash();
    }
}
