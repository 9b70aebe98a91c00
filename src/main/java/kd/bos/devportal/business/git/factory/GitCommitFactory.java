/*
 * Hands out one shared, eagerly created factory behind a private constructor, whose create call
 * wraps each given JGit RevCommit in a new GitCommit.
 */
package kd.bos.devportal.business.git.factory;

import kd.bos.devportal.business.git.GitCommit;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * 将JGit的RevCommit包装为GitCommit
 */
public class GitCommitFactory {

    private static final GitCommitFactory INSTANCE = new GitCommitFactory();

    private GitCommitFactory() {
    }

    public static GitCommitFactory getInstance() {
        return INSTANCE;
    }

    public GitCommit create(RevCommit revCommit) {
        return new GitCommit(revCommit);
    }
}
