package com.landetia.wx.common.shared.exceptions;

/**
 * Thrown when a request breaks a business rule, such as an unknown id or a taken name.
 */
public class BusinessLogicException extends Exception {

    private static final long serialVersionUID = 5412789390178362911L;

    public BusinessLogicException(String message) {
        super(message);
    }
}
