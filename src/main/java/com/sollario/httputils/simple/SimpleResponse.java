package com.sollario.httputils.simple;

/** A server's answer: its status and its body as text (the error body for 4xx and 5xx). */
public class SimpleResponse {
    public int mStatusCode;
    public String mContent;
}
