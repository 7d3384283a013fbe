/*
 * Tests the rate prompt on the main screen, which appears after three counted sends.
 * afterThreeSends registers, writes that count into the AppFeedbackPref preferences and builds a
 * new main activity, which reads the count. Dislike followed by confirm leads to
 * LeaveReviewActivity, whose text must reach StubServers, and like followed by confirm opens the
 * app's store page.
 */
package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velrevex.linergo.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    /** A registered user with three counted sends back on the main screen. */
    private static MainActivity_ afterThreeSends() throws Exception {
        MainActivity_ main = TestSupport.registeredMain("1001", "7");
        // commit writes synchronously, so the activity built next reads a count of 3.
        main.getSharedPreferences("AppFeedbackPref", Context.MODE_PRIVATE).edit().putInt("SendsAmount", 3).commit();
        // A second activity is built because the first one was created before the count was
        // written.
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    @Test
    public void dislikeLeadsToTheReviewWhichReachesTheServer() throws Exception {
        MainActivity_ main = afterThreeSends();
        View prompt = main.findViewById(R.id.rateLayout);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        // The negative answer changes the prompt, and the positive tap that follows accepts
        // writing a review, which hides the prompt.
        main.findViewById(R.id.negativeButton).performClick();
        main.findViewById(R.id.positiveButton).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LeaveReviewActivity.class.getName(), next.getComponent().getClassName());

        final LeaveReviewActivity review = Robolectric.buildActivity(LeaveReviewActivity.class, next).setup().get();
        // An empty review is refused with a logged message, and the screen stays open.
        review.findViewById(R.id.sendButton).performClick();
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.contains("Напишите текст отзыва")));
        assertFalse(review.isFinishing());

        ((EditText) review.findViewById(R.id.reviewText)).setText("Добавьте тёмную тему");
        review.findViewById(R.id.sendButton).performClick();
        // The screen finishes only after the review has been sent.
        TestSupport.idleUntil(review::isFinishing);
        assertTrue(StubServers.reviews.contains("Добавьте тёмную тему"));

        // Once a review has been sent, the prompt is no longer due.
        assertFalse(com.velrevex.linergo.utils.DelayHandler.isShouldShowDialog(main));
    }

    @Test
    public void likeLeadsToTheStorePage() throws Exception {
        MainActivity_ main = afterThreeSends();
        // Two positive taps: the first likes the app, and the second accepts going to the store.
        main.findViewById(R.id.positiveButton).performClick();
        main.findViewById(R.id.positiveButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("market://details?id=com.velrevex.linergo", next.getDataString());
    }
}
