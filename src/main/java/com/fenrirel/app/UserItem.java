package com.fenrirel.app;

/**
 * Holds one user row of the users lists: account, name, type, whether it is the signed-in user
 * ("1") or a sub-user ("0"), status, mobile, device, list index and balance, all as strings.
 */
public class UserItem {
    String UserAccount;
    String UserName;
    String UserType;
    String IsMe;
    String UserStatus;
    String UserMobile;
    String UserDevice;
    String UserTag;
    String UserBal;

    public UserItem(String UserAccount, String UserName, String UserType, String IsMe, String UserStatus,
                    String UserMobile, String UserDevice, String UserTag, String UserBal) {
        this.UserAccount = UserAccount;
        this.UserName = UserName;
        this.UserType = UserType;
        this.IsMe = IsMe;
        this.UserStatus = UserStatus;
        this.UserMobile = UserMobile;
        this.UserDevice = UserDevice;
        this.UserTag = UserTag;
        this.UserBal = UserBal;
    }

    public String getUserAccount() {
        return UserAccount;
    }

    public String getUserName() {
        return UserName;
    }

    public String getUserType() {
        return UserType;
    }

    public String getIsMe() {
        return IsMe;
    }

    public String getUserStatus() {
        return UserStatus;
    }

    public String getUserMobile() {
        return UserMobile;
    }

    public String getUserDevice() {
        return UserDevice;
    }

    public String getUserTag() {
        return UserTag;
    }

    public String getUserBal() {
        return UserBal;
    }
}
