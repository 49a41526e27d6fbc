package com.soltenix.mobilemonitor.common;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Checks a downloaded configuration of KEY=VALUE lines against a rule set and reports the first
 * problem found.
 */
public final class ConfigurationValidation {

    public static final String REGEX_INT = "^\\d+$";
    public static final String REGEX_STRING = "^[a-zA-Z]+$";
    public static final String REGEX_KEY = "^[A-Z_0-9]+$";
    public static final String CONFIG_VERSION_REGEX = "^(Android_Gacela)"
            + "(_v_)"
            + "(\\d+_\\d+_\\d+_\\d+)(_config)$";
    /**
     * For example, "1,2,3" matches: the group consumes "1,2," and the trailing \d takes "3".
     */
    public static final String DEBUG_CODE_REGEX = "^([\\d+,{1}])+\\d$";
    private static final String EVENT_VALUE_REGEX = "^(0|1)$";
    /**
     * Event keys are E, digits and an underscore, with no INTERVAL anywhere. "E12_SMS" matches
     * here, while "E12_SMS_INTERVAL" falls to the interval rule.
     */
    private static final String EVENT_REGEX = "^(E)(\\d+_)(?!.*INTERVAL.*).*$";
    private static final String EVENT_INTERVAL_VALUE_REGEX = "^\\d+$";
    /**
     * \w also matches underscore, so both "E12_SMSINTERVAL" and "E12_SMS_INTERVAL" match. At least
     * one word character must sit between the first underscore and INTERVAL.
     */
    private static final String EVENT_INTERVAL_REGEX = "^(E)(\\d+_)(\\w+)(INTERVAL){1}$";

    private ConfigurationValidation() {
        super();
    }

    /**
     * Rules to validate the downloaded configuration file
     */
    private static Map<ValidationKey, ValidationRule> getValidationRules() {
        Map<ValidationKey, ValidationRule> map = new HashMap<ValidationKey, ValidationRule>();
        map.put(new ValidationKey(KEY_TYPE.NAMED, "CONFIGVERSION"), new ValidationRule(TYPE.STRING, CONFIG_VERSION_REGEX, Boolean.TRUE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "URLUPLOAD"), new ValidationRule(TYPE.URL, Boolean.TRUE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "URLCONFIGVERSION"), new ValidationRule(TYPE.URL, Boolean.TRUE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "URLCONFIGDOWNLOAD"), new ValidationRule(TYPE.URL, Boolean.TRUE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "URLPROGRAMVERSION"), new ValidationRule(TYPE.URL, Boolean.TRUE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "URLPROGRAMDOWNLOAD"), new ValidationRule(TYPE.URL, Boolean.TRUE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "GFKHHID"), new ValidationRule(TYPE.TEXT, Boolean.TRUE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "GFKUID"), new ValidationRule(TYPE.TEXT, Boolean.TRUE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "MAXDATAFILELENGTH"), new ValidationRule(TYPE.INT, Boolean.FALSE));
        // This rule is built with canBeEmpty set, so "URLFIRSTSTARTUP=" is accepted.
        map.put(new ValidationKey(KEY_TYPE.NAMED, "URLFIRSTSTARTUP"), new ValidationRule(TYPE.URL, Boolean.TRUE, Boolean.FALSE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "UPLOADINTERVAL"), new ValidationRule(TYPE.INT, Boolean.FALSE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "DOWNLOADCONFIGINTERVAL"), new ValidationRule(TYPE.INT, Boolean.FALSE));
        map.put(new ValidationKey(KEY_TYPE.NAMED, "DEBUGKEYCODESEQUENCE"), new ValidationRule(TYPE.STRING, DEBUG_CODE_REGEX, Boolean.FALSE));
        // REGEX keys are tested with String.matches, so the pattern must match the whole key.
        map.put(new ValidationKey(KEY_TYPE.REGEX, EVENT_REGEX), new ValidationRule(TYPE.STRING, EVENT_VALUE_REGEX, Boolean.FALSE));
        map.put(new ValidationKey(KEY_TYPE.REGEX, EVENT_INTERVAL_REGEX), new ValidationRule(TYPE.STRING, EVENT_INTERVAL_VALUE_REGEX, Boolean.FALSE));
        return map;
    }

    /**
     * Returns INVALID at the first bad line and ignores keys without a rule. The supplied rule
     * objects get their matched flag set, so reusing a rule set across calls keeps earlier
     * matches.
     */
    public static ValidationResult isValid(byte[] downloadedContent, Map<ValidationKey, ValidationRule> ruleset) {

        ValidationResult result;

        if (ruleset == null || ruleset.size() <= 0) {
            /**
             * RuleSet is empty ... possible implementation mistake
             */
            result = new ValidationResult(RESULT_TYPE.RULESET_ERROR);

        } else {

            if (downloadedContent != null && downloadedContent.length > 0) {

                /**
                 * Download has some kind of content
                 */
                Scanner scanner = new Scanner(new ByteArrayInputStream(downloadedContent));
                scanner.useDelimiter("\n");

                while (scanner.hasNextLine()) {

                    String line = scanner.nextLine();

                    // Lines are not trimmed. An indented "# note" is not treated as a comment and
                    // fails as an invalid line or key.
                    if (line.length() > 0 && !line.startsWith("#")) {

                        /**
                         * Line has content and is not a comment like '#something' ...
                         */
                        int indexOfEqualSign = line.indexOf("=");

                        // A result of 0 means the line starts with '='. That empty key is rejected
                        // the same way as a line with no '='.
                        if (indexOfEqualSign > 0) {

                            /**
                             * Blind assumption : Everything until first equal sign is a key and should match ^[A-Z_0-9]+$
                             */

                            String key = line.substring(0, indexOfEqualSign);

                            // The key is everything before the first '=', so a value may itself
                            // contain '=' (for example a URL query). Keys must be upper case here,
                            // even though NAMED lookup ignores case.
                            if (key.matches(REGEX_KEY)) {

                                /**
                                 * Key matches the regex ... look up a rule for it
                                 */
                                ValidationRule validationRule = get(ruleset, key);

                                // A key that passes REGEX_KEY but has no rule is skipped without
                                // error.
                                if (validationRule != null) {

                                    /**
                                     * If the returned rule is not null then there is a rule for the given key
                                     * some values to test for
                                     */

                                    String value = line.substring(indexOfEqualSign + 1);

                                    // The value is not trimmed, so "UPLOADINTERVAL=60 " fails the
                                    // INT check.
                                    if (value.length() > 0) {

                                        /**
                                         * Some test to do as the key line is contains some text
                                         */
                                        if (validValue(value, validationRule)) {

                                            /**
                                             * Seems we have a match :D
                                             *
                                             * There can be multiple occurrences of a key as eventKey is handled as a regular expression but the rule
                                             * does not have to handle this interface
                                             */
                                            validationRule.setMatched(Boolean.TRUE);

                                        } else {
                                            /**
                                             * Test not successful :(
                                             */
                                            return new ValidationResult(RESULT_TYPE.INVALID, "Configuration validation failed. Invalid value in line '" + line + "'");
                                        }

                                    }

                                    else {

                                        // An empty value counts as a match only for rules built
                                        // with canBeEmpty.
                                        if (validationRule.canBeEmpty()) {

                                            validationRule.setMatched(Boolean.TRUE);

                                        } else {

                                            return new ValidationResult(RESULT_TYPE.INVALID, "Configuration validation failed. Empty value for key '" + key + "'");

                                        }
                                    }

                                }

                                /**
                                 * Ignore key value pair if there is no rule matching the key
                                 */

                            } else {
                                /**
                                 * Stop the iteration immediately a broken key has been detected.
                                 */
                                return new ValidationResult(RESULT_TYPE.INVALID, "Configuration validation failed. Invalid key in line '" + line + "'");
                            }

                        } else {

                            /**
                             * Assumption if no equal sign has been found something obscure is in the line (possible no key or enry criterium for key value pair)
                             */
                            return new ValidationResult(RESULT_TYPE.INVALID, "Configuration validation failed. Invalid line '" + line + "'");
                        }

                    }

                }

                /**
                 * Here we are as all 'comparable' key values have been checked ... so check all rules if they have been matched ...
                 */

                result = new ValidationResult(RESULT_TYPE.VALID);

                // HashMap order decides which unmatched required key is reported when several are
                // missing. Optional keys may be missing.
                for (Map.Entry<ValidationKey, ValidationRule> entry : ruleset.entrySet()) {
                    if (entry.getValue().isRequired() && !entry.getValue().isMatched()) {

                        result = new ValidationResult(RESULT_TYPE.INVALID, "Configuration validation failed. Key '" + entry.getKey().getExpression() + "' obviously not found in configuration.");
                        break;
                    }
                }

            } else {

                /**
                 * ends here for every download is invalid which are either null or not having any content
                 */

                result = new ValidationResult(RESULT_TYPE.INVALID);
                // A null download and a zero-length download give different messages.
                if (downloadedContent == null) {

                    result.result = "Configuration validation failed. Empty content";

                } else {

                    result.result = "Configuration validation failed. Received size '" + downloadedContent.length + "'";

                }
            }
        }
        return result;
    }

    /**
     * Returns the first matching rule in map iteration order. NAMED expressions compare
     * case-insensitively. If a key fits both a NAMED and a REGEX entry, the winner depends on
     * HashMap order.
     */
    public static ValidationRule get(Map<ValidationKey, ValidationRule> ruleSet, String eventKey) {

        ValidationRule result = null;

        for (Map.Entry<ValidationKey, ValidationRule> entry : ruleSet.entrySet()) {

            switch (entry.getKey().keyType) {

                case NAMED:
                    if (entry.getKey().getExpression().equalsIgnoreCase(eventKey)) {
                        result = entry.getValue();
                    }
                    break;

                case REGEX:
                    if (eventKey.matches(entry.getKey().getExpression())) {
                        result = entry.getValue();
                    }
                    break;
            }

            if (result != null) {
                break;
            }

        }

        return result;

    }

    public static ValidationResult isValid(byte[] downloadedContent) {
        return isValid(downloadedContent, getValidationRules());
    }

    /**
     * The caller passes only non-empty values, so the empty branch under TEXT is not reached from
     * isValid.
     */
    private static boolean validValue(String value, ValidationRule validationRule) {
        Boolean result = Boolean.FALSE;

        switch (validationRule.type) {
            case INT:
                // Digits only, with no sign and no range limit. "-1" fails, while a number longer
                // than a long passes.
                result = value.matches(REGEX_INT);
                break;
            case STRING:
                if (validationRule.pattern != null && validationRule.pattern.length() > 0) {
                    result = value.matches(validationRule.pattern);
                } else {
                    // Without a pattern, STRING accepts letters only. "abc" passes and "abc1"
                    // fails.
                    result = value.matches(REGEX_STRING);
                }
                break;
            case TEXT:
                if (validationRule.pattern != null && validationRule.pattern.length() > 0) {
                    /**
                     * Blind assumption can only be valid when matches some regex
                     */
                    result = value.matches(validationRule.pattern);
                } else if (value != null && value.length() > 0) {
                    /**
                     * At this point the value just has to be valid when containing some text
                     */
                    result = Boolean.TRUE;
                } else {
                    result = Boolean.FALSE;
                }
                break;
            case URL:
                try {
                    new URL(value);
                    result = Boolean.TRUE;
                } catch (MalformedURLException e) {
                    result = Boolean.FALSE;
                }
                break;
        }

        return result;
    }

    /**
     * There is no equals or hashCode, so map keys are distinct by identity. Lookups go through
     * get(), which scans the entries.
     */
    public final static class ValidationKey {

        public KEY_TYPE keyType;
        public String expression;

        public ValidationKey(KEY_TYPE type, String expression) {
            this.keyType = type;
            this.expression = expression;
        }

        public KEY_TYPE getKeyType() {
            return keyType;
        }

        public String getExpression() {
            return expression;
        }
    }

    /**
     * result holds the message text. It stays null for VALID and RULESET_ERROR.
     */
    public final static class ValidationResult {

        public RESULT_TYPE type;
        public String result;

        public ValidationResult() {
            this(RESULT_TYPE.INVALID);
        }

        public ValidationResult(RESULT_TYPE type, String result) {
            this.type = type;
            this.result = result;
        }

        public ValidationResult(RESULT_TYPE type) {
            this.type = type;
        }

        public boolean isValid() {
            return type == RESULT_TYPE.VALID;
        }
    }

    /**
     * The matched flag is state that validation writes to, so one instance belongs to one
     * validation run.
     */
    public final static class ValidationRule {

        private TYPE type;
        private String pattern;
        private boolean canBeEmpty = Boolean.FALSE;
        private boolean required = Boolean.FALSE;
        private boolean matched = Boolean.FALSE;

        public ValidationRule() {

        }

        public ValidationRule(TYPE type, boolean required) {
            this(type, null, required);
        }

        /**
         * Same as the two-argument form, but also sets whether an empty value is allowed.
         */
        public ValidationRule(TYPE type, boolean canBeEmpty, boolean required) {
            this(type, null, required);
            this.canBeEmpty = canBeEmpty;
        }

        public ValidationRule(TYPE type, String pattern, boolean required) {
            this();
            this.type = type;
            this.pattern = pattern;
            this.required = required;
        }

        public String getPattern() {
            return this.pattern;
        }

        public boolean canBeEmpty() {
            return canBeEmpty;
        }

        public boolean isRequired() {
            return required;
        }

        public void setMatched(boolean matched) {
            this.matched = matched;
        }

        public boolean isMatched() {
            return matched;
        }
    }

    public static enum TYPE {
        /**
         * A simple string with [a-zA-Z]+
         */
        STRING,
        /**
         *  Simple text
         */
        TEXT,
        /**
         *  ^\\d+$
         */
        INT,
        URL,
        ;
    }

    public static enum KEY_TYPE {
        NAMED,
        REGEX;
    }

    public static enum RESULT_TYPE {
        INVALID,
        VALID,
        /**
         * There is an error in the caller's implementation as the rule set is null or empty and won't work as expected
         */
        RULESET_ERROR;
    }
}
