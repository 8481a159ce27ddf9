// Stand-in for the platform's SlowLogger: writes slow-call entries to the log named "SlowLogger".
package kd.bos.slowlog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlowLogger {

    private static final Logger log = LoggerFactory.getLogger("SlowLogger");

    public static void log(String msg, Object[] args) {
        log.warn(msg);
    }
}
