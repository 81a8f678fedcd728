/*
 * Filters messages by level and passes them to Android Log: ERROR to Log.e, DEBUG to Log.d, others
 * to Log.v; CURRENT_LOG_LEVEL OFF silences all.
 */
package syrelio.sdk;

import android.util.Log;

public class Logger {
	static LOG_LEVEL CURRENT_LOG_LEVEL = LOG_LEVEL.ALL;

	public static void printLog(LOG_LEVEL lvl, String tag, String msg)
	{
		// if current log level is off then don't print log.
		if(CURRENT_LOG_LEVEL.getID() == LOG_LEVEL.OFF.getID())return;
		
		// Prints when lvl's id is at most the current one: with DEBUG, ERROR and DEBUG print, ALL
		// doesn't.
		if(lvl.getID() <= CURRENT_LOG_LEVEL.getID())
		{
			switch (lvl) {
			case ERROR:
				Log.e(tag, msg);
				break;
			case DEBUG:
				Log.d(tag, msg);
				break;
			default:
				Log.v(tag, msg);
				break;
			}
		}
	}

	public enum LOG_LEVEL
	{
		OFF(0), ERROR(1), DEBUG(2), ALL(3);
		
		private int id;
		
		LOG_LEVEL(int id){
			this.id = id;
		}
		
		public int getID()
		{
			return this.id;
		}
		
	}
}
