/*
 * Stand-in for the host platform's internationalisation service: the enabled languages come from
 * the setting hrcc.enabled.langs (comma separated, default zh_CN,en_US).
 */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> enabledLangList = new ArrayList<>(2);
        for (String lang : System.getProperty("hrcc.enabled.langs", "zh_CN,en_US").split(",")) {
            enabledLangList.add(new EnabledLang(lang.trim()));
        }
        return enabledLangList;
    }
}
