/*
 * A plain area entry whose toString prefixes the dial code: "44" prints "+44", and a null code
 * prints "+null".
 */
package com.cmcm.user.dialog;

public class AreaInfo {

    public int id;
    public String name;
    public String dialCode;
    public boolean selected;
    /** the area's flag */
    public int iconResId;


    @Override
    public String toString() {

        return new StringBuilder("+").append(dialCode).toString();
    }
}
