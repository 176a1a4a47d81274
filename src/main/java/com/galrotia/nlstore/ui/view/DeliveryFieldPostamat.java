package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;

/**
 * Postamat the order goes to. The postamat is picked on the map screen and shown here by its
 * address; the value is its id.
 */
public class DeliveryFieldPostamat extends DeliveryFieldRequestable<Integer> {
    private TextView postamat_view = findViewById(R.id.postamat_view);

    private CityPostResponse.Postamat[] postamats;
    private CityPostResponse.Postamat postamat;

    public DeliveryFieldPostamat(@NonNull Context context, @Nullable ChangeListener changeListener) {
        super(context, R.layout.view_delivery2_postamat, Destiny.POSTAMATS, changeListener);
        // The field starts with nothing chosen, and the listener is not called.
        show(null);
    }

    /**
     * A new list drops the chosen postamat, because it may not be in that list.
     */
    public void setPostamats(@Nullable CityPostResponse.Postamat[] postamats) {
        this.postamats = postamats;
        // No on_change is sent here, so dropping the choice is not reported.
        show(null);
    }

    /**
     * This always notifies the listener, even when the choice is null or unchanged.
     */
    public void chosePostamat(@Nullable CityPostResponse.Postamat postamat) {
        show(postamat);
        on_change();
    }

    @Override
    public Integer get_value() {
        // A null value means no postamat is chosen.
        return postamat == null ? null : postamat.id;
    }

    /**
     * Chooses the postamat with this id from the current list; an id not in the list, or null,
     * clears the choice.
     */
    @Override
    public void set_value(Integer postamat_id) {
        CityPostResponse.Postamat found = null;
        if (postamat_id != null && postamats != null) {
            for (CityPostResponse.Postamat p : postamats) {
                // Null entries are skipped. When ids are duplicated, the first match wins.
                if (p != null && postamat_id.equals(p.id)) {
                    found = p;
                    break;
                }
            }
        }
        // This notifies the listener even when nothing is found and the choice is cleared.
        chosePostamat(found);
    }

    private void show(@Nullable CityPostResponse.Postamat postamat) {
        this.postamat = postamat;
        // With nothing chosen the empty text shows the layout's hint.
        postamat_view.setText(postamat == null ? null : postamat.address);
    }
}
