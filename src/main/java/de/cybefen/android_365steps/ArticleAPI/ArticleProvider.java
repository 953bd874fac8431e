package de.cybefen.android_365steps.ArticleAPI;

import java.util.LinkedList;

public class ArticleProvider {

    /**
     * Each list starts as a separate LinkedList from NOTHING_FOUND, holding only the placeholder
     * article, so changing one leaves the others untouched.
     */
    public static LinkedList<Article> NEWS = NOTHING_FOUND(),
            STEPS = NOTHING_FOUND(),
            EVENTS = NOTHING_FOUND();
    public static final LinkedList<Article> SAVE = NOTHING_FOUND();


    public static LinkedList<Article> NOTHING_FOUND() {
        LinkedList<Article> arts = new LinkedList<Article>();
        Article a = new Article();
        a.setImage("KEIN BILD!");
        a.setTitle("Keine Beiträge");
        a.setTeaser("Es sind anscheinend keine Beiträge vorhanden.");
        arts.add(a);
        return arts;
    }

}
