/*
 * Opens a JGit file repository from either its .git directory or its working-tree root, applying
 * GIT_* environment settings through readEnvironment before building.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;

import kd.bos.dataentity.utils.StringUtils;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitRepositoryHelper {

    public static Repository openRepository(File gitDir) throws IOException {
        return new FileRepositoryBuilder().setGitDir(gitDir).readEnvironment().findGitDir().build();
    }

    /**
     * A root path gets .git appended, e.g. /work/repo becomes /work/repo/.git; a path already
     * ending in .git is used as the git directory itself.
     */
    public static Repository openRepository(String rootPath) throws IOException {
        File gitDir = new File(new File(rootPath), Constants.DOT_GIT);
        if(StringUtils.endsWith(rootPath, Constants.DOT_GIT)) {
            gitDir = new File(rootPath);
        }
        return new FileRepositoryBuilder().setGitDir(gitDir).readEnvironment().findGitDir().build();
    }

}
