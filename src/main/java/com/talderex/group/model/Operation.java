/*
 * Plain holder pairing an id string with an operation string.
 */
package com.talderex.group.model;

public class Operation {
    public String id;
    public String operation;

    public Operation(String id, String operation) {
        this.id = id;
        this.operation = operation;
    }
}
