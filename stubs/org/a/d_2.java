// Stand-in for the logger factory that FDPLogModule names as org.a.d_2 (a logging library shipped
// under shrunk names): it hands on to SLF4J, which slf4j-android writes to the Android log.
package org.a;

import org.slf4j.LoggerFactory;

public final class d_2 {
    private d_2() {
    }

    public static c_2 a(Class<?> clazz) {
        return new c_2(LoggerFactory.getLogger(clazz));
    }
}
