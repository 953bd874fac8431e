/*
 * Holds one feed article in the shape Gson reads from JSON, and is Java-serializable so it can be
 * written to and read back from files. Only the title, teaser and image can be changed after
 * loading; the other fields keep what was read. Because equality and hashing use nothing but the
 * id, lists, sets and maps treat two copies with the same id as one article, whatever their text.
 */
package de.cybefen.android_365steps.ArticleAPI;

import java.io.Serializable;

/**
 * One entry of the feed. The field names are those of the feed's JSON. Two articles are equal when
 * their ids are.
 */
public class Article implements Serializable {
    /**
     * A fixed version id means Java serialization does not derive one from the class shape, so
     * adding a field alone does not make earlier serialized articles unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String type;
    private String title;
    private String text;
    private String teaser;
    private String image;
    private String category;
    private String duration;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCategory() {
        return category;
    }

    public String getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so equals(null) is false; the title and text are never
        // compared.
        return o instanceof Article && ((Article) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashing consistent with equals: two copies of article 2 both hash
        // to 2.
        return id;
    }
}
