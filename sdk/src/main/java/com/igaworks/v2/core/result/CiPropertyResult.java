package com.igaworks.v2.core.result;

/**
 * Status and result of a CI property request, as the server replied.
 */
public class CiPropertyResult {
    /**
     * No constructor here, so these start at 0, 0 and null until a subclass sets them.
     */
    protected int statusCode;
    protected int result_code;
    protected String result_msg;
}
