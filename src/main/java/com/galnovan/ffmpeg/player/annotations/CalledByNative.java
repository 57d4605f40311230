package com.galnovan.ffmpeg.player.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to keep track of which methods are called
 * by native code.
 */

@Retention(RetentionPolicy.CLASS)
@Target( { ElementType.METHOD } )
public @interface CalledByNative {

    // Optional element; its default lets the annotation be written without arguments.
    String value() default "";
}
