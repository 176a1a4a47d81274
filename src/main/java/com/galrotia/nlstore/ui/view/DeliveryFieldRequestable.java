package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.module.delivery2.DeliveryException;

/**
 * Base of every checkout form field. It inflates the field's layout into itself and tells its
 * listener about every change of the value.
 */
public abstract class DeliveryFieldRequestable<T> extends FrameLayout {
    public final Destiny destiny;
    private final ChangeListener change_listener;

    public DeliveryFieldRequestable(@NonNull Context context, @LayoutRes int layout_res, @NonNull Destiny destiny, @Nullable ChangeListener change_listener) {
        super(context);
        // The layout is inflated here, before any subclass field initializer runs, so those
        // initializers can already call findViewById.
        inflate(context, layout_res, this);
        // Subclass field initializers run after this constructor returns, so destiny and
        // change_listener are set before any of them.
        this.destiny = destiny;
        this.change_listener = change_listener;
    }

    /**
     * This is declared to throw DeliveryException so a field can refuse to give a value.
     */
    public abstract T get_value() throws DeliveryException;

    public abstract void set_value(T value);

    protected void on_change() {
        // A field built without a listener changes without telling anyone.
        if (change_listener != null) change_listener.on_change();
    }

    /**
     * The typed text as it is, or null when nothing is typed.
     */
    @Nullable
    protected String get_notempty_text(@NonNull EditText edit_text) {
        Editable text = edit_text.getText();
        // Whitespace is not trimmed, so a single typed space is returned as " ".
        return text == null || text.length() == 0 ? null : text.toString();
    }

    public interface ChangeListener { void on_change(); }

    /**
     * What a field is for.
     */
    public enum Destiny {
        STORES,
        POSTAMATS,
        PICK_UP_POINT,
        YANDEX_MAP,
        CHECK_MOSCOW,
        CHECK_WWS_AGREEMENT,
        FIELD_INDEX,
        FIELD_CITY,
        FIELD_STREET,
        FIELDS_HOME,
        FIELD_LAST_NAME,
        FIELD_FIRST_NAME,
        FIELD_PATRONYMIC,
        FIELD_PHONE,
        FIELD_EMAIL,
        CHECK_PRIVATE_POLICY,
        FIELD_COMMENT,
        DATE_TIME,
        DATE_TIME_FAST,
        DATE_TIME_YANDEX,
        PAYMENT
    }
}
