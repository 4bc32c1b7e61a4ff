package com.galnelor.air.video.common.subtitle.loader.sami.htmlcleaner;

import org.htmlcleaner.TagInfo;

/**
 * <p>
 * Interface whose implementations provide tag information addicted to each
 * HTML tag. This information further influences HTML parser behaviour.
 * </p>
 */
public interface ITagInfoProvider {
    /**
     * @param tagName
     * @return Retrieves particular tag info.
     * @see org.htmlcleaner.TagInfo
     */
    public TagInfo getTagInfo(String tagName);
}
