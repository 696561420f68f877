/*
 * Checks a user-entered string against a validation rule picked by an integer type code, and
 * returns true when the input passes. Text rules compare against a reference string or Android's
 * e-mail and web-URL patterns. Number rules parse the input as a double and compare it with
 * integer bounds, and paragraph rules check length. Every method returns false for a type code it
 * does not list, and the class keeps no fields, so one instance can serve all callers.
 */
package net.brilazo.yottaincident.utils;

import android.util.Patterns;

public class TextValidationsUtil {

    /**
     * The reference string is matched literally, not as a regular expression: codes 1 and 2 test
     * for a plain substring, and codes 3 and 4 test for exact, case-sensitive equality. For
     * example, input "abc" with reference "b" passes code 1 and fails code 2. The input must be
     * non-null, and so must the reference for codes 1 and 2, since String.contains throws on null.
     */
    public boolean isValidRegularExpression(String strToValidate, int validationType, String regularExpression) {
        boolean isValid = true;
        switch (validationType) {
            case 1: { // contains
                if (strToValidate.contains(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 2: { // does not contain
                if (!strToValidate.contains(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 3: { // equals
                if (strToValidate.equals(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 4: { // not equal
                if (!strToValidate.equals(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            default: {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Codes 1 and 2 are the same literal substring tests as isValidRegularExpression. Codes 3 and
     * 4 ignore the reference string and require the whole input to match Patterns.EMAIL_ADDRESS or
     * Patterns.WEB_URL. Because matches() is used, a valid address followed by extra words fails.
     */
    public boolean isValidText(String strToValidate, int validationType, String regularExpression) {
        boolean isValid = true;
        switch (validationType) {
            case 1: { // contains
                if (strToValidate.contains(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 2: { // does not contain
                if (!strToValidate.contains(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 3: { // e-mail address
                if (Patterns.EMAIL_ADDRESS.matcher(strToValidate).matches()) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 4: { // web URL
                if (Patterns.WEB_URL.matcher(strToValidate).matches()) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            default: {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Parsing happens before the switch, so any text Double.parseDouble rejects, including an
     * empty string or null, returns false for every code. parseDouble accepts surrounding
     * whitespace and forms such as "1e3", so " 1e3 " is read as 1000. The int bounds are widened
     * to double, so "5.0" counts as equal to 5 under code 5.
     */
    public boolean isValidNumber(String strToValidate, int validationType, int OperatorOne, int OperatorTwo) {
        boolean isValid = true;
        double value = 0.0;
        try {
            value = Double.parseDouble(strToValidate);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        switch (validationType) {
            case 1: { // greater than
                if (value > OperatorOne) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 2: { // greater than or equal to
                if (value >= OperatorOne) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 3: { // less than
                if (value < OperatorOne) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 4: { // less than or equal to
                if (value <= OperatorOne) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 5: { // equal
                if (value == OperatorOne) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 6: { // not equal
                if (value != OperatorOne) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            // Both ends are excluded: with bounds 1 and 5, input 3 passes but 1 and 5 fail.
            case 7: { // between
                if (value > OperatorOne && value < OperatorTwo) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            // Also strict: with bounds 1 and 5, 0 and 6 pass, while 1, 3 and 5 fail, so an
            // endpoint fails both code 7 and code 8. OperatorTwo is read only by codes 7 and 8.
            case 8: { // not between
                if (value < OperatorOne || value > OperatorTwo) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            // Code 9 only needs the input to have parsed, so "NaN" and "Infinity" pass it.
            case 9: { // any number
                isValid = true;
                break;
            }
            // "-0" parses to -0.0, which compares as equal to 0 and passes. NaN fails because
            // every ordered comparison with NaN is false.
            case 10: { // non-negative
                if (value >= 0) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            default: {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Uses the same rules as the four-argument overload, with optional length limits on codes 9
     * and 10 only. The switch sits inside the try, so a parse failure or any other exception
     * yields false rather than an early return. The length counted is that of the raw string,
     * including sign, decimal point and whitespace, so "-1.5" has length 4.
     */
    public boolean isValidNumber(String strToValidate, int validationType, int OperatorOne, int OperatorTwo, boolean hasLenValidation, int MinLen, int MaxLen) {
        boolean isValid = true;
        double value = 0.0;
        try {
            value = Double.parseDouble(strToValidate);

            switch (validationType) {
                case 1: { // greater than
                    if (value > OperatorOne) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                    break;
                }
                case 2: { // greater than or equal to
                    if (value >= OperatorOne) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                    break;
                }
                case 3: { // less than
                    if (value < OperatorOne) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                    break;
                }
                case 4: { // less than or equal to
                    if (value <= OperatorOne) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                    break;
                }
                case 5: { // equal
                    if (value == OperatorOne) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                    break;
                }
                case 6: { // not equal
                    if (value != OperatorOne) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                    break;
                }
                case 7: { // between
                    if (value > OperatorOne && value < OperatorTwo) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                    break;
                }
                case 8: { // not between
                    if (value < OperatorOne || value > OperatorTwo) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                    break;
                }
                case 9: { // any number, optionally length-checked
                    if (hasLenValidation) {
                        // length < MaxLen + 1 means length <= MaxLen, so MinLen 3 and MaxLen 5
                        // accept "123" and "12345" but reject "12" and "123456". If MaxLen is
                        // Integer.MAX_VALUE, the sum wraps to a negative number and every length
                        // fails.
                        if (strToValidate.length() >= MinLen && strToValidate.length() < MaxLen + 1) {
                            isValid = true;
                        } else {
                            isValid = false;
                        }
                    } else {
                        isValid = true;
                    }
                    break;
                }
                case 10: { // non-negative, optionally length-checked
                    // The sign is checked first, so a negative number fails whatever its length. A
                    // non-negative number then faces the same inclusive length range as code 9.
                    if (value >= 0) {
                        if (hasLenValidation) {
                            if (strToValidate.length() >= MinLen && strToValidate.length() < MaxLen + 1) {
                                isValid = true;
                            } else {
                                isValid = false;
                            }
                        } else {
                            isValid = true;
                        }
                    } else {
                        isValid = false;
                    }
                    break;
                }
                default: {
                    isValid = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Applies the same four literal substring and equality rules as isValidRegularExpression, with
     * the same non-null requirements; no regular expression is compiled.
     */
    public boolean isValidParagraphRegularExpression(String strToValidate, int validationType, String regularExpression) {
        boolean isValid = true;
        switch (validationType) {
            case 1: { // contains
                if (strToValidate.contains(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 2: { // does not contain
                if (!strToValidate.contains(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 3: { // equals
                if (strToValidate.equals(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 4: { // not equal
                if (!strToValidate.equals(regularExpression)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            default: {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Bounds are inclusive and count UTF-16 chars: with len 10, a 10-character input passes both
     * code 1 (at most) and code 2 (at least). With len 0, code 1 accepts only the empty string and
     * code 2 accepts everything. A null input throws NullPointerException, since nothing is caught
     * here.
     */
    public boolean isValidParagraphText(String strToValidate, int validationType, int len) {
        boolean isValid = true;
        switch (validationType) {
            case 1: { // at most len characters
                if (strToValidate.length() <= len) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            case 2: { // at least len characters
                if (strToValidate.length() >= len) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                break;
            }
            default: {
                isValid = false;
            }
        }
        return isValid;
    }
}
