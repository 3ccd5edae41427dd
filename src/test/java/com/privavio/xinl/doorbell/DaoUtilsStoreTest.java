/*
 * Checks that the LocalDevice DAO helper stores deviceID, name, apil and isSubOK, refuses a second
 * row with the same ID, and supports update, delete and deleteAll. Each read goes through reload,
 * which drops the session's cached entities first so the values come from the database.
 */
package com.privavio.xinl.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.p2p.dao.CommonDaoUtils;
import com.p2p.dao.DaoManager;
import com.p2p.dao.DaoUtilsStore;
import com.p2p.manager.LocalDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaoUtilsStoreTest {

    // Reads the rows again, not the session's cached objects.
    private static LocalDevice reload(CommonDaoUtils<LocalDevice> utils, String id) {
        // Without detachAll, queryById could return the same in-memory object and the checks would
        // pass without anything being stored.
        DaoManager.getInstance().getDaoSession().getLocalDeviceDao().detachAll();
        return utils.queryById(id);
    }

    @Test
    public void storesTheFourColumnsAndKeepsKeysUnique() {
        TestDevice.reset();
        CommonDaoUtils<LocalDevice> utils = DaoUtilsStore.getInstance().getLocalDeviceUtils();
        LocalDevice a = new LocalDevice("A", "Door", "apilA", false);
        // Set but not stored: the reload reads back 0 and -1 for them, not 2 and 5.
        a.state = 2;
        a.mHandleSession = 5;
        assertTrue(utils.insert(a));
        // A second insert with key "A" returns false and leaves the first row as it was.
        assertFalse(utils.insert(new LocalDevice("A", "Other", "x", true)));
        assertTrue(utils.insert(new LocalDevice("B", "Gate", "apilB", true)));
        assertEquals(2, utils.queryAll().size());
        LocalDevice read = reload(utils, "A");
        assertEquals("A Door apilA false 0 -1", read.deviceID + " " + read.name + " " + read.apil + " "
                + read.isSubOK + " " + read.state + " " + read.mHandleSession);
        read.name = "Back door";
        read.isSubOK = true;
        assertTrue(utils.update(read));
        read = reload(utils, "A");
        assertEquals("Back door", read.name);
        assertTrue(read.isSubOK);
        assertTrue(utils.delete(read));
        assertNull(reload(utils, "A"));
        // After A's delete only B is left.
        assertEquals("B", utils.queryAll().get(0).deviceID);
        assertTrue(utils.deleteAll());
        assertTrue(utils.queryAll().isEmpty());
    }
}
