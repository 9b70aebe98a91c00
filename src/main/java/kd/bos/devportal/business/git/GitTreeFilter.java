/*
 * Wraps JGit's PathFilter for the given path as a GitTreeFilter through the GitTreeFilterFactory
 * singleton, so tree walks can be limited to that path and what lies below it.
 */
package kd.bos.devportal.business.git;

import kd.bos.devportal.business.git.factory.GitTreeFilterFactory;

import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class GitTreeFilter extends GitBase<TreeFilter> {

    public GitTreeFilter(TreeFilter treeFilter) {
        super(treeFilter);
    }

    public static GitTreeFilter pathMatch(String path) {
        return GitTreeFilterFactory.getInstance().create(PathFilter.create(path));
    }

}
