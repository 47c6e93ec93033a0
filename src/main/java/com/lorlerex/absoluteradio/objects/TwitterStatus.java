/*
 * Mutable holder for a status's text, id, creation date and TwitterUser. setId writes the
 * snake_case field id_str and setDate writes created_at; nothing is validated, so any field not
 * set reads back as null.
 */
package com.lorlerex.absoluteradio.objects;

public class TwitterStatus {

    private String created_at;

    private String text;

    private String id_str;

    private TwitterUser user;

    public TwitterStatus() {
    }

    public void setText(final String text) {
    	this.text = text;
    }

    public void setId(final String id) {
    	this.id_str = id;
    }

    public void setUser(final TwitterUser user) {
    	this.user = user;
    }

    public void setDate(final String date) {
    	this.created_at = date;
    }

    public String getText() {
    	return text;
    }

    public String getId() {
    	return id_str;
    }

    public TwitterUser getUser() {
    	return user;
    }

    public String getDate() {
    	return created_at;
    }
}
