/*
 * Holds one poll as a HostItem: its question, start, creation and end times kept as strings, a
 * view count, a live flag and its options. Two polls are equal when their inherited id fields
 * match. The item reports its type as "Polls" and uses the question as its display name.
 */
package com.selvibex.core.entities;

import java.util.List;

public class PollItem extends HostItem {
    private String question;
    /**
     * Times stay in the string form they were given; nothing here parses or checks them.
     */
    private String startsAt;
    private int views;
    private String createdAt;
    private String endsAt;
    private boolean live;
    private List<PollOptionItem> pollOptions;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(String startsAt) {
        this.startsAt = startsAt;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(String endsAt) {
        this.endsAt = endsAt;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public List<PollOptionItem> getPollOptions() {
        return pollOptions;
    }

    public void setPollOptions(List<PollOptionItem> pollOptions) {
        this.pollOptions = pollOptions;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof PollItem)) return false;
        // Only id is compared, so two polls with id 7 but different questions or options are
        // equal.
        return ((PollItem)o).id == id;
    }

    @Override
    public String getType() {
        return "Polls";
    }

    @Override
    public String getHostItemName() {
        // Returns the question itself, which is null until setQuestion is called.
        return question;
    }
}
