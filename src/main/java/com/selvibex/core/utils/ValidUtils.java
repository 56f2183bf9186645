/*
 * Validates form input. An empty string is null, zero length, or the text "null" in any letter
 * case. The email and password checks return a CheckResult whose message comes from string
 * resources, and the flag is true only when there is no message.
 */
package com.selvibex.core.utils;

import android.content.Context;

import com.selvibex.core.R;
import com.selvibex.core.api.CheckResult;

import java.util.regex.Pattern;

public class ValidUtils
{
    private static final String emailPatternText = "(^[\\w\\.=-]+)@([\\w]+([\\.-][\\w]+)+)$";
    private static Pattern emailPattern = Pattern.compile(emailPatternText);

    /**
     * Returns true as soon as one argument is empty: ("a", "") gives true, and a call with no
     * arguments gives false.
     */
    public static boolean checkTextFieldsOnEmpty(String... str)
    {
        if (str.length != 0)
        {
            for (String s : str)
            {
                if (ValidUtils.isEmptyString(s))
                {
                    return true;
                }
            }
        }
        else
        {
            return false;
        }
        return false;
    }

    /**
     * Returns true as soon as one argument is filled: ("", "x") gives true, and ("") or no
     * arguments give false.
     */
    public static boolean checkTextFieldsOnFilled(String... str)
    {
        if (str.length != 0)
        {
            for (String s : str)
            {
                if (!ValidUtils.isEmptyString(s))
                {
                    return true;
                }
            }
        }
        else
        {
            return false;
        }
        return false;
    }

    public static boolean isNotEmptyString(String s)
    {
        boolean result = (s != null && s.length() != 0 && !"null".equalsIgnoreCase(s));
        return result;
    }

    public static boolean isEmptyString(String s)
    {
        return s == null || s.length() == 0 || "null".equalsIgnoreCase(s);
    }

    /**
     * @return result whose message is null if there is no error
     */
    public static CheckResult checkEmail(Context context, String emailStr)
    {
        String errorMessage = null;
        if (ValidUtils.isEmptyString(emailStr))
        {
            errorMessage = context.getResources().getString(R.string.incorrect_email_data);
        }

        // Runs only when no error was found before, so emailStr is known to be non-null here.
        if (errorMessage == null && !ValidUtils.emailPattern.matcher(emailStr).find())
        {
            errorMessage = context.getResources().getString(R.string.incorrect_email_format);
        }

        return new CheckResult(errorMessage, errorMessage == null);
    }

    /**
     * @return result whose message is null if there is no error
     */
    public static CheckResult checkPassword(Context context, String passwordStr)
    {
        String errorMessage = null;
        if (ValidUtils.isEmptyString(passwordStr))
        {
            errorMessage = context.getResources().getString(R.string.incorrect_password_data);
        }
        // The allowed length is 4 to 15 characters inclusive, so "abc" fails and "abcd" passes.
        // The errorMessage guard keeps a null password from reaching length().
        if (errorMessage == null && (passwordStr.length() < 4 || passwordStr.length() > 15))
        {
            errorMessage = context.getResources().getString(R.string.incorrect_password_format);
        }
        return new CheckResult(errorMessage, errorMessage == null);
    }
}
