/*
 * Checks how Playlist moves its current index, with no services involved. A three-track list is
 * built for each repeat mode, next and previous are called at both ends, and shuffle is stepped
 * twenty times.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalvolor.ad3yarsaadgamidimp3.Playlist.AdvanceReason;
import com.zalvolor.ad3yarsaadgamidimp3.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Three FILE items with distinct URIs. The first assertions rely on a new playlist starting at
   * index 0.
   */
  private static Playlist playlist(RepeatMode repeatMode) {
    List<AudioItem> items = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      items.add(new AudioItem("http://localhost/"+i, "track "+i, "", AudioItem.Type.FILE));
    }
    Playlist playlist = new Playlist("id", "title", items);
    playlist.repeatMode = repeatMode;
    return playlist;
  }

  @Test
  public void nextAndPreviousAtTheEnds() {
    Playlist off = playlist(RepeatMode.OFF);
    // With repeat off, previous at index 0 and next at the last index both return false and leave
    // the index where it was.
    assertFalse(off.previous());
    assertEquals(0, off.getCurrentIndex());
    off.setCurrentIndex(2);
    assertFalse(off.next(AdvanceReason.MANUAL));
    assertEquals(2, off.getCurrentIndex());

    // ALL_TRACKS wraps both ways: previous goes from 0 to 2, then next goes from 2 back to 0.
    Playlist all = playlist(RepeatMode.ALL_TRACKS);
    assertTrue(all.previous());
    assertEquals(2, all.getCurrentIndex());
    assertTrue(all.next(AdvanceReason.COMPLETED));
    assertEquals(0, all.getCurrentIndex());

    Playlist one = playlist(RepeatMode.ONE_TRACK);
    // ONE_TRACK only holds the index when the track completed. A manual next still advances but
    // does not wrap at the end, and getItem past the end gives null instead of throwing.
    assertTrue(one.next(AdvanceReason.COMPLETED));
    assertEquals(0, one.getCurrentIndex());
    assertTrue(one.next(AdvanceReason.MANUAL));
    assertEquals(1, one.getCurrentIndex());
    one.setCurrentIndex(2);
    assertFalse(one.next(AdvanceReason.MANUAL));
    assertEquals(null, one.getItem(3));
  }

  @Test
  public void shuffleNeverRepeatsTheCurrentTrack() {
    Playlist shuffled = playlist(RepeatMode.OFF);
    shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Each of the twenty shuffled steps must succeed and land on a different index, which with
    // three tracks means one of the other two.
    for (int i = 0; i < 20; i++) {
      int before = shuffled.getCurrentIndex();
      assertTrue(shuffled.next(AdvanceReason.MANUAL));
      assertNotEquals(before, shuffled.getCurrentIndex());
    }
  }
}
