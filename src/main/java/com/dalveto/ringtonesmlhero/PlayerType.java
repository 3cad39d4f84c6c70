/*
 * Lists player kinds; STREAM is the only one.
 */
package com.dalveto.ringtonesmlhero;

public enum PlayerType {
    STREAM
}
