/*
 * Mutable record of one upgrade run, which UpgradeContext updates and serializes for state
 * queries. toJson writes the session id, wire status, host, byte progress, platform version and
 * ready/requires file counts; it reads AppEnv.getInstance(), so AppEnv.init must have run first.
 */
package app.update;

import app.data.DownloadProgress;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeSession {
    public int session = 0;
    public String host = "";
    public UpgradeStatus status = UpgradeStatus.NONE;
    Platform platform = Platform.current();
    Progress progress = new Progress();
    /**
     * Defaults to 1 until UpgradeContext.setFileCount stores the real count.
     */
    int requires = 1;
    int ready = 0;


    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("session", this.session)
                    .put("state", this.status.getWireName())
                    .put("host", this.host)
                    .put("progress", this.progress.toJson())
                    .put("version", this.platform.getVersion(AppEnv.getInstance().allowHttp))
                    .put("requires", this.requires)
                    .put("ready", this.ready);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    public class Progress {
        public double duration= 0.0;
        public long bytesWritten= 0;
        public long totalBytesWritten= 0;
        public long totalBytesExpected= 0;

        /**
         * Converts elapsed milliseconds to seconds, so 2500 becomes 2.5; bytesWritten holds only
         * the latest chunk, while totalBytesWritten is the running total.
         */
        public void update(DownloadProgress progress) {
            this.duration = progress.elapsedMillis / 1000.0;
            this.bytesWritten = progress.chunkSize;
            this.totalBytesWritten = progress.totalRead;
            this.totalBytesExpected = progress.contentLength;
        }
        public void reset() {
            this.duration = 0;
            this.bytesWritten = 0;
            this.totalBytesWritten = 0;
            this.totalBytesExpected = 0;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("duration", this.duration)
                    .put("bytesWritten", this.bytesWritten)
                    .put("totalBytesWritten", this.totalBytesWritten)
                    .put("totalBytesExpectedToWrite", this.totalBytesExpected);

            } catch (JSONException ignored) {
            }
            return json;

        }
    }
}
