/*
 * Provides shared SLF4J loggers for system, exception and timeout messages, so each category can
 * be configured separately.
 */
package cfca.sadk.system.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SADK的日志: 系统日志、异常日志、超时日志
 */
public final class LoggerManager {

    public static final Logger systemLogger = LoggerFactory.getLogger("cfca.sadk.system");
    public static final Logger exceptionLogger = LoggerFactory.getLogger("cfca.sadk.exception");
    public static final Logger timeoutLogger = LoggerFactory.getLogger("cfca.sadk.timeout");

    private LoggerManager() {
    }
}
