// Stand-in for the host program's module API (kz.gov.pki.osgi.layer.api.ModuleService): the host
// exports this package to bundles, and a module registers an implementation with a "module" property.
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {
    /** message: the page's JSON request; origin: JSON {"origin":"<page origin>"}. Returns the JSON answer. */
    String process(String message, String origin);
}
