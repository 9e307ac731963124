/*
 * Stand-in for the host platform's enabled language: its code (zh_CN) and name.
 */
package kd.bos.inte.api;

import java.io.Serializable;
import java.util.Locale;

public class EnabledLang implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return Locale.forLanguageTag(number.replace('_', '-')).getDisplayName(Locale.ROOT);
    }
}
