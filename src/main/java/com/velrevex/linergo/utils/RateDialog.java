/*
 * Runs a two-step rating prompt inside a layout that the caller supplies, reusing one text view
 * and two buttons for both steps. The first step's question text comes from the layout itself. A
 * negative answer leads to a leave-review question and a positive one to a rate-the-app question.
 * Each step replaces the button texts and click listeners, because a view keeps only its latest
 * listener. Every final answer hides the layout, logs a Flurry event and asks DelayHandler for a
 * delay of a different length, which takes effect only once the send cap is reached.
 */
package com.velrevex.linergo.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velrevex.linergo.LeaveReviewActivity;
import com.velrevex.linergo.R;

public class RateDialog {

    /**
     * The layout must contain questionText, negativeButton and positiveButton; a missing one
     * leaves a null view and the listener setup fails.
     */
    public static void showDialogs(final Context context, final RelativeLayout dialogLayout) {
        dialogLayout.setVisibility(View.VISIBLE);

        final TextView dialogText = (TextView)dialogLayout.findViewById(R.id.questionText);
        final Button negativeButton = (Button)dialogLayout.findViewById(R.id.negativeButton);
        final Button positiveButton = (Button)dialogLayout.findViewById(R.id.positiveButton);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first-step event is logged after the second step has been set up, since both
                // calls only change views and listeners.
                showLeaveReviewDialog(context, dialogLayout, dialogText, positiveButton, negativeButton);
                FlurryAgent.logEvent("Don't like app");

            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showRateAppDialog(context, dialogLayout, dialogText, positiveButton, negativeButton);
                FlurryAgent.logEvent("Like app");
            }
        });
    }

    /**
     * Declining the review starts the six-month NOT_DISTURB delay, and accepting it starts the
     * eight-month AFTER_REVIEW delay.
     */
    private static void showLeaveReviewDialog (final Context context,final RelativeLayout dialogLayout,final TextView dialogText,
                                               final Button positiveButton,final Button negativeButton){
        dialogText.setText(context.getResources().getString(R.string.want_to_leave_review));
        positiveButton.setText(context.getResources().getString(R.string.yea_sure));
        negativeButton.setText(context.getResources().getString(R.string.no_thanks));

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DelayHandler.setDelayIfNeeded(context, DelayHandler.NOT_DISTURB_DELAY_MO);
                dialogLayout.setVisibility(View.GONE);
                FlurryAgent.logEvent("Not leaving feedback");
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delay is recorded before LeaveReviewActivity starts, so it applies whatever
                // happens inside that screen.
                DelayHandler.setDelayIfNeeded(context, DelayHandler.AFTER_REVIEW_DELAY_MO);
                Intent reviewIntent = new Intent(context, LeaveReviewActivity.class);
                context.startActivity(reviewIntent);
                dialogLayout.setVisibility(View.GONE);
                FlurryAgent.logEvent("Leaving feedback");
            }
        });
    }

    /**
     * Declining to rate starts the two-month NOT_NOW delay, and agreeing starts the eight-month
     * AFTER_APP_RATE delay.
     */
    private static void showRateAppDialog(final Context context,final RelativeLayout dialogLayout,final TextView dialogText,
                                          final Button positiveButton,final Button negativeButton){
        dialogText.setText(context.getResources().getString(R.string.want_to_rate_app));
        positiveButton.setText(context.getResources().getString(R.string.yea_sure));
        negativeButton.setText(context.getResources().getString(R.string.no_thanks));

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DelayHandler.setDelayIfNeeded(context, DelayHandler.NOT_NOW_DELAY_MO);
                dialogLayout.setVisibility(View.GONE);
                FlurryAgent.logEvent("Not rate app");
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market: URI is handled only by a store app. The delay is set before the
                // launch, so it still applies when no store app exists and the fallback Toast is
                // shown instead.
                intent.setData(Uri.parse("market://details?id=com.velrevex.linergo"));
                DelayHandler.setDelayIfNeeded(context, DelayHandler.AFTER_APP_RATE_DELAY_MO);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, context.getResources().getString(R.string.device_doesnt_have_play_market),
                            Toast.LENGTH_LONG).show();
                }
                // The layout is hidden on both the success path and the missing-store path.
                dialogLayout.setVisibility(View.GONE);
                FlurryAgent.logEvent("Rate app");
            }
        });
    }

}
