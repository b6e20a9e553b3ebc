/*
 * Checks that MyLog appends each message as one line to a per-day file, named by the date in
 * yyyy-MM-dd form followed by SDK.txt, and that delFile removes that file. MyLog's static logDir
 * is pointed at a temporary folder for the test and restored afterwards.
 */
package vallavia.cenmapsdk.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachMessageGoesToTheDaysFileAndDelFileRemovesIt() throws Exception {
		// the log folder is the device's /sdcard/, which this machine lacks
		String sdcard = ReflectionHelpers.getStaticField(MyLog.class, "logDir");
		ReflectionHelpers.setStaticField(MyLog.class, "logDir", folder.getRoot().getPath() + "/");
		try {
			MyLog.e("Loc", "no fix");
			MyLog.i("Loc", Integer.valueOf(42));
			File file = new File(folder.getRoot(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "SDK.txt");
			List<String> lines = Files.readAllLines(file.toPath());
			assertEquals(2, lines.size());
			// Only the line endings are compared: level, tag and message follow one another, each
			// after four spaces, and the text before them is not checked.
			assertTrue(lines.get(0).endsWith("    e    Loc    no fix"));
			assertTrue(lines.get(1).endsWith("    i    Loc    42"));

			MyLog.delFile();
			assertFalse(file.exists());
		} finally {
			// Restored in finally so that a failing assertion does not leave later tests logging
			// into a deleted temporary folder.
			ReflectionHelpers.setStaticField(MyLog.class, "logDir", sdcard);
		}
	}
}
