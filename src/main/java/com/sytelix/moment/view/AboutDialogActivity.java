/*
 * Shows an about screen titled with the app version and picks a free or a paid layout from a
 * boolean intent extra. Only the free layout wires up a store button. Both layouts must contain
 * the feedback button, which opens a chooser for an email filled in from string resources. The
 * store link tries the market scheme first and falls back to the web store page when no app can
 * handle it.
 */
package com.sytelix.moment.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sytelix.moment.lib.R;

/**
 * The Class AboutDialogActivity.
 * Used to display some info to the user about the app.
 */
public class AboutDialogActivity extends Activity {


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Moment - " + getString(R.string.version));
        // A missing extra defaults to true, so a caller that passes nothing gets the free layout
        // and its store button.
        boolean isFreeVersion = getIntent().getBooleanExtra("isfree.version", true);
        if (isFreeVersion) {
            setContentView(R.layout.activity_about_dialog_free_version);
            Button btnVisitStore = (Button) findViewById(R.id.button_visit_store);
            btnVisitStore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    visitStore();
                }
            });
        } else {
            setContentView(R.layout.activity_about_dialog_paid_version);
        }


        // This runs after either setContentView call because both layouts are searched for the
        // same feedback button id. A layout without that id would give a null button here.
        configureFeedbackButton();
    }


    private void configureFeedbackButton() {
        Button btnFeedback = (Button) findViewById(R.id.button_provide_feedback);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startEmailIntent();
            }
        });
    }

    /**
     * Start email intent.
     * Used to initiate the user's email and opens the supplied address with the appropriate subject.
     */
    private void startEmailIntent() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "" + getString(R.string.feedback_subject) + " - " + getString(R.string.version));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.feedback_text));
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Visit store.
     * Used to launch the Google Play store for the pro version of the app.
     */
    private void visitStore() {

        String proURL = getString(R.string.pro_verion_id);
        try
        {
            // If no installed app handles the market scheme, startActivity throws
            // ActivityNotFoundException and the catch opens the same id as a web page instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + proURL + "&c=apps")));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + proURL)));
        }



    }


}
