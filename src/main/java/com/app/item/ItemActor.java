/*
 * Plain holder for one actor's id, name and image, each a String that starts as "", so a new
 * instance returns empty text rather than null until a setter stores null.
 */
package com.app.item;

public class ItemActor {

    private String actorId = "";
    private String actorName = "";
    private String actorImage = "";

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public String getActorImage() {
        return actorImage;
    }

    public void setActorImage(String actorImage) {
        this.actorImage = actorImage;
    }
}
