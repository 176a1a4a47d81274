/*
 * An input row for one manager id in a downline filter that reports to an optional InputListener.
 * Typing toggles the close button and inserts a dash automatically, then reports afterFill.
 * Emptying the field or tapping close reports afterClear. isLastItem lets the owner check where
 * this row sits in its container.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.galrotia.nlstore.R;

public class DownlineFilterManagerItem extends FrameLayout {

    private EditText manager_id_field;
    private View close_button;

    public DownlineFilterManagerItem(Context context) {
        // With no InputListener the row still formats input but never reports anything.
        this(context, null, null);
    }

    public DownlineFilterManagerItem(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public DownlineFilterManagerItem(Context context, AttributeSet attrs, final InputListener inputListener) {
        super(context, attrs);
        inflate(context, R.layout.item_downline_filter_manager, this);

        manager_id_field = findViewById(R.id.manager_id_field);
        close_button = findViewById(R.id.close_button);

        // Close only reports afterClear and does not empty the field; the listener decides what
        // happens to the row.
        close_button.setOnClickListener((v) -> {
            if (inputListener != null) inputListener.afterClear(this);
        });

        manager_id_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field hides the close button and reports a clear, the same as tapping
                // close.
                if(s.toString().isEmpty()) {
                    showCloseButton(false);
                    if (inputListener != null) inputListener.afterClear(DownlineFilterManagerItem.this);
                } else {
                    showCloseButton(true);
                    // When more than four characters are present and the fourth isn't a dash, a
                    // dash goes in at index 3, so "12345" becomes "123-45". The insert re-enters
                    // afterTextChanged, where the check now sees the dash and stops. As a result,
                    // afterFill runs for both the nested and the outer call.
                    if(s.length() > 4 && s.charAt(3) != '-')
                        s.insert(3, "-");
                    if (inputListener != null) inputListener.afterFill(DownlineFilterManagerItem.this);
                }
            }
        });
    }

    /**
     * Compares this view's index with the last index. An empty group gives -1 == -1 and so returns
     * true; a group that has children but not this view returns false.
     */
    public boolean isLastItem(ViewGroup viewGroup) {
        return viewGroup.getChildCount() - 1 == viewGroup.indexOfChild(this);
    }

    /**
     * Returns the text as shown, including any inserted dash.
     */
    public String getManagerId() {
        return manager_id_field.getText().toString();
    }

    private void showCloseButton(boolean show) {
        close_button.setVisibility(show ? VISIBLE : GONE);
    }

    public interface InputListener {
        void afterFill(DownlineFilterManagerItem filterManagerItem);
        void afterClear(DownlineFilterManagerItem filterManagerItem);
    }
}
