/*
 * Builds one OkHttp client per instance and uses it for plain GET, GraphQL POST and multipart
 * upload calls. The client trusts the platform's default certificate store, uses the default
 * hostname verifier and a 30-second connect timeout, and on PC2C every timeout is set to 0, which
 * means no limit. Subclasses call the package-private helpers, and each Retrofit-based helper
 * builds a fresh Retrofit around the shared client and GraphqlApi, with the scalars converter.
 * Helpers that take a callback enqueue the call and return null; otherwise they block and return
 * the response, or null on IOException. postMultipart wraps its body so upload progress reaches
 * AppEnv.ratio on the main thread.
 */
package com.melvimex.ggwin.net.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import app.update.AppEnv;
import app.update.Platform;

import com.melvimex.ggwin.net.GraphqlApi;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {


    /**
     * Built once in the constructor and reused by getBody and by every Retrofit the helpers build,
     * so all of them share its TLS setup, timeouts and connection pool.
     */
    protected OkHttpClient client;


    /**
     * Package-private, so only classes in this package can create or extend ApiClient. The trust
     * manager is created twice, once for the builder and once inside createSocketFactory; both
     * come from the default trust store, so they agree.
     */
    ApiClient() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        builder.sslSocketFactory(createSocketFactory(), createTrustManager());
        builder.hostnameVerifier(createHostnameVerifier());
        builder.connectTimeout(30_000, TimeUnit.MILLISECONDS);

        // This block comes after the 30-second call, so on PC2C the 0 given to connectTimeout here is the value
        // last set.
        if (AppEnv.getInstance().platform == Platform.PC2C) {

            // OkHttp treats 0 as no timeout, so on PC2C connecting, reading, writing and the whole
            // call may wait without limit.
            builder.connectTimeout(0, TimeUnit.SECONDS);

            builder.readTimeout(0, TimeUnit.SECONDS);

            builder.writeTimeout(0, TimeUnit.SECONDS);

            builder.callTimeout(0, TimeUnit.SECONDS);

        }
        this.client = builder.build();
    }

    private SSLSocketFactory createSocketFactory() {

        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");

            // Null key managers mean no client certificate is offered; any failure in getInstance
            // or init is rethrown unchecked, so the constructor fails instead of returning a
            // half-built client.
            sslContext.init(null, new TrustManager[]{createTrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates;
            // the first X509TrustManager it offers is returned.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
            throw new IllegalStateException("No X509TrustManager available");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null both when the call throws IOException and when response.isSuccessful() is false.
     */
    ResponseBody getBody(String url) {

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        Request request = requestBuilder.build();
        try {
            // A successful body is returned still open, so the caller must read or close it; only
            // an unsuccessful response is closed here.
            okhttp3.Response response = this.client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            response.close();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * With a callback, the call is handed to enqueue and null is returned at once. Without one, it runs
     * on the calling thread, and the result is returned, or null on IOException. Each call builds
     * a new Retrofit that shares this.client.
     */
    Response<ResponseBody> getAsync(String url, Callback<ResponseBody> callback) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Retrofit rejects a base URL that does not end in '/', throwing IllegalArgumentException,
        // and relative paths declared in GraphqlApi resolve against it.
        retrofitBuilder.baseUrl(url);

        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());

        retrofitBuilder.client(this.client);

        Retrofit retrofit = retrofitBuilder.build();

        GraphqlApi graphqlApi = retrofit.create(GraphqlApi.class);

        Call<ResponseBody> graphqlCall = graphqlApi.get();

        if (callback != null) {
            graphqlCall.enqueue(callback);
            return null;
        }
        try {
            return graphqlCall.execute();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Returns the platform default verifier that HttpsURLConnection uses; the constructor installs
     * it on the OkHttp client.
     */
    HostnameVerifier createHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Always blocks the calling thread and sends through postGraphql; it returns the response, or
     * null when building the JSON or the call fails.
     */
    Response<ResponseBody> postQuery(String url, String query) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(url);

        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());

        retrofitBuilder.client(this.client);

        Retrofit retrofit = retrofitBuilder.build();

        GraphqlApi graphqlApi = retrofit.create(GraphqlApi.class);

        JSONObject parameter = new JSONObject();
        try {

            // Android's JSONObject.put with a null value removes the key, so operationName is left
            // out, and variables is sent as the string "{}", not an object. For query "{ Ping }"
            // the body is {"variables":"{}","query":"{ Ping }"}.
            parameter.put("operationName", null);
            parameter.put("variables", "{}");
            parameter.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String json = parameter.toString();

        Call<ResponseBody> graphqlCall = graphqlApi.postGraphql(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

        try {
            return graphqlCall.execute();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Builds the same JSON body as postQuery but sends it through postGraphqlV2, and enqueues it
     * when a callback is given; PingChecker and VersionChecker pass null, so their calls block.
     */
    Response<ResponseBody> postQueryAsync(String url, String query, Callback<ResponseBody> callback) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(url);

        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());

        retrofitBuilder.client(this.client);

        Retrofit retrofit = retrofitBuilder.build();

        GraphqlApi graphqlApi = retrofit.create(GraphqlApi.class);

        JSONObject parameter = new JSONObject();
        try {

            parameter.put("operationName", null);
            parameter.put("variables", "{}");
            parameter.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String json = parameter.toString();

        Call<ResponseBody> graphqlCall = graphqlApi.postGraphqlV2(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

        if (callback != null) {
            graphqlCall.enqueue(callback);
            return null;
        }

        try {
            return graphqlCall.execute();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Form parts are added in this order: operations, then one text part per data entry, then one
     * file part per File in filePaths, so a map part supplied in data comes before the files. A
     * data value that cannot be read as a string aborts with null before any request is made.
     */
    Response<ResponseBody> postMultipart(String url, String query, JSONObject variables, JSONObject data, JSONObject filePaths, Callback<ResponseBody> callback) {


        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(url);

        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());

        retrofitBuilder.client(this.client);

        Retrofit retrofit = retrofitBuilder.build();

        GraphqlApi graphqlApi = retrofit.create(GraphqlApi.class);


        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        JSONObject parameter = new JSONObject();
        try {

            parameter.put("operationName", null);
            // Unlike postQuery, variables is a JSON object here, so it is nested in operations
            // rather than sent as a string.
            parameter.put("variables", variables);
            parameter.put("query", query);

            multipartBuilder.addFormDataPart("operations", parameter.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        Iterator<String> dataKeys = data.keys();
        while (dataKeys.hasNext()) {
            String fieldName = dataKeys.next();
            String fieldValue = null;
            try {
                fieldValue = data.getString(fieldName);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            multipartBuilder.addFormDataPart(fieldName, fieldValue);
        }

        Iterator<String> filePathKeys = filePaths.keys();
        while (filePathKeys.hasNext()) {
            String fileRef = filePathKeys.next();
            Object fileInfo = null;
            try {
                fileInfo = filePaths.get(fileRef);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A failed lookup leaves fileInfo null, and any value that is not a File is skipped,
            // so the request still goes out without that part.
            if (fileInfo instanceof File) {
                RequestBody file = RequestBody.create(MediaType.parse("video/mp4"), (File) fileInfo);
                // Every file part is sent as video/mp4 under the same filename, whatever the file
                // holds.
                multipartBuilder.addFormDataPart(fileRef, "render-video1.mp4", file);
            }
        }
        MultipartBody requestBody = multipartBuilder.build();
        // The multipart body is wrapped for progress reporting, and the second argument is "Bearer
        // " followed by AppEnv.accessToken, read when the call is built.
        Call<ResponseBody> graphqlCall = graphqlApi.postGraphqlWithAuth(new ProgressRequestBody(
                requestBody, (current, total, done) -> {

            // Integer division truncates to a whole percent before scaling back to 0..1: 512 of
            // 2048 bytes gives 51200/2048 = 25, stored as 0.25, and 1 of 3 gives 33, stored as
            // 0.33. This runs on the main thread.
            AppEnv.getInstance().ratio = (float) (current * 100 / total) / 100;
        }), "Bearer ".concat(AppEnv.getInstance().accessToken));
        if (callback != null) {
            graphqlCall.enqueue(callback);
            return null;
        }
        try {
            return graphqlCall.execute();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Wraps another body, passing contentLength() and contentType() through, and reports the bytes written through
     * listener on the main thread.
     */
    public static class ProgressRequestBody extends RequestBody {


        private final RequestBody body;


        private final ProgressListener listener;

        /**
         * Replaced on each writeTo call; it holds the buffered wrapper for the latest write.
         */
        private BufferedSink sink;


        /**
         * Bound to the main looper, so the listener runs on the main thread whichever thread
         * writes the body.
         */
        private final ProgressHandler handler;

        public ProgressRequestBody(RequestBody body, ProgressListener listener) {

            this.body = body;
            this.listener = listener;
            handler = new ProgressHandler();
        }

        /**
         * Each write forwards the bytes first, then adds byteCount to the running total and posts
         * a Progress message. Example: a 25,000-byte body written as 8,192, 8,192 and 8,616 bytes
         * posts totals 8192, 16384 and 25000, only the last with done true.
         */
        private Sink wrapSink(BufferedSink sink) {
            return new ForwardingSink(sink) {

                // These counters live in one wrapper and keep accumulating across every write call
                // made on it.
                long totalBytes = 0;

                long contentLength = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);

                    // The length is fetched lazily on the first write. It is fetched again on
                    // every write while contentLength() keeps returning 0.
                    if (contentLength == 0) {

                        contentLength = ProgressRequestBody.this.contentLength();
                    }

                    totalBytes += byteCount;

                    Message message = Message.obtain();
                    message.what = 1;

                    // If contentLength() reports -1 for an unknown length, the totals never match
                    // it and done stays false.
                    message.obj = new Progress(totalBytes, contentLength, totalBytes == contentLength);

                    handler.sendMessage(message);
                }
            };
        }


        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }


        @Override
        public MediaType contentType() {
            return body.contentType();
        }


        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {

            // Each call, a retry too, gets a new wrapper around the sink it is given, counting
            // from 0.
            sink = Okio.buffer(wrapSink(bufferedSink));

            body.writeTo(sink);

            // Flushing pushes what the Okio buffer still holds through the counting sink; without
            // it those bytes would be neither sent nor counted when writeTo returns.
            sink.flush();
        }


        /**
         * An inner class, so it reads the enclosing body's listener; what 1 is the only code the
         * write path posts.
         */
        class ProgressHandler extends Handler {

            public ProgressHandler() {
                super(Looper.getMainLooper());
            }


            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Progress progress = (Progress) msg.obj;
                    if (listener != null) {
                        listener.onProgress(progress.getBytesRead(), progress.getContentLength(), progress.isDone());
                    }
                }
            }
        }

    }

    /**
     * Immutable snapshot handed from the writing thread to the main thread through Message.obj.
     */
    public static class Progress
            implements Parcelable {


        private final long bytesRead;


        private final long contentLength;


        private final boolean done;

        public Progress(long bytesRead, long contentLength, boolean done) {

            this.bytesRead = bytesRead;
            this.contentLength = contentLength;
            this.done = done;
        }

        public long getContentLength() {
            return contentLength;
        }

        public long getBytesRead() {
            return bytesRead;
        }

        public boolean isDone() {
            return done;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes bytesRead, then contentLength, then done as one byte, 1 or 0; anything that
            // reads it back must use the same order.
            dest.writeLong(bytesRead);
            dest.writeLong(contentLength);
            dest.writeByte((byte) (done ? 1 : 0));
        }
    }

    /**
     * Called by ProgressHandler on the main thread with the running byte count, the body's length,
     * and whether the two are equal.
     */
    public interface ProgressListener {

        void onProgress(long bytesRead, long contentLength, boolean done);
    }
}
