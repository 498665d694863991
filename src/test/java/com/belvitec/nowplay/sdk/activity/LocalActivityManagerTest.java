/*
 * Exercises the local key-value store through NowplayUnity and Nowplay.localActivityManager. The
 * calls overwrite a value, add to a number, store a key and value that both contain quotes, and
 * delete a key. A second manager opened on the same context then reads what the first one stored,
 * and the first reads back what the second sets.
 */
package com.belvitec.nowplay.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: the local activity store (LocalActivityManagerImpl over DBManager, SQLite). */
@RunWith(RobolectricTestRunner.class)
public class LocalActivityManagerTest {

    @Test
    public void storesUpdatesAddsAndDeletesInTheDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        Nowplay.setContext(app);
        NowplayUnity unity = new NowplayUnity();
        assertTrue(unity.setLocalActivity("k", "v"));
        assertEquals("v", unity.getLocalActivityToString("k"));
        assertTrue(unity.setLocalActivity("k", "w"));
        assertEquals("w", unity.getLocalActivityToString("k"));
        // addLocalActivity returns the new total: the missing key counts from 0, so 0 + 5 = 5,
        // then 5 + 5 = 10.
        assertEquals(5, unity.addLocalActivity("n", 5));
        assertEquals(10, unity.addLocalActivity("n", 5));
        // values go in as parameters, quotes and all
        assertTrue(unity.setLocalActivity("it's", "a'b\"c"));
        assertEquals("a'b\"c", unity.getLocalActivityToString("it's"));
        assertTrue(Nowplay.localActivityManager.delete("k"));
        // A deleted key reads back as the empty string.
        assertEquals("", unity.getLocalActivityToString("k"));

        // another manager on the same database file reads what was stored
        LocalActivityManagerImpl other = new LocalActivityManagerImpl();
        other.setContext(app);
        // The second manager sees the 10 added through the Unity wrapper, so both managers use the
        // same stored data.
        assertEquals(10, other.getInt("n"));
        assertTrue(other.set("flag", true));
        assertTrue(Nowplay.localActivityManager.getBoolean("flag"));
    }
}
