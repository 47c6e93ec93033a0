/*
 * Mutable holder for a user's name, id, profile image URL and description. setId stores into
 * id_str and setProfileImageUrl into profile_image_url; nothing is validated, so unset fields read
 * back as null.
 */
package com.lorlerex.absoluteradio.objects;

public class TwitterUser {

    private String name;

    private String id_str;

    private String profile_image_url;

    private String description;

    public TwitterUser() {
    }

    public void setName(final String name) {
    	this.name = name;
    }

    public void setId(final String id) {
    	this.id_str = id;
    }

    public void setProfileImageUrl(final String profile_image_url) {
    	this.profile_image_url = profile_image_url;
    }

    public void setDescription(final String description) {
    	this.description = description;
    }

    public String getName() {
    	return name;
    }

    public String getId() {
    	return id_str;
    }

    public String getProfileImageUrl() {
    	return profile_image_url;
    }

    public String getDescription() {
    	return description;
    }
}
