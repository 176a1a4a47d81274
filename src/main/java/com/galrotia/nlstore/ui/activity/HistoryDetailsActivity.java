/*
 * Shows the documents of one order history entry, passed in as a serialized extra. start() puts
 * the OrderHistoryDetailsResponse under TAG_DETAILS, and onCreate reads it back after binding
 * views and setting the back button. A missing extra is only logged and leaves the list empty.
 * setDetails clears the container and adds one DocumentHistoryView card per document.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.history.OrderHistoryDetailedDocument;
import com.galrotia.nlstore.module.history.OrderHistoryDetailsResponse;
import com.galrotia.nlstore.ui.view.DocumentHistoryView;

import java.util.List;

public class HistoryDetailsActivity extends AppCompatActivity
{


    // TAG
    private static final String TAG_DETAILS = "tag_details";
    /**
     * Tag for this screen's error logging.
     */
    private static final String LOG_TAG = "HISTORY_DETAIL_A";


    // VAR
    private View back_button;
    private TextView screen_title;
    private ViewGroup docs_layout;


    private NLApp app;



    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_history_details);


        // VIEWS
        back_button = findViewById( R.id.back_button);
        screen_title = findViewById( R.id.screen_title);
        docs_layout = findViewById( R.id.docs_layout);

        // Colours the status bar for this screen.
        getWindow().setStatusBarColor(getResources().getColor(R.color.red_dark));


        // LISTENERS
        back_button.setOnClickListener(v -> finish());


        // INIT VIEWS DATA
        app = (NLApp) getApplication();
        app.getAnalyticsVM().screen_view(this, R.string.ga_order_history_details_screen );


        // GET DETAIL LIST
        try
        {
            // The cast and the extra lookup sit inside the try, so a wrong or unreadable extra is
            // logged instead of crashing the screen.
            OrderHistoryDetailsResponse response = (OrderHistoryDetailsResponse) getIntent().getSerializableExtra(TAG_DETAILS);
            if ( response == null )
            {
                Log.e(LOG_TAG,"DETAILS IS NULL!!!!");
            }
            else
            {
                setDetails( response );
            }
        }
        catch ( Exception e )
        {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Puts the whole response into the intent; its type must be Serializable for
     * getSerializableExtra to return it.
     */
    public static void start( Context context, OrderHistoryDetailsResponse details ) {
        context.startActivity(new Intent(context, HistoryDetailsActivity.class)
                .putExtra(TAG_DETAILS, details));
    }



    private void setDetails( OrderHistoryDetailsResponse response )
    {
        // Clearing first means a repeated call replaces the cards instead of adding duplicates.
        docs_layout.removeAllViews();

        List<OrderHistoryDetailedDocument> docs = response.getDocuments();

        // A null document list leaves the container empty, and cards are added in list order.
        if ( docs == null )
        {
            return;
        }

        for ( OrderHistoryDetailedDocument document : docs)
        {
            DocumentHistoryView card = new DocumentHistoryView(this, document);
            docs_layout.addView(card);
        }

    }



}
