/*
 * Media subtype for audio; both constructors set type to 2, and one also sets the state.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.enums.MediaState;

public class Audio extends Media {
    public Audio() {
        super();
        this.type = 2;
    }

    public Audio(MediaState state){
        super();
        this.type = 2;
        this.state = state;
    }
}
