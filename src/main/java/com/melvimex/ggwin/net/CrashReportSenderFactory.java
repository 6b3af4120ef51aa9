/*
 * ACRA sender factory that reads a project name and channel from AppConfig and builds a
 * CrashReportSender with them. The sender removes a set of device and user fields from each report
 * and wraps the rest, as a string, in an envelope with project name, level and tag. It POSTs that
 * JSON to the form URI from the ACRA configuration. Any failure while building or sending is
 * rethrown as ReportSenderException for ACRA to handle.
 */
package com.melvimex.ggwin.net;

import android.content.Context;
import android.util.Log;

import app.update.AppConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;
import org.json.JSONObject;

import java.io.IOException;

public class CrashReportSenderFactory implements ReportSenderFactory {
    @Override
    public CrashReportSender create(Context context, ACRAConfiguration config) {
        // AppConfig is initialised here before it is read, and the defaults apply when the report
        // keys are absent.
        AppConfig.getInstance().init(context);
        String projName = AppConfig.getInstance().getString("value/report/proj", "unknown");
        String channel = AppConfig.getInstance().getString("value/report/tag", "app-android");
        return new CrashReportSender(config, projName, channel);
    }

    class CrashReportSender implements ReportSender {
        final MediaType jsonMediaType;
        final String formUri;
        final String projectName;
        final String tag;
        /**
         * Always "error"; nothing in this class changes it.
         */
        String level;

        CrashReportSender(ACRAConfiguration config, String projName, String channel)
        {
            jsonMediaType = MediaType.parse("application/json; charset=utf-8");
            level = "error";
            formUri = config.formUri();
            projectName = projName;
            // For example, project shop with channel app-android gives the tag
            // shop-app-android-crash.
            tag = projectName + "-" + channel + "-crash";
        }

        String postJson(String url, String json) throws IOException {
            // A new client is built on each call; network failures surface as IOException, which
            // send wraps.
            OkHttpClient client = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(jsonMediaType, json);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(requestBody);
            Response response = client.newCall(builder.build()).execute();
            return response.body().string();
        }

        @Override
        public void send(Context ctx, CrashReportData crashReportData) throws ReportSenderException {
            try {
                JSONObject json = crashReportData.toJSON();
                // These fields are removed from the report before it is sent.
                String[] targetFields = new String[]{ReportField.DUMPSYS_MEMINFO.name(),
                        ReportField.USER_EMAIL.name(),
                        ReportField.INSTALLATION_ID.name(),
                        ReportField.INITIAL_CONFIGURATION.name(),
                        ReportField.SHARED_PREFERENCES.name(),
                        ReportField.FILE_PATH.name()};
                for (String fld : targetFields) {
                    json.remove(fld);
                }
                JSONObject jsonTransfer = new JSONObject() {{
                    put("projectName", projectName);
                    put("level", level);
                    put("tag", tag);
                    // msg carries the filtered report as one JSON string, not as a nested object.
                    put("msg", json.toString());
                }};

                String resp = postJson(formUri, jsonTransfer.toString());
                // Logs the server's reply body at error level.
                Log.e("ReportSender", "resp:" + resp);
            }
            catch (Exception ex) {
                // Any failure, including a JSON error while building the envelope, reaches ACRA as
                // a ReportSenderException.
                throw new ReportSenderException("Cannot send the crash report", ex);
            }
        }
    }
}
