/*
 * Application subclass that sets up ACRA crash reporting, AppConfig and AppEnv when the process
 * starts, and pins the font scale so that larger system font settings do not enlarge text.
 */
package com.melvimex.ggwin.app;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.update.AppConfig;
import app.update.AppEnv;

import com.melvimex.ggwin.net.CrashReportSenderFactory;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

@ReportsCrashes
public class MainApplication extends Application
{
    @Override
    public Resources getResources() {
        // Any scale above 1 is reset to 1 and written back, so a user scale of 1.3 renders as 1.0;
        // scales at or below 1 are left as they are.
        Resources res = super.getResources();
        if ((res != null) && res.getConfiguration().fontScale > 1.f) {
            Configuration config = res.getConfiguration();
            config.fontScale = 1.f;
            res.updateConfiguration(config,res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The following line triggers the initialization of ACRA
        try {
            // Reports go out as JSON POSTs through CrashReportSenderFactory; a configuration error
            // skips crash reporting without stopping startup.
            ACRA.init(this, new ConfigurationBuilder(this)
                    .setBuildConfigClass(AppBuildConfig.class)
                    .setHttpMethod(HttpSender.Method.POST)
                    .setReportType(HttpSender.Type.JSON)
                    .setHttpHeaders(new HashMap<String, String>(){{
                        put("Content-Type", "application/json");
                    }})
                    .setFormUri("https://log-push.example")
                    .setReportSenderFactoryClasses(CrashReportSenderFactory.class)
                    .build());
        } catch (ACRAConfigurationException ignore) {
        }

        // AppConfig is also initialised by CrashReportSenderFactory.create, which reads report
        // values from it.
        AppConfig.getInstance().init(this);
        AppEnv.init(this);
    }
}
