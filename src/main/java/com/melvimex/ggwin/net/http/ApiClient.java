package com.melvimex.ggwin.net.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import app.update.AppEnv;
import app.update.Platform;

import com.melvimex.ggwin.net.GraphqlApi;

import d.a0;
import d.b0;
import d.c0;
import d.d0;
import d.v;
import d.w;
import d.x;

import e.l;

import f.r;
import f.s;
import f.x.a.a_2;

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

/**
 * Base for the request helpers in this package. Every instance, including each subclass instance,
 * builds its own client in the constructor. Request methods return null instead of throwing when
 * an IOException is caught.
 */
public class ApiClient {


    protected x client;


    ApiClient() {
        x.b_2 builder = new x().w();

        builder.f(createSocketFactory(), createTrustManager());
        builder.d(createHostnameVerifier());
        builder.b(30_000, TimeUnit.MILLISECONDS);

        // This block comes after the 30-second call, so on PC2C the 0 given to b here is the value
        // last set.
        if (AppEnv.getInstance().platform == Platform.PC2C) {

            TimeUnit timeUnit = TimeUnit.SECONDS;

            builder.b(0, timeUnit);

            builder.c(0, timeUnit);

            builder.e(0, timeUnit);

            builder.g(0, timeUnit);

        }
        this.client = builder.a();
    }

    private SSLSocketFactory createSocketFactory() {

        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");

            // Any failure here or in createTrustManager becomes a RuntimeException, so
            // constructing any ApiClient subclass fails with it.
            sslContext.init(null, new TrustManager[]{createTrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private X509TrustManager createTrustManager() {
        try {
            // A null KeyStore makes the factory use the platform's default trust store. The first
            // X509TrustManager found is returned.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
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
     * Returns null both when the call throws IOException and when response.L() is false.
     */
    d0 getBody(String url) {

        a0.a_2 http_request_builder = new a0.a_2();
        http_request_builder.h(url);

        a0 request = http_request_builder.a();
        try {
            // the call declares no checked exception, but may still throw IOException
            if (false) {
                throw (IOException) null;
            }
            c0 response = this.client.b(request).d();
            if (response.L()) {
                return response.a();
            }
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * With a callback, the call is handed to y and null is returned at once. Without one, it runs
     * on the calling thread, and the result is returned, or null on IOException. Each call builds
     * a new s that shares this.client.
     */
    r<d0> getAsync(String url, f.d_2<d0> callback) {
        s.b_2 retrofitBuilder = new s.b_2();
        retrofitBuilder.b(url);

        retrofitBuilder.a(a_2.f());

        retrofitBuilder.f(this.client);

        s retrofit = retrofitBuilder.d();

        GraphqlApi graphqlApi = retrofit.b(GraphqlApi.class);

        f.b_2<d0> graphqlCall = graphqlApi.get();

        if (callback != null) {
            graphqlCall.y(callback);
            return null;
        }
        try {
            return graphqlCall.d();
        } catch (IOException e) {

        }
        return null;
    }

    HostnameVerifier createHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Always runs on the calling thread and uses postGraphql, unlike postQueryAsync, which uses
     * postGraphqlV2.
     */
    r<d0> postQuery(String url, String query) {
        s.b_2 retrofitBuilder = new s.b_2();
        retrofitBuilder.b(url);

        retrofitBuilder.a(a_2.f());

        retrofitBuilder.f(this.client);

        s retrofit = retrofitBuilder.d();

        GraphqlApi graphqlApi = retrofit.b(GraphqlApi.class);

        JSONObject parameter = new JSONObject();
        try {

            // org.json drops a key put with a null value, so operationName never reaches the body.
            parameter.put("operationName", null);
            // "variables" is sent as the string "{}", not as an object. For query "{ Ping }" the
            // body holds "variables":"{}" and "query":"{ Ping }".
            parameter.put("variables", "{}");
            parameter.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String json = parameter.toString();

        f.b_2<d0> graphqlCall = graphqlApi.postGraphql(b0.d(v.d("application/json; charset=utf-8"), json));

        try {
            return graphqlCall.d();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Despite the name, it runs on the calling thread whenever callback is null, as PingChecker
     * and VersionChecker call it.
     */
    r<d0> postQueryAsync(String url, String query, f.d_2<d0> callback) {
        s.b_2 retrofitBuilder = new s.b_2();
        retrofitBuilder.b(url);

        retrofitBuilder.a(a_2.f());

        retrofitBuilder.f(this.client);

        s retrofit = retrofitBuilder.d();

        GraphqlApi graphqlApi = retrofit.b(GraphqlApi.class);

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

        f.b_2<d0> graphqlCall = graphqlApi.postGraphqlV2(b0.d(v.d("application/json; charset=utf-8"), json));

        if (callback != null) {
            graphqlCall.y(callback);
            return null;
        }

        try {
            return graphqlCall.d();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Sends "operations" first, then every data entry as a plain field, then every File in
     * filePaths as a part named by its key. A JSONException on a data field aborts the whole
     * request with null.
     */
    r<d0> postMultipart(String url, String query, JSONObject variables, JSONObject data, JSONObject filePaths, f.d_2<d0> callback) {


        s.b_2 retrofitBuilder = new s.b_2();
        retrofitBuilder.b(url);

        retrofitBuilder.a(a_2.f());

        retrofitBuilder.f(this.client);

        s retrofit = retrofitBuilder.d();

        GraphqlApi graphqlApi = retrofit.b(GraphqlApi.class);


        w.a_2 part1Builder = new w.a_2();
        part1Builder.f(w.f);

        JSONObject parameter = new JSONObject();
        try {

            parameter.put("operationName", null);
            parameter.put("variables", variables);
            parameter.put("query", query);

            part1Builder.a("operations", parameter.toString());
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

            part1Builder.a(fieldName, fieldValue);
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
            // Entries that are not File objects are skipped without notice. Every file goes out as
            // video/mp4 under the name "render-video1.mp4", whatever the file is.
            if (fileInfo instanceof File) {
                b0 file = b0.c(v.d("video/mp4"), (File) fileInfo);
                part1Builder.b(fileRef, "render-video1.mp4", file);
            }
        }
        w requestBody = part1Builder.e();
        f.b_2<d0> graphqlCall = graphqlApi.postGraphqlWithAuth(new ProgressRequestBody(
                requestBody, (current, total, done) -> {

            // This is a fraction truncated to whole percent, for example 2_500 of 10_000 bytes
            // gives 25 and then 0.25. It runs on the main thread through ProgressHandler.
            AppEnv.getInstance().downloadProgress = (float) (current * 100 / total) / 100;
        }), "Bearer ".concat(AppEnv.getInstance().accessToken));
        if (callback != null) {
            graphqlCall.y(callback);
            return null;
        }
        try {
            return graphqlCall.d();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Wraps another body, passing a() and b() through, and reports the bytes written through
     * listener on the main thread.
     */
    public static class ProgressRequestBody extends b0 {


        private final b0 body;


        private final ProgressListener listener;

        private e.d_2 sink;


        private final ProgressHandler handler;

        public ProgressRequestBody(b0 body, ProgressListener listener) {

            this.body = body;
            this.listener = listener;
            handler = new ProgressHandler();
        }

        private e.r wrapSink(e.d_2 sink) {
            return new e.g(sink) {

                // These counters live in one wrapper and keep accumulating across every i call
                // made on it.
                long totalBytes = 0;

                long contentLength = 0;

                @Override
                public void i(e.c_2 source, long byteCount) {
                    super.i(source, byteCount);

                    // The length is fetched lazily on the first write. It is fetched again on
                    // every write while a() keeps returning 0.
                    if (contentLength == 0) {

                        contentLength = ProgressRequestBody.this.a();
                    }

                    totalBytes += byteCount;

                    Message message = Message.obtain();
                    // 1 must match the what value ProgressHandler checks for, or the message is
                    // ignored.
                    message.what = 1;

                    // done becomes true only when the running total equals the length exactly.
                    message.obj = new Progress(totalBytes, contentLength, totalBytes == contentLength);

                    handler.sendMessage(message);
                }
            };
        }


        @Override
        public long a() {
            return body.a();
        }


        @Override
        public v b() {
            return body.b();
        }


        @Override
        public void h(e.d_2 bufferedSink) {

            // The wrapper is built only on the first call. Later calls reuse it along with its
            // running byte count, even when given a different bufferedSink.
            if (sink == null) {

                sink = l.a(wrapSink(bufferedSink));
            }

            body.h(sink);

            // Flushing after the body is written keeps no bytes held back in sink.
            sink.flush();
        }


        /**
         * Bound to the main looper, so onProgress always runs on the main thread. A null listener
         * is allowed and just drops updates.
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
            dest.writeLong(bytesRead);
            dest.writeLong(contentLength);
            dest.writeByte((byte) (done ? 1 : 0));
        }
    }

    public interface ProgressListener {

        void onProgress(long bytesRead, long contentLength, boolean done);
    }
}
