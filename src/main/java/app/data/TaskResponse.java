package app.data;

import com.melvimex.ggwin.net.AppWebView;

public class TaskResponse {

    private AppWebView task;

    public TaskResponse(AppWebView task) {
        this.task = task;
    }

    public AppWebView getTask() {
        return task;
    }
}
