/*
 * Media subtype for video; both constructors set type 3, and one also sets a starting state.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.enums.MediaState;

public class Video extends Media {
    public Video(){
        super();
        this.type = 3;
    }

    public Video(MediaState state){
        super();
        this.type = 3;
        this.state = state;
    }
}
