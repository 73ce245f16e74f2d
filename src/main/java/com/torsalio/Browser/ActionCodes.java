/*
 * Defines integer constants shared by any class that implements or references this interface:
 * three request methods, two commands, HTTP status codes under their standard numbers, a NONE_CODE
 * marker and two modes. Because the status constants equal the numeric codes, a status parsed from
 * a response's status line can be compared with them directly.
 */
package com.torsalio.Browser;

public interface ActionCodes
{	
    /**
     * TYPE_GET and TYPE_POST share the values 1 and 2 with MODE_ONE and MODE_TWO, so a bare number
     * does not tell which group it came from.
     */
    public static final int TYPE_GET = 1;
    public static final int TYPE_POST = 2;
    public static final int TYPE_HEAD = 3;
	
    public static final int CMD_OPEN = 100;
    public static final int CMD_CLOSE = 101;
	
    public static final int STATUS_OK = 200;
    public static final int STATUS_CREATED = 201;
    public static final int STATUS_ACCEPTED = 202;
    public static final int STATUS_NO_CONTENT = 204;
    public static final int STATUS_RESET = 205;
    public static final int STATUS_PARTIAL = 206;
    public static final int STATUS_MULTI = 207;
	
    public static final int STATUS_MOVED = 301;
    public static final int STATUS_FOUND = 302;
    public static final int STATUS_SEE_OTHER = 303;
    public static final int STATUS_NOT_MODIFIED = 304;
    public static final int STATUS_USE_PROXY = 305;
    public static final int STATUS_TEMP_REDIRECT = 307;
	
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_UNAUTHORIZED = 401;
    public static final int STATUS_PAYMENT = 402;
    public static final int STATUS_FORBIDDEN = 403;
    public static final int STATUS_NOT_FOUND = 404;
    public static final int STATUS_METHOD = 405;
    public static final int STATUS_NOT_ACCEPTABLE = 406;
    public static final int STATUS_PROXY_AUTH = 407;
    public static final int STATUS_TIMEOUT = 408;
    public static final int STATUS_CONFLICT = 409;
    public static final int STATUS_GONE = 410;
    public static final int STATUS_LENGTH = 411;
    public static final int STATUS_PRECONDITION = 412;
    public static final int STATUS_TOO_LARGE = 413;
    public static final int STATUS_URI_TOO_LONG = 414;
    public static final int STATUS_UNSUPPORTED_MEDIA = 415;
	
    /**
     * These 5xx constants use an ERROR_ prefix, unlike the STATUS_ groups, but they are status
     * codes all the same.
     */
    public static final int ERROR_INTERNAL = 500;
    public static final int ERROR_NOT_IMPLEMENTED = 501;
    public static final int ERROR_BAD_GATEWAY = 502;
    public static final int ERROR_UNAVAILABLE = 503;
    public static final int ERROR_GATEWAY_TIMEOUT = 504;
    public static final int ERROR_VERSION = 505;	
	
    /**
     * At -200, this marker cannot clash with any status constant here, nor with the -1 that
     * HttpUtil stores for a status code it cannot parse.
     */
    public static final int NONE_CODE = -200;
	
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;		
}
