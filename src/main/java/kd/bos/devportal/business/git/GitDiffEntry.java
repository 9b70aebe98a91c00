/*
 * Holds one file change between two commits: the old and new content, the two commit ids and the
 * kind of change. All fields are set once in the constructor and exposed only through getters, and
 * the class can be serialized.
 */
package kd.bos.devportal.business.git;

import java.io.Serializable;

public class GitDiffEntry implements Serializable {
    private static final long serialVersionUID = 8261792430891688535L;
    private String oldContent;
    private String newContent;
    private String oldCommitId;
    private String newCommitId;
    /**
     * The five kinds a change can take; this class does not set or check them, it only stores the
     * one passed in.
     */
    public enum ChangeType{
        ADD,
        MODIFY,
        DELETE,
        RENAME,
        COPY;
    }
    private ChangeType changeType;

    /**
     * Stores the values as given, with no checks for nulls or consistency with the change kind.
     */
    public GitDiffEntry(String oldContent, String newContent, String oldCommitId, String newCommitId,
            ChangeType changeType) {
        this.oldContent = oldContent;
        this.newContent = newContent;
        this.oldCommitId = oldCommitId;
        this.newCommitId = newCommitId;
        this.changeType = changeType;
    }

    public String getOldContent() {
        return oldContent;
    }

    public String getNewContent() {
        return newContent;
    }

    public String getOldCommitId() {
        return oldCommitId;
    }

    public String getNewCommitId() {
        return newCommitId;
    }

    public ChangeType getChangeType() {
        return changeType;
    }
}
