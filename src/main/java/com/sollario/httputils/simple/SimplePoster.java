/*
 * Makes SimpleHttp send a POST whose body() picks one payload. A non-null mJObject wins and is
 * sent as UTF-8 JSON. Otherwise mFormContent is URL-encoded as a form. With neither set, no body
 * is sent.
 */
package com.sollario.httputils.simple;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** A POST of mJObject as JSON, else of mFormContent as a form, else of nothing. */
public class SimplePoster extends SimpleHttp {

    public JSONObject mJObject;
    public HashMap<String, String> mFormContent;

    @Override
    protected String method() {
        return "POST";
    }

    @Override
    protected String[] body() {
        if (mJObject != null) {
            return new String[]{mJObject.toString(), "application/json; charset=utf-8"};
        }
        if (mFormContent != null) {
            StringBuilder form = new StringBuilder();
            try {
                // Pairs come in HashMap iteration order, joined by '&'. A null value is sent
                // empty, so {a=null, b=x y} yields "a=&b=x+y" in some order.
                for (Map.Entry<String, String> field : mFormContent.entrySet()) {
                    if (form.length() > 0) {form.append('&');}
                    form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available on Java, so this wrap is only there to satisfy the
                // checked exception.
                throw new IllegalStateException(e);
            }
            return new String[]{form.toString(), "application/x-www-form-urlencoded"};
        }
        return null;
    }
}
