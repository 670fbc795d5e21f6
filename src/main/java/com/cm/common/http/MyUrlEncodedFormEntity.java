/*
 * Form-encodes the given name/value pairs as a request body by passing them unchanged to
 * UrlEncodedFormEntity.
 */
package com.cm.common.http;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class MyUrlEncodedFormEntity extends UrlEncodedFormEntity {

    public MyUrlEncodedFormEntity(final List<? extends NameValuePair> parameters)
            throws UnsupportedEncodingException {
        super(parameters);
    }
}
