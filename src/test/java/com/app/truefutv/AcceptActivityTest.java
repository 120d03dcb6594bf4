/*
 * Opens AcceptActivity for page id 1 and checks that the title and body it shows come from the
 * test backend, matched loosely on the words Terms and agree.
 */
package com.app.truefutv;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcceptActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void termsPageComesFromTheBackend() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcceptActivity.class);
        intent.putExtra("pageId", "1");
        AcceptActivity activity = Robolectric.buildActivity(AcceptActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.text_page_title);
        TextView content = activity.findViewById(R.id.text_page_content);

        // Waits for a non-empty title, which shows that the page reply has been displayed. The
        // bound reuses Accounts.WAIT_MS.
        assertTrue(TestBackend.idleUntil(() -> title.getText().length() > 0, Accounts.WAIT_MS));
        assertTrue(title.getText().toString().contains("Terms"));
        assertTrue(content.getText().toString().contains("agree"));
    }
}
