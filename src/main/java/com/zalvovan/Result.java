package com.zalvovan;

/**
 * The outcome of an SDK call: a domain, a category code (0 is success), a detail code, a message,
 * and the HTTP status of a network failure.
 */
public class Result {
    public static final String NETMARBLES_DOMAIN = "NETMARBLES_DOMAIN";

    private String domain = NETMARBLES_DOMAIN;
    private int code;
    private int detailCode;
    private String message;
    private int httpStatusCode;

    /** The detail code is the code itself. */
    public Result(int code, String message) {
        this(code, code, message);
    }

    public Result(int code, int detailCode, String message) {
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    public Result(int code, String message, int httpStatusCode) {
        this(code, code, message);
        this.httpStatusCode = httpStatusCode;
    }

    public Result(String domain, int code, String message) {
        this(code, code, message);
        this.domain = domain;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ", code=" + code + ", detailCode=" + detailCode
                + ", message=" + message + (httpStatusCode != 0 ? ", httpStatusCode=" + httpStatusCode : "") + "}";
    }
}
