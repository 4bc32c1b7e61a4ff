/*
 * Parses a SAMI document into language styles and timed syncs. parse cleans the input with
 * HtmlCleaner and SamiTagProvider. It reads the first style element's text as CSS to build
 * class-to-language styles, then turns each sync element into a Sync whose direct p children
 * become Paragraphs. The styles are gathered before any sync is processed, because paragraphs look
 * up their class among the styles already collected. Paragraph text is the serialized inner markup
 * with whitespace collapsed and a few entities decoded.
 */
package com.galnelor.air.video.common.subtitle.loader.sami;

import com.galnelor.air.video.common.subtitle.Language;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.CommentNode;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import com.galnelor.air.video.common.subtitle.loader.sami.htmlcleaner.SamiTagProvider;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPather;
import org.htmlcleaner.XPatherException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class SamiSubtitles {
    
    /**
     * Pairs a CSS class name, without its leading dot, with the language named in that rule.
     */
    static class LanguageStyle{
        final String name;
        final Language language;

        public LanguageStyle(String name, Language language) {
            this.name = name;
            this.language = language;
        }

        public String getName() {
            return name;
        }

        public Language getLanguage() {
            return language;
        }
    }
    
    static class Paragraph{
        private final LanguageStyle style;
        private final String text;

        public Paragraph(LanguageStyle style, String text) {
            this.style = style;
            this.text = text;
        }

        public LanguageStyle getStyle() {
            return style;
        }

        public String getText() {
            return text;
        }
        
    }
    
    /**
     * The timestamp is the sync's start attribute, in milliseconds.
     */
    static class Sync{
        private final int timestamp;
        private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
        
        public Sync(int timestamp) {
            this.timestamp = timestamp;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public List<Paragraph> getParagraphs() {
            return paragraphs;
        }
    }


    private final List<LanguageStyle> languageStyles = new ArrayList<LanguageStyle>();
    private final List<Sync> syncs = new ArrayList<Sync>();
    
    /**
     * Matching is exact and case-sensitive; the first match wins, and null means no such class was
     * declared.
     */
    private LanguageStyle getLanguageStyle(String name) {
        for(LanguageStyle l : languageStyles) {
            if(l.getName().equals(name)) return l;
        }
        return null;
    }
    
    
    public List<LanguageStyle> getLanguageStyles() {
        return languageStyles;
    }    
    
    public List<Sync> getSyncs() {
        return syncs;
    }
    
    private TagNode parseXML(Reader reader, HtmlCleaner cleaner) throws IOException {
        return cleaner.clean(reader);
    }
    
    /**
     * Comment children are included, so CSS wrapped in <!-- --> inside a style element is still
     * read; nested tags are skipped.
     */
    private static String text(TagNode node) {
        StringBuilder s = new StringBuilder();
        for(Object k : node.getChildren()) {
            if(k instanceof CommentNode) {
                s.append(((CommentNode)k).getContent());
            } else if(k instanceof ContentNode) {
                s.append(((ContentNode)k).getContent());
            }
        }        
        return s.toString();
    }
    
    private void processCSS(CSS css) {
        for(CSS.Rule r : css.getRules()) {            
            for(String s : r.getSelectors()) {
                // Only class selectors in rules that have a lang property count; each such
                // selector adds a style, duplicates included.
                if(s.startsWith(".") && r.getAttributes().containsKey("lang")) {
                    // language style
                    String languageString = r.getAttributes().get("lang");
                    // Only the part before the first hyphen is used, so "en-US" looks up "en".
                    String[] parts = languageString.split("-");
                    Language lang = Language.forIdentifier(parts[0]);
                    
                    LanguageStyle l = new LanguageStyle(s.substring(1), lang);
                    
                    languageStyles.add(l);
                }
            }            
        }
    }
    
    // Text made up only of non-breaking spaces counts as empty
    private String checkForNBSP(String s) {
        for(int i = 0; i < s.length(); i ++) {
            if(s.charAt(i) != '\u00A0') return s;
        }
        return "";
    }
    
    private void processSync(TagNode tag, HtmlCleaner cleaner) throws IOException {
        // Integer.valueOf throws NumberFormatException when start is missing or not an integer,
        // and the exception propagates out of parse.
        Integer start = Integer.valueOf( tag.getAttributeByName("start"));
        Sync sync = new Sync(start);
        for(TagNode n : tag.getChildTags()) {
            // Only direct p children are read; an unknown or missing class leaves the style null,
            // and the transformer then treats the paragraph as language-neutral.
            if(n.getName().equals("p")) {
                
                LanguageStyle st = null;
                String style = n.getAttributeByName("class");
                if(style != null) st = getLanguageStyle(style);
                
                String html = innerHTML(n, cleaner);
                // &nbsp; is decoded before &amp;, so "&amp;nbsp;" ends up as the literal text
                // "&nbsp;" and not as a non-breaking space.
                html = html.replace("&nbsp;", String.valueOf(new char[]{'\u00A0'}));
                html = html.replace("&amp;","&");
                html = html.replace("&apos;","'");
                html = html.replace("&quot;","\"");
                html = checkForNBSP(html);
                sync.getParagraphs().add(new Paragraph(st, html));
            }
        }
        // A sync is kept even when it has no paragraphs, so its timestamp can still bound the
        // previous entry.
        syncs.add(sync);
    }
    
    private static String innerHTML(TagNode node, HtmlCleaner cleaner) throws IOException {
        StringWriter w = new StringWriter();
        // Serializes with the cleaner's own properties, then collapses whitespace runs and trims;
        // for example "a\n  b " becomes "a b".
        new SimpleXmlSerializer(cleaner.getProperties()).write(node, w, "UTF-8", true);
        return w.getBuffer().toString().replaceAll("\\s+", " ").trim();
    }
    
    public void parse(Reader reader) throws IOException, XPatherException {
        CleanerProperties props = new CleanerProperties();
        // Unknown tags are dropped, and omitting the XML declaration keeps it out of the
        // serialized paragraph text.
        props.setOmitUnknownTags(true);
        props.setOmitXmlDeclaration(true);
        HtmlCleaner cleaner = new HtmlCleaner(new SamiTagProvider(), props);
                        
        TagNode node = parseXML(reader, cleaner);
        XPather p = new XPather("//style");
        Object[] nodes = p.evaluateAgainstNode(node);
        // Only the first style element is read; any later ones are ignored.
        if(nodes.length > 0) {
            TagNode style = (TagNode)nodes[0];
            CSS css = new CSS();
            css.addRules(new StringReader(text(style)));
            processCSS(css);
        }
        
        p = new XPather("//sync");
        Object[] syncs = p.evaluateAgainstNode(node);
        // Syncs are stored in document order without sorting, and the transformer relies on that
        // order for end times.
        for(Object o : syncs) {   
            processSync((TagNode)o, cleaner);
        }
    }
}
