/*
 * Media subtype for images; the no-argument constructor sets type 1.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.enums.MediaState;

public class Image extends Media {
    public Image() {
        super();
        this.type = 1;
    }

    public Image(MediaState state){
        super();
        this.state = state;
    }
}
