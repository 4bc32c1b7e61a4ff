/*
 * Collects CSS rules from a character stream. addRules runs a CSSParser with the private Parser
 * callback, which builds Rule objects from selector, property and value events and appends them to
 * the shared rules list. A Rule is created on the first selector of a rule and stored when endRule
 * fires. Rules pile up across repeated addRules calls.
 */
package com.galnelor.air.video.common.subtitle.loader.sami;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CSS {
   
    /**
     * One CSS rule, in which every selector listed shares the same attribute map.
     */
    static class Rule{
        
        private final List<String> selectors = new ArrayList<String>();
        /**
         * A property repeated within one rule keeps only its last value, because HashMap.put
         * overwrites.
         */
        private final Map<String,String> attributes = new HashMap<String, String>();
        
        public Rule() {
        }

        
        public List<String> getSelectors() {
            return selectors;
        }
        
        public Map<String,String> getAttributes() {
            return attributes;
        }
        
        @Override
        public String toString() {
            return getSelectors().toString() + " - " + getAttributes();
        }
    }
    
    public CSS() {
    }
    
    public List<Rule> getRules() {
        return rules;
    }
    
    /**
     * Each call uses a fresh Parser and appends its rules after those already held, so nothing is
     * ever removed.
     */
    public void addRules(Reader reader) throws IOException {
        Parser parser = new Parser();
        parser.parse(reader);
        rules.addAll(parser.getRules());
    }
    
    private final List<Rule> rules = new ArrayList<Rule>();
    
    private static class Parser implements CSSParser.CSSParserCallback {

        /**
         * A rule that produced no selector never created a Rule, so nothing is stored; resetting
         * makes the next selector start a new Rule.
         */
        public void endRule() {
            if(rule != null) {
                rules.add(rule);
            }
            rule = null;
        }

        public void handleImport(String value) {
        }

        /**
         * Holds the most recent property name, so the value that follows can be paired with it.
         */
        private String lastKey;
        public void handleProperty(String property) {
            lastKey = property;
        }

        public void handleValue(String value) {
            if(lastKey != null) {
                rule.getAttributes().put(lastKey, value);
            }
        }
        
        private Rule rule;

        public void handleSelector(String selector) {
            if(rule == null) rule = new Rule();
            rule.getSelectors().add(selector);
        }

        public void startRule() {
        }    

        
        public void parse(Reader reader) throws IOException {
            // Reset per parse so getRules returns only the rules from this reader.
            rules = new ArrayList<Rule>();
            CSSParser parser = new CSSParser();
            parser.parse(reader, this, false);
        }
        
        private List<Rule> rules;
        
        public List<Rule> getRules() {
            return rules;
        }
        
    }

    @Override
    public String toString() {
        return getRules().toString();
    }
}
