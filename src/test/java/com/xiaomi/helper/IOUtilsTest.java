/*
 * Checks what IOUtils copies and when: the packaged game data goes to the external data and obb
 * folders on a first launch only. It also covers deep-path entries past an absent folder, joining
 * of split parts up to the first gap, and a failing write. The first-launch tag and needDeepPath
 * are static state shared by every test, so @Before resets both.
 */
package com.xiaomi.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {
	private static final String DATA = "/sdcard/Android/data/com.xiaomi.helper/";
	private static final String OBB = "/sdcard/Android/obb/com.xiaomi.helper/";

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void forgetFirstLaunch() {
		GameLauncher.forgetFirstLaunch();
		// needDeepPath is static, so a true value left by the deep-path test would otherwise
		// change the other tests.
		IOUtils.needDeepPath = false;
	}

	@Test
	public void copiesGameDataOnTheFirstLaunchOnly() throws IOException {
		IOUtils.copyExData(context);
		assertEquals("plain game data\n", read(DATA + "config.txt"));
		assertEquals("first part,second part\n", read(DATA + "level.bin"));
		assertEquals("map one\n", read(OBB + "maps/one.txt"));

		// The first call left the first-launch tag, so a second call must not bring back the
		// deleted file.
		new File(DATA + "config.txt").delete();
		IOUtils.copyExData(context);
		assertFalse(new File(DATA + "config.txt").exists());
	}

	@Test
	public void copiesDeepPathEntriesPastAnAbsentAssetFolder() throws IOException {
		IOUtils.needDeepPath = true;
		String[] entries = IOUtils.deepPathLargeFiles;
		// Puts an entry whose asset folder is absent ahead of the two real entries, so the copy
		// must get past it. finally restores the shared static array even if the copy throws.
		IOUtils.deepPathLargeFiles = new String[] {"data/pkgname/absent/xmdeepthusage.txt", entries[0], entries[1]};
		try {
			IOUtils.copyExData(context);
		} finally {
			IOUtils.deepPathLargeFiles = entries;
		}
		assertEquals("deep data\n", read(DATA + "abc/xmdeepthusage.txt"));
		assertEquals("deep obb\n", read(OBB + "bcd/xmdeepthusage.txt"));
	}

	@Test
	public void joinsSplitPartsUpToTheFirstMissingOne() throws IOException {
		// Only part 0 exists before the gap, so the output holds part 0 alone and stops at the
		// first missing part.
		IOUtils.copyLargeFile(context, "broken/gap.bin", DATA + "gap.bin");
		assertEquals("part 0,", read(DATA + "gap.bin"));
	}

	@Test(expected = IOException.class)
	public void reportsAWriteThatFails() throws IOException {
		// /dev/full opens normally but fails every write for lack of space, so the IOException
		// must reach the caller.
		IOUtils.copyLargeFile(context, "xmdata/config.txt", "/dev/full");
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
