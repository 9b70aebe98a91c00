/*
 * Checks LockVerify: with dev_form_lock true, a form locked by a user other than the current one
 * is reported as locked for the modify item. It is not reported as locked for the current user's
 * own lock, when the switch is unset or false, for the addnewpage item, or when the constructor's
 * flag is false. It also checks that deleteLock removes every bos_app_locking row of one form
 * number.
 */
package kd.bos.devportal.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.MemoryStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LockVerifyTest {

    @BeforeEach
    void setUp() {
        // Clears the store, the session and the switches, so each test starts with no lock rows
        // and dev_form_lock unset.
        TestHost.reset();
    }

    @Test
    void lockOfAnotherUserLocksAndOwnLockDoesNot() {
        System.setProperty("dev_form_lock", "true");
        RequestContext.get().setUserName("alice");

        // The result map carries the lock holder's name under username.
        Map<String, Object> other = new LockVerify("bob", true).verify("modify");
        assertEquals(true, other.get("result"));
        assertEquals("bob", other.get("username"));

        Map<String, Object> own = new LockVerify("alice", true).verify("modify");
        assertEquals(false, own.get("result"));
    }

    @Test
    void switchOffAndItemsWithoutCheckPass() {
        // With the switch never set, a lock held by another user does not block.
        assertEquals(false, new LockVerify("bob", true).verify("modify").get("result"));
        System.setProperty("dev_form_lock", "false");
        assertEquals(false, new LockVerify("bob", true).verify("modify").get("result"));
        System.setProperty("dev_form_lock", "true");
        assertEquals(false, new LockVerify("bob", true).verify("addnewpage").get("result"));
        assertEquals(false, new LockVerify("bob", false).verify("modify").get("result"));
    }

    @Test
    void deleteLockRemovesTheRowsOfTheForm() {
        TestHost.save("bos_app_locking", "formnumber", "demo_page");
        // Two duplicate rows for the same form show that deletion is not limited to one row.
        TestHost.save("bos_app_locking", "formnumber", "demo_page");
        TestHost.save("bos_app_locking", "formnumber", "other");
        new LockVerify().deleteLock("demo_page");
        assertEquals("other", MemoryStore.find("bos_app_locking", null, null).get(0).getString("formnumber"));
        assertEquals(1, MemoryStore.find("bos_app_locking", null, null).size());
    }
}
