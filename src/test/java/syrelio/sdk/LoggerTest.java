/*
 * Tests Logger.printLog against Robolectric's captured log. Under a DEBUG setting, ERROR and DEBUG
 * messages print and ALL does not, while OFF prints nothing. Each message level maps to an Android
 * priority. The static current level is reset to ALL after every test.
 */
package syrelio.sdk;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @After
    public void restoreLevel() {
        Logger.CURRENT_LOG_LEVEL = Logger.LOG_LEVEL.ALL;
    }

    /**
     * Clears the captured logs, sets the level, logs one message and returns how many lines landed
     * under the tag, 0 or 1.
     */
    private int printed(Logger.LOG_LEVEL current, Logger.LOG_LEVEL message) {
        ShadowLog.clear();
        Logger.CURRENT_LOG_LEVEL = current;
        Logger.printLog(message, "tag", "msg");
        return ShadowLog.getLogsForTag("tag").size();
    }

    @Test
    public void printsLevelsUpToTheCurrentOne() {
        assertEquals(1, printed(Logger.LOG_LEVEL.DEBUG, Logger.LOG_LEVEL.ERROR));
        assertEquals(1, printed(Logger.LOG_LEVEL.DEBUG, Logger.LOG_LEVEL.DEBUG));
        assertEquals(0, printed(Logger.LOG_LEVEL.DEBUG, Logger.LOG_LEVEL.ALL));
        assertEquals(0, printed(Logger.LOG_LEVEL.OFF, Logger.LOG_LEVEL.OFF));
    }

    @Test
    public void printsErrorAndDebugAtTheirPriorityAndAllAsVerbose() {
        printed(Logger.LOG_LEVEL.ALL, Logger.LOG_LEVEL.ERROR);
        // ERROR and DEBUG keep their Android priorities, while ALL is logged as VERBOSE.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("tag").get(0).type);
        printed(Logger.LOG_LEVEL.ALL, Logger.LOG_LEVEL.DEBUG);
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("tag").get(0).type);
        printed(Logger.LOG_LEVEL.ALL, Logger.LOG_LEVEL.ALL);
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("tag").get(0).type);
    }
}
