/*
 * Walks one UpgradeContext through its states and checks getStateJson for each kind of session.
 * Before any upgrade it reports pending; during a download it is live with host, version and
 * progress. After finishing it reports synced, and a session number it does not know reports
 * expired.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.DownloadProgress;

import com.melvimex.ggwin.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeContextTest {

    @Test
    public void reportsLiveArchivedExpiredAndPendingSessions() throws Exception {
        TestApp.reset();
        UpgradeContext upgrade = new UpgradeContext();

        // Before any upgrade, the pending state already carries a session number, which the later
        // checks reuse as the live session.
        JSONObject pending = new JSONObject(upgrade.getStateJson(0));
        assertEquals("pending", pending.getString("state"));
        assertFalse(pending.has("progress"));
        int session = pending.getInt("session");

        upgrade.startUpgrade();
        upgrade.setHost("https://h.example");
        upgrade.startAbDownload();
        // DownloadProgress("f", 10, 30, 100, 1500) should report a duration of 1.5, 30 bytes
        // written and 100 expected; the 10 is not checked.
        upgrade.reportDownloadProgress(new DownloadProgress("f", 10, 30, 100, 1500));
        JSONObject live = new JSONObject(upgrade.getStateJson(session));
        assertEquals("ab_downloading", live.getString("state"));
        assertEquals("https://h.example", live.getString("host"));
        assertEquals("1.0.0", live.getString("version"));
        JSONObject progress = live.getJSONObject("progress");
        assertEquals(1.5, progress.getDouble("duration"), 0);
        assertEquals(30, progress.getLong("totalBytesWritten"));
        assertEquals(100, progress.getLong("totalBytesExpectedToWrite"));

        upgrade.finishUpgrade();
        assertEquals("synced", new JSONObject(upgrade.getStateJson(session)).getString("state"));
        // Once finished, the session still reports synced while status has gone back to NONE.
        assertEquals(UpgradeStatus.NONE, upgrade.state.status);

        // A session number 1000 above the current one reports expired and echoes the number that
        // was asked for.
        JSONObject expired = new JSONObject(upgrade.getStateJson(session + 1000));
        assertEquals("expired", expired.getString("state"));
        assertEquals(session + 1000, expired.getInt("session"));

        // progress outside the download states is dropped
        upgrade.startUpgrade();
        upgrade.reportDownloadProgress(new DownloadProgress("f", 1, 1, 1, 0));
        // The progress object stays present with 0 bytes written after the ignored report.
        assertEquals(0, new JSONObject(upgrade.state.toJson()).getJSONObject("progress").getLong("totalBytesWritten"));
        assertTrue(upgrade.state.session > 0);
    }
}
