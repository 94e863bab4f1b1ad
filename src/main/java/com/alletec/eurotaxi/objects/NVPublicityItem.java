package com.alletec.eurotaxi.objects;

/**
 * One banner of the publicity feed: its image, the page it opens, title, text and language. Gson
 * stores lists of these by field name.
 */
public class NVPublicityItem {

    private String image;
    private String url;
    private String title;
    private String text;
    private String language;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public void setText(String text) {
        this.text = text;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
