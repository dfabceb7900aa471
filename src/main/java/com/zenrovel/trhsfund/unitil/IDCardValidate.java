/*
 * Checks a 15- or 18-character ID number in a fixed order: length, digit format, area prefix,
 * birth date and, for 18 characters, the check character. It returns the reason for the first
 * check that fails, or an empty string when all pass.
 */
package com.zenrovel.trhsfund.unitil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 身份证号码验证:
 * 1、号码为15位数字,或17位数字加一位校验码(0-9或X)
 * 2、前两位为有效的省份编码
 * 3、出生日期真实存在且不晚于今天
 * 4、18位号码的校验码符合ISO 7064 MOD 11-2
 */
public class IDCardValidate {
    private static final List<String> AREA_CODES = Arrays.asList(
            "11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65",
            "71", "81", "82", "91");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * @param cardId 身份证号码
     * @return 有效时返回"",否则返回错误原因
     */
    public String IDCardValidate(String cardId) throws ParseException {
        // Because it has a return type, IDCardValidate is an ordinary instance method rather than
        // a constructor, so callers need an instance; a null cardId throws NullPointerException
        // here.
        if (cardId.length() != 15 && cardId.length() != 18) {
            return "身份证号码长度应该为15位或18位";
        }
        String digits = cardId.length() == 18 ? cardId.substring(0, 17) : cardId;
        // Only an uppercase X is accepted as the last character, so a trailing lowercase x fails
        // this check.
        if (!digits.matches("\\d+") || (cardId.length() == 18 && !cardId.substring(17).matches("[0-9X]"))) {
            return "身份证15位号码都应为数字,18位号码除最后一位(数字或X)外都应为数字";
        }
        if (!AREA_CODES.contains(cardId.substring(0, 2))) {
            return "身份证地区编码错误";
        }
        // A 15-digit number holds a two-digit year, so "19" is prefixed; for example, "850315"
        // becomes "19850315".
        String birthday = cardId.length() == 18 ? cardId.substring(6, 14) : "19" + cardId.substring(6, 12);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects dates that do not exist, such as 19990230, instead of rolling
        // them over into March.
        format.setLenient(false);
        Date birth;
        try {
            birth = format.parse(birthday);
        } catch (ParseException e) {
            return "身份证生日无效";
        }
        if (birth.after(new Date()) || birthday.compareTo("1900") < 0) {
            return "身份证生日不在有效范围";
        }
        if (cardId.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                // The earlier checks ensure these are digits, so each term is 0 to 9 times its
                // weight; sum % 11 then indexes CHECK_CODES, for example a remainder of 2 selects
                // 'X'.
                sum += (cardId.charAt(i) - '0') * WEIGHTS[i];
            }
            if (CHECK_CODES.charAt(sum % 11) != cardId.charAt(17)) {
                return "身份证校验码错误,不是合法的身份证号码";
            }
        }
        return "";
    }
}
