/*
 * Checks the manager's start sequence: once TestSupport has started it with permissions granted,
 * searches return request ids, and init with null arguments returns -1.
 */
package vallavia.cenmapsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vallavia.cenmapsdk.android.control.CNMKAPImgr;

@RunWith(RobolectricTestRunner.class)
public class CNMKAPImgrTest {

	@Test
	public void initAndStartGrantPermissionSoSearchesGetRequestIds() {
		int[] state = TestSupport.startManager();
		// 0 is what the permission listener must report once start succeeds.
		assertEquals(0, state[0]);
		assertTrue(CNMKAPImgr.getMgr().isPermissionOk());
		// A search returns its request id, which must be above 100 here.
		assertTrue(CNMKAPImgr.getMgr().getSearcher().categoryListSearch() > 100);
		assertEquals(-1, CNMKAPImgr.getMgr().init(null, null));
	}
}
