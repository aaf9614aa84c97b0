package com.valdador.pwfl.language;

import com.talrarex.i18n.I18Nxpdl;

/**
 * Names shown in the user's language.
 */
public class LanguageUtils {

    /**
     * @return the translation of the definition, else the process's own name
     */
    public static String getProcessName(I18Nxpdl xpdl, String processName, String procDefId) {
        String translated = xpdl.getString(procDefId);
        return translated != null ? translated : processName;
    }
}
