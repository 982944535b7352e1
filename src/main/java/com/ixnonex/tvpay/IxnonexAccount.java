/*
 * Holds one account's uid, gold amount and phone number as strings. The constructor sets all three
 * together and setters change them one at a time; TvPayListener.getIxnonexInfo receives such an
 * object.
 */
package com.ixnonex.tvpay;

public class IxnonexAccount {
    private String uid;
    private String uGold;
    private String phoneNum;

    public IxnonexAccount(String uid, String uGold,String phoneNum) {
        this.uid = uid;
        this.uGold = uGold;
        this.phoneNum = phoneNum;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getuGold() {
        return this.uGold;
    }

    public void setuGold(String uGold) {
        this.uGold = uGold;
    }
    
    public String getPhoneNum() {
        return this.phoneNum;
    }
    
    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }
}
