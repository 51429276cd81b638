/*
 * All callers share one Logger; close() ends it for everyone.
 */
package net.zenviren.deployutil.log;

public class LoggerFactory {

	private static Logger log = new Logger();
	
	public static Logger getLogger(Class cls){
		return log;
	}

	public static void close(){
		log.closeLog();
	}
	
}
