/*
 * Shows a fixed layout whose back button closes the screen.
 */
package com.galrotia.nlstore.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;

@Deprecated
public class EndOf2021Activity extends AppCompatActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_of_2021);

        View back_button = findViewById( R.id.back_button);
        back_button.setOnClickListener( v -> finish() );
    }
}
