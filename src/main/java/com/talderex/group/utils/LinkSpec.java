/*
 * Mutable holder pairing a url with two int positions, start and end.
 */
package com.talderex.group.utils;

class LinkSpec {
    String url;
    int start;
    int end;
}
