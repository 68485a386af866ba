// Stand-in for the desktop signing host program (the real one is not available): runs Apache Felix,
// exports the host's packages (the module API and the crypto library) to bundles, publishes the
// crypto provider as a java.security.Provider service, runs the Felix log service, installs the
// module bundle and hands it the page's JSON requests, one at a time.
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import kz.gov.pki.osgi.layer.api.ModuleService;

import org.apache.felix.framework.FrameworkFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.admin.LoggerContext;

public final class HostStandIn {

    private final Framework framework;
    private final Path storage;
    private final String origin;

    private HostStandIn(Framework framework, Path storage, String origin) {
        this.framework = framework;
        this.storage = storage;
        this.origin = origin;
    }

    /** Starts the framework and the bundle; a failed bundle start stops the framework and throws. */
    public static HostStandIn start(File bundleJar, String origin, boolean publishProvider) throws Exception {
        Path storage = Files.createTempDirectory("host-standin-felix");
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", hostPackages()));
        // the log service's default level is WARN, which would hide the bundle's info and debug entries
        config.put(LoggerContext.LOGGER_CONTEXT_DEFAULT_LOGLEVEL, System.getProperty("host.loglevel", "DEBUG"));
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        HostStandIn host = new HostStandIn(framework, storage, origin);
        try {
            BundleContext context = framework.getBundleContext();
            if (publishProvider) {
                // The Provider service here is a BouncyCastleProvider rather than the crypto
                // library's own provider. A bundle that gets it through the service registry sees
                // BouncyCastle's name and algorithms. Keys or algorithms that only the real
                // provider offers are not there.
                Provider provider = new BouncyCastleProvider();
                Security.addProvider(provider);
                context.registerService(Provider.class.getName(), provider, null);
            }
            startLogService(context);
            Bundle bundle = context.installBundle(bundleJar.getAbsoluteFile().toURI().toString());
            try {
                bundle.start();
            } catch (BundleException e) {
                System.err.println("host: the bundle did not start: " + e);
                e.printStackTrace();
                throw e;
            }
        } catch (Exception e) {
            host.stop();
            throw e;
        }
        return host;
    }

    /**
     * kz.gov.pki.osgi.layer.api and every package under kz/gov/pki/ beside ModuleService.class
     * (the crypto library stand-in lives there too). The log API goes out as well: the host's
     * LogListener and the log bundle must see the same org.osgi.service.log classes.
     */
    static List<String> hostPackages() throws Exception {
        Set<String> packages = new TreeSet<>();
        packages.add(ModuleService.class.getPackage().getName());
        Path source = Paths.get(ModuleService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isDirectory(source)) {
            try (Stream<Path> files = Files.walk(source.resolve("kz/gov/pki"))) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> packages.add(
                        source.relativize(p.getParent()).toString().replace(File.separatorChar, '.')));
            }
        } else {
            try (JarFile jar = new JarFile(source.toFile())) {
                jar.stream().map(JarEntry::getName)
                        .filter(n -> n.startsWith("kz/gov/pki/") && n.endsWith(".class"))
                        .forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
            }
        }
        List<String> exports = new ArrayList<>(packages);
        exports.add("org.osgi.service.log;version=1.5.0");
        exports.add("org.osgi.service.log.admin;version=1.0.0");
        return exports;
    }

    private static void startLogService(BundleContext context) throws Exception {
        File dir = new File(System.getProperty("host.bundles", "stubs/target/bundles"));
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            System.err.println("host: no bundles in " + dir.getAbsolutePath() + " (set -Dhost.bundles)");
            return;
        }
        List<Bundle> bundles = new ArrayList<>();
        for (File jar : jars) {
            bundles.add(context.installBundle(jar.getAbsoluteFile().toURI().toString()));
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        ServiceReference<LogReaderService> reference = context.getServiceReference(LogReaderService.class);
        if (reference == null) {
            System.err.println("host: no LogReaderService in " + dir.getAbsolutePath());
            return;
        }
        context.getService(reference).addLogListener(HostStandIn::print);
    }

    private static void print(LogEntry entry) {
        System.out.println("[log " + entry.getLogLevel() + "] " + entry.getMessage());
        if (entry.getException() != null) {
            entry.getException().printStackTrace(System.out);
        }
    }

    /** Passes the request to the service whose "module" property is the request's "module". */
    public String process(String line) {
        String module = new JSONObject(line).optString("module");
        BundleContext context = framework.getBundleContext();
        try {
            for (ServiceReference<ModuleService> reference : context.getServiceReferences(ModuleService.class, null)) {
                if (module.equals(reference.getProperty("module"))) {
                    ModuleService service = context.getService(reference);
                    try {
                        return service.process(line, new JSONObject().put("origin", origin).toString());
                    } finally {
                        context.ungetService(reference);
                    }
                }
            }
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject().put("errorCode", "MODULE_NOT_FOUND").toString();
    }

    /** Stops the framework, waits for it and removes its storage. */
    public void stop() {
        try {
            framework.stop();
            framework.waitForStop(0);
        } catch (BundleException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception e) {
            System.err.println("host: could not remove " + storage + ": " + e);
        }
    }

    /** args: bundleJar origin [--no-provider]; then one JSON request per stdin line, one answer per line. */
    public static void main(String[] args) throws Exception {
        List<String> positional = new ArrayList<>(List.of(args));
        boolean publishProvider = !positional.remove("--no-provider");
        if (positional.size() != 2) {
            System.err.println("usage: HostStandIn <bundle.jar> <origin> [--no-provider]");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        HostStandIn host;
        try {
            host = start(new File(positional.get(0)), positional.get(1), publishProvider);
        } catch (Exception e) {
            if (!(e instanceof BundleException)) {
                e.printStackTrace();
            }
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The real host takes the page's requests over a local WebSocket. Here each non-blank
        // stdin line is one complete request, handled one at a time, and its answer is one stdout
        // line. A request must therefore be sent with no line breaks inside it.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            String answer;
            try {
                answer = host.process(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = new JSONObject().put("error", e.toString()).toString();
            }
            System.out.println(answer);
        }
        host.stop();
        System.exit(0); // the bundle's dialogs may leave AWT threads behind
    }
}
