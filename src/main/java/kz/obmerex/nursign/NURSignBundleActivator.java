/*
 * Registers this module's service with the OSGi framework when the bundle starts. It first looks
 * up the crypto provider and log services through the BundleProvider and BundleLog enums. It then
 * publishes a NurSignService under the ModuleService interface, tagged with a "module" property of
 * "NURSign".
 */
package kz.obmerex.nursign;

import java.util.Hashtable;

import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.osgi.BundleProvider;
import kz.obmerex.nursign.services.NurSignService;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class NURSignBundleActivator implements BundleActivator {
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        try {
            // The lookups run before registration, so if either one throws, no service is
            // registered.
            BundleProvider.KALKANCRYPT.discoverProviderService();
            BundleLog.LOG.discoverLogService();
            Hashtable<String, String> props = new Hashtable<>();
            props.put("module", "NURSign");
            bundleContext.registerService(ModuleService.class.getName(), new NurSignService(), props);
            BundleLog.LOG.info("NURSignModule-II REGISTERED ");
        } catch (Exception e) {
            // Any failure is logged with its stack trace and then rethrown as
            // IllegalStateException, which makes the bundle start fail.
            BundleLog.LOG.error(e.getMessage(), e);
            throw new IllegalStateException("Can not start bundle NURSignBundle-II!");
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        BundleLog.LOG.info("NURSignModule-II STOPPED");
    }
}
