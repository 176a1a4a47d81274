/*
 * Shows the documents of one past order. onViewCreated logs a screen view and reads a serialized
 * OrderHistoryDetailsResponse from the DETAILS argument. setDetails then appends one
 * DocumentHistoryView per document to docs_layout. A missing argument or null details is logged
 * rather than thrown, leaving the screen empty.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.history.OrderHistoryDetailedDocument;
import com.galrotia.nlstore.module.history.OrderHistoryDetailsResponse;
import com.galrotia.nlstore.ui.view.DocumentHistoryView;

import java.util.List;

@Deprecated
public class HistoryDetailsFragment extends Fragment {

    private static final String LOG_TAG = "ORDER_HISTORY_DETAILS_F";

    @Deprecated
    public static final String DETAILS = "history_order_details";

    private NLApp app;

    @Nullable
    private ViewGroup docs_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (NLApp) getActivity().getApplication();

        app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_order_history_details_screen);

        docs_layout = view.findViewById(R.id.docs_layout);

        Bundle arg = this.getArguments();

        // The catch also covers a missing arguments Bundle, which throws a NullPointerException on
        // getSerializable, and a value of the wrong type, which fails the cast; both only log.
        try {
            OrderHistoryDetailsResponse details = (OrderHistoryDetailsResponse) arg.getSerializable(DETAILS);
            if( details == null ) {
                Log.e(LOG_TAG,"DETAILS IS NULL!!!!");
            } else {
                setDetails(details);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * docs_layout must already be found. Views are appended in list order, a null list adds
     * nothing, and calling this twice would add every document twice.
     */
    private void setDetails(OrderHistoryDetailsResponse details) {
        List<OrderHistoryDetailedDocument> documents = details.getDocuments();

        if( documents == null ) {
            return;
        }

        for( OrderHistoryDetailedDocument document : documents ) {
            DocumentHistoryView view = new DocumentHistoryView(getActivity(), document);
            docs_layout.addView(view);
        }
    }

}
