/*
 * Holds one post's fields, filled through setters and read by the list adapter and the post pager.
 * Day, time and full date can be set but have no getters. Being Serializable lets a whole list
 * travel as an Intent extra, which requires every field to stay serializable.
 */
package com.sytanix.freenettool;

import java.io.Serializable;

/**
 * One post of a list. Serializable, because the related list is sent to ViewPost as an extra.
 */
public class Post implements Serializable {
    private String title;
    private String thumbnail;
    /**
     * Kept as text; the list shows it after "Views: ".
     */
    private String views;
    private String id;
    private String date;
    private String day;
    private String time;
    private String fullDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setFullDate(String fullDate) {
        this.fullDate = fullDate;
    }
}
