/*
 * Checks PermissionVerify: with the dev_permission switch true, MODIFY on an app outside the
 * allowed set is refused. With the switch off or unset, an allowed app, ADDNEW, VIEW and a null
 * app all pass. It also checks the form-to-app lookup and the isolation permission read from
 * perm_grant rows.
 */
package kd.bos.devportal.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermissionVerifyTest {

    /**
     * Holds only APP1; a test asserts that verify leaves this set unchanged.
     */
    private final Set<String> allowed = new HashSet<>(Collections.singleton("APP1"));

    @BeforeEach
    void setUp() {
        TestHost.reset();
    }

    @Test
    void appsOutsideTheAllowedSetAreRefusedWhenTheSwitchIsOn() {
        assertTrue(new PermissionVerify(allowed, "MODIFY", "APP2").verify());
        System.setProperty("dev_permission", "false");
        assertTrue(new PermissionVerify(allowed, "MODIFY", "APP2").verify());
        System.setProperty("dev_permission", "true");
        assertFalse(new PermissionVerify(allowed, "MODIFY", "APP2").verify());
        assertEquals(Collections.singleton("APP1"), allowed);
        assertTrue(new PermissionVerify(allowed, "MODIFY", "APP1").verify());
        assertTrue(new PermissionVerify(allowed, "ADDNEW", "APP2").verify());
        assertTrue(new PermissionVerify(allowed, "VIEW", "APP2").verify());
        assertTrue(new PermissionVerify(allowed, "MODIFY", null).verify());
    }

    @Test
    void appOfAFormAndTheIsolationPermission() {
        TestHost.save("bos_formmeta", "id", "F1", "bizappid", "APP1");
        // The app id comes from the bizappid of the bos_formmeta row; an unknown form gives null.
        assertEquals("APP1", new PermissionVerify().getBizAppId("F1"));
        assertEquals(null, new PermissionVerify().getBizAppId("F9"));

        // With reset setting the current user id to 1001, hasPermission() turns true once a
        // perm_grant row for that user exists, while hasPermission(long) checks the id it is
        // given.
        assertFalse(new PermissionVerify().hasPermission());
        TestHost.save("perm_grant", "user", 1001L, "appid", "0MKR+6YKYTIV", "entitynumber", "bos_app_isolation",
                "permitem", "2KWZJQMNT=PV");
        assertTrue(new PermissionVerify().hasPermission());
        assertTrue(new PermissionVerify().hasPermission(1001L));
        assertFalse(new PermissionVerify().hasPermission(1002L));
    }
}
