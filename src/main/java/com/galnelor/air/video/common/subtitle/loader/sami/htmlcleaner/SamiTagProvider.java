/*
 * Supplies HtmlCleaner with parsing rules for the tags found in SAMI subtitle files, keyed by
 * lowercase tag name. The constructor fills the map, getInstance hands out one lazily built shared
 * instance, and getTagInfo looks rules up by exact name.
 */
package com.galnelor.air.video.common.subtitle.loader.sami.htmlcleaner;

import java.util.HashMap;

import org.htmlcleaner.ITagInfoProvider;
import org.htmlcleaner.TagInfo;

public class SamiTagProvider extends HashMap implements ITagInfoProvider {
    private static final long serialVersionUID = 1L;

    private static SamiTagProvider _instance;

    /**
     * Synchronized so that concurrent first calls build only one instance; the public constructor
     * still lets callers create separate ones.
     */
    public static synchronized SamiTagProvider getInstance() {
        if (_instance == null)
            _instance = new SamiTagProvider();
        return _instance;
    }

    public SamiTagProvider() {
        TagInfo tagInfo = null;

        // title, samiparam and style share the same two numeric codes; title differs from the
        // other two only in its second boolean flag.
        tagInfo = new TagInfo("title", 2,
                1, false, true, false);
        put("title", tagInfo);

        tagInfo = new TagInfo("samiparam", 2,
                1, false, false, false);
        put("samiparam", tagInfo);

        tagInfo = new TagInfo("style", 2,
                1, false, false, false);
        put("style", tagInfo);

        tagInfo = new TagInfo("p", 0,
                2, false, false, false);
        // Starting a p first closes any of these tags that are still open, so a new paragraph
        // never nests inside a previous one or inside open formatting.
        tagInfo.defineCloseBeforeTags("p,strong,em,b,i,u,s,strike");
        put("p", tagInfo);

        tagInfo = new TagInfo("sync", 0,
                2, false, false, false);
        // sync does the same and also closes a previous sync, so each timed block stands on its
        // own.
        tagInfo.defineCloseBeforeTags("sync,p,strong,em,b,i,u,s,strike");
        put("sync", tagInfo);

        tagInfo = new TagInfo("strong", 0,
                2, false, false, false);
        // When strong closes while one of these tags is still open inside it, that tag is closed
        // there and reopened afterwards, which keeps overlapping markup nested; the inline tags
        // below use the matching lists.
        tagInfo.defineCloseInsideCopyAfterTags("em,b,i,u,s,strike");
        put("strong", tagInfo);

        tagInfo = new TagInfo("em", 0,
                2, false, false, false);
        tagInfo.defineCloseInsideCopyAfterTags("strong,b,i,u,s,strike");
        put("em", tagInfo);

        tagInfo = new TagInfo("br", 1,
                2, false, false, false);
        put("br", tagInfo);

        tagInfo = new TagInfo("b", 0,
                2, false, false, false);
        tagInfo.defineCloseInsideCopyAfterTags("strong,em,i,u,s,strike");
        put("b", tagInfo);

        tagInfo = new TagInfo("i", 0,
                2, false, false, false);
        tagInfo.defineCloseInsideCopyAfterTags("strong,em,b,u,s,strike");
        put("i", tagInfo);

        // u, s and strike differ from the other inline tags only in their first boolean flag.
        tagInfo = new TagInfo("u", 0,
                2, true, false, false);
        tagInfo.defineCloseInsideCopyAfterTags("strong,em,b,i,s,strike");
        put("u", tagInfo);

        tagInfo = new TagInfo("s", 0,
                2, true, false, false);
        tagInfo.defineCloseInsideCopyAfterTags("strong,em,b,i,u,strike");
        put("s", tagInfo);

        tagInfo = new TagInfo("strike", 0,
                2, true, false, false);
        tagInfo.defineCloseInsideCopyAfterTags("strong,em,b,i,u,s");
        put("strike", tagInfo);
    }

    public TagInfo getTagInfo(String tagName) {
        // The map returns null for any name that was never put, including differently cased names.
        return (TagInfo) get(tagName);
    }
}
