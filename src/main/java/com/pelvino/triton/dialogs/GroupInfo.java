/*
 * Holds a group's id, name and subject, set by the constructor, along with two optional labels set
 * together through setLabels.
 */
package com.pelvino.triton.dialogs;

public class GroupInfo {

    public int id;
    public String name;
    public String subject;
    public String primaryLabel;
    public String secondaryLabel;
    public String restricted;

    public GroupInfo(int id, String name, String subject) {
        this.id = id;
        this.name = name;
        this.subject = subject;
    }

    public void setLabels(String primaryLabel, String secondaryLabel) {
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
    }

    @Override
    public String toString() {
        return "";
    }
}
