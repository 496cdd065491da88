/*
 * JUnit tests of LyricParser: how it parses LRC text into time-sorted lines, applies its offset
 * when finding the line for a time, rewrites the offset tag, and closes the files it reads.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LyricParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Flattens the parsed lines to offset=content; pairs so a whole ordering can be checked in one
     * assertion.
     */
    private static String lines(LyricParser lyric) {
        StringBuilder out = new StringBuilder();
        for (Object line : lyric.getLines()) {
            out.append(((HashMap) line).get("offset")).append('=').append(((HashMap) line).get("content")).append(';');
        }
        return out.toString();
    }

    @Test
    public void tagsAreNotLinesAndTimesAreSorted() {
        LyricParser lyric = new LyricParser("[ti:Song]\n[ar:Singer]\n[al:Album]\n[by:Me]\n[offset:-250]\n"
                + "[00:10.50]third\n[00:02.25][00:20.00]first and last\n[01:05]end\n[00:05.5]second\n");
        assertEquals(-250, lyric.getOffset());
        // Tags give no lines, a line with two stamps appears twice, and times convert to
        // milliseconds: [00:02.25] is 2250, [01:05] is 65000 and [00:05.5] is 5500.
        assertEquals("2250=first and last;5500=second;10500=third;20000=first and last;65000=end;", lines(lyric));
    }

    @Test
    public void findsTheLineForATimeWithTheOffsetApplied() {
        LyricParser lyric = new LyricParser("[00:01.00]a\n[00:03.00]b\n[00:05.00]c\n");
        assertEquals(-1, lyric.findLineIndex(999));
        assertEquals(0, lyric.findLineIndex(1000));
        assertEquals(1, lyric.findLineIndex(4000));
        assertEquals(2, lyric.findLineIndex(9000));
        lyric.setOffset(1500);
        // With offset 1500 the time is shifted back: 4000 becomes 2500, past a at 1000 but before
        // b at 3000, so index 0; 2000 becomes 500, before any line, so -1.
        assertEquals(0, lyric.findLineIndex(4000));
        assertEquals(-1, lyric.findLineIndex(2000));
        assertEquals(0, new LyricParser("[ti:only tags]\n").findLineIndex(5000));
    }

    @Test
    public void readingLyricFilesLeavesNoneOpen() throws Exception {
        File lyric = folder.newFile("a.lrc");
        Files.writeString(lyric.toPath(), "[00:01.00]a\n");
        File empty = folder.newFile("empty.lrc");
        // Counts this process's open descriptors on Linux before 100 reads, 50 of them of an empty
        // file; a leak of one per read would exceed the margin of 20.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertEquals(1, new LyricParser(lyric).getLines().size());
            new LyricParser(empty);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void setOffsetAddsOrReplacesTheOffsetTag() {
        LyricParser lyric = new LyricParser("[ti:T]\n[00:01.00]a\n");
        lyric.setOffset(300);
        // The offset tag is put first, replaced and not duplicated on a second call, and the
        // trailing newline is dropped from getText.
        assertEquals("[offset:300]\n[ti:T]\n[00:01.00]a", lyric.getText());
        lyric.setOffset(-120);
        assertEquals("[offset:-120]\n[ti:T]\n[00:01.00]a", lyric.getText());
        assertEquals(-120, new LyricParser(lyric.getText()).getOffset());
        LyricParser none = new LyricParser("[00:01.00]a\n");
        none.setOffset(0);
        assertEquals("[00:01.00]a", none.getText());
    }
}
