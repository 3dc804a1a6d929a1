/*
 * Fetches the consent and EULA documents from the local EulaServer and records, in order, the
 * callbacks each fetch makes and the body it delivers. Each fetch clears events, constructs the
 * fetcher, then waits through Host.await for its completion callback. The server's last recorded
 * query shows what was sent. The tests compare bodies with the files under stubs/eula, check that
 * connectCompleted comes before the completion call, check the ad value in the query, and check
 * that a package the server lacks gets only the completion call.
 */
package game.kemco.eula2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import example.Host;
import standin.EulaServer;

@RunWith(RobolectricTestRunner.class)
public class EulaFetchTest {
    private Activity game;
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * bodies is never cleared, so bodies.get(0) is always the first fetch's body within a test.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    /** An app whose package the server doesn't hold. */
    public static class OtherGame extends Activity {
        @Override
        public String getPackageName() {
            // The server has no documents under this package name, so it answers 404.
            return "game.not.held";
        }
    }

    @Before
    public void setUp() throws Exception {
        EulaServer.ensureStarted();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String document(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/eula/game.kemco.activation", name)), StandardCharsets.UTF_8);
    }

    private String fetchConsent(Activity activity) throws Exception {
        events.clear();
        new kemcoConsetnGet(activity, "202102101000_en") {
            public void connectCompleted(String data) { bodies.add(data); events.add("connectCompleted"); }
            public void cosentGetCompleted() { events.add("cosentGetCompleted"); }
        };
        Host.await(() -> events.contains("cosentGetCompleted"));
        // The last query belongs to this fetch, since the wait ended only after its completion
        // call.
        return EulaServer.queries.get(EulaServer.queries.size() - 1);
    }

    private void fetchEula(Activity activity) throws Exception {
        events.clear();
        new kemcoEulaClass2Get(activity, "20210610") {
            public void connectCompleted(String data) { bodies.add(data); events.add("connectCompleted"); }
            public void eula2GetCompleted() { events.add("eula2GetCompleted"); }
        };
        Host.await(() -> events.contains("eula2GetCompleted"));
    }

    @Test
    public void consentDocumentArrivesBeforeCompleted() throws Exception {
        String query = fetchConsent(game);
        assertEquals(List.of("connectCompleted", "cosentGetCompleted"), events);
        assertEquals(document("consent.html"), bodies.get(0));
        assertTrue(bodies.get(0).endsWith("<!--EOF-->\n"));
        assertEquals("page_ver=202102101000_en&pname=game.kemco.activation&ad=0", query);
    }

    @Test
    public void adValueFollowsManifestMetaData() throws Exception {
        Bundle metaData = new Bundle();
        // Robolectric's package info is edited in place, so the fetcher sees the new metaData on
        // its next request.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
        metaData.putInt("kemcoAdMobFlag", 1);
        assertTrue(fetchConsent(game).endsWith("&pname=game.kemco.activation&ad=1"));
        metaData.putBoolean("kemcoPlayPassFlag", true);
        // With kemcoAdMobFlag at 1 the query carries ad=1; adding kemcoPlayPassFlag true makes it
        // ad=2, even though the AdMob flag is still set.
        assertTrue(fetchConsent(game).endsWith("&pname=game.kemco.activation&ad=2"));
    }

    @Test
    public void eulaDocumentArrivesBeforeCompleted() throws Exception {
        fetchEula(game);
        assertEquals(List.of("connectCompleted", "eula2GetCompleted"), events);
        assertEquals(document("eula.txt"), bodies.get(0));
        assertEquals("eula_ver=20210610&pname=game.kemco.activation", EulaServer.queries.get(EulaServer.queries.size() - 1));
    }

    @Test
    public void packageNotHeldSkipsConnectCompleted() throws Exception {
        Activity other = Robolectric.buildActivity(OtherGame.class).setup().get();
        fetchConsent(other);
        // On a 404, connectCompleted is skipped but the completion call still comes, so waiting on
        // it cannot hang.
        assertEquals(List.of("cosentGetCompleted"), events);
        fetchEula(other);
        assertEquals(List.of("eula2GetCompleted"), events);
    }
}
