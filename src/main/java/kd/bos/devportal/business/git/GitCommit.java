/*
 * Gives a read-only string view of a JGit RevCommit: its id, author and committer details, time
 * and messages, for display. Every getter reads the wrapped commit through getOrigin.
 */
package kd.bos.devportal.business.git;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.jgit.revwalk.RevCommit;

public class GitCommit extends GitBase<RevCommit> {
    public GitCommit(RevCommit revCommit) {
        super(revCommit);
    }

    public String getName(){
        return getOrigin().getName();
    }

    public String getAuthorName(){
        return getOrigin().getAuthorIdent().getName();
    }

    public String getCommitterName(){
        return getOrigin().getCommitterIdent().getName();
    }

    public String getAuthorEmailAddress(){
        return getOrigin().getAuthorIdent().getEmailAddress();
    }

    public String getAuthorNameEmailAddress(){
        // toExternalString gives "name <email> seconds zone". Splitting at the first ">" and
        // adding the ">" back keeps only "name <email>". Example: "Ann <a@x> 1700000000 +0800"
        // becomes "Ann <a@x>".
        return  getOrigin().getAuthorIdent().toExternalString().split(">")[0] + ">";
    }

    public final String getCommitDateTime(){
        Instant commitInstant = Instant.ofEpochSecond(getOrigin().getCommitTime());
        // The commit time comes from the commit itself, but the zone used to show it comes from
        // the author's identity.
        ZoneId zoneId = getOrigin().getAuthorIdent().getTimeZone().toZoneId();
        ZonedDateTime authorCommitDateTime = ZonedDateTime.ofInstant(commitInstant, zoneId);
        return authorCommitDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public final String getShortMessage(){
        return getOrigin().getShortMessage();
    }

    public final String getFormatFullMessage(){
        return getOrigin().getFullMessage() ;
    }
}
