package com.sollario.httputils.simple;

/** A GET of mUrl. */
public class SimpleGetter extends SimpleHttp {

    @Override
    protected String method() {
        return "GET";
    }
}
