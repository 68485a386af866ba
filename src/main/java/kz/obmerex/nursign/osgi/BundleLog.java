/*
 * Provides one shared logger for the bundle. The enum's only constant holds the LogService once
 * discoverLogService has found it, and info, debug and error forward to that service when it is
 * set. So discovery has to run once before messages can reach the framework, and every caller sees
 * the result.
 */
package kz.obmerex.nursign.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The bundle's log. Until discoverLogService() has found the framework's LogService, messages go
 * to stdout and stderr.
 */
public enum BundleLog {
    /**
     * The only constant, used as a process-wide singleton.
     */
    LOG;

    private LogService logService;

    /**
     * Looks the LogService up through this bundle's own context; throws when there is none.
     */
    public void discoverLogService() {
        // getBundle returns null when the class was not loaded from an OSGi bundle, and
        // getBundleContext returns null when the bundle is not started. Both cases end in the
        // exception below.
        Bundle bundle = FrameworkUtil.getBundle(BundleLog.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        ServiceReference<LogService> reference = context == null ? null : context.getServiceReference(LogService.class);
        if (reference == null) {
            throw new IllegalStateException("LogService not found");
        }
        // getService can return null if the service was unregistered between the two calls;
        // logging then stays on the console.
        logService = context.getService(reference);
    }

    /**
     * The int-level log methods of LogService are marked deprecated; the annotation only silences
     * that warning.
     */
    @SuppressWarnings("deprecation")
    public void info(String message) {
        if (logService != null) {
            logService.log(LogService.LOG_INFO, message);
        } else {
            System.out.println(message);
        }
    }

    @SuppressWarnings("deprecation")
    public void debug(String message) {
        if (logService != null) {
            logService.log(LogService.LOG_DEBUG, message);
        } else {
            System.out.println(message);
        }
    }

    @SuppressWarnings("deprecation")
    public void error(String message, Throwable e) {
        if (logService != null) {
            logService.log(LogService.LOG_ERROR, message, e);
        } else {
            System.err.println(message);
            // A null throwable prints the message alone, with no stack trace.
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
