package kd.bos.devportal.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import kd.bos.context.RequestContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LockVerifyTest {

    @AfterEach
    void tearDown() {
        System.clearProperty("dev_form_lock");
    }

    @Test
    void lockOfAnotherUserLocksAndOwnLockDoesNot() {
        System.setProperty("dev_form_lock", "true");
        RequestContext.get().setUserName("alice");

        Map<String, Object> other = new LockVerify("bob", true).verify("modify");
        assertEquals(true, other.get("result"));
        assertEquals("bob", other.get("username"));

        Map<String, Object> own = new LockVerify("alice", true).verify("modify");
        assertEquals(false, own.get("result"));
    }
}
