/*
 * Shows the launch screen while the shared catalog view model loads, then sends the user to the
 * welcome or main screen. onCreate starts the catalog fetch. It reads a shared-cart code or a
 * custom-scheme link from the launching intent, and reports a push click if the intent carries
 * push data. Each catalog stage event restarts a timed progress animation through one shared
 * observer, whose subscription is kept in progress_disposable so a new stage, a terminal event or
 * onDestroy can stop it. The first non-empty product list stops observation, starts the next
 * activity with the cart code, link and notification flag, then finishes this one.
 */
package com.galrotia.nlstore.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.mindbox.MindBoxPushData;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.ui.view.ProgressBarHorizontalView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {
    private static final String LOG_TAG = "SPLASH_ACTIVITY";

    /**
     * Subscription of the running progress ticker; replaced by each new stage and disposed on
     * success, failure or destroy.
     */
    private Disposable progress_disposable;

    /**
     * Second path segment of a share-cart link; stays null otherwise and is forwarded to
     * MainActivity.
     */
    private String cart_share_code = null;
    /**
     * Whole launch URI when its scheme is nlstore and its host is not the share host; forwarded to
     * MainActivity as an extra.
     */
    private Uri deep_link = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NLApp application = (NLApp) getApplication();
        CatalogVM catalogVM = application.getCatalogVM();

        setContentView(R.layout.activity_splash);

        ProgressBarHorizontalView progress_bar = findViewById(R.id.progress_bar);
        TextView progress_description_view = findViewById(R.id.progress_description);
        TextView version_view = findViewById(R.id.version_view);

        // The version text is a fixed literal formatted into the app_version string resource, not
        // read from package info.
        version_view.setText(String.format(getString(R.string.app_version), "3.131"));

        //запускаем инициализацию после отрисовки разметки
        catalogVM.fetch();

        application.getAnalyticsVM().screen_view(this, R.string.ga_splash_screen);

        //разбираем ссылки, пришедшие пользователю в пуше или на дипленгинг
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri intent_uri = intent.getData();
        Log.d(LOG_TAG, "intent.uri = " + intent_uri + "; intent.action = " + action);

        // Launches with no data URI skip this block. Example: a URI on the share host with path
        // /share-cart/ABC gives segments [share-cart, ABC], so ABC becomes the cart code and is
        // sent to the delivery view model at once; a path with one or three segments is ignored.
        if(intent_uri != null){
            String intent_scheme = intent_uri.getScheme();
            String intent_host = intent_uri.getHost();
            List<String> intent_path = intent_uri.getPathSegments();

            if("share.example".equalsIgnoreCase(intent_host)){
                if(intent_path != null && intent_path.size() == 2) {
                    if("share-cart".equalsIgnoreCase(intent_path.get(0))) {
                        Log.d(LOG_TAG, "SHARE CART!! code = " + intent_path.get(1));
                        this.cart_share_code = intent_path.get(1);

                        application.getDeliveryVM2().cart_share_use(this.cart_share_code);
                    }
                }
            }else if("nlstore".equalsIgnoreCase(intent_scheme)){
                this.deep_link = intent_uri;
            }
        }


        // обработка клика по пушу Mindbox
        try {
            // Any exception in reading, parsing or reporting the push payload is caught and only
            // logged, so a launch without push extras carries on and start_by_push is not set.
            String pushData = intent.getStringExtra("MIND_BOX_PUSH_DATA");
            MindBoxPushData data = new MindBoxPushData(pushData);
            String uniqueOperationKey = data.getUniqueKey();

            application.getMindboxSDKVM().push_click(uniqueOperationKey, null);
            // Reached only after the click report returns without throwing.
            application.getAppSettingsVM().start_by_push = true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "pushData error: " + e.getMessage());
        }

        // One observer serves every stage; onSubscribe disposes the previous stage's ticker before
        // storing the new one, so at most one ticker drives the bar.
        Observer<Long> progress_observer = new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                if(progress_disposable != null){
                    progress_disposable.dispose();
                }
                progress_disposable = d;
            }

            @Override
            public void onNext(Long progress_time) {
                // Ticks are divided by 135, the sum of the three stage lengths (60 + 60 + 15), so
                // the bar advances toward 134/135 across all stages; tick 60, the first of the
                // catalog stage, shows about 0.44.
                progress_bar.set_progress(((float)progress_time) / 135);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        // Null events are ignored. Each stage starts its ticker at the count where the previous
        // stage ends, so the bar keeps moving forward: 0 to 59, 60 to 119, then 120 to 134. Ticks
        // come one second apart on the main thread, the first one immediately.
        catalogVM.current_event.observe(this, current_event -> {
            if(current_event == null) {
                return;
            }

            String error_description = null;

            int time_1 = 60;
            int time_2 = 60;

            switch (current_event){
                case START_CHECK_UPDATE:
                    Observable.intervalRange(0, time_1, 0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(progress_observer);
                    progress_description_view.setText("Проверка обновления каталога");
                    break;
                case START_CATALOG:
                    Observable.intervalRange(time_1, time_2, 0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(progress_observer);
                    progress_description_view.setText("Загрузка каталога с сервера");
                    break;
                case REMOTE_CATALOG:
                    Observable.intervalRange(time_1 + time_2, 15, 0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(progress_observer);
                    progress_description_view.setText("Запись каталога в базу данных");
                    break;
                case LOCAL_CATALOG:
                    // Success stops the ticker, fills the bar and hides it; navigation is driven
                    // by productsExLD, not by this event.
                    if(progress_disposable != null){
                        progress_disposable.dispose();
                    }
                    progress_bar.set_progress(1);
                    progress_bar.setVisibility(View.INVISIBLE);
                    progress_description_view.setText("");
                    break;
                case LOCAL_FAILED:
                    if(progress_disposable != null){
                        progress_disposable.dispose();
                    }
                    error_description = "Ошибка записи в базу данных. Недостаточно памяти.";
                    break;
                case REMOTE_FAILED:
                    if(progress_disposable != null){
                        progress_disposable.dispose();
                    }
                    error_description = "Ошибка загрузки каталога с сервера. Проверьте интернет соединение.";
                    break;
            }

            // Both failure events stop the ticker and lead here to a dialog that cannot be
            // dismissed by back or outside taps. Retry calls fetch again, which emits stage events
            // anew; cancel finishes the activity and ends the process.
            if(error_description != null){
                application.getAnalyticsVM().screen_view(this, R.string.ga_splash_screen_error_dialog);

                // Copied to a local because error_description is assigned more than once and so
                // cannot be captured by the anonymous dialog.
                String fail_description = error_description;
                new Dialog(this){
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        requestWindowFeature(Window.FEATURE_NO_TITLE);
                        setCancelable(false);
                        setContentView(R.layout.dialog_app_init_error);

                        findViewById(R.id.try_button).setOnClickListener((view) -> {
                            catalogVM.fetch();
                            dismiss();
                        });

                        findViewById(R.id.cancel_button).setOnClickListener((view) -> {
                            finish();
                            System.exit(0);
                        });

                        TextView description_view = findViewById(R.id.description);
                        description_view.setText(fail_description);
                    }
                }.show();
            }
        });

        // Null or empty results are skipped. The observer removes itself on the first non-empty
        // list, so a later update cannot start a second activity.
        catalogVM.productsExLD.observe(this, productsExResponse -> {
            if(productsExResponse == null || productsExResponse.isEmpty()){
                return;
            }

            catalogVM.productsExLD.removeObservers(this);

            // A first launch goes to WelcomeActivity without the link extras. Otherwise
            // MainActivity gets the cart code, the deep link and the launching intent's
            // NOTIFICATION_CENTER_PUSH flag, which defaults to false.
            if(NLPrefs.isFirstTime(this)) {
                Intent start_intent = new Intent(this, WelcomeActivity.class);

                startActivity(start_intent);
            }else{
                Intent start_intent = new Intent(this, MainActivity.class);
                start_intent.putExtra("tag_cart_url", cart_share_code);
                start_intent.putExtra("tag_deep_link_uri", deep_link);

                start_intent.putExtra("NOTIFICATION_CENTER_PUSH", intent.getBooleanExtra("NOTIFICATION_CENTER_PUSH", false));

                startActivity(start_intent);
            }

            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Stops any running ticker so it cannot update the bar after the activity is gone.
        if(progress_disposable != null){
            progress_disposable.dispose();
        }

        super.onDestroy();
    }
}
