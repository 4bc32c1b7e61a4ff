/*
 * Holds a fixed list of subtitle languages, each recognised by short codes and by its full name.
 * The static block fills the list through add. forIdentifier scans the list in order and returns
 * the first language that matches the given text, ignoring case.
 */
package com.galnelor.air.video.common.subtitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Language {

    private final String name;
    private final String[] identifiers;

    /**
     * Copies the codes and appends the full name last, so the name itself also matches; for
     * example, add("English", "ENG", "EN") gives the identifiers ENG, EN and English.
     */
    private Language(String name, String[] identifiers) {
        this.name = name;
        String[] ids = new String[identifiers.length + 1];
        for (int i = 0; i < identifiers.length; i++) {
            ids[i] = identifiers[i];
        }
        ids[identifiers.length] = name;
        this.identifiers = ids;
    }

    public String getName() {
        return name;
    }

    public String[] getIdentifiers() {
        // Returns the internal array itself, so changing its contents changes what matches()
        // accepts.
        return identifiers;
    }

    /**
     * Filled only by the static block; the list is mutable, but getLanguages hands out a read-only
     * view.
     */
    private static final List<Language> languages = new ArrayList<Language>();

    static {
        add("Bulgarian", "BUL");
        add("Chinese", "CHI", "CN");
        add("Czech", "CZE", "CZ");
        add("Danish", "DAN", "DK");
        add("Dutch", "DUT", "NL");
        add("English", "ENG", "EN");
        add("Finnish", "FIN", "FI");
        add("French", "FRE", "FR");
        add("German", "GER", "DE");
        add("Greek", "GRE", "GR");
        add("Hebrew", "HEB");
        add("Hungarian", "HUN", "HU");
        add("Italian", "ITA", "IT");
        add("Japanese", "JPN", "JP");
        add("Korean", "KOR", "KR", "KO");
        add("Macedonian", "MAC");
        add("Norwegian", "NOR", "NO");
        add("Polish", "POL", "PL");
        add("Portuguese", "POR");
        add("Russian", "RUS", "RU");
        add("Romanian", "ROM", "RUM");
        add("Slovak", "SLO", "SK");
        add("Spanish", "SPA", "ES");
        add("Swedish", "SWE", "Sweden");
        add("Turkish", "TUR", "TR");
    }

    public static List<Language> getLanguages() {
        return Collections.unmodifiableList(languages);
    }
    private static void add(String name, String... identifiers) {
        languages.add(new Language(name, identifiers));

    }

    /**
     * Compares ignoring case against every code and the full name; a null argument never matches.
     */
    public boolean matches(String language) {
        for (String identifier : identifiers) {
            if (identifier.equalsIgnoreCase(language)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first match in list order wins, so "ko" finds Korean; it returns null when nothing
     * matches.
     */
    public static Language forIdentifier(String id) {
        for (Language l : getLanguages()) {
            if (l.matches(id)) {
                return l;
            }
        }
        return null;
    }
}
