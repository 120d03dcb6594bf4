/*
 * Checks ItemPlayer in two ways. A parcel round trip must carry links, flags, the playback key and
 * progress, subtitles, and the nested stream variants with their languages. The resolvers must
 * derive qualities, candidate URLs and languages only from the links set on the object.
 */
package com.app.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class ItemPlayerTest {

    @Test
    public void parcelCarriesLinksSubtitlesAndStreamVariants() {
        ItemPlayer player = new ItemPlayer();
        player.setDefaultUrl("https://cdn/a.m3u8");
        player.setBackupUrl3("https://cdn/c.m3u8");
        player.setQuality1080("https://cdn/fhd.mp4");
        player.setLive(true);
        player.setSubTitle(true);
        player.setPlaybackKey("movie_5");
        player.setPlaybackProgressPercent(42);
        player.setSubTitles(new ArrayList<>(Arrays.asList(
                new ItemSubTitle("0", "Desligado", ""), new ItemSubTitle("1", "Português", "https://cdn/pt.vtt"))));
        StreamVariant variant = new StreamVariant();
        variant.setSources(Collections.singletonList("https://cdn/pt-hd.m3u8"));
        LinkedHashMap<String, LinkedHashMap<String, StreamVariant>> variants = new LinkedHashMap<>();
        variants.put("PT", new LinkedHashMap<>(Collections.singletonMap("HD", variant)));
        player.setStreamVariants(variants);
        player.setAvailableLanguages(Collections.singletonList("PT"));

        // The parcel is rewound to position 0 after writing, because CREATOR reads from the
        // current data position.
        Parcel parcel = Parcel.obtain();
        player.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ItemPlayer copy = ItemPlayer.CREATOR.createFromParcel(parcel);
        // The parcel is recycled before the asserts, so the copy must hold its values
        // independently of it.
        parcel.recycle();

        assertEquals("https://cdn/a.m3u8", copy.getDefaultUrl());
        assertEquals("https://cdn/c.m3u8", copy.getBackupUrl3());
        assertEquals("https://cdn/fhd.mp4", copy.getQuality1080());
        assertTrue(copy.isLive() && copy.isSubTitle());
        assertEquals("movie_5", copy.getPlaybackKey());
        assertEquals(42, copy.getPlaybackProgressPercent());
        assertEquals(2, copy.getSubTitles().size());
        assertEquals("Português", copy.getSubTitles().get(1).getSubTitleLanguage());
        assertEquals("https://cdn/pt.vtt", copy.getSubTitles().get(1).getSubTitleUrl());
        // Checks down to the HD variant's source list, so both map levels and the list must
        // survive the parcel.
        assertEquals(Collections.singletonList("https://cdn/pt-hd.m3u8"),
                copy.getStreamVariants().get("PT").get("HD").getSources());
        assertEquals(Collections.singletonList("PT"), copy.getAvailableLanguages());
    }

    @Test
    public void resolversHandTheirOwnLinksToStreamVariantUtil() {
        ItemPlayer player = new ItemPlayer();
        player.setDefaultUrl("auto");
        player.setQuality720("hd");
        player.setBackupUrl2("backup2");
        player.setBackupUrl3("backup3");

        // Only the default and 720 links are set, so language PADRAO yields AUTO and HD and no
        // 1080 entry.
        assertEquals(Arrays.asList("AUTO", "HD"), player.resolveAvailableQualities("PADRAO"));
        // For HD the 720 link comes first, then the default link, then backup 2 and backup 3. The
        // unset first backup does not appear.
        assertEquals(Arrays.asList("hd", "auto", "backup2", "backup3"), player.resolveCandidateStreamUrls("PADRAO", "HD"));
        // With no variants or languages set, PADRAO is the only language resolved.
        assertEquals(Collections.singletonList("PADRAO"), player.resolveAvailableLanguages());
    }
}
