/*
 * Holds an account balance as an int, with a plain getter and setter.
 */
package com.ixnonex.tvpay;

public class AccountInfo {
    private int balance;

    public int getBalance() {
        return this.balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }
}
