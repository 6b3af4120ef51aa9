package com.melvimex.ggwin.net.http;

import app.update.AppEnv;
import app.update.TaskStatus;

import d.d0;

import f.r;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrderUploader extends ApiClient {
    private final String uploadQuery = "mutation UploadPurchaseOrderFile($input: UploadPurchaseOrderFileInput!) {" +
            "investor {" +
            "uploadPurchaseOrderFile(input: $input) {" +
            "success" +
            "}" +
            "}" +
            "}";
    private final String filePath;

    public PurchaseOrderUploader(String filePath) {
        this.filePath = filePath;
    }

    public boolean upload() {
        // Always targets the first domain. An empty list throws IndexOutOfBoundsException.
        String baseUrl = AppEnv.getInstance().getDomains().get(0);

        JSONObject variables = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject filePaths = new JSONObject();

        JSONObject input = new JSONObject();

        File file = new File(filePath);

        try {
            input.put("orderUuid", AppEnv.getInstance().orderUuid);
            // A placeholder that the "map" field below points at, so the uploaded file is tied to
            // variables.input.file.
            input.put("file", "null");
            variables.put("input", input);
            // The key "1" must match the filePaths key below, since that key also names the file
            // part.
            data.put("map", "{\"1\":[\"variables.input.file\"]}");
            filePaths.put("1", file);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // Because a callback is passed, postMultipart returns null, so upload() returns false. The
        // real outcome is set in AppEnv.status by the callback.
        r<d0> response = postMultipart(baseUrl, uploadQuery, variables, data, filePaths, new f.d_2<d0>() {
            @Override
            public void a(f.b_2<d0> call, Throwable t) {
                t.printStackTrace();

                AppEnv.getInstance().errorMessage = t.getMessage();
                AppEnv.getInstance().status = TaskStatus.FAILED;
            }

            @Override
            public void b(f.b_2<d0> call, r<d0> response) {
                try {
                    if (response.a() == null) {
                        AppEnv.getInstance().errorMessage = String.valueOf(response.b()).concat(" ").concat(response.e());
                        AppEnv.getInstance().status = TaskStatus.FAILED;
                        return;
                    }
                    JSONObject object = new JSONObject(response.a().L());

                    if (object.has("errors")) {
                        JSONArray errors = object.getJSONArray("errors");
                        // Only the first error's message is kept.
                        AppEnv.getInstance().errorMessage = ((JSONObject) errors.get(0)).getString("message");

                        AppEnv.getInstance().status = TaskStatus.FAILED;
                        return;
                    }

                } catch (Exception e) {
                    AppEnv.getInstance().errorMessage = e.getMessage();
                    AppEnv.getInstance().status = TaskStatus.FAILED;
                    e.printStackTrace();
                    return;
                }
                // FINISHED is reached only with a non-null body that has no "errors" key.
                AppEnv.getInstance().status = TaskStatus.FINISHED;
            }
        });

        return response != null && response.d();
    }
}
