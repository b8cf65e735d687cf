/*
 * Three binary search states: no direction, upward, or downward.
 */
package net.sourceforge.lame.mp3;

enum Quantize$BinSearchDirection {
    BINSEARCH_NONE,
    BINSEARCH_UP,
    BINSEARCH_DOWN
}
