/*
 * Describes one resolved webjar and turns file paths inside it into public URIs of the form
 * root/name/version/path. getUri computes the base URI once on first use and stores it in an
 * AtomicReference. findFile builds on that base and, the first time each path is requested, checks
 * that the matching classpath resource exists, throwing IllegalArgumentException if it does not.
 * Paths that passed the check are kept in validatedFiles, so later calls skip the classpath
 * lookup.
 */
package dk.landevio.webjars;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class WebJar {

    /**
     * Null when the jar was found through the locator properties rather than through a
     * pom.properties file.
     */
    private final String guessedGroup;
    private final String name;
    private final String version;
    private final URI rootUri;
    /**
     * Holds null until getUri runs, then the computed URI, or the reference itself as a marker for
     * a computed null.
     */
    private final AtomicReference<Object> uri = new AtomicReference<>();
    /**
     * Guarded by synchronizing on the set itself; only paths whose resource was found are added.
     */
    private final Set<String> validatedFiles = new HashSet<>();

    private boolean isSnapshotVersion() {
        // By Maven convention, snapshot versions end with this suffix.
        return version.endsWith("-SNAPSHOT");
    }

    public URI findFile(String path) {
        // For example, root /webjars, name jquery, version 3.6.0 and path jquery.min.js give
        // /webjars/jquery/3.6.0/jquery.min.js; only the path part of the base URI is used.
        String uri = getUri().getPath() + "/" + path;
        URI result;
        if (isSnapshotVersion()) {
            // JVM start time in milliseconds keeps the URL stable within one run but different
            // after each restart, so clients that cache by URL fetch a rebuilt snapshot file
            // again.
            result = URI.create(uri + "?time=" + ManagementFactory.getRuntimeMXBean().getStartTime());
        } else {
            result = URI.create(uri);
        }
        // Fail fast if the file is not present in the webjar
        synchronized (validatedFiles) {
            if (!validatedFiles.contains(path)) {
                // The same example gives /META-INF/resources/webjars/jquery/3.6.0/jquery.min.js,
                // which the leading slash makes absolute on the classpath.
                String resourcePath = String.join("/",
                        VersionedWebJarLocator.RESOURCE_CONTENT_ROOT, name, version, path);
                try (InputStream in = getClass().getResourceAsStream(resourcePath)) {
                    if (in == null) {
                        throw new IllegalArgumentException("The webjar called " + name + " doesn't contain the file " +
                                resourcePath);
                    }
                } catch (Exception e) {
                    // The missing-file exception thrown above is also caught here, so callers get
                    // an IllegalArgumentException whose cause is that first one; failed paths are
                    // not recorded and are checked again on the next call.
                    throw new IllegalArgumentException("The webjar called " + name + " doesn't contain the file " +
                            resourcePath, e);
                }
                validatedFiles.add(path);
            }
        }
        return result;
    }

    public WebJar(String guessedGroup, String name, String version, URI rootUri) {
        this.guessedGroup = guessedGroup;
        this.name = name;
        this.version = version;
        this.rootUri = rootUri;
    }

    /*lombok begin*/
    public String getGuessedGroup() {
        return this.guessedGroup;
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public URI getRootUri() {
        return this.rootUri;
    }

    public Set<String> getValidatedFiles() {
        return this.validatedFiles;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof WebJar)) return false;
        final WebJar other = (WebJar) o;
        final Object this$guessedGroup = this.getGuessedGroup();
        final Object other$guessedGroup = other.getGuessedGroup();
        if (this$guessedGroup == null ? other$guessedGroup != null : !this$guessedGroup.equals(other$guessedGroup)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
        final Object this$rootUri = this.getRootUri();
        final Object other$rootUri = other.getRootUri();
        if (this$rootUri == null ? other$rootUri != null : !this$rootUri.equals(other$rootUri)) return false;
        // Calling getUri here computes and caches the base URI as a side effect; validatedFiles is
        // compared too, so equality can change as findFile is called.
        final Object this$uri = this.getUri();
        final Object other$uri = other.getUri();
        if (this$uri == null ? other$uri != null : !this$uri.equals(other$uri)) return false;
        final Object this$validatedFiles = this.getValidatedFiles();
        final Object other$validatedFiles = other.getValidatedFiles();
        if (this$validatedFiles == null ? other$validatedFiles != null : !this$validatedFiles.equals(other$validatedFiles)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $guessedGroup = this.getGuessedGroup();
        result = result * PRIME + ($guessedGroup == null ? 43 : $guessedGroup.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        final Object $rootUri = this.getRootUri();
        result = result * PRIME + ($rootUri == null ? 43 : $rootUri.hashCode());
        final Object $uri = this.getUri();
        result = result * PRIME + ($uri == null ? 43 : $uri.hashCode());
        final Object $validatedFiles = this.getValidatedFiles();
        result = result * PRIME + ($validatedFiles == null ? 43 : $validatedFiles.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "WebJar(guessedGroup=" + this.getGuessedGroup() + ", name=" + this.getName() + ", version=" + this.getVersion() + ", rootUri=" + this.getRootUri() + ", uri=" + this.getUri() + ", validatedFiles=" + this.getValidatedFiles() + ")";
    }

    /*lombok end*/

    public URI getUri() {
        // Double-checked locking: the unlocked read covers the common case, and the second read
        // under the lock stops two threads from both computing the value.
        Object value = uri.get();
        if (value == null) {
            synchronized (this.uri) {
                value = uri.get();
                if (value == null) {
                    // Throws NullPointerException if rootUri is null; nothing is cached then, so
                    // each call retries.
                    final URI actualValue = URI.create(Objects.requireNonNull(this.rootUri).getPath() + "/" + name + "/" + version);
                    value = actualValue == null ? this.uri : actualValue;
                    uri.set(value);
                }
            }
        }
        // Maps the marker back to null.
        return (URI) (value == this.uri ? null : value);
    }
}
