/*
 * Login result built either from a name and uid or from a failure reason; whichever constructor is
 * used, the fields it does not set stay null.
 */
package com.ixnonex.tvpay;

public class LoginAccount {
    private String name;
    private String uid;
    private String failReason;

    public LoginAccount(String name, String uid) {
        this.name = name;
        this.uid = uid;
    }

    public LoginAccount(String failReason) {
        this.failReason = failReason;
    }

    public String getName() {
        return this.name;
    }

    public String getUId() {
        return this.uid;
    }
}
