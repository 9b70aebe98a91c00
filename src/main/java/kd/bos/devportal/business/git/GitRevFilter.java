/*
 * Builds JGit commit filters for log walks and returns each one wrapped as a GitRevFilter through
 * the GitRevFilterFactory singleton. GitBase holds the wrapped JGit filter, which and() unwraps
 * with getOrigin to combine several conditions.
 */
package kd.bos.devportal.business.git;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.devportal.business.git.factory.GitRevFilterFactory;

import org.eclipse.jgit.revwalk.filter.AndRevFilter;
import org.eclipse.jgit.revwalk.filter.AuthorRevFilter;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.revwalk.filter.MaxCountRevFilter;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class GitRevFilter extends GitBase<RevFilter> {

    public GitRevFilter(RevFilter revFilter){
        super(revFilter);
    }

    public static GitRevFilter commitTimebetween(Date since, Date until){
        return GitRevFilterFactory.getInstance().create(CommitTimeRevFilter.between(since, until));
    }

    public static GitRevFilter authorMatch(String author){
        return GitRevFilterFactory.getInstance().create(AuthorRevFilter.create(author));
    }

    public static GitRevFilter maxCount(int max){
        return GitRevFilterFactory.getInstance().create(MaxCountRevFilter.create(max));
    }

    /**
     * Unwraps each element with getOrigin and joins them, so a commit must pass all of them;
     * JGit's AndRevFilter.create for a collection needs at least two filters and rejects fewer.
     */
    public static GitRevFilter and(GitRevFilter[] gitRevFilters){
        List<RevFilter> revFilterList = Arrays.stream(gitRevFilters)
                .map(GitBase::getOrigin)
                .collect(Collectors.toList());
        return GitRevFilterFactory.getInstance().create(AndRevFilter.create(revFilterList));
    }
}
