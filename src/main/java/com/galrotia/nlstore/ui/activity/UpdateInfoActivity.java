/*
 * Shows an update notice screen once for a fixed version number. showIfNeed starts it when the
 * stored last-shown version differs from 231. onCreate stores 231, so later calls do nothing until
 * that constant changes.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;

import java.util.HashMap;

@Deprecated
public class UpdateInfoActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Maps a version to the string resource that describes it; filled in the constructor for each
     * instance.
     */
    private final HashMap<Integer, Integer> update_info_list = new HashMap<>();

    public static void showIfNeed(Context context){
        int actual_version = 231;

        int last_show_version;

        last_show_version = NLPrefs.getUpdateLastShowVersion(context);

        if(last_show_version != actual_version){
            context.startActivity(new Intent(context, UpdateInfoActivity.class));
        }
    }

    public UpdateInfoActivity(){
        // версия -> строковый ресурс с описанием обновления
        update_info_list.put(209, R.string.update_info_209);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_info);

        findViewById(R.id.continue_button).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);

        int current_version = 231;

        NLPrefs.setUpdateLastShowVersion(this, current_version);

        // The text is set only when the map has an entry for current_version; otherwise the
        // layout's own text stays.
        if(update_info_list.containsKey(current_version)) {
            TextView verbose_view = findViewById(R.id.verbose_view);
            Integer update_phrase_source = update_info_list.get(current_version);
            if(update_phrase_source != null) {
                verbose_view.setText(update_phrase_source);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons just close the screen.
        finish();
    }
}
