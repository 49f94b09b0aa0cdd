/*
 * Tests check that WebJar.findFile builds a public URI as root/name/version/file. It records only
 * files that exist under the webjar's classpath resources, and it appends the JVM start time to
 * files of a snapshot version.
 */
package dk.landevio.webjars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.Set;
import org.junit.jupiter.api.Test;

class WebJarTest {

    private final VersionedWebJarLocator locator = new VersionedWebJarLocator();

    @Test
    void givesPublicUriOfAFileAndRemembersIt() {
        WebJar jquery = locator.findJar("jquery");

        assertEquals(URI.create("/webjars/jquery/3.7.1"), jquery.getUri());
        assertEquals(URI.create("/webjars/jquery/3.7.1/jquery.min.js"), jquery.findFile("jquery.min.js"));
        // A successful lookup adds the file name to the validated set.
        assertEquals(Set.of("jquery.min.js"), jquery.getValidatedFiles());
    }

    @Test
    void missingFileFailsAndIsNotRemembered() {
        WebJar jquery = locator.findJar("jquery");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> jquery.findFile("missing.js"));
        // The error names the classpath resource path that was checked.
        assertTrue(e.getMessage().contains("/META-INF/resources/webjars/jquery/3.7.1/missing.js"), e.getMessage());
        // A failed lookup leaves the validated set unchanged.
        assertTrue(jquery.getValidatedFiles().isEmpty());
    }

    @Test
    void snapshotFileUriCarriesJvmStartTime() {
        // The start time is in epoch milliseconds and stays fixed for the whole JVM run.
        long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();

        assertEquals(URI.create("/webjars/demo/1.0-SNAPSHOT/demo.js?time=" + startTime),
                locator.findJar("demo").findFile("demo.js"));
    }
}
