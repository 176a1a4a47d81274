/*
 * Network calls of the scanner package, made with OkHttp. sendQrCode posts the scanned code
 * together with the manager's credentials and app version as a hand-built multipart form. getImage
 * parses the server's answer and, if it names an image path, getImageImpl downloads the image and
 * decodes it into a Bitmap for an ImageCallback. OkHttp invokes its callbacks on worker threads,
 * so results and errors are posted to the main looper before listeners see them. Failures reach
 * the listener as text: either the exception message or the HTTP status code.
 */
package com.ixletra.cfbscansdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Remote {

    public interface ImageCallback {
        void callback(Bitmap bitmap);
    }

    public static void sendQrCode(String token, CFBScanManager.CFBScanManagerListener listener) {
        // A new client is built for every request; nothing is kept between calls.
        OkHttpClient client = new OkHttpClient.Builder().build();

        MediaType mediaType = MediaType.parse("multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW");
        // Five form fields are concatenated by hand: token_app, showcase_key, c4b_app_os (fixed to
        // "android"), c4b_app_version_code and check_code. The values are inserted as they are,
        // taken from CFBScanManager's static fields and the scanned token.
        RequestBody body = RequestBody.create(mediaType, "------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"token_app\"\r\n\r\n"+CFBScanManager.tokenApp+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"showcase_key\"\r\n\r\n"+CFBScanManager.showcaseKey+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"c4b_app_os\"\r\n\r\nandroid\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"c4b_app_version_code\"\r\n\r\n"+CFBScanManager.appVersion+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"check_code\"\r\n\r\n"+token+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW");
        Request request = new Request.Builder()
                .url("https://checkscan.example/showcase/api/apps/offline_products_add_check/")
                .post(body)
                .addHeader("content-type", "multipart/form-data; boundary=------WebKitFormBoundary7MA4YWxkTrZu0gW")
                .build();

        // enqueue returns at once; the request runs and its callbacks fire on an OkHttp worker
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                final Handler handler = new Handler(Looper.getMainLooper());
                // e.getMessage() can be null, in which case the listener receives null.
                handler.post(() -> listener.error(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only 2xx codes count as success. A 404, for example, skips the body and reaches
                // listener.error as "404".
                if(response.isSuccessful()) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    try {
                        // The body is read on the network thread; a read failure is only
                        // printed and the listener gets no callback.
                        final String result = response.body().string();
                        handler.post(() -> listener.successScan(result));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> listener.error(Integer.toString(response.code())));
                }
            }
        });
    }

    /**
     * Parses the response after Java-style unescaping. With "image" it fetches that path; with
     * "error" it reports the unescaped text; malformed JSON is reported as an error, and with
     * neither key no callback fires.
     */
    public static void getImage(String data, CFBScanManager.CFBScanManagerListener listener, ImageCallback callback) {
        try {
            // unescapeJava turns escape sequences into characters before parsing. For example, the
            // text {\"image\":\"/a.png\"} becomes {"image":"/a.png"}, which then parses as an
            // object.
            JSONObject json = new JSONObject(StringEscapeUtils.unescapeJava(data));

            if(json.has("image")) {
                // The wrapper forwards only errors and ignores startRequest and successScan, so
                // the caller learns of success only through the ImageCallback.
                getImageImpl((String) json.get("image"),  new CFBScanManager.CFBScanManagerListener() {
                    @Override
                    public void startRequest() {}

                    @Override
                    public void successScan(String message) {}

                    @Override
                    public void error(String message) {
                        listener.error(message);
                    }
                }, callback);
            } else if(json.has("error")) {
                // The caller receives the whole unescaped body, not just the value of the error
                // field.
                String message = StringEscapeUtils.unescapeJava(data);

                listener.error(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into the text "null", so the listener
            // never receives null from this path.
            listener.error(String.valueOf(e.getMessage()));
        }
    }

    /**
     * urlPart is appended directly to the fixed base address, so it must start with "/"; for
     * example, "/img/1.png" yields a path on that host.
     */
    private static void getImageImpl(String urlPart, CFBScanManager.CFBScanManagerListener listener, ImageCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder().build();

        Request request = new Request.Builder()
                .url("https://checkscan.example" + urlPart)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> listener.error(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()) {
                    // The body stream is consumed by the decoder, so the later string() read gets
                    // nothing useful or throws; successScan receives no image data. The error
                    // branch posts to the main thread.
                    final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // decodeStream returns null for data it cannot decode, and the callback then
                    // receives null.
                    handler.post(() -> callback.callback(bitmap));
                    try {
                        listener.successScan(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // Same as in sendQrCode: a non-2xx status reaches the listener on the main
                    // thread as its code in text.
                    handler.post(() -> listener.error(Integer.toString(response.code())));
                }
            }
        });
    }
}
