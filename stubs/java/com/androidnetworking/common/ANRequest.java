/*
 * Stand-in for Fast Android Networking's ANRequest (the library is not served): a GET or a form
 * POST through HttpURLConnection on a thread of its own, the body parsed with org.json, and the
 * listener called on the main thread. Any failure reaches onError as an ANError with its cause.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
    private static final int TIMEOUT_MS = 10000;

    private final String url;
    /** null for a GET */
    private final Map<String, String> bodyParameters;

    private ANRequest(String url, Map<String, String> bodyParameters) {
        this.url = url;
        this.bodyParameters = bodyParameters;
    }

    public static class GetRequestBuilder {
        private final String url;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        /**
         * The priority is ignored here; the library uses it to order requests waiting in its
         * executor.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, null);
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        /**
         * Ignored, as in the GET builder.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, bodyParameters);
        }
    }

    /** Turns the body into the listener's type and hands it on; a parse error becomes an ANError. */
    private interface Delivery {
        void deliver(String body) throws JSONException;

        void fail(ANError error);
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        execute(new Delivery() {
            public void deliver(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                listener.onResponse(array);
            }

            public void fail(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Delivery() {
            public void deliver(String body) throws JSONException {
                JSONObject object = new JSONObject(body);
                listener.onResponse(object);
            }

            public void fail(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsString(final StringRequestListener listener) {
        execute(new Delivery() {
            public void deliver(String body) {
                listener.onResponse(body);
            }

            public void fail(ANError error) {
                listener.onError(error);
            }
        });
    }

    private void execute(final Delivery delivery) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A fresh thread for each request, unlike the library, which runs requests on its own
        // thread pool.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String body = fetch();
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                delivery.deliver(body);
                            } catch (JSONException e) {
                                delivery.fail(new ANError(e));
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            delivery.fail(new ANError(e));
                        }
                    });
                }
            }
        }).start();
    }

    private String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (bodyParameters != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // A status from 400 up fails with only a message here; the library's ANError also
            // gives the status code and the error body.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
