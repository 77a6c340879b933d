/*
 * Static checks for user-entered text: presence, phone number format and email format.
 */
package com.privenex.security.utils;

import android.util.Patterns;

public class DataValidator {


    public static boolean isSet(String str){

        return !(str == null || str.trim().isEmpty());
    }


    public static boolean isValidMobile(String  num){
        if(!isSet(num)){
            return false;
        }

        // matches() needs the whole string, as given and untrimmed, to fit the pattern.
        return android.util.Patterns.PHONE.matcher(num).matches();
    }

    public static boolean isValidMail(String str){
        if(!isSet(str)){
            return false;
        }
        return android.util.Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

}
