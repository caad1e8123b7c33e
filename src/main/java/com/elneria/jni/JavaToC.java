/*
 * Declares private static native entry points through which Java passes account, login, payment
 * and notification data into native code. Because they are private, only this class can call them.
 * Their bodies must be bound from a loaded native library before any call, or the call fails with
 * UnsatisfiedLinkError.
 */
package com.elneria.jni;

public class JavaToC {
	private static native void ChargeNotify();
	private static native void SetFBfriendsListID(String[] fbFriendsId,String[] fbFriendsName);
    private static native void SetAccountInfo(int userID, String nickName, String openId, int loginType, String avatorUrl, String avatorUrl2, String avatorUrl3);
    private static native void SetAccountExtraInfo(String modeType, String  id, String  verified, String device, int login_type, int TimeSinceLastSessionStartToDeviceTime);
    private static native void SetOpenId(String openId); 
	private static native void SetNickName(String nickName);  
	private static native void SetDifferentAccount(boolean different, int device); 
	private static native void StartGuide();  
	private static native void PlayLoginAnim();  
	private static native void SetChannelId(int channelId);  
	private static native void Destorynotification();
    private static native void ShowRelogin(boolean bShow);
	private static native void VerifyGooglePay(String retValue, String bForSubcribe);
}
