/*
 * Provides a single eagerly built factory instance through getInstance; each create call wraps the
 * given JGit RevFilter in a fresh GitRevFilter, with no caching or checks.
 */
package kd.bos.devportal.business.git.factory;

import kd.bos.devportal.business.git.GitRevFilter;

import org.eclipse.jgit.revwalk.filter.RevFilter;

/**
 * 将JGit的RevFilter包装为GitRevFilter
 */
public class GitRevFilterFactory {

    private static final GitRevFilterFactory INSTANCE = new GitRevFilterFactory();

    private GitRevFilterFactory() {
    }

    public static GitRevFilterFactory getInstance() {
        return INSTANCE;
    }

    public GitRevFilter create(RevFilter revFilter) {
        return new GitRevFilter(revFilter);
    }
}
