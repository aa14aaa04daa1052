/*
 * Checked exception that carries an integer error code along with an optional message and cause.
 * getMessage appends the code in hex, so toString and logged messages show it too.
 */
package com.samsung.ucs.ucsservice;

public class UcmException extends Exception {
    private static final long serialVersionUID = 9999L;

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int mErrorCode;

    //------------- Constructors ---------------------//
    public UcmException() {
    }

    /**
     * With no message, getMessage formats null through %s, so code 26 reads "null 0x1a".
     */
    public UcmException(int errorCode) {
        super();
        mErrorCode = errorCode;
    }

    public UcmException(String msg, int errorCode) {
        super(msg);
        mErrorCode = errorCode;
    }

    public UcmException(String msg, int errorCode, Throwable cause) {
        super(msg, cause);
        mErrorCode = errorCode;
    }

    //------------- Overrides ------------------------//

    @Override
    public String toString() {
        // super.toString() shows getMessage, which carries the error code in hex, e.g. code 26
        // prints as 0x1a.
        return super.toString();
    }

    @Override
    public String getMessage() {
        return String.format("%s 0x%x", super.getMessage(), mErrorCode);
    }

    //------------- Public interfaces ----------------//
    public int getErrorCode() {
        return mErrorCode;
    }

}
