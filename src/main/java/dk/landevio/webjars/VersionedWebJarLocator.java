/*
 * Resolves a webjar name to a WebJar that carries its version and URL root, and caches each
 * result. On construction it reads every webjars-locator.properties file on the classpath into a
 * name-to-version map. findJar checks that map first and otherwise looks for a Maven
 * pom.properties under each configured group in turn. Resolved jars are cached per name under a
 * lock on the cache map, and cached jars keep the root they were built with, so set root and
 * groups before the first findJar call.
 */
package dk.landevio.webjars;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VersionedWebJarLocator {

    /**
     * Classpath prefix for webjar contents; WebJar appends name, version and file path to it to
     * check that a file exists.
     */
    public static final String RESOURCE_CONTENT_ROOT = "/META-INF/resources/webjars";

    /**
     * No leading slash because ClassLoader.getResources takes names relative to the classpath
     * root; every copy on the classpath is read, not only the first.
     */
    private static final String LOCATOR_PROPERTIES = "META-INF/resources/webjars-locator.properties";
    /**
     * Keys in the locator properties must end with this, and the part before it is the webjar
     * name, so 'jquery.version' maps to 'jquery'.
     */
    public static final String LOCATOR_PROPERTIES_KEY_SUFFIX = ".version";
    public static final URI DEFAULT_ROOT = URI.create("/webjars");
    public static final String[] DEFAULT_MAVEN_GROUPS = new String[] {
            "org.webjars",
            "org.webjars.npm"};

    private URI root = DEFAULT_ROOT;
    /**
     * A mutable copy, so the shared defaults array is never changed; loadJar searches it in list
     * order.
     */
    private List<String> mavenGroups = new ArrayList<>(Arrays.asList(DEFAULT_MAVEN_GROUPS));
    /**
     * Filled during construction, so a failing classpath scan surfaces as a RuntimeException from
     * the constructor.
     */
    private final Map<String, String> versionByName = loadLocatorProperties();
    /**
     * Cache of resolved jars, also used as the lock object in findJar.
     */
    private final Map<String, WebJar> jarByName = new HashMap<>();

    public WebJar findJar(String name) {
        // HashMap.computeIfAbsent is not safe under concurrent use on its own, hence the lock; if
        // loadJar throws, nothing is stored and the next call for that name searches again.
        synchronized (jarByName) {
            return jarByName.computeIfAbsent(name, this::loadJar);
        }
    }

    private WebJar loadJar(String name) {
        String knownVersion = versionByName.get(name);
        if (knownVersion != null) {
            // Jars found through the locator properties have no group, so guessedGroup is null.
            return new WebJar(null, name, knownVersion, root);
        }
        for (String group : mavenGroups) {
            // For example, group org.webjars and name jquery give
            // /META-INF/maven/org.webjars/jquery/pom.properties; the first group whose file exists
            // wins.
            String pomPath = String.format("/META-INF/maven/%s/%s/pom.properties", group, name);
            Properties properties = tryReadingProperties(pomPath);
            if (properties != null) {
                // Group and version come from the pom.properties values, and either is null if its
                // key is absent.
                return new WebJar(properties.getProperty("groupId"), name, properties.getProperty("version"), root);
            }
        }
        throw new IllegalArgumentException("Could not find a webjar called " + name +
                " searched for " + LOCATOR_PROPERTIES + " and the configured maven groups: " + String.join(" ", mavenGroups));
    }

    /**
     * Returns null both when the resource is missing and when reading it fails, so callers cannot
     * tell the two apart; the leading slash in callers' paths makes them absolute on the
     * classpath.
     */
    private Properties tryReadingProperties(String path) {
        try (InputStream in = getClass().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (IOException e) {
            return null;
        }
    }

    private Map<String, String> loadLocatorProperties() {
        Map<String, String> result = new HashMap<>();
        try {
            Enumeration<URL> resources = getClass().getClassLoader().getResources(LOCATOR_PROPERTIES);
            while (resources.hasMoreElements()) {
                URL resourceUrl = resources.nextElement();
                try (InputStream resource = resourceUrl.openStream()) {
                    Properties properties = new Properties();
                    properties.load(resource);
                    properties.stringPropertyNames().stream()
                            .filter(key -> key.endsWith(LOCATOR_PROPERTIES_KEY_SUFFIX))
                            .forEach(key -> {
                                // Strips the 8-character suffix; when several files list the same
                                // name, the last one read replaces the earlier version.
                                String webJarName = key.substring(0, key.length() - LOCATOR_PROPERTIES_KEY_SUFFIX.length());
                                String version = properties.getProperty(key);
                                // TODO: check for version conflict
                                result.put(webJarName, version);
                            });
                } catch (IOException e) {
                    throw new RuntimeException("Failed while reading " + resourceUrl, e);
                }
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Failed while scanning the classpath for " + LOCATOR_PROPERTIES, e);
        }
    }

    public URI getRoot() {
        return root;
    }

    public List<String> getMavenGroups() {
        // Returns the live list, so changes made through it affect later lookups of names not yet
        // cached.
        return mavenGroups;
    }

    public Map<String, String> getVersionByName() {
        return versionByName;
    }

    /**
     * Only jars resolved after this call see the new root; cached WebJar instances keep the root
     * passed to them.
     */
    public void setRoot(URI root) {
        this.root = root;
    }

    public void setMavenGroups(List<String> mavenGroups) {
        this.mavenGroups = mavenGroups;
    }

    /*lombok begin*/
    @Override
    public boolean equals(Object o) {
        // The jar cache is compared too, so two locators with the same settings become unequal
        // once they have resolved different names.
        if (o == this) return true;
        if (!(o instanceof VersionedWebJarLocator)) return false;
        final VersionedWebJarLocator other = (VersionedWebJarLocator) o;
        if (!other.canEqual(this)) return false;
        final Object this$root = this.getRoot();
        final Object other$root = other.getRoot();
        if (this$root == null ? other$root != null : !this$root.equals(other$root)) return false;
        final Object this$mavenGroups = this.getMavenGroups();
        final Object other$mavenGroups = other.getMavenGroups();
        if (this$mavenGroups == null ? other$mavenGroups != null : !this$mavenGroups.equals(other$mavenGroups))
            return false;
        final Object this$versionByName = this.getVersionByName();
        final Object other$versionByName = other.getVersionByName();
        if (this$versionByName == null ? other$versionByName != null : !this$versionByName.equals(other$versionByName))
            return false;
        final Object this$jarByName = this.jarByName;
        final Object other$jarByName = other.jarByName;
        if (this$jarByName == null ? other$jarByName != null : !this$jarByName.equals(other$jarByName)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof VersionedWebJarLocator;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $root = this.getRoot();
        result = result * PRIME + ($root == null ? 43 : $root.hashCode());
        final Object $mavenGroups = this.getMavenGroups();
        result = result * PRIME + ($mavenGroups == null ? 43 : $mavenGroups.hashCode());
        final Object $versionByName = this.getVersionByName();
        result = result * PRIME + ($versionByName == null ? 43 : $versionByName.hashCode());
        final Object $jarByName = this.jarByName;
        result = result * PRIME + ($jarByName == null ? 43 : $jarByName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "VersionedWebJarLocator(root=" + this.getRoot() + ", mavenGroups=" + this.getMavenGroups() + ", versionByName=" + this.getVersionByName() + ", jarByName=" + this.jarByName + ")";
    }
    /*lombok end*/
}
