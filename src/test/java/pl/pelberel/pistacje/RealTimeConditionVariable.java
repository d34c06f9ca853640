package pl.pelberel.pistacje;

import android.os.ConditionVariable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * ConditionVariable.block(timeout) waiting real time, as on a phone. Robolectric's own waits for
 * its paused clock, which stands still while the main thread is blocked, so the one-second waits
 * of a clustering thread (PixelBasedAlgorithm, DisplayMap.getProjection) would never end.
 */
@Implements(ConditionVariable.class)
public class RealTimeConditionVariable {
    @RealObject
    private ConditionVariable realConditionVariable;

    @Implementation
    protected boolean block(long timeoutMs) {
        synchronized (realConditionVariable) {
            long end = System.currentTimeMillis() + timeoutMs;
            long left;
            while (!isOpen() && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    realConditionVariable.wait(left);
                } catch (InterruptedException e) {
                    // As on a phone, an interrupt does not end the wait.
                }
            }
            return isOpen();
        }
    }

    private boolean isOpen() {
        return ReflectionHelpers.<Boolean>getField(realConditionVariable, "mCondition");
    }
}
