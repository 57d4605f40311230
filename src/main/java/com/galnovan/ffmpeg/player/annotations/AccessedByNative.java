package com.galnovan.ffmpeg.player.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to keep track of which fields are accessed
 * by native code.
 */

@Retention(RetentionPolicy.CLASS)
@Target( { ElementType.FIELD } )
public @interface AccessedByNative {

}
