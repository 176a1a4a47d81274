/*
 * Full-screen viewer that shows a title and a Markdown text, both passed as intent extras by start
 * and rendered with Markwon.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;

import io.noties.markwon.Markwon;

public class MarkdownActivity extends AppCompatActivity {
    private static final String TITLE_TAG = "title_tag";
    private static final String CONTENT_TAG = "content_tag";

    public static void start(Context context, String title, String content) {
        Intent intent = new Intent(context, MarkdownActivity.class);
        intent.putExtra(TITLE_TAG, title);
        intent.putExtra(CONTENT_TAG, content);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markdown);
        findViewById(R.id.back_button).setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.title_view)).setText(getIntent().getStringExtra(TITLE_TAG));
        TextView textView = findViewById(R.id.text_view);
        Markwon markwon = Markwon.create(getApplicationContext());
        String content = getIntent().getStringExtra(CONTENT_TAG);
        // Missing content is rendered as an empty string, so the screen opens blank instead of
        // receiving null.
        markwon.setMarkdown(textView, content == null ? "" : content);
    }
}
