/*
 * Hosts a web view handed over through CallbackRegistry instead of creating one. A TaskResponse
 * event registers the event's web view and starts a new instance of this activity with the
 * returned key as the pool-key extra. onCreate takes the view back by that key, sets this activity
 * as its base context and close listener, and places it in the container. The activity listens on
 * EventBus only between onResume and onPause, pauses and resumes the view along with itself, and
 * destroys the view in onDestroy.
 */
package com.melvimex.ggwin.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.update.CallbackRegistry;
import app.data.TaskResponse;

import com.dachiyidun.kra.R;
import com.melvimex.ggwin.net.AppWebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewActivity extends BaseActivity implements AppWebView.OnWindowCloseListener
{
    /**
     * 第一次按下的時間
     */
    private long lastBackPressTime = 0;

    /**
     * 網頁回圈用的 FrameLayout
     */
    private FrameLayout container;

    /**
     * Stays null when the intent has no pool-key or the key yields no view, and each use checks
     * for that.
     */
    private AppWebView pooledView;

    /**
     * 離開的提醒
     */
    private Toast exitToast = null;

    /**
     * On API 28 and later, pads the container by the cutout's safe insets so the page sits clear
     * of the cutout, then consumes the cutout part so it is not applied again; earlier versions
     * pass the insets through unchanged.
     */
    private WindowInsets applyDisplayCutoutInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                container.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                insets = insets.consumeDisplayCutout();
            }
        }
        return v.onApplyWindowInsets(insets);
    }

    /**
     * Called when the page asks to close its window, and closes the whole activity.
     */
    @Override
    public void onWindowClosed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        container = findViewById(R.id.webViewContainer);
        container.setBackgroundColor(Color.BLACK);

        Bundle extras = getIntent().getExtras();
        if ((extras != null) && extras.containsKey("pool-key")) {
            String poolKey = extras.getString("pool-key", null);
            if (poolKey != null) {
                AppWebView wv;
                // Before the view is added it gets this activity as its base context and close
                // listener, and removeAllViews ensures it is the container's only child.
                if ((wv = CallbackRegistry.getInstance().take(poolKey)) != null) {
                    pooledView = wv;
                    pooledView.updateBaseContext(this);
                    pooledView.setCloseListener(this);
                    container.removeAllViews();
                    container.addView(wv);
                    // The insets listener is set only when a view was actually placed.
                    container.setOnApplyWindowInsetsListener((v, insets) -> applyDisplayCutoutInsets(v, insets));
                }
            }
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pooledView != null) {
            // The view leaves its page and history before destroy, which comes last because a
            // destroyed WebView must not be used again.
            pooledView.loadUrl("about:blank");
            pooledView.clearHistory();
            pooledView.removeAllViews();
            pooledView.destroy();
        }
    }

    /**
     * Each TaskResponse stacks another WebViewActivity on top, and the key from register is the
     * only link between the event's view and the new instance's onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaskResponse taskResponse)
    {
        Intent loadIntent = new Intent(this, WebViewActivity.class);
        String pk = CallbackRegistry.getInstance().register(taskResponse.getWebView());
        loadIntent.putExtra("pool-key", pk);
        startActivity(loadIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // For example, a first press at t=0 records the time and shows the toast; a second
                // press at 2000 ms is within 2500, so the toast is cancelled and the activity
                // finishes, while a press at 3000 ms starts the cycle again.
                long current = System.currentTimeMillis();
                if ((current - lastBackPressTime) > 2500) {
                    lastBackPressTime = System.currentTimeMillis();
                    exitToast = Toast.makeText(WebViewActivity.this, getString(R.string.ready_exit), Toast.LENGTH_SHORT);
                    exitToast.show();
                    return true;
                } else {
                    if (exitToast != null) {
                        exitToast.cancel();
                    }
                    finish();
                    return true;
                }
            }
        }
        // Other keys, and non-down actions, keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // While paused the activity receives no TaskResponse events; pauseTimers applies to every
        // WebView in the process, and resumeTimers in onResume reverses it.
        EventBus.getDefault().unregister(this);

        if (pooledView != null) {
            pooledView.onPause();
            pooledView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // EventBus throws if the same subscriber registers twice, so the check keeps repeated
        // resumes from failing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        if (pooledView != null) {
            pooledView.onResume();
            pooledView.resumeTimers();
        }
        super.onResume();
    }
}
