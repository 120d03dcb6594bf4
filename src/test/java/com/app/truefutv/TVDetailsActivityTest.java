package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;

import com.app.fragment.TVExoPlayerFragment;
import com.app.item.ItemPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TVDetailsActivityTest {

    private static final List<String> CHANNEL_ONE_PROGRAMMES =
            Arrays.asList("Morning Coffee", "Kitchen Stories", "Afternoon Movie", "Evening Quiz");

    private static String baseUrl;

    @BeforeClass
    public static void startBackend() {
        baseUrl = TestBackend.start();
    }

    @Test
    public void channelPlaysInlineWithItsProgramme() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVDetailsActivity.class);
        intent.putExtra("Id", "1");
        ActivityController<TVDetailsActivity> controller = Robolectric.buildActivity(TVDetailsActivity.class, intent).setup();
        TVDetailsActivity activity = controller.get();
        // The wait is on the fragment's type in the player section; the idle after it lets its
        // view and player finish the work posted to the looper.
        assertTrue(TestBackend.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.playerSection) instanceof TVExoPlayerFragment, 20_000));
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.playerSection);
        PlayerView playerView = fragment.requireView().findViewById(R.id.exoPlayerView);
        assertEquals(baseUrl + "live/1.m3u8", playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nestedScrollView).getVisibility());

        String now = ((TextView) activity.findViewById(R.id.textNowTitle)).getText().toString();
        // endsWith lets a prefix before the title still pass; the assert message is the title
        // itself, so a failure shows what was on screen.
        assertTrue(now, CHANNEL_ONE_PROGRAMMES.stream().anyMatch(now::endsWith));
        LinearLayout programmes = activity.findViewById(R.id.lytProgrammes);
        assertTrue(programmes.getChildCount() > 1);
        String first = ((TextView) programmes.getChildAt(0).findViewById(R.id.textProgrammeTitle)).getText().toString();
        // The first programme row must be the one now on.
        assertTrue(now.endsWith(first));
        // Destroyed here, so that the player does not outlive the test and get released in the next one.
        controller.pause().stop().destroy();
    }

    @Test
    public void aWebSourceWhoseStreamKeepsFailingMovesOnToTheBackup() throws Exception {
        // An embedded player page as the channel's stream, the stand-in's live stream as its backup
        ItemPlayer itemPlayer = new ItemPlayer();
        itemPlayer.setDefaultUrl("<iframe src=\"" + baseUrl + "embed/1\"></iframe>");
        itemPlayer.setBackupUrl2(baseUrl + "live/1.m3u8");
        itemPlayer.setPlaybackKey("live_1");
        itemPlayer.setLive(true);
        // The bare host gets the app theme before setup, since a theme set after views are created
        // does not apply to them.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = controller.setup().get();
        Fragment fragment = TVExoPlayerFragment.newInstance(itemPlayer);
        // commitNow adds the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView page = fragment.requireView().findViewById(R.id.webPlayer);
        assertEquals(View.VISIBLE, page.getVisibility());
        // Robolectric's WebView shadow keeps the objects registered as JavaScript interfaces. The
        // bridge's onVideoError is called by reflection, the way the page script would call it,
        // and setAccessible allows the call even if the bridge's class is not public.
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidBridge");
        Method onVideoError = bridge.getClass().getMethod("onVideoError", String.class);
        onVideoError.setAccessible(true);
        // The page loads and its stream fails, the page is loaded again and the stream fails again
        for (int attempt = 0; attempt < 2; attempt++) {
            // Reporting 100 percent progress marks the page as loaded before each error.
            shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
            onVideoError.invoke(bridge, "media_error");
        }

        PlayerView playerView = fragment.requireView().findViewById(R.id.exoPlayerView);
        // After the second failure the page is hidden and the player plays the backup URL.
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(baseUrl + "live/1.m3u8", playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        controller.pause().stop().destroy();
    }
}
