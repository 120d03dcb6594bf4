/*
 * Opens the actor/director detail screen for an actor id served by the test backend. Once the
 * content view becomes visible, it checks that the name from the intent is shown and that the
 * filmography splits into two movies and one series.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActorDirectorDetailActivityTest {

    /**
     * Starts the shared test backend once, before any test in the class, so the activity's
     * requests have a server to reach.
     */
    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void actorPageListsTheirTitles() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActorDirectorDetailActivity.class);
        intent.putExtra("adId", "1");
        intent.putExtra("adName", "Ana Ribeiro");
        intent.putExtra("isActor", true);
        ActorDirectorDetailActivity activity = Robolectric.buildActivity(ActorDirectorDetailActivity.class, intent).setup().get();
        // The scroll view turning visible is taken as the sign that loading finished. idleUntil
        // gets 20 000 ms, and a false result fails the assertion.
        assertTrue(TestBackend.idleUntil(() -> activity.findViewById(R.id.nestedScrollView).getVisibility() == View.VISIBLE, 20_000));
        assertEquals("Ana Ribeiro", ((TextView) activity.findViewById(R.id.textName)).getText().toString());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_movies)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_shows)).getAdapter().getItemCount());
    }
}
