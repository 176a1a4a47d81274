/*
 * A search box that turns typing into delayed background requests and returns the results on the
 * main thread. Each text change cancels any pending request and reports the new lower-cased
 * keyword to the listener's on_start. A keyword longer than one non-space character then schedules
 * request on an io thread after 500 ms, which ends in on_result or on_error. Shorter keywords
 * clear the stored result and report null at once. init must be called first: it supplies the
 * listener and ties disposal of the pending request to the owner's ON_DESTROY.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.utils.EnglishCheckTextWatcher;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class SearchFieldView<RESULT> extends FrameLayout implements LifecycleObserver, EnglishCheckTextWatcher.Checkable {
    private static final String LOG_TAG = "SEARCH_FIELD_V";

    private View search_icon;
    private EditText edit_text;
    private View cancel_button;

    private boolean icon_show;

    private InputMethodManager imm;
    private SearchListener<RESULT> listener;
    /**
     * Last result from a finished request, or null after an error or a short keyword. Tapping the
     * text field sends it to the listener again.
     */
    private RESULT current_result;

    /**
     * Handle to the pending delayed request. It is replaced for each accepted keyword and disposed
     * before the next one starts.
     */
    private Disposable disposable;
    private EnglishCheckTextWatcher englishCheckTextWatcher;

    public SearchFieldView(Context context) {
        this(context, null);
    }

    public SearchFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_search_field, this);

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        search_icon = findViewById(R.id.search_icon);
        edit_text = findViewById(R.id.edit_text);
        cancel_button = findViewById(R.id.cancel_button);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SearchFieldView, 0, 0);
        try {
            // index 0: hint text, index 1: whether the search icon is shown
            setHint(attributes.getString(0));
            // The icon is shown by default when the attribute is absent.
            icon_show = attributes.getBoolean(1, true);
        } finally {
            attributes.recycle();
        }

        search_icon.setVisibility(icon_show ? VISIBLE : GONE);


        edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Text changes made before the view is attached send no request and never touch
                // the listener. Once attached, the listener is used without a null check, so init
                // must already have run.
                if (!isAttachedToWindow()) return;

                String keyword = s.toString().toLowerCase();
                // The icon shows only while the box is empty and the attribute allows it. The
                // cancel button shows whenever there is text.
                search_icon.setVisibility(icon_show && keyword.isEmpty() ? VISIBLE : GONE);
                cancel_button.setVisibility(keyword.isEmpty() ? GONE : VISIBLE);

                // Disposing the previous chain means only the latest keyword can deliver a result,
                // even if the older request has already started.
                dispose();
                listener.on_start(keyword);

                // Example: "a" or " a" has a trimmed length of 1 and gives an immediate null
                // result, while "ab" is sent after 500 ms. The untrimmed keyword is what gets
                // passed to request.
                if (keyword.trim().length() > 1) {
                    // The 500 ms delay works as a debounce: typing again within that time disposes
                    // this chain before request runs. request may block because it runs on an io
                    // thread, and both callbacks come back on the main thread.
                    disposable = Observable.just(keyword)
                            .delay(500, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .map(v -> listener.request(v))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(v -> {
                                current_result = v;
                                listener.on_result(v);
                            }, e -> {
                                current_result = null;
                                listener.on_error(e);
                            });
                } else {
                    current_result = null;
                    listener.on_result(null);
                }
            }
        });

        cancel_button.setOnClickListener((v) -> {
            // Tapping cancel on empty text only hides the keyboard. With text, it clears the
            // field, which runs afterTextChanged and reports a null result.
            if (edit_text.getText().toString().isEmpty()) {
                hideKeyboard();
            }

            edit_text.getText().clear();

            // When attached, the clear has already disposed the request inside afterTextChanged.
            // This call also covers the detached case.
            dispose();
        });

        edit_text.setOnClickListener((v) -> listener.on_result(current_result));
    }

    public void cancel() {
        // Goes through the same path as a tap on cancel, so calling it again on empty text hides
        // the keyboard.
        cancel_button.performClick();
    }

    public void init(LifecycleOwner lifecycle_owner, SearchListener<RESULT> listener) {
        // Registering as an observer lets ON_DESTROY reach dispose.
        lifecycle_owner.getLifecycle().addObserver(this);

        this.listener = listener;
    }

    /**
     * Called directly on each text change and by the lifecycle on ON_DESTROY. Disposing an already
     * disposed Rx handle has no effect.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void dispose() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public void hideKeyboard() {
        if (imm != null) {
            imm.hideSoftInputFromWindow(edit_text.getWindowToken(), 0);
        }
    }

    public void setHint(String hint) {
        edit_text.setHint(hint);
    }

    public void setHint(int hint) {
        edit_text.setHint(hint);
    }

    @Override
    public void setEnglishCheckTextWatcher(EnglishCheckTextWatcher englishCheckTextWatcher) {
        // Removing first keeps at most one such watcher on the field, so repeated calls don't
        // stack watchers.
        removeEnglishCheckTextWatcher();

        this.englishCheckTextWatcher = englishCheckTextWatcher;
        edit_text.addTextChangedListener(englishCheckTextWatcher);
    }

    @Override
    public void removeEnglishCheckTextWatcher() {
        if (englishCheckTextWatcher != null) {
            edit_text.removeTextChangedListener(englishCheckTextWatcher);
        }
    }

    public interface SearchListener<R> {
        /**
         * Runs on an io thread. Any exception it throws is delivered to on_error on the main
         * thread.
         */
        R request(String query) throws Exception;
        void on_start(String query);
        void on_error(Throwable error);
        void on_result(R result);
    }
}
