/*
 * Gives the JDK's internal font manager a minimal font configuration and registers font files
 * lazily, when a font is first looked up, rather than up front. findFont2D and getNewComposite
 * first call registerFont. registerFont maps AWT style bits to FontQuery traits, asks the native
 * lookup for the matching file and registers that file with the superclass through reflection. Two
 * synchronized sets, shared by all callers, remember which lookups and which files have been
 * handled, so repeated lookups skip the native call.
 */
package com.galnelor.font.osx;

import java.awt.Font;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import sun.awt.FontConfiguration;
import sun.font.CompositeFontDescriptor;
import sun.font.Font2D;
import sun.font.Font2DHandle;
import sun.font.SunFontManager;

public class HeadlessFontManager extends SunFontManager {

    protected FontConfiguration createFontConfiguration() {
        // The anonymous configuration answers every query with fixed values: no file or face names
        // for component fonts, UTF-8 as encoding and charset, an empty extra path and no composite
        // font descriptors.
        return new FontConfiguration(this) {

            @Override
            protected void initReorderMap() {
                // no-op
            }

            protected String getFileNameFromComponentFontName(String componentFontName) {
                return null;
            }
            public String getFallbackFamilyName(String fontName, String defaultFallback) {
                return "Tahoma";
            }
            protected String getFaceNameFromComponentFontName(String componentFontName) {
                return null;
            }
            protected String getEncoding(String awtFontName, String characterSubsetName) {
                return "UTF-8";
            }
            protected Charset getDefaultFontCharset(String fontName) {
                return Charset.forName("UTF-8");
            }
            public String getExtraFontPath() {
                return "";
            }
            public CompositeFontDescriptor[] get2DCompositeFontInfo() {
                return new CompositeFontDescriptor[0];
            }
        };
    }
    /**
     * Both preference flags are ignored, and every call builds a fresh configuration of the same
     * fixed kind.
     */
    public FontConfiguration createFontConfiguration(boolean preferLocaleFonts, boolean preferPropFonts) {
        return createFontConfiguration();
    }

    public String[] getDefaultPlatformFont() {
        return new String[]{"Tahoma", "/Library/Fonts/Tahoma.ttf"};
    }

    protected String getFontPath(boolean noType1Fonts) {
        return "/Library/Fonts";
    }

    private void registerFontFile(String file) {
        System.out.println("Registering Font File: " + file);
        Class c = this.getClass().getSuperclass();
        // the superclass method is not accessible, so call it via reflection
        try {
            Method register = c.getDeclaredMethod("registerFontFile", new Class[]{String.class});
            register.setAccessible(true);
            register.invoke(this, file);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private Set<String> alreadyRegisteredFiles = Collections.synchronizedSet(new HashSet<String>());
    private Set<String> alreadyRegisteredFamilies = Collections.synchronizedSet(new HashSet<String>());

    private void registerFont(String nameOrFamily, int style, boolean isFamily) {
        // The key joins the name, the style and the family flag, so a name looked up as a family
        // and as a font name is resolved separately.
        String key = nameOrFamily + "______" + style + "_____" + isFamily;
        if(alreadyRegisteredFamilies.contains(key)) {
            return;
        }
        // The key is recorded before the native lookup, so a name with no matching file is not
        // queried again.
        alreadyRegisteredFamilies.add(key);
        int traits = 0;
        // Example: style Font.BOLD | Font.ITALIC (3) gives FONT_TRAIT_BOLD | FONT_TRAIT_ITALIC
        // (3), and plain style 0 leaves traits at FONT_TRAIT_REGULAR.
        if((style & Font.BOLD) == Font.BOLD) {
            traits |= FontQuery.FONT_TRAIT_BOLD;
        }
        if((style & Font.ITALIC) == Font.ITALIC) {
            traits |= FontQuery.FONT_TRAIT_ITALIC;
        }
        String fileName = FontQuery.getInstance().getFontPath(nameOrFamily, traits, isFamily);
        // Different names that resolve to an already recorded file return here without registering
        // it again.
        if(fileName == null || alreadyRegisteredFiles.contains(fileName)) {
            return;
        }
        alreadyRegisteredFiles.add(fileName);
        registerFontFile(fileName);
    }

    public String[] getInstalledFontFamilyNames(Locale requestedLocale) {
        List<String> names = FontQuery.getInstance().getFontFamilyNames();
        return names.toArray(new String[names.size()]);
    }

    @Override
    public Font2DHandle getNewComposite(String family, int style, Font2DHandle handle) {
        registerFont(family, style, true);
        return super.getNewComposite(family, style, handle);
    }

    @Override
    public Font2D findFont2D(String name, int style, int fallback) {
        registerFont(name, style, false);
        Font2D res = super.findFont2D(name, style, fallback);
        // The retry passes fallback 0, so if the fixed fallback family is also missing the
        // recursion stops and null is returned.
        if(res == null && fallback != 0) {
            res = findFont2D("Tahoma", style, 0);
        }
        return res;
    }
}
