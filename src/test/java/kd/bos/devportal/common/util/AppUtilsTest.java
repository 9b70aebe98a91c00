/*
 * Verifies that AppUtils.checkFilePath returns a path unchanged but throws KDBizException for a
 * whole ".." segment, with slash or backslash separators, and that deleteFile removes a folder
 * that still holds files.
 */
package kd.bos.devportal.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.devportal.business.TestHost;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppUtilsTest {

    @TempDir
    Path tmp;

    @Test
    void pathsWithAParentSegmentAreRefusedAndFoldersDeletedWhole() throws Exception {
        // A ".." inside a name such as a..b is not a parent segment, so the path passes unchanged.
        assertEquals("/repo/a..b/x.dym", AppUtils.checkFilePath("/repo/a..b/x.dym"));
        assertThrows(KDBizException.class, () -> AppUtils.checkFilePath("/repo/../etc"));
        assertThrows(KDBizException.class, () -> AppUtils.checkFilePath("repo\\..\\etc"));

        // The nested file keeps work and work/a non-empty, so deleting work must remove their
        // contents too.
        TestHost.write(tmp.resolve("work/a/b.txt"), "b");
        AppUtils.deleteFile(tmp.resolve("work").toString());
        assertFalse(Files.exists(tmp.resolve("work")));
    }
}
