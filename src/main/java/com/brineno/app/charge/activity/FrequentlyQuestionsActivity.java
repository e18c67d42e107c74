/*
 * Shows the frequently asked questions as a list backed by the shared G.faqItems. onCreate fills
 * the list from resources only when it is empty. The logo tap and the back button both clear it on
 * exit.
 */
package com.brineno.app.charge.activity;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.FaqAdapter;
import com.brineno.app.charge.model.FaqItem;
import com.brineno.app.res_2082.R;

/**
 * Lists FAQ entries built from the matching questions and answers string arrays, stored in the
 * shared G.faqItems.
 */
public class FrequentlyQuestionsActivity extends ToolbarActivity {

    public ArrayAdapter adapter;

    @Override
    protected void onResume () {
        // Set before super.onResume so that code reading G.currentActivity, such as toasts
        // elsewhere, targets this screen.
        G.currentActivity = this;
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequently_questions);
        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.frequently_questions));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30L);
                // G.faqItems is shared, so every exit clears it; otherwise the FAQ items would
                // stay in it for other screens.
                G.faqItems.clear();
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.lstContent);
        // The adapter wraps the shared list before it is filled; notifyDataSetChanged below makes
        // the list show the added items.
        adapter = new FaqAdapter(G.faqItems);

        String[] questions = getResources().getStringArray(R.array.questions);
        String[] answers = getResources().getStringArray(R.array.answers);

        // Filling only an empty list keeps entries from being duplicated if the screen is created
        // again without having been cleared.
        if (G.faqItems.size() == 0) {
            // Questions and answers are paired by index, so the answers array must have at least
            // as many entries as the questions array.
            for (int i = 0; i < questions.length; i++) {
                FaqItem ci = new FaqItem();
                ci.title = questions[i];
                ci.value = answers[i];
                G.faqItems.add(ci);
            }
        }

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed () {
        G.faqItems.clear();
        super.onBackPressed();
    }

}
