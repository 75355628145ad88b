/*
 * Mutable holder for a coordinate pair with its city and address.
 */
package com.talderex.group.model;

public class TopicLocation {
    public double lat;
    public double lng;
    public String city;
    public String address;
}
