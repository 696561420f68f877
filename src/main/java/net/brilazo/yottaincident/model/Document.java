/*
 * Media subtype for documents; the no-argument constructor sets type 5.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.enums.MediaState;

public class Document extends Media {
    public Document() {
        super();
        this.type = 5;
    }

    public Document(MediaState state){
        super();
        this.state = state;
    }
}
