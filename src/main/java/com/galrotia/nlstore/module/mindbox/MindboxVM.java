/*
 * Registers this device for push and reports user activity to backend endpoints through the shared
 * api. Construction loads the cached registration response from prefs. If there is none, it
 * fetches one, stores it, obtains the Firebase instance-id token and passes it to regDevice.
 * regDevice signs and sends the installation request to the hub URL and, separately, sends the
 * install request, whose success triggers login. login, push_switch and regDevice return early
 * while registerResponse is null, and the event methods send fire-and-forget requests keyed by the
 * device UUID.
 */
package com.galrotia.nlstore.module.mindbox;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.ModuleVM;
import com.galrotia.nlstore.module.mindbox.events.CartProduct;
import com.galrotia.nlstore.module.mindbox.events.SetCartRequest;
import com.galrotia.nlstore.module.mindbox.events.ViewCategoryRequest;
import com.galrotia.nlstore.module.mindbox.events.ViewProductRequest;
import com.galrotia.nlstore.module.user.Profile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class MindboxVM extends ModuleVM {
    private static final String LOG_TAG = "MINDBOX_VM";

    /**
     * Loaded from prefs or set by the register callback. login, push_switch and regDevice refuse
     * to run while it is null.
     */
    private MindboxRegisterResponse registerResponse;
    /**
     * The last token handed to regDevice, kept so repeat registrations are skipped. A failure of
     * either request clears it, so the same token can be sent again.
     */
    private String firebase_token;

    public MindboxVM(NLApp app) {
        super(app);
        registerResponse = NLPrefs.readMindboxRegisterResponse(app);
        Log.d(LOG_TAG, "registerResponse = " + registerResponse);
        Log.d(LOG_TAG, "deviceUUID = " + NLPrefs.readOrGenerateDeviceUUID(app));

        // With a cached response, the constructor sends no request at all.
        if (registerResponse == null) {
            Log.d(LOG_TAG, "NO REG_RESPONSE. FETCHING...");

            api.mindbox_register().enqueue(new Callback<MindboxRegisterResponse>() {
                @Override
                public void onResponse(Call<MindboxRegisterResponse> call, Response<MindboxRegisterResponse> response) {
                    // body() is null for a non-success reply, and that null is stored too, so
                    // regDevice below returns at its guard.
                    registerResponse = response.body();
                    Log.d(LOG_TAG, "new registerResponse = " + registerResponse);
                    NLPrefs.writeMindboxRegisterResponse(app, registerResponse);

                    // The token is fetched only after the response is saved, because regDevice
                    // needs registerResponse to build the URL and the signature.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.e(LOG_TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        InstanceIdResult id_result = task.getResult();
                        String token = id_result.getToken();
                        Log.d(LOG_TAG, "token = " + token);
                        regDevice(token);
                    });
                }

                @Override
                public void onFailure(Call<MindboxRegisterResponse> call, Throwable t) {
                    Log.e(LOG_TAG, "Register failed!");
                }
            });
        }
    }

    /**
     * Sends a LoginRequest2 for the current profile under the device UUID; the result is only
     * logged. regDevice calls this after a successful install request.
     */
    public void login() {
        if (registerResponse==null) {
            Log.e(LOG_TAG, "REGISTER RESPONSE IS NULL! FAILED! (login)");
            return;
        }

        Context context = app;
        Profile profile = app.getUserVM().profile();
        if (profile!=null) {
            String phone = profile.getMobile();
            // Falls back to the profile's phone when the mobile field is null or empty. The
            // fallback is used as is, with no further check.
            if (phone==null || phone.isEmpty()) phone = profile.getPhone();
            String installationId = NLPrefs.readOrGenerateDeviceUUID(app);
            api.mindbox_login2(installationId, new LoginRequest2(context, phone)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) Log.d(LOG_TAG, "mindbox_login is SUCCESSFUL!");
                    else Log.e(LOG_TAG, "mindbox_login is NOT SUCCESSFUL!");
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(LOG_TAG, "mindbox_login is FAILED!");
                }
            });
        } else Log.e(LOG_TAG, "mindbox_login is FAILED! - NO PROFILE");
    }

    /**
     * Sends the same body as login to the push-switch endpoint, so the server receives the
     * notification permission state that LoginRequest2 reads at construction.
     */
    public void push_switch() {
        if (registerResponse==null) {
            Log.e(LOG_TAG, "REGISTER RESPONSE IS NULL! FAILED! (push_switch)");
            return;
        }

        Context context = app;
        Profile profile = app.getUserVM().profile();
        if (profile!=null) {
            String phone = profile.getMobile();
            if (phone==null || phone.isEmpty()) phone = profile.getPhone();
            String installationId = NLPrefs.readOrGenerateDeviceUUID(app);
            api.mindbox_push_switch(installationId, new LoginRequest2(context, phone)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) Log.d(LOG_TAG, "mindbox_push_switch is SUCCESSFUL!");
                    else Log.e(LOG_TAG, "mindbox_push_switch is NOT SUCCESSFUL!");
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(LOG_TAG, "mindbox_push_switch is FAILED!");
                }
            });
        } else Log.e(LOG_TAG, "mindbox_push_switch is FAILED! - NO PROFILE");
    }

    public void regDevice(String firebase_token) {
        if (registerResponse==null) {
            Log.e(LOG_TAG, "REGISTER RESPONSE IS NULL! FAILED! (azure)");
            return;
        }

        // A repeat call with the recorded token does nothing. For example, a second
        // regDevice("abc") after a first call that has not failed returns here.
        if (this.firebase_token!=null && this.firebase_token.equals(firebase_token)) {
            Log.d(LOG_TAG, "DEVICE ALREADY REG FOR THIS FIREBASE TOKEN");
            return;
        }
        // Recorded before the requests complete, so a call with the same token that arrives while
        // they are in flight is also skipped.
        this.firebase_token = firebase_token;

        String url = registerResponse.azure_url();
        // Signs with the key name and key parsed from the connection string; the token is passed
        // to mindbox_azure along with the URL.
        String token = getSASToken(url, registerResponse.getSharedAccessKeyName(), registerResponse.getSharedAccessKey());
        AzureRequest request = new AzureRequest(registerResponse.installationId, firebase_token);
        api.mindbox_azure(url, token, request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) Log.d(LOG_TAG, "AZURE SUCCESSFUL");
                else {
                    Log.e(LOG_TAG, "AZURE FAILED");
                    MindboxVM.this.firebase_token = null;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(LOG_TAG, "AZURE FAILED. " + t.getMessage());
                MindboxVM.this.firebase_token = null;
            }
        });

        String installationId = NLPrefs.readOrGenerateDeviceUUID(app);
        // Runs alongside the hub request rather than after it, and only this request's success
        // leads to login.
        api.mindbox_install2(installationId, new InstallRequest2(app)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(LOG_TAG, "mindbox_install is SUCCESSFUL!");
                    login();
                } else {
                    Log.e(LOG_TAG, "mindbox_install is NOT SUCCESSFUL!");
                    MindboxVM.this.firebase_token = null;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(LOG_TAG, "mindbox_install is FAILED!");
                MindboxVM.this.firebase_token = null;
            }
        });
    }

    /**
     * Reports a push click by its unique key; the outcome is ignored.
     */
    public void push_click(String uniqueKey) {
        ClickRequest request = new ClickRequest(uniqueKey, null);
        api.mindbox_click(request).enqueue(new Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * The event methods do not check registerResponse, and they ignore both success and failure.
     */
    public void view_product_event(String user_id, int product_id) {
        String installationId = NLPrefs.readOrGenerateDeviceUUID(app);
        api.mindbox_view_product(installationId, new ViewProductRequest(app, user_id, product_id)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    public void view_category_event(String user_id, int category_id) {
        String installationId = NLPrefs.readOrGenerateDeviceUUID(app);
        api.mindbox_view_category(installationId, new ViewCategoryRequest(app, user_id, category_id)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    public void set_cart_event(String user_id, List<CartProduct> products) {
        String installationId = NLPrefs.readOrGenerateDeviceUUID(app);
        api.mindbox_set_cart(installationId, new SetCartRequest(app, user_id, products)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Builds a shared access signature that expires 604800 seconds (seven days) from now. The
     * URL-encoded resource URI, a newline and the expiry in epoch seconds are signed with
     * HMAC-SHA256. The encoded URI, the encoded signature, the expiry and the key name are then
     * joined. Returns null if UTF-8 encoding is unsupported.
     */
    private static String getSASToken(String resourceUri, String keyName, String key) {
        long epoch = System.currentTimeMillis() / 1000L;
        String expiry = Long.toString(epoch + 604800);

        String sasToken = null;
        try {
            String stringToSign = URLEncoder.encode(resourceUri, "UTF-8") + "\n" + expiry;
            String signature = getHMAC256(key, stringToSign);
            sasToken = "SharedAccessSignature sr=" + URLEncoder.encode(resourceUri, "UTF-8") + "&sig="
                    + URLEncoder.encode(signature, "UTF-8") + "&se=" + expiry + "&skn=" + keyName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sasToken;
    }

    private static String getHMAC256(String key, String input) {
        Mac sha256_HMAC = null;
        String hash = null;
        try {
            // The key string's bytes, in the platform default charset, are used directly as the
            // HMAC key without being decoded first.
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(secret_key);
            // NO_WRAP keeps the Base64 signature on one line before it is URL-encoded into the
            // token. Any caught exception leaves the result null.
            hash = Base64.encodeToString(sha256_HMAC.doFinal(input.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hash;
    }
}
