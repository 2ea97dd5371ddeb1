package cn.brateren.beard.mosaicgenius;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's paused clock only moves its time forward on SystemClock.sleep, so MainActivity's
 * worker would spin in its idle loop; this clock really sleeps. As on Android, an interrupted sleep
 * returns with the thread's interrupt flag set.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class SleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
