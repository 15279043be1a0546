/*
 * Checks how getMsgTime turns a timestamp into an age label relative to the current clock,
 * including each range boundary, timestamps in the future, zero or negative ones, and the cut
 * between seconds and milliseconds.
 */
package com.quanetix.free;

import static com.quanetix.free.GetMsgTime.getMsgTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetMsgTimeTest {

    /**
     * Milliseconds per second, minute, hour and day.
     */
    private static final long S = 1000, MIN = 60 * S, H = 60 * MIN, DAY = 24 * H;

    // Each range at its edges, future and non-positive times, and seconds below 10^12.
    @Test
    public void agesByRangeAndUnit() {
        long now = System.currentTimeMillis();
        // Each pair is an age in milliseconds and its expected label; the timestamp passed is now
        // minus that age.
        String[][] cases = {
                {"5", "just now"}, {"" + (MIN - 5 * S), "just now"},
                {"" + (MIN + S), "1 minute ago"}, {"" + (2 * MIN + S), "2 minutes ago"},
                {"" + (50 * MIN - 5 * S), "49 minutes ago"}, {"" + (50 * MIN + S), "1 hour ago"},
                {"" + (90 * MIN - 5 * S), "1 hour ago"}, {"" + (3 * H + S), "3 hours ago"},
                {"" + (24 * H - 5 * S), "23 hours ago"}, {"" + (24 * H + S), "yesterday"},
                {"" + (48 * H - 5 * S), "yesterday"}, {"" + (48 * H + S), "2 days ago"},
                {"" + (9 * DAY + H), "9 days ago"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], getMsgTime(now - Long.parseLong(c[0])));
        }
        assertNull(getMsgTime(now + MIN));
        assertNull(getMsgTime(0));
        assertNull(getMsgTime(-5));
        // A value below 10^12 is read as seconds: 150 seconds before now gives "2 minutes ago".
        assertEquals("2 minutes ago", getMsgTime(now / S - 150));
        // Read as seconds, 999999999999 lies far in the future, so null.
        assertNull(getMsgTime(999999999999L));
        // At exactly 10^12 the value is read as milliseconds, so the label counts whole days since
        // then.
        assertEquals((now - 1000000000000L) / DAY + " days ago", getMsgTime(1000000000000L));
    }
}
