/*
 * Tests check that VersionedWebJarLocator resolves a webjar version in one of two ways: from the
 * locator properties file, or by trying each configured Maven group in turn. They also check that
 * only successful lookups are cached and that the root URI is fixed when a name is first found.
 * JUnit Jupiter makes a new test instance per method by default, so each test starts with a fresh
 * locator and an empty cache.
 */
package dk.landevio.webjars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class VersionedWebJarLocatorTest {

    private final VersionedWebJarLocator locator = new VersionedWebJarLocator();

    @Test
    void findsVersionFromLocatorProperties() {
        // The map is filled before any lookup and holds only the properties-file entry; jquery and
        // htmx-ext-sse are not in it.
        assertEquals(Map.of("demo", "1.0-SNAPSHOT"), locator.getVersionByName());
        locator.setRoot(URI.create("/assets"));

        WebJar demo = locator.findJar("demo");

        assertEquals("1.0-SNAPSHOT", demo.getVersion());
        // A name resolved from the properties file has no guessed group.
        assertNull(demo.getGuessedGroup());
        assertEquals(URI.create("/assets"), demo.getRootUri());
    }

    @Test
    void searchesEachMavenGroupAndCaches() {
        WebJar jquery = locator.findJar("jquery");
        assertEquals("org.webjars", jquery.getGuessedGroup());
        assertEquals("3.7.1", jquery.getVersion());

        WebJar sse = locator.findJar("htmx-ext-sse");
        // This name is missing under org.webjars but found under org.webjars.npm, so groups are
        // tried one after another.
        assertEquals("org.webjars.npm", sse.getGuessedGroup());
        assertEquals("2.2.2", sse.getVersion());

        // The same instance comes back, so the second lookup hits the cache.
        assertSame(jquery, locator.findJar("jquery"));
    }

    @Test
    void unknownNameFailsWithoutCachingTheFailure() {
        // A mutable list is needed because the group is added to it later in this test.
        locator.setMavenGroups(new ArrayList<>(List.of("org.example")));

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> locator.findJar("jquery"));
        // The message names both the properties file and every group that was tried.
        assertTrue(e.getMessage().contains("META-INF/resources/webjars-locator.properties"), e.getMessage());
        assertTrue(e.getMessage().contains("org.example"), e.getMessage());

        locator.getMavenGroups().add("org.webjars");
        // The earlier failure was not cached, so the retry resolves once the group is added.
        assertEquals("3.7.1", locator.findJar("jquery").getVersion());
    }

    @Test
    void rootIsTakenWhenANameIsFirstFound() {
        WebJar sse = locator.findJar("htmx-ext-sse");
        locator.setRoot(URI.create("https://cdn.example.org/static"));

        // Jquery is first found after the root changed, so it takes the new root's path /static
        // and the host is dropped.
        assertEquals(URI.create("/static/jquery/3.7.1/jquery.min.js"), locator.findJar("jquery").findFile("jquery.min.js"));
        // Sse keeps the default /webjars root it was given when first found.
        assertEquals(URI.create("/webjars/htmx-ext-sse/2.2.2/sse.js"), sse.findFile("sse.js"));
    }
}
