package com.soltenix.mobilemonitor.applet.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of an applet in one language, read from localization/locales.&lt;code&gt;.json:
 * {"values": {"surveyTitle": "..."}}.
 */
public class Language {

    private Map<String, String> values = new HashMap<String, String>();

    public Map<String, String> getValues() {
        return values;
    }
}
