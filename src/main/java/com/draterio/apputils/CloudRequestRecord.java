package com.draterio.apputils;

/**
 * A plain object sent as the body of a cloud request. Its fields are written as JSON, named by
 * GsonParser, unlike a {@link CloudRecord}, which carries a parameter list.
 */
public abstract class CloudRequestRecord {
}
