/*
 * Keeps one eagerly created instance behind a private constructor and getInstance; create wraps
 * the given JGit TreeFilter in a new GitTreeFilter on every call, without caching.
 */
package kd.bos.devportal.business.git.factory;

import kd.bos.devportal.business.git.GitTreeFilter;

import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * 将JGit的TreeFilter包装为GitTreeFilter
 */
public class GitTreeFilterFactory {

    private static final GitTreeFilterFactory INSTANCE = new GitTreeFilterFactory();

    private GitTreeFilterFactory() {
    }

    public static GitTreeFilterFactory getInstance() {
        return INSTANCE;
    }

    public GitTreeFilter create(TreeFilter treeFilter) {
        return new GitTreeFilter(treeFilter);
    }
}
