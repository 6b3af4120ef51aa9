/*
 * Tracks one upgrade run at a time and answers state queries about it. The live run is an
 * UpgradeSession whose id is its start time in epoch seconds: markPending or startUpgrade assigns
 * the id, the start methods move its status forward, and finishUpgrade or failUpgrade archive its
 * JSON snapshot in sessionCache under that id and reset it to NONE. getStateJson serves the live
 * session, an archived snapshot or an expired marker, and download progress arrives through an
 * EventBus subscriber.
 */
package app.update;

import android.annotation.SuppressLint;

import app.data.DownloadProgress;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeContext {
    public UpgradeSession state;

    /**
     * Archived JSON snapshots keyed by session start second; trimmed to five entries at the start
     * of each run.
     */
    HashMap<Integer, String> sessionCache;
    public String sourceUrl = "";
    public String platformTag = "";
    public String fileName = "";
    public String savePath = "";
    public boolean pending = false;

    @SuppressLint("UseSparseArrays")
    public UpgradeContext() {
        this.sessionCache = new HashMap<Integer, String>();
        this.state = new UpgradeSession();
    }

    /**
     * Repeatedly drops the smallest key, which is the oldest start time, until no more than remain
     * entries are left.
     */
    private void trimSessions(int remain) {
        while (this.sessionCache.size() > remain) {
            Integer oldest = 0;
            for (Integer ts : sessionCache.keySet()) {
                if (oldest == 0) {
                    oldest = ts;
                } else if (oldest > ts) {
                    oldest = ts;
                }
            }
            this.sessionCache.remove(oldest);
        }
    }

    /**
     * Only a session that already has an id is archived; resetting to NONE with id 0 lets the next
     * markPending or startUpgrade open a fresh session.
     */
    private void archiveState() {
        if (this.state.session > 0) {
            int timeInSec = this.state.session;
            this.sessionCache.put(timeInSec, this.state.toJson());
            this.state.session = 0;
            this.state.status = UpgradeStatus.NONE;
            this.pending = false;
        }
    }

    private int currentTimeSeconds() {
        long time = System.currentTimeMillis();
        return (int) (time / 1000);

    }

    public void startUpgrade() {
        AppLog.debug("UpgradeContext", "更新開始");
        this.trimSessions(5);
        // A run started from PENDING keeps the id the client is already polling; only a run
        // started from NONE gets a new id.
        if (this.state.status == UpgradeStatus.NONE) {
            this.state.session = this.currentTimeSeconds();
        }
        this.state.status = UpgradeStatus.CHECKING;
        this.state.host = null;
        this.state.platform = Platform.current();
        this.state.progress.reset();
    }

    public void finishUpgrade() {
        AppLog.debug("UpgradeContext", "更新完成");
        this.state.status = UpgradeStatus.SYNCED;
        this.archiveState();
    }

    public void startAbDownload() {
        this.state.status = UpgradeStatus.AB_DOWNLOADING;

    }

    public void startApDownload() {
        this.state.status = UpgradeStatus.AP_DOWNLOADING;

    }

    @Subscribe
    public void reportDownloadProgress(DownloadProgress progress) {
        if (this.state.status == UpgradeStatus.AP_DOWNLOADING
                || this.state.status == UpgradeStatus.AB_DOWNLOADING) {
            this.state.progress.update(progress);
        }
    }

    /**
     * Counts one finished file toward ready/requires and zeroes the byte total, so the next file's
     * progress starts from 0.
     */
    public void incrementFilesProgress() {
        ++this.state.ready;
        this.state.progress.totalBytesWritten = 0;
        AppLog.debug("UpgradeContext", "## Files progress: " + this.state.ready + "/" + this.state.requires);
    }

    public void failUpgrade() {
        AppLog.debug("UpgradeContext", "更新失敗");
        this.state.status = UpgradeStatus.FAILED;
        this.archiveState();
    }

    /**
     * A positive session returns the live state if the id matches, else its archived snapshot,
     * else {"state":"expired","session":n}. A session of 0 or less asks for the current run: from
     * NONE it first reuses a snapshot archived in this same second, otherwise it marks a new
     * pending session and returns only that session's state and id.
     */
    public String getStateJson(int session) {
        try {
            if (session > 0) {
                if (session == this.state.session) {
                    return this.state.toJson();
                } else if (this.sessionCache.containsKey(session)) {
                    AppLog.debug("????", "恩, 撈救資料就好了");
                    return this.sessionCache.get(session);
                } else {
                    return new JSONObject()
                            .put("state", UpgradeStatus.EXPIRED.getWireName())
                            .put("session", session)
                            .toString();
                }
            } else {
                if (this.state.status == UpgradeStatus.NONE) {
                    int newSession = this.currentTimeSeconds();
                    if (this.sessionCache.containsKey(newSession)) {
                        AppLog.debug("????", "恩, 撈救資料就好了");
                        return this.sessionCache.get(newSession);
                    }
                    this.markPending();
                }
                if (this.state.status == UpgradeStatus.PENDING) {
                    return new JSONObject()
                            .put("state", this.state.status.getWireName())
                            .put("session", this.state.session)
                            .toString();
                }
                return this.state.toJson();
            }
        } catch (JSONException ignored) {
            return "{}";
        }
    }

    public void setHost(String host) {
        this.state.host = host;
    }

    public void startInstall() {
        this.state.status = UpgradeStatus.INSTALLING;
    }

    /**
     * Acts only from NONE, so repeated polls before the run starts keep one session id.
     */
    public void markPending() {
        if (this.state.status == UpgradeStatus.NONE) {
            AppLog.debug("UpgradeContext", "更新等待中");
            this.state.status = UpgradeStatus.PENDING;
            this.state.session = this.currentTimeSeconds();
            this.pending = true;
        }
    }

    /**
     * Resets ready to 0, so call it before counting files with incrementFilesProgress.
     */
    public void setFileCount(int count) {
        this.state.requires = count;
        this.state.ready = 0;
        AppLog.debug("UpgradeContext", "## download require: " + count);
    }

    public void setPlatform(Platform platform) {
        this.state.platform  = platform;
    }
}
