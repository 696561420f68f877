/*
 * Collects media in four typed lists, one for each Media subclass.
 */
package net.brilazo.yottaincident.model;

import java.util.ArrayList;
import java.util.List;

public class Attachments {
    /**
     * Each list starts empty, not null, so callers can add to it or iterate it right after
     * construction.
     */
    public List<Image> images = new ArrayList<>();
    public List<Audio> audios = new ArrayList<>();
    public List<Video> videos = new ArrayList<>();
    public List<Document> documents = new ArrayList<>();
}
