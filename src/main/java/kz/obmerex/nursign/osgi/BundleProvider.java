package kz.obmerex.nursign.osgi;

import java.security.Provider;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The crypto provider that the host publishes as a java.security.Provider service. KALKANCRYPT
 * and KALKAN are two names of the same provider: once found, both give it.
 */
public enum BundleProvider {
    KALKANCRYPT, KALKAN;

    private static Provider provider;

    /**
     * Looks the provider service up through this bundle's own context; throws when there is none.
     */
    public void discoverProviderService() {
        Bundle bundle = FrameworkUtil.getBundle(BundleProvider.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        ServiceReference<Provider> reference = context == null ? null : context.getServiceReference(Provider.class);
        if (reference == null) {
            throw new IllegalStateException("Provider service not found");
        }
        provider = context.getService(reference);
    }

    public Provider getProvider() {
        return provider;
    }
}
