package de.cybefen.android_365steps.utils;

import android.text.Html;

import java.util.regex.Pattern;

public class HtmlUtils {

    /**
     * The plain text of the HTML without the title, which the article text starts with.
     */
    public static String escapeHtml(String html, String title) {
        return Html.fromHtml(html).toString().replaceFirst(Pattern.quote(title), "");
    }
}
