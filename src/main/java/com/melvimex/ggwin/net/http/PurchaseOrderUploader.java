/*
 * Uploads one file for the order in AppEnv.orderUuid as a GraphQL multipart mutation to the first
 * domain from AppEnv.getDomains(). upload() fills in the variables, the map part and the file
 * entry, then calls postMultipart with a callback, so the request is enqueued. The outcome is
 * written to AppEnv: pickState becomes FINISHED on a parsed reply without errors, or FAILED with
 * AppEnv.message set. Upload progress reaches AppEnv.ratio through postMultipart.
 */
package com.melvimex.ggwin.net.http;

import app.update.AppEnv;
import app.update.PickState;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrderUploader extends ApiClient {
    /**
     * The fragments are joined with no spaces, but braces alone separate these GraphQL tokens, so
     * the query stays valid on one line.
     */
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
        // Only the first domain is used; no other domain is tried.
        String baseUrl = AppEnv.getInstance().getDomains().get(0);

        JSONObject variables = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject filePaths = new JSONObject();

        JSONObject input = new JSONObject();

        File file = new File(filePath);

        try {
            input.put("orderUuid", AppEnv.getInstance().orderUuid);
            input.put("file", "null");
            variables.put("input", input);
            // The map names variables.input.file as the target of the multipart part with key "1",
            // the same key used in filePaths.
            data.put("map", "{\"1\":[\"variables.input.file\"]}");
            // A File object, not a path string, is stored, because postMultipart attaches only
            // values that are instances of File.
            filePaths.put("1", file);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // Because a callback is passed, postMultipart returns null, so upload() returns false. The
        // real outcome is set in AppEnv.pickState by the callback.
        Response<ResponseBody> response = postMultipart(baseUrl, uploadQuery, variables, data, filePaths, new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();

                AppEnv.getInstance().message = t.getMessage();
                AppEnv.getInstance().pickState = PickState.FAILED;
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit leaves body null for an error status, so the HTTP code and message
                    // are recorded instead, for example "413 Payload Too Large".
                    if (response.body() == null) {
                        AppEnv.getInstance().message = String.valueOf(response.code()).concat(" ").concat(response.message());
                        AppEnv.getInstance().pickState = PickState.FAILED;
                        return;
                    }
                    JSONObject object = new JSONObject(response.body().string());

                    // A GraphQL reply with an errors array counts as a failure even with HTTP 200,
                    // and only the first error's message is kept.
                    if (object.has("errors")) {
                        JSONArray errors = object.getJSONArray("errors");
                        AppEnv.getInstance().message = ((JSONObject) errors.get(0)).getString("message");

                        AppEnv.getInstance().pickState = PickState.FAILED;
                        return;
                    }

                } catch (Exception e) {
                    // Non-JSON bodies and unexpected shapes also end up as FAILED, with the
                    // exception's message.
                    AppEnv.getInstance().message = e.getMessage();
                    AppEnv.getInstance().pickState = PickState.FAILED;
                    e.printStackTrace();
                    return;
                }
                // Reached only when the body parsed and had no errors key; the success field
                // itself is not inspected.
                AppEnv.getInstance().pickState = PickState.FINISHED;
            }
        });

        return response != null && response.isSuccessful();
    }
}
