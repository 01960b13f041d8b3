// Stand-in for the logger that FDPLogModule names as org.a.c_2: each level hands on to SLF4J.
package org.a;

import org.slf4j.Logger;

public final class c_2 {
    private final Logger logger;

    c_2(Logger logger) {
        this.logger = logger;
    }

    /** Verbose */
    public void c(String msg) {
        logger.trace(msg);
    }

    /** Debug */
    public void d(String msg) {
        logger.debug(msg);
    }

    /** Info */
    public void f(String msg) {
        logger.info(msg);
    }

    /** Warn */
    public void g(String msg) {
        logger.warn(msg);
    }

    /** Err */
    public void e(String msg) {
        logger.error(msg);
    }
}
