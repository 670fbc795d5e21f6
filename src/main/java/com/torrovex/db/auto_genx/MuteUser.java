/*
 * One row of MUTE_USER, read and written by MuteUserDao through these accessors. The fields are
 * boxed so that a null maps to SQL NULL in both directions.
 */
package com.torrovex.db.auto_genx;

import com.torrovex.db.DBKeep;

/** A muted pair: the target user muted in the host's room, since time, with a state (2 muted). */
public class MuteUser extends DBKeep {

    /**
     * Null until inserted; MuteUserDao.updateKeyAfterInsert then sets it to the row id that SQLite
     * assigned.
     */
    private Long id;
    private String targetUid;
    private String hostUid;
    /**
     * Stored as TEXT, not as a number.
     */
    private String time;
    /**
     * Null when the column is NULL; bindValues leaves it unbound in that case.
     */
    private Integer state;

    public MuteUser() {
    }

    public MuteUser(Long id, String targetUid, String hostUid, String time, Integer state) {
        this.id = id;
        this.targetUid = targetUid;
        this.hostUid = hostUid;
        this.time = time;
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public void setTargetUid(String targetUid) {
        this.targetUid = targetUid;
    }

    public String getHostUid() {
        return hostUid;
    }

    public void setHostUid(String hostUid) {
        this.hostUid = hostUid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
