/*
 * Accepts only eleven-digit strings starting with 1 then 3, 5, 7 or 8; null or empty gives false.
 */
package com.zenrovel.trhsfund.unitil;

import android.text.TextUtils;

/**
* 手机号码验证 1、第一位是1 2、第二位是3、5、7、8 3、后面9位是0－9的数字
 */
public class isPhoneNo {
	    public static boolean isMobileNO(String mobiles) {
	        String telRegex = "[1][3578]\\d{9}";
	        if (TextUtils.isEmpty(mobiles)) return false;
	        else return mobiles.matches(telRegex);
	    }
}
